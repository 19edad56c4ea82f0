/*
 * Pages through full-size preview images, one page per entry in data. An entry can be an Integer
 * drawable loaded through ImageUtil, an ImageConversationMessageDto whose image URL is loaded, or
 * a String array whose first element is the URL. instantiateItem inflates a page, loads its image
 * and adds it to the pager, and destroyItem removes it. The page view itself serves as the page
 * key, so isViewFromObject compares by identity. setData must be called before the pager asks for
 * pages, since getCount reads data.size().
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import hello.talksg.R;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class WelcomeImagePreviewPagerAdapter extends PagerAdapter {
    private Context context;
    protected LayoutInflater inflater;
    private List<Object> data;
    private Activity activity;

    private boolean allowAddCaption;

    public WelcomeImagePreviewPagerAdapter(Activity context, boolean allowAddCaption) {
        this.context = context;
        this.activity = context;
        this.allowAddCaption = allowAddCaption;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // With no data no page is built and null is returned.
        if (data == null) return null;
        View view = inflater.inflate(
                R.layout.welcome_image_preview, null);

        ImageView iv = (ImageView) view.findViewById(R.id.iv_image_preview);
        getImageView(iv, null, position);

        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return view;
    }

    private synchronized void getImageView(ImageView iv, EditText et, int position) {
        if (data.get(position) instanceof Integer) {
            TalkSGUtil.d("imageDrawable = " + data.get(position));
            ImageUtil.loadImage(activity, (Integer) data.get(position), 0, 0, iv);
            return;
        }
        String imageUrl = null;
        if (data.get(position) instanceof ImageConversationMessageDto) {
            ImageConversationMessageDto msg = (ImageConversationMessageDto) data.get(position);
            imageUrl = msg.getImageURL();
        } else {
            String[] list = (String[]) data.get(position);
            imageUrl = list[0];
            String caption = list[1];
        }
        // Each URL image view gets its page index as id; drawable entries return before this and
        // keep the layout id.
        iv.setId(position);

        // A missing URL shows a toast and leaves the image view empty.
        if (imageUrl == null) {
            TalkSGUtil.postToastMessage(context, "Image not found!!!",
                    Toast.LENGTH_SHORT);
            return;
        }
        TalkSGUtil.d("imageUrl = " + imageUrl);
        ImageUtil.loadImage(activity, imageUrl, iv, true);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
