/*
 * Builds a list of media albums from the device's MediaStore, keeping one entry per bucket name,
 * and opens GalleryActivity for the tapped album. After views are bound, afterViews loads rows
 * from the images table alone or from the files table filtered to images and videos. Each kept row
 * goes through addToData into the inherited mData list, which a GalleryGroupAdapter then shows.
 * Picks are shared through the static TalkSGCommonConstants.pickedList: it is cleared on start,
 * counted in the title on resume and on results, and returned to the caller when a PICK_MEDIA
 * request succeeds.
 */
package hello.talksg.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hello.talksg.R;
import hello.talksg.activity.adapter.GalleryGroupAdapter;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.io.File;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Lists media buckets; picking one opens GalleryActivity for that bucket.
 */
@SuppressLint("Range")
@EActivity(R.layout.activity_main_gallery)
public class GalleryMainActivity extends GalleryBaseActivity {

    private static final String TAG = "GalleryMainActivity";

    /**
     * Request code for GalleryActivity; picks go back to the caller only when a result arrives
     * with this code and RESULT_OK.
     */
    public static final int PICK_MEDIA = 123;

    @ViewById(R.id.grid)
    ListView mListView;

    /**
     * Afterwards holds the picks handed in by the launching intent; they are forwarded unchanged
     * to each GalleryActivity launch.
     */
    private ArrayList<MediaInfo> pickedList = new ArrayList<>();

    @AfterViews
    void afterViews() {
        // Loading must finish before setupListView, because the adapter is built over mData as it
        // stands at that moment.
        if (TalkSGUtil.isPersonal()) {
            loadImage();
        } else {
            loadImageAndVideo();
        }

        setupListView();
        setGalleryTitle("Gallery", null);

        pickedList = getIntent().getParcelableArrayListExtra("pickedList");
        // Emptying the static list makes the title count start at zero for each session, even if
        // an earlier session left picks behind.
        TalkSGCommonConstants.pickedList.clear();
    }

    /**
     * Reads images newest first by DATE_TAKEN, giving each kept row type 1001 with its bucket id,
     * file path and bucket name; since addToData keeps the first row per bucket, each album is
     * represented by its newest image.
     */
    private void loadImage() {
        String[] projection =
            {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore
                .Images.Media.MIME_TYPE};
        Cursor cursor = getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
            null, MediaStore.Images.Media.DATE_TAKEN + " desc");
        try {
        if (cursor != null && cursor.moveToFirst()) {
            TalkSGUtil.d("loadImage: cursor size = " + cursor.getCount());
            do {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                int fileSize = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                File f = new File(path);
                // Rows whose size is 0 or whose DATA path no longer points at a file are dropped,
                // so stale MediaStore entries never represent an album.
                if (fileSize != 0 && f.exists()) {
                    String mimeType = getFileMimeType(cursor, path);
                    // Lower-casing catches image/GIF as well as image/gif; this path skips GIFs
                    // whatever allowGif holds.
                    if (mimeType.toLowerCase().contains("gif")) {
                        continue;
                    }
                    MediaInfo info =
                        new MediaInfo(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)), cursor.getString(cursor.getColumnIndex
                            (MediaStore.Images.Media.DATA)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                    info.setType(1001);
                    addToData(info);
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns every video row into a type 1003 entry with bucket id, file path and bucket name, with
     * no size, existence or duration checks.
     */
    private void loadVideo() {
        String[] projection = {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,};
        Cursor cursor = getContentResolver().query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
            null, MediaStore.Video.Media.DATE_TAKEN + " desc");
        if (cursor != null && cursor.moveToFirst()) {
            TalkSGUtil.d("loadVideo: cursor size = " + cursor.getCount());
            do {
                int bucketId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                MediaInfo info = new MediaInfo();
                info.setId(bucketId);
                info.setData(path);
                info.setBucketName(bucketName);
                info.setType(1003);
                addToData(info);
                TalkSGUtil.d("loadVideo: info = " + info);
            } while (cursor.moveToNext());
            cursor.close();
        }
        TalkSGUtil.d("loadVideo: video data = " + mData);
    }

    /**
     * Reads images and videos in one query, newest first by DATE_MODIFIED, and stores a content
     * Uri string as each entry's data instead of a file path; column indexes are resolved once
     * before the loop.
     */
    private void loadImageAndVideo() {
        Uri media = MediaStore.Files.getContentUri("external");

        TalkSGUtil.d("loadImageAndVideo: media uri = " + media);

        String[] mediaColumns = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE
        };

        String where = MediaStore.Files.FileColumns.MEDIA_TYPE + " in (?, ?)";
        String[] whereValues = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        Cursor cursor = getContentResolver().query(
            media,
            mediaColumns,
            where, whereValues,
            MediaStore.Files.FileColumns.DATE_MODIFIED + " desc");
        try {
        if (cursor != null && cursor.moveToFirst()) {
            TalkSGUtil.d("loadImageAndVideo: cursor size = " + cursor.getCount());
            int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int pathIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int fileSizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
            int fileDurationIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION);
            int bucketNameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

            do {
                String path = cursor.getString(pathIndex);
                long fileSize = cursor.getLong(fileSizeIndex);
                // A continue inside this do-while still runs cursor.moveToNext(), so skipped rows
                // do not stall the loop.
                if (fileSize <= 0 || !new File(path).exists()) {
                    continue;
                }
                String mimeType = getFileMimeType(cursor, path);
                // GIFs stay only when the inherited allowGif flag is set; here the MIME string is
                // compared as returned, without lower-casing.
                if (mimeType.contains("gif") && !allowGif) {
                    continue;
                }
                // For a video, a duration of 90000 passes while 0 or 3600000 is skipped; image
                // rows ignore the value.
                int fileDuration = cursor.getInt(fileDurationIndex);
                // videos must be longer than 0 and shorter than one hour
                if (mimeType.contains("video") && (fileDuration <= 0 || fileDuration >= 3600000)) {
                    continue;
                }
                MediaInfo info = new MediaInfo();
                info.setBucketName(cursor.getString(bucketNameIndex));
                info.setDuration(fileDuration);
                info.setSize(fileSize);
                // Video is checked first: video/mp4 gives 1003, image/gif gives 1004, and anything
                // else, such as image/jpeg, gives 1001.
                if (mimeType.contains("video")) {
                    info.setType(1003);
                } else if (mimeType.contains("gif")) {
                    info.setType(1004);
                } else {
                    info.setType(1001);
                }
                Uri uri = getContentUri(mimeType, cursor.getLong(idIndex));
                info.setData(uri.toString());
                addToData(info);
            } while (cursor.moveToNext());
            cursor.close();
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keeps one entry per bucket name by a linear scan, treating two null names as equal. Callers
     * feed rows newest first, so the first seen wins: rows for Camera, Screenshots, Camera leave
     * the first Camera row and the Screenshots row.
     */
    private void addToData(MediaInfo info) {
        boolean hasBucket = false;
        for (int i = 0; i < mData.size(); i++) {
            String bucketName = mData.get(i).getBucketName();
            if (bucketName == null ? info.getBucketName() == null : bucketName.equals(info.getBucketName())) {
                hasBucket = true;
                break;
            }
        }
        if (!hasBucket) {
            mData.add(info);
        }
    }

    private void setupListView() {
        TalkSGUtil.d("setupListView: mData = " + mData);

        GalleryGroupAdapter adapter = new GalleryGroupAdapter(this, mData);
        mListView.setAdapter(adapter);
        // List positions map straight to mData indexes here, so mData must stay in the order the
        // adapter shows.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // GalleryActivity receives only the tapped album's bucket name, which may be null,
                // and the picks this screen was launched with.
                Intent intent = GalleryActivity_.intent(GalleryMainActivity.this).get();
                intent.putExtra("bucket", mData.get(position).getBucketName());
                intent.putParcelableArrayListExtra("pickedList", pickedList);
                startActivityForResult(intent, PICK_MEDIA);
            }
        });
    }

    /**
     * With RESULT_OK and PICK_MEDIA, the static pickedList goes back to this activity's caller
     * under the pickedList extra and this screen finishes. Other request codes with RESULT_OK only
     * refresh the title count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_MEDIA) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("pickedList", TalkSGCommonConstants.pickedList);
                setResult(RESULT_OK, intent);
                finish();

                TalkSGCommonConstants.pickedList.clear();
            }
            updatePickCount();
        }
    }

    /**
     * Counting the static shared list means picks made inside GalleryActivity show up here too.
     */
    public void updatePickCount() {
        setGalleryTitle("Gallery", TalkSGCommonConstants.pickedList.size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePickCount();
    }
}
