/*
 * Shows conversation image messages in a grid that reuses the gallery pick cell, with its check
 * box and size text hidden. Each cell marks type 1003 with the bar overlay and loads the best
 * available preview. A tap posts the message id to a handler supplied by the caller instead of
 * opening anything itself.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import hello.talksg.GlideApp;
import hello.talksg.R;
import hello.talksg.activity.ImagePreviewActivity_;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.ImageUtil;

import java.util.List;

public class MediaGridAdapter extends BaseAdapter {
    private Context context;
    private Activity activity;
    private List<ImageConversationMessageDto> data;
    private LayoutInflater inflater;
    private Handler imagePreviewHandler;
    private int threadType;

    public MediaGridAdapter(Activity context, List<ImageConversationMessageDto> data,
                            Handler imagePreviewHandler, int threadType) {
        super();
        this.context = context;
        this.activity = context;
        this.data = data;
        this.imagePreviewHandler = imagePreviewHandler;
        this.threadType = threadType;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ImageConversationMessageDto getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    public List<ImageConversationMessageDto> getData() {
        return data;
    }

    public void setData(List<ImageConversationMessageDto> data) {
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_gallery_pick, parent, false);
            // Hidden once at inflation; recycled views keep them hidden, so binding never needs to
            // touch them again.
            convertView.findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.text).setVisibility(View.INVISIBLE);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.videoBar = (RelativeLayout) convertView.findViewById(R.id.video_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ImageConversationMessageDto cm = getItem(position);
        if (cm.getType() == 1003) {
            holder.videoBar.setVisibility(View.VISIBLE);
        } else {
            holder.videoBar.setVisibility(View.INVISIBLE);
        }
        // Preview choice comes in order: the stored thumbnail, then for http URLs the same URL
        // with the _t suffix, then the URL itself. With no URL at all, the pending Glide load is
        // cleared and the image emptied, so a recycled cell does not keep the previous row's
        // picture.
        if (cm.getImageURL() != null) {
            if (cm.getThumbnail() != null) {
                ImageUtil.loadImage(activity, cm.getThumbnail(), holder.image, false);
            } else {
                // Remote images have a thumbnail variant with the "_t" suffix
                if (cm.getImageURL().startsWith("http")) {
                    ImageUtil.loadImage(activity, cm.getImageURL() + "_t", holder.image, false);
                } else {
                    ImageUtil.loadImage(activity, cm.getImageURL(), holder.image, false);
                }
            }
        } else {
            GlideApp.with(activity).clear(holder.image);
            holder.image.setImageDrawable(null);
        }

        // The listener is rebound on each call, so a recycled cell posts the id of the row it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImagePreviewHandler(cm.getId());
            }
        });
        return convertView;
    }

    /**
     * Packs the id under the key cid in the message bundle; what happens next is decided by the
     * handler the caller supplied.
     */
    private void sendImagePreviewHandler(String cid) {
        Bundle bundle = new Bundle();
        bundle.putString("cid", cid);

        Message message = new Message();

        message.setData(bundle);
        imagePreviewHandler.sendMessage(message);
    }

    /**
     * Opens the preview activity for the URL as a type 1003 MediaInfo, with saving turned off.
     */
    private void gotoVideoPlayActivity(String url) {
        Intent intent = ImagePreviewActivity_.intent(context).saveable(false).mediaInfo(new MediaInfo(url, 1003)).get();
        activity.startActivity(intent);
    }

    class ViewHolder {
        ImageView image;
        RelativeLayout videoBar;
    }
}
