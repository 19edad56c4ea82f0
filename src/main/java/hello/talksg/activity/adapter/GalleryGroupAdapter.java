package hello.talksg.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.ImageUtil;

import java.util.List;

/**
 * The album list of the gallery picker: one row per bucket, showing the bucket's newest item as
 * its cover and the bucket name. Each item of data stands for its bucket.
 */
public class GalleryGroupAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<MediaInfo> data;
    private final LayoutInflater inflater;

    public GalleryGroupAdapter(Activity activity, List<MediaInfo> data) {
        this.activity = activity;
        this.data = data;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public MediaInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gallery_group, parent, false);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.iv_gallery_group_cover);
            holder.name = (TextView) convertView.findViewById(R.id.tv_gallery_group_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MediaInfo info = getItem(position);
        // Data is a file path for images listed on their own, a content URI otherwise; Glide
        // takes both, and shows a video's first frame.
        ImageUtil.loadImage(activity, info.getData(), holder.cover, false);
        holder.name.setText(info.getBucketName() != null ? info.getBucketName() : "Unnamed");
        return convertView;
    }

    static class ViewHolder {
        ImageView cover;
        TextView name;
    }
}
