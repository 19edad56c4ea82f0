/*
 * Adapts a list of EnRecipItem entries into three kinds of list rows, chosen by each entry's
 * runtime class. getItemViewType maps EnContactReadInfoItem to 2 and EnRoleItem to 1, and sends
 * everything else to 0. getView inflates the layout for that type, caches its text views in a
 * ViewHolder, and binds the row. Status rows show the entry's id and role rows show its name.
 * Read-info rows show the contact name, colour it by read status, and add the read time plus an
 * "ago" suffix built by getDuration.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.EnContactReadInfoItem;
import hello.talksg.entity.EnRecipItem;
import hello.talksg.entity.EnRoleItem;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EnConversationMessageInfoAdapter extends BaseAdapter {
    private List<EnRecipItem> data;
    LayoutInflater inflater;
    Context context;
    /**
     * Millisecond sizes that getDuration uses to bucket elapsed time; for example a day is 24 * 60
     * * 60 * 1000 = 86,400,000 ms.
     */
    private static long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
    private static long HOUR_IN_MILLIS = 60 * 60 *  1000L;
    private static long MINUTE_IN_MILLIS = 60 * 1000L;

    public EnConversationMessageInfoAdapter(List<EnRecipItem> data, Context context) {
        this.data = data;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<EnRecipItem> getData() {
        return data;
    }

    public void setData(List<EnRecipItem> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type picks the layout, and Android only hands back a recycled convertView of the
        // same type, so the holder read from its tag has the fields that layout filled.
        int type = getItemViewType(position);
        ViewHolder viewHolder = null;
        View view = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (type) {
                case 0:
                    view = inflater.inflate(R.layout.en_conversation_msg_info_status_view, parent, false);
                    viewHolder.tvName = view.findViewById(R.id.tv_en_msg_info_status);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.en_conversation_msg_info_role_view, parent, false);
                    viewHolder.tvName = view.findViewById(R.id.tv_en_msg_info_role);
                    break;
                default:
                    view = inflater.inflate(R.layout.en_conversation_msg_info_individual_view, parent, false);
                    viewHolder.tvName = view.findViewById(R.id.tv_en_conv_msg_info_individual);
                    viewHolder.tvTimestamp = view.findViewById(R.id.tv_en_conv_msg_info_timestamp);
                    break;
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // Binding runs for both new and recycled views, so every field a type uses must be set
        // here each time.
        if (type == 0) {
            String status = ((EnRecipItem)getItem(position)).getId();
            viewHolder.tvName.setText(status);
        }
        else if (type == 1) {
            String status = ((EnRecipItem)getItem(position)).getName();
            viewHolder.tvName.setText(status);
        }
        else {
            EnContactReadInfoItem itemI = (EnContactReadInfoItem)getItem(position);
            String name = itemI.getName();
            viewHolder.tvName.setText(name);
            // Status codes map to dereg 0, read 1, pending 2, ack 3 and fetch 4, and any other
            // string stays -1; only 0 takes the greyed-out branch, so unknown statuses are shown
            // like read ones.
            int readed = -1;
            switch (itemI.getReadStatus()) {
                case "dereg":
                    readed = 0;
                    break;
                case "pending":
                    readed = 2;
                    break;
                case "read":
                    readed = 1;
                    break;
                case "ack":
                    readed = 3;
                    break;
                case "fetch":
                    readed = 4;
                    break;
            }
            if (readed != 0) {
                String timestamp = "";
                try {
                    // A read date of zero or less leaves timestamp empty. Today's dates show only
                    // the time, for example "03:05 PM", and older dates show the full form, for
                    // example "4 Mar 2021 03:05 PM".
                    if (itemI.getReadDate() > 0) {
                        if (DateUtil.isTheSameDay(new Date(itemI.getReadDate()), new Date())) {
                            timestamp = DateUtil.formatDate(new Date(itemI.getReadDate()), "hh:mm a");
                        } else {
                            timestamp = DateUtil.formatDate(new Date(itemI.getReadDate()), "d MMM yyyy hh:mm a");
                        }
                    }
                } catch (Exception ex) {
                    TalkSGUtil.e("Convert to timesamp happen error.", ex);
                }
                viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.black));
                // Visibility is chosen before the duration suffix is appended, so a row with no
                // read date stays hidden even though its text still gets a suffix.
                viewHolder.tvTimestamp.setVisibility("".equals(timestamp) ? View.GONE : View.VISIBLE);
                timestamp = timestamp + this.getDuration(itemI.getReadDate());
                // Only pending rows get the "Last seen: " prefix, for example "Last seen: 03:05 PM
                // (2 hours ago)".
                if (itemI.getReadStatus().equals("pending")) {
                    viewHolder.tvTimestamp.setText("Last seen: " + timestamp);
                }
                else {
                    viewHolder.tvTimestamp.setText(timestamp);
                }
            }
            else {
                // Deregistered contacts are greyed out and show no time at all.
                viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.dark_grey));
                viewHolder.tvTimestamp.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Turns the gap between DateUtil.getCurrentTime() and the timestamp into the largest whole
     * unit. A 90-minute gap of 5,400,000 ms divides to 1 hour and gives " (1 hour ago)". Gaps
     * under a minute, including negative gaps from future timestamps, give " (just now)".
     */
    private String getDuration(long timestamp) {
        String duration = "";
        long currentTime = DateUtil.getCurrentTime();
        long diff =  currentTime - timestamp;
        if (diff >= DAY_IN_MILLIS) {
            // Inside this branch the quotient is at least 1, so the singular form is used only
            // when it is exactly 1.
            duration = diff / DAY_IN_MILLIS <= 1 ? " (%s day ago)" : " (%s days ago)";
            duration = String.format(Locale.getDefault(), duration, diff / DAY_IN_MILLIS);
        }
        else if (diff >= HOUR_IN_MILLIS) {
            duration =  diff / HOUR_IN_MILLIS <= 1 ? " (%s hour ago)" : " (%s hours ago)";
            duration = String.format(Locale.getDefault(), duration, diff / HOUR_IN_MILLIS);
        }
        else if (diff >= MINUTE_IN_MILLIS) {
            duration = diff / MINUTE_IN_MILLIS <= 1 ? " (%s minute ago)" : " (%s minutes ago)";
            duration = String.format(Locale.getDefault(), duration, diff / MINUTE_IN_MILLIS);
        }
        else {
            duration = " (just now)";
        }
        return duration;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is neither read info nor a role falls back to type 0, the status row.
        int type = 0;
        Object obj = this.getItem(position);
        if (obj instanceof EnContactReadInfoItem) {
            type = 2;//read
        }
        else if (obj instanceof EnRoleItem) {
            type = 1;//role
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // This must cover types 0 to 2 so that the list keeps a separate recycle pool for each
        // layout.
        return 3;
    }

    /**
     * tvTimestamp is only filled for type 2 layouts and stays null in the other two.
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvTimestamp;
    }
}
