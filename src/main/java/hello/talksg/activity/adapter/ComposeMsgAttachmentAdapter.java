/*
 * Shows the chosen message attachments as thumbnails in the gallery-pick item layout, with that
 * layout's checkbox and count hidden. A video bar is shown only for items whose type is 1003. The
 * inflater and context are annotation-injected fields, so instances come from the generated
 * ComposeMsgAttachmentAdapter_ and its getInstance_. setData must be called before the list asks
 * for rows.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import hello.talksg.R;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.ImageUtil;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class ComposeMsgAttachmentAdapter extends BaseAdapter {

    @SystemService
    protected LayoutInflater inflater;

    @RootContext
    protected Context context;

    private List<MediaInfo> data;

    @Override
    public int getCount() {
        // Needs setData to have been called first; a null list is not checked.
        return data.size();
    }

    @Override
    public MediaInfo getItem(int position) {
        return data.get(position);
    }

    public List<MediaInfo> getData() {
        return this.data;
    }

    public void setData(List<MediaInfo> data) {
        this.data = data;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_gallery_pick, parent, false);
            View checkbox = convertView.findViewById(R.id.checkbox);
            // Only the image and video bar are used here, so the layout's selection checkbox and
            // count label are hidden.
            checkbox.setVisibility(View.INVISIBLE);
            View viewCount = convertView.findViewById(R.id.text);
            viewCount.setVisibility(View.INVISIBLE);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.videoBar = (RelativeLayout) convertView.findViewById(R.id.video_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MediaInfo item = getItem(position);

        // 1003 is the video content type
        if(item.getType()==1003){
            holder.videoBar.setVisibility(View.VISIBLE);
        } else {
            holder.videoBar.setVisibility(View.INVISIBLE);
        }

        // When the item has no data, no image is loaded, and a recycled row keeps its previous
        // thumbnail.
        if (item.getData() != null) {


            // The context is cast to Activity, so the adapter must be built from an Activity.
            ImageUtil.loadImage((Activity) context, item.getData(), holder.image, false);
        }


        return convertView;
    }

    class ViewHolder{
        ImageView image;
        RelativeLayout videoBar;

    }
}
