/*
 * Lists the participants of a group conversation, showing each one's name and phone number. The
 * current user's own row shows "You" instead of a name. It is an AndroidAnnotations bean: the
 * generated subclass injects the layout inflater and then calls initMobiles, which caches the
 * user's mobile number for the comparison. Data must be set with setData before the list first
 * asks for its count.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.Contact;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * List item for group chat participants.
 */
@EBean
public class ConversationInfoParticipantListItemAdapter extends BaseAdapter {

    @SystemService
    LayoutInflater inflater;

    /**
     * Set only by the constructor; initMobiles reads the user's mobile through it.
     */
    Context context;

    private List<Contact> data;

    /**
     * May stay null, in which case no row is labelled "You".
     */
    private String myMobile;

    static class ViewHolder {
        TextView tvName;
        TextView tvPhone;
    }

    public ConversationInfoParticipantListItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Runs after injection, so the inflater is ready and the mobile number is cached before any
     * row is bound.
     */
    @AfterInject
    void initMobiles() {
        myMobile = TsCacheHelper_.getInstance_(context).getUserMobile();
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
    public long getItemId(int position) {
        // Uses the contact id as the row id; with hasStableIds true, ids should be unique within
        // the list.
        return data.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public List<Contact> getData() {
        return data;
    }

    public void setData(List<Contact> data) {
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.conversation_info_contacts_item, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_con_info_item_name);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_con_info_item_mobile);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Contact userInfoDto = (Contact) getItem(position);

        if (userInfoDto != null) {
            // For current user himself.
            if (myMobile != null && myMobile.equals(userInfoDto.getCanonicalPhone())) {
                holder.tvName.setText("You");
            } else {
                holder.tvName.setText(userInfoDto.getDisplayName());
            }

            holder.tvPhone.setText(userInfoDto.getPhone());
        }

        return convertView;
    }
}
