/*
 * Base for gallery screens: it decides once in onCreate whether GIFs may be listed, holds the
 * mData list that subclasses fill, and offers helpers that read a row's MIME type, set the title
 * with a pick count and build a content URI from a row id.
 */
package hello.talksg.activity;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.TalkSGCommonConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 图片选择基类
 */
@SuppressLint("Registered") public class GalleryBaseActivity
        extends BaseSherlockActivity {
    protected boolean allowGif = false;
    protected List<MediaInfo> mData = new ArrayList<MediaInfo>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing preference reads as "", which leaves GIFs off; "yes" allows them, and
        // "internal" allows them only when enNsId is "3".
        String allowOrNot = new TalkSGPref_(this).allow_gif().getOr("");
        allowGif = "yes".equals(allowOrNot)
                || ("internal".equals(allowOrNot) && "3"
                .equals(TalkSGCommonConstants.enNsId));
    }

    protected String getFileMimeType(Cursor cursor, String path) {
        String type = cursor
                .getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
        if (type == null) {
            type = "";
        }
        // A null MIME type becomes "", and the result is lowercased so callers can match with
        // contains directly.
        return type.toLowerCase();
    }

    public void setGalleryTitle(String bucketName, Integer boo) {
        // Names over 15 characters are cut to 14 plus "...", so a 20-character name becomes 17
        // characters; a name of exactly 15 stays whole.
        if (bucketName.length() > 15) {
            bucketName = bucketName.substring(0, 14).concat("...");
        }
        // A null count shows the name alone; otherwise the count is appended against a fixed 10,
        // e.g. "Camera  4/10".
        if (boo == null) {
            setTitle(bucketName);
        } else {
            setTitle(bucketName + String.format(Locale.getDefault(), "  %s/10",
                    boo));
        }
    }

    @SuppressLint("Range") public Uri getContentUri(String mimeType, long id) {
        // Any MIME type containing "video" maps to the video collection; everything else, GIFs
        // included, maps to the images collection.
        if (mimeType.contains("video")) {
            return ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        } else {
            return ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }
    }
}
