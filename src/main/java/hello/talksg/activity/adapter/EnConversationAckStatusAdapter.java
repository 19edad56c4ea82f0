/*
 * Shows a conversation's recipients with their acknowledgement status, mixing group headers and
 * contact rows in one list. getItemViewType sorts each item into type 0 for a group, type 2 for a
 * contact that has a group id, and type 1 for any other item. getView inflates the layout for that
 * type and binds the row. Contact rows grey the name when the registration status is "y", and pick
 * a status icon for 0, for 1, or for any other value.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.EnContactItem;
import hello.talksg.entity.EnGroupItem;
import hello.talksg.entity.EnRecipItem;

import java.util.List;

public class EnConversationAckStatusAdapter extends BaseAdapter {
    private List<EnRecipItem> data;
    LayoutInflater inflater;
    Context context;

    public EnConversationAckStatusAdapter(List<EnRecipItem> data, Context context)
    {
        this.data = data;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<EnRecipItem> getData() {
        return data;
    }

    public void setData(List<EnRecipItem> data) {
        this.data = data;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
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
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        if (obj instanceof EnGroupItem)
        {
            return 0;
        } else if (obj instanceof EnContactItem) {
            // A contact with no group id stands alone (type 1); one with a group id uses the child
            // layout (type 2).
            if (((EnContactItem) obj).getGroupId() == null) {
                return 1;
            } else {
                return 2;
            }
        }

        // Any item that is neither a group nor a contact also gets type 1.
        return 1;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int viewType = getItemViewType(position);

        // Layout and holder are chosen from viewType only when inflating; recycled views come from
        // the same type's pool.
        if (convertView == null)
        {
            holder = new ViewHolder();
            if (viewType == 0)
            {
                convertView = inflater.inflate(R.layout.en_conversation_ack_status_group_view, parent, false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_conv_ack_status_group);
            } else {
                if (viewType == 2) {
                    convertView = inflater.inflate(R.layout.en_conversation_ack_status_child_view, parent, false);
                    holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_conv_ack_status_child);
                    holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_en_conv_ack_status_child);
                } else {
                    convertView = inflater.inflate(R.layout.en_conversation_ack_status_individual_view, parent, false);
                    holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_conv_ack_status_individual);
                    holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_en_conv_ack_status_individual);
                }
            }

            // The inflated default colors are saved so a recycled row that was greyed can go back
            // to them.
            holder.nameColors = holder.tvName.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (viewType == 0)
        {
            // Type 0 is returned only for EnGroupItem, so this cast matches the classification.
            EnGroupItem item = (EnGroupItem) getItem(position);
            holder.tvName.setText(item.getName());
        } else {
            EnContactItem item = (EnContactItem) getItem(position);
            holder.tvName.setText(item.getName());
            // A status of "y" in any letter case greys the name; otherwise the saved colors are
            // restored so a recycled row does not stay grey.
            if (item.getRegStatus() != null && "y".equalsIgnoreCase(item.getRegStatus()))
            {
                holder.tvName.setTextColor(context.getResources().getColor(R.color.light_grey));
            } else {
                holder.tvName.setTextColor(holder.nameColors);
            }
            Drawable d;
            int status = item.getStatus();
            // Status 0 and status 1 each have their own icon; any other value, for example 2 or
            // -1, shows ack_status_2.
            switch (status) {
                case 0:
                    d = context.getResources().getDrawable(R.drawable.ack_status_0);
                    break;
                case 1:
                    d = context.getResources().getDrawable(R.drawable.ack_status_1);
                    break;
                default:
                    d = context.getResources().getDrawable(R.drawable.ack_status_2);
                    break;
            }
            holder.ivStatus.setImageDrawable(d);
        }

        return convertView;
    }

    /**
     * Row view cache; ivStatus stays unset for group rows because their layout has no icon.
     */
    static class ViewHolder
    {
        TextView tvName;
        ImageView ivStatus;
        ColorStateList nameColors;
    }
}
