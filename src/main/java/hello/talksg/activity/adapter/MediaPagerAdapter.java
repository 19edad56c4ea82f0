/*
 * Supplies a ViewPager with preview pages for a mixed list of media set through setData. Message
 * dtos and MediaInfo items of any type other than 1003 become zoomable image pages. A type 1003
 * MediaInfo becomes a VideoView that starts playing and loops once prepared. Pages are attached to
 * the container on creation and removed on destruction, and the page view is its own key.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.VideoView;

import com.ortiz.touch.TouchImageView;

import hello.talksg.R;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {

    protected LayoutInflater inflater;

    private Activity activity;

    private boolean allowAddCaption;

    private Context context;

    /**
     * Page data: drawable ids, image message dtos, media infos or [url, text] arrays.
     */
    private List<Object> data;

    private PhotoHelper photoHelper;

    private int threadType;

    /**
     * Initial.
     **************/

    public MediaPagerAdapter(Activity context, boolean allowAddCaption, int threadType) {
        super();
        this.context = context;
        this.activity = context;
        this.allowAddCaption = allowAddCaption;
        this.threadType = threadType;

        this.photoHelper = PhotoHelper_.getInstance_(this.context);
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     * Get count.
     *
     * @return the number of pages.
     */
    @Override
    public int getCount() {
        // data starts out null, so setData has to be called before the pager asks for a count.
        return data.size();
    }

    /*
     * Get message data.
     *
     * @return the page data.
     */
    public List<Object> getData() {
        return data;
    }

    /*
     * Set message data.
     *
     * @param data the page data.
     */
    public void setData(List<Object> data) {
        this.data = data;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // Returns null while data is unset. Any element that is not an ImageConversationMessageDto
        // is cast to MediaInfo here, so only those two kinds may be in the list when pages are
        // built through this method.
        View layout;
        if (data == null)
            return null;

        Object object = data.get(position);

        if (object instanceof ImageConversationMessageDto) {
            layout = getImageView(container, position);
        } else {
            MediaInfo mediaInfo = (MediaInfo) data.get(position);
            if (mediaInfo.getType() == 1003) {
                layout = getVideoView(container, position);
            } else {
                layout = getImageView(container, position);
            }

        }

        return layout;
    }

    /**
     * The page height wraps the video rather than filling the pager, unlike image pages.
     */
    private View getVideoView(ViewGroup container, int position) {

        MediaInfo mediaInfo = (MediaInfo) data.get(position);

        View layout = inflater.inflate(R.layout.video_preview, null);

        VideoView vv = (VideoView) layout.findViewById(R.id.vv_video_preview);
        vv.setVideoPath(mediaInfo.getData());
        // Playback waits until the media player is prepared, and looping then makes it repeat.
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
            }
        });
        container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return layout;
    }

    private View getImageView(ViewGroup container, int position) {
        // Inflated without a parent, then added to the container filling both dimensions.
        View layout = inflater.inflate(R.layout.image_preview, null);

        TouchImageView tiv = (TouchImageView) layout.findViewById(R.id.iv_image_preview);

        getTouchImageView(tiv, null, position);
        container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return layout;
    }

    /**
     * Load the image for the given position into the touchImageView.
     **************/
    private synchronized void getTouchImageView(TouchImageView touchImageView, EditText editText, int position) {
        String imageUrl = null;
        int imageDrawable = -1;

        /** Get image id and full image from DB.**/
        if (data.get(position) instanceof Integer) {
            TalkSGUtil.d("imageDrawable = " + data.get(position));
            imageDrawable = (Integer) data.get(position);

            ImageUtil.loadImage(activity, imageDrawable, 0, 0, touchImageView);
        } else {
            ImageConversationMessageDto imgvo = null;
            boolean isDbMedia = data.get(position) instanceof ImageConversationMessageDto;
            if (isDbMedia) {
                ImageConversationMessageDto dto = (ImageConversationMessageDto) data.get(position);
                imgvo = ConversationHelper_.getInstance_(context).getImageMessageByID(dto.getId());
                if (imgvo != null) {
                    imageUrl = imgvo.getImageURL();
                }
            } else if (data.get(position) instanceof MediaInfo) {
                MediaInfo mediaInfo = (MediaInfo) data.get(position);
                imageUrl = mediaInfo.getData();
            } else {
                String[] imageInfo = (String[]) data.get(position);
                imageUrl = imageInfo[0];
                String savedText = imageInfo[1];
            }
            touchImageView.setId(position);
            if (imageUrl == null) {
                TalkSGUtil.postToastMessage(context, "Image not found!!!", Toast.LENGTH_SHORT);
                return;
            }

            TalkSGUtil.d("compressImage imageUrl = " + imageUrl);

            Object source = null;
            // Stored bytes take priority over the URL, and they can only come from entries re-read
            // from the database.
            if (imgvo != null && imgvo.getFullImage() != null) {
                TalkSGUtil.d("compressImage savedFileSize = " + imgvo.getFullImage().length);
                source = imgvo.getFullImage();
            } else {
                source = imageUrl;
            }
            ImageUtil.loadImage(activity, source, touchImageView, true);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the layout itself, so an identity comparison matches a page to
        // its key.
        return view == object;
    }
}
