/*
 * Lays out a conversation's image messages as square grid cells, each showing a thumbnail. For
 * each cell, getView reloads the message by id through ConversationHelper to get its current image
 * fields. It shows the stored thumbnail if there is one, and otherwise the image URL with "_t"
 * appended. Tapping a cell posts a Message to the supplied handler, with the message id under the
 * bundle key "cid", so the handler can open a preview.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import hello.talksg.activity.ui.SquareImageView;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.util.ImageUtil;

import java.util.List;

/**
 * BaseAdapter customized for GridView
 */
public class ConversationInfoImageGridViewAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;

    /**
     * Must be non-null, as getCount and getView read it directly.
     */
    private List<ImageConversationMessageDto> data;
    private LayoutInflater inflater;

    /**
     * Receives one Message per tap, carrying only a data bundle.
     */
    private Handler imagePreviewHandler;

    private int threadType;

    public ConversationInfoImageGridViewAdapter(Activity context, List<ImageConversationMessageDto> data,
                                                Handler imagePreviewHandler, int threadType) {
        this.context = context;
        this.activity = context;
        this.data = data;
        this.imagePreviewHandler = imagePreviewHandler;
        this.threadType = threadType;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imageView;

        if (convertView == null) {
            // New cells are SquareImageView instances, so the cast below holds for any recycled
            // view this adapter created.
            imageView = new SquareImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView = (SquareImageView) convertView;
        }

        ImageConversationMessageDto dbDto = data.get(position);

        // Reads the message again by id instead of using the list entry, so image fields updated
        // after the list was built are used.
        final ImageConversationMessageDto imsg = ConversationHelper_.getInstance_(context).getImageMessageByID(dbDto.getId());

        // images without a URL are not shown
        if (imsg.getImageURL() != null) {

            // prefer the stored thumbnail when there is one
            if (imsg.getThumbnail() != null) {

                ImageUtil.loadImage(activity, imsg.getThumbnail(), imageView, false);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendImagePreviewHandler(imsg.getId());
                    }
                });

            } else {  // otherwise load the "_t" thumbnail variant of the image URL
                String imageUrl = imsg.getImageURL();
                ImageUtil.loadImage(activity, imageUrl + "_t", imageView, false);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendImagePreviewHandler(imsg.getId());
                    }
                });

            }
        } else {
            // Clears the image and the tap listener so that a recycled cell shows neither the
            // previous image nor its preview.
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(null);
        }

        return imageView;

    }

    /**
     * Send image preview info handler.
     *
     * @param imageCid ID of current tapped image conversation.
     */
    private void sendImagePreviewHandler(String imageCid) {
        // The id goes under the key "cid", which the handler must read.
        Bundle imageContentBundle = new Bundle();
        imageContentBundle.putString("cid", imageCid);

        Message imageContentMsg = new Message();
        imageContentMsg.setData(imageContentBundle);

        imagePreviewHandler.sendMessage(imageContentMsg);
    }

    public List<ImageConversationMessageDto> getData() {
        return data;
    }

    public void setData(List<ImageConversationMessageDto> data) {
        this.data = data;
    }
}
