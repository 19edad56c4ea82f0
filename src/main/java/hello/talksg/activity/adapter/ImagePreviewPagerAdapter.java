/*
 * Supplies a ViewPager with zoomable image pages, one per element of a mixed data list set through
 * setData. Each page inflates the preview layout and resolves its element to one of three sources:
 * a drawable resource id, a message re-read from the database, or a URL taken from a String array.
 * That source is then handed to ImageUtil for loading. Pages are added to the container on
 * creation and removed on destruction, and the page view itself serves as the pager's key.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ortiz.touch.TouchImageView;

import hello.talksg.R;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class ImagePreviewPagerAdapter extends PagerAdapter {

    protected LayoutInflater inflater;
    private Activity activity;
    private boolean allowAddCaption;
    private Context context;
    /**
     * Page data: drawable ids, image message dtos or [url, text] arrays.
     */
    private List<Object> data;
    private PhotoHelper photoHelper;
    private int threadType;

    /***************
     * Initial.
     ***************/
    public ImagePreviewPagerAdapter(Activity context, boolean allowAddCaption, int threadType) {
        super();
        this.context = context;
        this.activity = context;
        this.allowAddCaption = allowAddCaption;
        this.threadType = threadType;
        this.photoHelper = PhotoHelper_.getInstance_(this.context);
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /****************
     * Get count.
     ****************/
    @Override
    public int getCount() {
        // data starts out null, so setData must be called before the pager first asks for a count.
        return data.size();
    }

    /**************
     * Get message data.
     **************/
    public List<Object> getData() {
        return data;
    }

    /***************
     * Set message data.
     ***************/
    public void setData(List<Object> data) {
        this.data = data;
    }

    /**************
     * Create the page for the given position.
     **************/
    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // Returns null when no data is set. Otherwise the layout is inflated without a parent and
        // attached to the container at full width and height.
        if (data == null) return null;
        View layout = inflater.inflate(R.layout.image_preview, null);

        TouchImageView tiv = (TouchImageView) layout.findViewById(R.id.iv_image_preview);
        getTouchImageView(tiv, null, position);
        container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return layout;
    }

    /***************
     * Load the image for the given position into the touchImageView.
     ***************/
    private synchronized void getTouchImageView(TouchImageView touchImageView, EditText editText, int position) {
        String imageUrl = null;
        int imageDrawable = -1;

        /** Get image id and full image from DB.**/
        if (data.get(position) instanceof Integer) {
            TalkSGUtil.d("imageDrawable = " + data.get(position));
            imageDrawable = (Integer) data.get(position);

            ImageUtil.loadImage(activity, imageDrawable, 0,0, touchImageView);
        } else {
            ImageConversationMessageDto imgvo = null;
            boolean isDbMedia = data.get(position) instanceof ImageConversationMessageDto;
            if (isDbMedia) {
                ImageConversationMessageDto dto = (ImageConversationMessageDto) data.get(position);
                // Only the id of the passed message is used. The full record is fetched again so
                // its stored full-size image bytes can be preferred over the URL.
                imgvo = ConversationHelper_.getInstance_(context).getImageMessageByID(dto.getId());
                if (imgvo != null) {
                    imageUrl = imgvo.getImageURL();
                }
            } else {
                // Index 0 is the URL. The array needs at least two elements because index 1 is
                // read as well.
                String[] imageInfo = (String[]) data.get(position);
                imageUrl = imageInfo[0];
                String savedText = imageInfo[1];
            }
            // Each page's image view takes its position as its id.
            touchImageView.setId(position);
            if (imageUrl == null) {
                TalkSGUtil.postToastMessage(context, "Image not found!!!", Toast.LENGTH_SHORT);
                return;
            }

            TalkSGUtil.d("compressImage imageUrl = " + imageUrl);

            Object source = null;
            // Prefers the stored bytes; without them, or for String array entries, the image loads
            // from the URL.
            if (imgvo != null && imgvo.getFullImage() != null) {
                TalkSGUtil.d("compressImage savedFileSize = " + imgvo.getFullImage().length);
                source = imgvo.getFullImage();
            } else {
                source = imageUrl;
            }

            ImageUtil.loadImage(activity, source, touchImageView, true);
        }
    }

    /***************
     * Image Preview Removes page for the given position.
     ***************/
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /****************
     * Returns true if the view is the given page object.
     ****************/
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page layout as its key object, so an identity comparison is
        // enough.
        return view == object;
    }
}
