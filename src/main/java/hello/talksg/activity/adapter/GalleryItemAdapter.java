/*
 * Backs a media picker grid. Each cell loads a thumbnail, overlays a duration or a file size for
 * two media types, and shows a check box for selection. Picks are kept in a list shared through
 * TalkSGCommonConstants.pickedList, so the selection outlives this adapter, and every add or
 * remove writes the list back there. Tapping the check box or its cell applies the count, video,
 * duration and GIF size limits, animates the thumbnail, and then asks the hosting GalleryActivity
 * to refresh its pick count.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hello.talksg.R;
import hello.talksg.activity.GalleryActivity;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GalleryItemAdapter extends BaseAdapter {

    private final static int MAX_MEDIA_NUM = 10;
    private final static int MAX_VIDEO_NUM = 1;
    /***
     * The max file size, in bytes, for sending a gif
     */
    private final static int MAX_GIF_SIZE = 2000000;
    private LayoutInflater mInflater;
    private ArrayList<MediaInfo> pickedList = new ArrayList<>();
    private Context mContext;

    public GalleryItemAdapter(Context context, List<MediaInfo> data) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mData = data;
        // Takes the shared list reference rather than a copy, so picks made through another
        // adapter instance show as checked here.
        pickedList= TalkSGCommonConstants.pickedList;

    }

    private List<MediaInfo> mData;

    public int getCount() {
        return mData.size();
    }

    public MediaInfo getItem(int i) {
        return mData.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gallery_pick, viewGroup, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.duration = (TextView) convertView.findViewById(R.id.text);
            holder.videoLayout = (RelativeLayout) convertView.findViewById(R.id.video_layout);
            // Keeps the layout's original background so a recycled cell can get it back after the
            // GIF branch has replaced it.
            holder.videoBackground = holder.videoLayout.getBackground();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MediaInfo info = getItem(i);

        // The context is cast to Activity here and to GalleryActivity in the click handler, so the
        // adapter must be built with a GalleryActivity.
        ImageUtil.loadImage((Activity) mContext, Uri.parse(info.getData()), holder.imageView, false);

        // Type 1003 shows the media duration, in red above 120000 ms (two minutes). Type 1004,
        // which the click handler treats as GIF, shows the file size, in red above MAX_GIF_SIZE.
        // Every other type hides the overlay.
        if (info.getType() == 1003) {
            holder.videoLayout.setBackgroundDrawable(holder.videoBackground);
            holder.duration.setText(parseDuration(info.getDuration()));
            holder.duration.setTextColor(info.getDuration() > 120000 ? Color.RED : Color.WHITE);
            holder.videoLayout.setVisibility(View.VISIBLE);
        } else if (info.getType() == 1004) {
            holder.videoLayout.setBackgroundResource(R.drawable.gif_bar);
            holder.duration.setText(getSizeText(info.getSize()));
            holder.duration.setTextColor(info.getSize() > MAX_GIF_SIZE ? Color.RED : Color.WHITE);
            holder.videoLayout.setVisibility(View.VISIBLE);
        } else {
            holder.videoLayout.setVisibility(View.INVISIBLE);
        }

        // Checked state comes from the shared list, not from the recycled view. Any running scale
        // animation is cancelled first so it cannot overwrite the 0.7 or 1 scale set next.
        holder.checkBox.setChecked(isExistInList(i));
        holder.imageView.animate().cancel();
        holder.imageView.setScaleX(holder.checkBox.isChecked() ? 0.7f : 1f);
        holder.imageView.setScaleY(holder.checkBox.isChecked() ? 0.7f : 1f);

        final ViewHolder finalHolder = holder;
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;

                boolean isVideo = info.isVideo();
                boolean isGif = info.getType() == 1004;
                // onClick runs after the box has toggled itself, so isChecked being true means the
                // user just ticked it. Each rejection below unticks it again and returns before
                // the list or the pick count changes.
                if (checkBox.isChecked()) {

                    if (pickedList != null) {
                        // Checks run in order: total count, then a second video, then a video of
                        // 120000 ms or longer, then a GIF of MAX_GIF_SIZE bytes or more. The first
                        // failing check wins, so an eleventh pick is refused by the count check
                        // even if it is also an over-long video.
                        if (pickedList.size() == MAX_MEDIA_NUM) {
                            String tips = String.format("Maximum %s media please...",
                                    MAX_MEDIA_NUM);
                            TalkSGUtil.postToastMessage(mContext, tips, Toast.LENGTH_SHORT);
                            checkBox.setChecked(false);
                            return;
                        } else if (isVideo && containVideoAlready()) {
                            String tips = String.format("Please select maximum %s video at a time.",
                                    MAX_VIDEO_NUM);
                            TalkSGUtil.postToastMessage(mContext, tips, Toast.LENGTH_SHORT);
                            checkBox.setChecked(false);
                            return;
                        } else if (isVideo && info.getDuration() >= 120000) {
                            String tips = "The length of the video you have selected is more than 2 mins. Please trim the video and try again.";
                            TalkSGUtil.postToastMessage(mContext, tips, Toast.LENGTH_SHORT);
                            checkBox.setChecked(false);
                            return;
                        } else if (isGif && info.getSize() >= MAX_GIF_SIZE) {
                            TalkSGUtil.showSecureDialog(mContext, "Unable to send, the GIF image is too big (more than 2MB).");
                            checkBox.setChecked(false);
                            return;
                        }
                    }
                    finalHolder.imageView.animate().scaleX(0.7f).scaleY(0.7f).setDuration(100).start();
                    addIntoList(info);
                } else {
                    finalHolder.imageView.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    removeFromList(info);
                }
                ((GalleryActivity) mContext).updatePickCount();
                TalkSGUtil.i("onClick: current pick media info = " + info);

            }
        });
        ((View) holder.checkBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalHolder.checkBox.performClick();
            }
        });
        ((View) holder.checkBox.getParent()).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                finalHolder.checkBox.performClick();
                return true;
            }
        });
        return convertView;
    }

    /**
     * Matches by the data string rather than by object identity, so a MediaInfo rebuilt from a
     * fresh query still shows as picked.
     */
    private boolean isExistInList(int position) {
        for (MediaInfo info : pickedList) {
            if (getItem(position).getData().equals(info.getData())) {
                return true;
            }
        }
        return false;
    }

    private void addIntoList(MediaInfo info) {
        pickedList.add(info);
        TalkSGCommonConstants.pickedList=pickedList;
    }

    /**
     * Removes only the first entry with the same data string.
     */
    private void removeFromList(MediaInfo info) {
        Iterator<MediaInfo> iterator = pickedList.iterator();
        while (iterator.hasNext()) {
            MediaInfo media = iterator.next();
            if (media.getData().equals(info.getData())) {
                iterator.remove();
                break;
            }
        }
        TalkSGCommonConstants.pickedList=pickedList;
    }

    private boolean containVideoAlready() {
        for (MediaInfo info : pickedList) {
            if (info.isVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats milliseconds as mm:ss. Up to 1000 shows 00:01, and above 5,940,000 (99 minutes)
     * shows 99:00. Otherwise 125000 gives 2 minutes and 5 seconds, which prints as 02:05.
     */
    private static String parseDuration(int duration) {
        String result;

        if (duration <= 1000) {
            result = "00:01";
        } else if (duration > 99 * 60 * 1000) {
            result = "99:00";
        } else {
            int minute = duration / 1000 / 60;
            int second = duration % (60 * 1000) / 1000;
            result = String.format(Locale.getDefault(), "%02d:%02d", minute, second);
        }

        return result;
    }

    /**
     * Uses decimal units. Sizes under 1000 bytes are raised to 1000 and shown as 1KB, and 450000
     * becomes 450KB by integer division. 2500000 becomes 2.50MB, written with the default locale's
     * decimal separator.
     */
    private String getSizeText(long size) {
        if (size < 1000) size = 1000;
        String result;
        if (size < 1000 * 1000) {
            result = size / 1000 + "KB";
        } else {
            result = String.format(Locale.getDefault(), "%.2f", size / (double) (1000 * 1000)) + "MB";
        }
        return result;
    }

    /**
     * Returns the live shared list, so changes made by the caller are seen by this adapter and by
     * TalkSGCommonConstants.
     */
    public ArrayList<MediaInfo> getPickedList() {
        return pickedList;
    }

    private class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        TextView duration;
        RelativeLayout videoLayout;
        Drawable videoBackground;
    }

}
