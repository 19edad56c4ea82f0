/*
 * Lists EnterpriseRecipient entries, each row showing the group name and its roles. "Everyone" is
 * shown when the roles contain "*". Binding stores the recipient on the row's
 * EnRecipRelativeLayout and registers that layout for the fragment's context menu. The fragment
 * must already be attached when the adapter is built, and data must be non-null.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.ui.EnRecipRelativeLayout;
import hello.talksg.activity.ui.SendToRecipientFragment;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class EnGroupRecipientItemAdapter extends BaseAdapter {
    private List<EnterpriseRecipient> data;
    private Context context;
    private LayoutInflater inflater;
    private SendToRecipientFragment sendToRecipientFragment;

    public EnGroupRecipientItemAdapter(SendToRecipientFragment fragment, List<EnterpriseRecipient> data) {
        this.data = data;
        // getActivity() is null before the fragment is attached, which would make the inflater
        // lookup below fail.
        this.context = fragment.getActivity();
        this.sendToRecipientFragment = fragment;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<EnterpriseRecipient> getData() {
        return data;
    }

    public void setData(List<EnterpriseRecipient> data) {
        this.data = data;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // There is no null guard, unlike the PIN adapter, so data must be set before the list asks
        // for rows.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.en_group_recip_item, parent, false);
            viewHolder.rlEnRecip = view.findViewById(R.id.rl_en_grp_recip);
            viewHolder.tvName = view.findViewById(R.id.tv_en_grp_recip_name_item);
            viewHolder.tvRoleLabel = view.findViewById(R.id.tv_en_grp_recip_rolelabel_item);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        EnterpriseRecipient enRecip = (EnterpriseRecipient) getItem(position);
        if (enRecip != null) {
            viewHolder.tvName.setText(enRecip.getGroupDuo().getName());
            // A "*" anywhere in the roles means everyone. Otherwise the roles are joined with ",
            // ", for example Nurse and Doctor give "Nurse, Doctor".
            String role = enRecip.getRoles().contains("*") ? "Everyone" : TalkSGUtil.getConcatStringByCollection(enRecip.getRoles(), ", ");
            viewHolder.tvRoleLabel.setText(role);
            // The row layout carries its recipient, and the fragment's context menu is attached to
            // it. Registration repeats on each bind, including for recycled views.
            viewHolder.rlEnRecip.setEnRecip(enRecip);
            sendToRecipientFragment.registerForContextMenu(viewHolder.rlEnRecip);
        }

        return view;
    }

    /**
     * rlEnRecip is a custom layout type so that it can hold the recipient bound to the row.
     */
    static class ViewHolder {
        EnRecipRelativeLayout rlEnRecip;
        TextView tvName;
        TextView tvRoleLabel;
    }
}
