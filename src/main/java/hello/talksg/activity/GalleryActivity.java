/*
 * Shows the media of one bucket, named by the "bucket" intent extra, in a grid and keeps track of
 * which items the user has picked. afterViews fills the inherited mData list before the adapter is
 * built over it, reading only images when TalkSGUtil.isPersonal() holds and images plus videos
 * otherwise. The adapter holds the picks; updatePickCount takes its list into pickedList and shows
 * the count in the title, and goBack returns that list as the activity result. Each loader skips
 * empty or missing files, and the mixed loader also filters GIFs and videos by duration.
 */
package hello.talksg.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.GalleryItemAdapter;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.io.File;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 相册
 */
@SuppressLint("Range") @EActivity(R.layout.activity_gallery)
public class GalleryActivity extends GalleryBaseActivity{
    private static final String TAG = "GalleryActivity";

    @ViewById(R.id.grid)
    GridView mGridView;

    private GalleryItemAdapter mAdapter;

    /**
     * Used both as the query filter and in the title; setGalleryTitle calls length on it, so the
     * "bucket" extra must be present.
     */
    private String mBucketName;

    /**
     * Replaced by the "pickedList" extra in afterViews and later by whatever list the adapter
     * returns.
     */
    private ArrayList<MediaInfo> pickedList = new ArrayList<MediaInfo>();

    @AfterViews void afterViews () {
        //获取跳转过来时传入的bucket名称
        mBucketName = getIntent().getStringExtra("bucket");
        pickedList = getIntent()
                .getParcelableArrayListExtra("pickedList");

        // The data must be loaded before setupGridView, because the adapter is created over mData
        // at that point.
        if (TalkSGUtil.isPersonal()) {
            initImageData();
        } else {
            initImageAndVideoData();
        }

        initListener();
        setupGridView();

        // Runs after setupGridView so the adapter exists; with 3 items picked the title reads as
        // the bucket name followed by "  3/10".
        updatePickCount();
    }

    /**
     * 更新已挑选文件个数
     */
    public void updatePickCount() {
        if (mAdapter != null) {
            // Once the adapter exists, its picked list replaces the one received through the
            // intent.
            pickedList = mAdapter.getPickedList();
        }
        setGalleryTitle(mBucketName, pickedList.size());
    }

    public void goBack() {
        Intent intent = new Intent();
        // Returns the picks under the same "pickedList" key they arrived with, so the caller can
        // read them back the same way.
        intent.putParcelableArrayListExtra("pickedList",
                pickedList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }

    /**
     * 设置GridView
     */
    private void setupGridView() {
        // The adapter receives the list already filled by the loaders that afterViews called
        // earlier.
        mAdapter = new GalleryItemAdapter(this, mData);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * 设置监听
     */
    private void initListener() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            }
        });
    }

    /**
     * 查询图片Media
     */
    private void initImageData() {
        String[] projection = {
                MediaStore.Images.Media.DATA ,
                MediaStore.Images.Media.SIZE ,
                MediaStore.Images.Media.MIME_TYPE
        };
        // The bucket name is bound as an argument, so names containing quotes need no escaping.
        String selection = "bucket_display_name = ?";
        String[] selectionArgs = { mBucketName };
        // Newest photos first by capture time.
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc";
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        try {
        if (cursor != null && cursor.moveToFirst()) {
            TalkSGUtil.d( "initImageData:"
                    + " cursor size = " + cursor.getColumnCount());
            do {
                String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                long size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));

                //keep only non-empty image files that exist on disk
                if(size != 0 && new File(imagePath).exists()){
                    // getFileMimeType returns an empty string instead of null, so the lowercase
                    // and contains calls below cannot fail on a missing MIME type.
                    String mimeType = this.getFileMimeType(cursor, imagePath);
                    //gif files are always skipped here
                    if (!mimeType.toLowerCase().contains("gif")) {
                        MediaInfo info = new MediaInfo();
                        // Unlike the mixed loader, this one stores the file path itself as the
                        // item data, tagged with type 1001.
                        info.setData(imagePath);
                        info.setType(1001);
                        mData.add(info);
                    }
                }

            } while (cursor.moveToNext());
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds video entries with id, path and duration, tagged with type 1003, using the same
     * bucket filter and newest-first order.
     */
    private void initVideoData() {
        String[] projection = { MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, };
        String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] selectionArgs = { mBucketName };
        String sortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN + " desc";
        Cursor cursor = getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            TalkSGUtil.d( "initVideoData:"
                    + " cursor size = " + cursor.getColumnCount());

            do {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Video.VideoColumns._ID));
                String videoPath = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                int duration = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                MediaInfo info = new MediaInfo();
                info.setId(id);
                info.setData(videoPath);
                info.setDuration(duration);
                info.setType(1003);
                mData.add(info);
                TalkSGUtil.d( "initVideoData: info = " + info);
            } while (cursor.moveToNext());

            cursor.close();
        }
    }

    /**
     * 查询ImageMedia和VideoMedia
     */
    private void initImageAndVideoData() {
        // The Files table holds both images and videos, so one query covers both kinds in the
        // bucket.
        Uri mediaUri = MediaStore.Files.getContentUri("external");
        TalkSGUtil.d( "initImageAndVideoData:"
                + " media uri = " + mediaUri);
        String[] projection = { MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DURATION,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE, };
        // Three placeholders, bound in order by selectionArgs below: the image media type, the
        // video media type, then the bucket name.
        String selection = "media_type in (?, ?) and "
                + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " = ?";
        String[] selectionArgs = {
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                mBucketName };
        // Sorted by modification date, newest first, whereas the image-only loader sorts by
        // capture date.
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";
        Cursor cursor = getContentResolver().query(mediaUri, projection,
                selection, selectionArgs, sortOrder);

        // 遍历图片集合
        try {
        if (cursor != null && cursor.moveToFirst()) {
            TalkSGUtil.d( "initImageAndVideoData:"
                    + " cursor size = " + cursor.getCount());
            do {
                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                long size = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                // A size of 0 or a path no longer on disk drops the row before any MIME or
                // duration check.
                if (size > 0 && new File(path).exists()) {
                    String mimeType = getFileMimeType(cursor, path);
                    // 支持GIF图片或者不是GIF文件
                    if (mimeType.contains("gif") && !allowGif) {
                        continue;
                    }
                    // Duration is in milliseconds, so a 90-second clip reads 90000 and is kept,
                    // while 0 or 3600000 and above is skipped for videos.
                    int duration = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Files.FileColumns.DURATION));
                    //skip videos without a valid duration or one hour and longer
                    if(mimeType.contains("video") && (duration <=0 || duration >=3600000)){
                        continue;
                    }

                    MediaInfo info = new MediaInfo();
                    info.setSize(size);
                    info.setBucketName(cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)));
                    info.setDuration(duration);
                    info.setSize(size);
                    // Type codes set here: 1003 for video, 1004 for GIF when GIFs are allowed,
                    // 1001 for every other image.
                    if (mimeType.contains("video")) {
                        info.setType(1003);
                    }
                    // 支持GIF图片
                    else if (allowGif) {
                        if (mimeType.contains("gif")) {
                            info.setType(1004);
                        } else {
                            info.setType(1001);
                        }
                    } else {
                        info.setType(1001);
                    }
                    // 获取媒体对应的ContentUri

                    Uri uri = getContentUri(mimeType, cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Files.FileColumns._ID)));
                    // Stores the content URI built from the row id rather than the file path,
                    // taken from the video or image collection according to the MIME type.
                    info.setData(uri.toString());

                    mData.add(info);

                }

            } while (cursor.moveToNext());
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_gallery, menu);
        // The send item is relabelled with the preview text.
        menu.findItem(R.id.send).setTitle(R.string.btn_txt_preview);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send:
                doSendAction();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void doSendAction() {
        // Reads the shared pickedList in TalkSGCommonConstants; when it is empty a short toast
        // asks for a pick and the activity stays open.
        if (TalkSGCommonConstants.pickedList.size() == 0) {
            TalkSGUtil.postToastMessage(this, "Please select one item", Toast.LENGTH_SHORT);
            return;
        }
        // Finishes with RESULT_OK but no data intent, whereas goBack attaches the picks.
        setResult(RESULT_OK);
        finish();
    }
}
