/*
 * Supplies a fixed two-row picture menu for a list: position 0 shows the camera drawable with
 * "Camera", and any other position shows the gallery drawable with "Gallery". getView inflates the
 * row layout only when no recycled view is passed in, and caches the image and text views in a
 * ViewHolder stored as the row's tag, so reused rows skip the findViewById lookups.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;

public class PictureMenuListItemAdapter extends BaseAdapter {
    static class ViewHolder {
        ImageView ivPicMenu;
        TextView tvPicMenu;
    }

    private Context context;
    private LayoutInflater inflater;

    public PictureMenuListItemAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count is fixed, so with 2 rows only positions 0 and 1 ever reach getView.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // There is no backing data, so items are null and ids are 0, and callers must go by
        // position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View listItem, ViewGroup parent) {

        ViewHolder viewHolder;
        if (listItem == null) {
            listItem = this.inflater.inflate(R.layout.picture_menu_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.ivPicMenu = (ImageView) listItem.findViewById(R.id.iv_pic_menu_item);
            viewHolder.tvPicMenu = (TextView) listItem.findViewById(R.id.tv_pic_menu_item);
            listItem.setTag(viewHolder);
        } else {
            // A recycled row was built by the inflate branch above, so its tag already holds a
            // ViewHolder.
            viewHolder = (ViewHolder) listItem.getTag();
        }

        if (position == 0) {
            viewHolder.ivPicMenu.setImageDrawable(this.context.getResources().getDrawable(R.drawable.picture_menu_camera));
            viewHolder.tvPicMenu.setText("Camera");
        } else {
            viewHolder.ivPicMenu.setImageDrawable(this.context.getResources().getDrawable(R.drawable.picture_menu_gallery));
            viewHolder.tvPicMenu.setText("Gallery");
        }
        return listItem;
    }

}
