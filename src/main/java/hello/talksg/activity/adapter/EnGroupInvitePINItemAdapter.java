/*
 * Lists role names, each with its PIN looked up in rolePinMap. Tapping a row sends a Message
 * carrying that role and PIN to pinClickHandler. setRolePinMap must be called before rows are
 * bound, and setPinClickHandler before any row is tapped, because both fields are dereferenced
 * without null checks. The inflater is filled by the generated EnGroupInvitePINItemAdapter_
 * subclass.
 */
package hello.talksg.activity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.EnContactDetailActivity_;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.util.TalkSGUtil;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class EnGroupInvitePINItemAdapter extends BaseAdapter {
    /**
     * The role names shown as rows; while null, the adapter reports no rows.
     */
    private List<String> data;
    private Context context;
    /**
     * Maps a role name to its PIN.
     */
    private Map<String, String> rolePinMap;
    /**
     * Receives one Message per row tap.
     */
    private Handler pinClickHandler;
    private AlertDialog alertDialog;

    @SystemService
    protected LayoutInflater inflater;

    public EnGroupInvitePINItemAdapter(Context context) {
        this.context = context;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public Map<String, String> getRolePinMap() {
        return rolePinMap;
    }

    public void setRolePinMap(Map<String, String> rolePinMap) {
        this.rolePinMap = rolePinMap;
    }

    public Handler getPinClickHandler() {
        return pinClickHandler;
    }

    public void setPinClickHandler(Handler pinClickHandler) {
        this.pinClickHandler = pinClickHandler;
    }

    @Override
    public int getCount() {
        // Treating null data as empty lets the adapter be attached before setData is called.
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        if (data == null) {
            return null;
        }
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = null;
        if (convertView == null) {
            view = inflater.inflate(R.layout.en_group_invite_pin_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.rlInvite = view.findViewById(R.id.rl_en_group_invite_pin);
            viewHolder.tvRole = view.findViewById(R.id.tv_role);
            viewHolder.tvPin = view.findViewById(R.id.tv_pin);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        final String role = data.get(position);
        final String pin;
        // A role without a mapping shows an empty PIN and sends "" when tapped.
        if (rolePinMap.containsKey(role)) {
            pin = rolePinMap.get(role);
        }
        else {
            pin = "";
        }

        viewHolder.tvRole.setText(role);
        viewHolder.tvPin.setText(pin);
        // The listener is replaced on every bind, so a recycled row reports the role and PIN it
        // currently shows.
        viewHolder.rlInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRolePinClickAction(role, pin);
            }
        });
        return view;
    }

    private void doRolePinClickAction(String role, String pin) {
        // The handler reads the values under the keys "role" and "pin"; msg.what is left at 0.
        Bundle bundle = new Bundle();
        bundle.putString("role", role);
        bundle.putString("pin", pin);
        Message msg = new Message();
        msg.setData(bundle);
        pinClickHandler.sendMessage(msg);
    }

    @Override
    public boolean hasStableIds() {
        // Matches getItemId always returning 0, which cannot identify rows.
        return false;
    }

    /**
     * Caches the row views so a recycled row skips the findViewById calls.
     */
    class ViewHolder {
        RelativeLayout rlInvite;
        TextView tvRole;
        TextView tvPin;
    }

    private void showContactDetail(EnContact contact) {
        Intent intent = new Intent(context, EnContactDetailActivity_.class);
        intent.putExtra("en_contact_id", contact.getContactId());
        intent.putExtra("en_ns_id", contact.getEnNsId());
        intent.putExtra("en_contact_name", contact.getName());
        intent.putExtra("en_picker_mode", false);
        intent.putExtra("en_check_enabled", true);
        intent.putExtra("en_checked_list", TalkSGUtil.getCheckedList(contact, false, false));
        context.startActivity(intent);
    }
}
