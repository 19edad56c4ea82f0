/*
 * Adapter listing subscription requests (EnSubRequest). getView turns reqType 1 to 4 into a title
 * and a message formatted by TokTokPropMgr, colours the state text blue when state is 1, and shows
 * an unread badge. In edit mode each row shows a checkbox whose ticks are kept in editSet, and a
 * real change of mode clears that set. Outside edit mode a tap depends on type: with type 1 it
 * shows the request's details, either in EnSubscribeActivity for join requests or in a dialog for
 * the others, and with any other type it opens the approval screen. Both activity launches use
 * startActivityForResult with request code 60001, so the context must be an Activity.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.AbstractSubRequestsActivity;
import hello.talksg.activity.EnSubscribeActivity_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnSubRequest;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokPropMgr;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnMyRequestsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Must not be null. getCount, getItem and getView use it without a check.
     */
    private List<EnSubRequest> data;
    private LayoutInflater inflater;

    /**
     * 1 - own requests (shown as details)
     * 
     * otherwise - requests opened for approval
     */
    private int type;
    
    /**
     * When true, row taps toggle checkboxes instead of opening the request.
     */
    private boolean editMode;
    /**
     * Membership relies on EnSubRequest's equals and hashCode. The checkbox listeners in getView
     * add and remove the same objects that are in data.
     */
    private Set<EnSubRequest> editSet = new HashSet<EnSubRequest>();

    public EnMyRequestsAdapter(Context context, List<EnSubRequest> data, int type) {
        this.context = context;
        this.data = data;
        this.type = type;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<EnSubRequest> getData() {
        return data;
    }

    public void setData(List<EnSubRequest> data) {
        this.data = data;
    }
    
    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        // The set is cleared only on a real change, so calling setEditMode(true) twice keeps the
        // current selection.
        if (this.editMode != editMode) {
            editSet.clear();    
        }
        this.editMode = editMode;
    }

    public Set<EnSubRequest> getEditSet() {
        return editSet;
    }

    public void setEditSet(Set<EnSubRequest> editSet) {
        // The set passed in becomes the one that later checkbox clicks change.
        this.editSet = editSet;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        // A new row has its child views looked up once and cached in a ViewHolder tag. A recycled
        // row reuses them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.en_my_requests_item, parent, false);
            holder = new ViewHolder();
            holder.rlMyRequest = (RelativeLayout) convertView.findViewById(R.id.rl_my_request);
            holder.cbRequest = (CheckBox) convertView.findViewById(R.id.cb_request);
            holder.tvUnread = (TextView) convertView.findViewById(R.id.tv_unread);
            holder.tvNsName = (TextView) convertView.findViewById(R.id.tv_ns_name);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        EnSubRequest enSubRequest = data.get(position);
        int reqType = enSubRequest.getReqType();
        
        // Both start empty, so a reqType outside 1 to 4 shows a blank title and message.
        String topic = "";
        String detail = "";
        switch (reqType) {
            case 1:
                // A type 1 request with no extIds is a join request for the requester. Otherwise
                // it adds the comma-separated members in extIds; for example, "a,b,c" gives a
                // count of 3 in the message.
                if (enSubRequest.getExtIds() == null || enSubRequest.getExtIds().isEmpty()) {
                    topic = context.getString(R.string.title_join_group);
                    detail = TokTokPropMgr.getMessage(context, R.string.imsg_join_group,
                            new String[]{enSubRequest.getNsName(), enSubRequest.getFullname(),
                            enSubRequest.getRole(), enSubRequest.getGpName()});
                } else {
                    topic = context.getString(R.string.title_add_member);
                    // Serializable[] is used because the arguments mix Strings with an Integer
                    // count.
                    detail = TokTokPropMgr.getMessage(context, R.string.imsg_add_member,
                            new Serializable[]{enSubRequest.getNsName(),
                            Integer.valueOf(getMemberCount(enSubRequest.getExtIds())),
                            enSubRequest.getRole(), enSubRequest.getGpName()});
                }
                break;
            case 3:
                topic = context.getString(R.string.title_create_group);
                detail = TokTokPropMgr.getMessage(context, R.string.imsg_create_group,
                        new String[]{enSubRequest.getNsName(), enSubRequest.getGpName()});
                break;
            case 2:
                // Removal messages name the member from getGdName, while the other cases use the
                // requester's full name or a count.
                topic = context.getString(R.string.title_remove_member);
                detail = TokTokPropMgr.getMessage(context, R.string.imsg_remove_member,
                        new String[]{enSubRequest.getNsName(), enSubRequest.getGdName(), enSubRequest.getGpName()});
                break;
            case 4:
                topic = context.getString(R.string.title_delete_group);
                detail = TokTokPropMgr.getMessage(context, R.string.imsg_delete_group,
                        new String[]{enSubRequest.getNsName(), enSubRequest.getGpName()});
                break;
        }
        holder.tvNsName.setText(topic);
        holder.tvName.setText(detail);
        holder.tvState.setText(enSubRequest.getStateString());
        // INVISIBLE keeps the badge's space, so the other texts stay in the same place whether or
        // not the request is unread.
        holder.tvUnread.setVisibility(enSubRequest.isUnread() ? View.VISIBLE : View.INVISIBLE);
        
        // State 1 is also the state that the detail dialogs show as pending and that
        // EnSubscribeActivity opens in EDIT_REQ mode.
        if (enSubRequest.getState() == 1) {
            holder.tvState.setTextColor(context.getResources().getColor(R.color.toktok_blue));
        } else {
            holder.tvState.setTextColor(context.getResources().getColor(android.R.color.tertiary_text_dark));
        }

        final ViewHolder finalHolder = holder;
        if (editMode) {
            holder.cbRequest.setVisibility(View.VISIBLE);
            // The check is restored from editSet because a recycled row may still show another
            // request's tick.
            holder.cbRequest.setChecked(editSet.contains(enSubRequest));
            holder.cbRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onClick runs after the CheckBox has toggled itself, so isChecked is already
                    // the new state.
                    if (finalHolder.cbRequest.isChecked()) {
                        editSet.add(enSubRequest);
                    } else {
                        editSet.remove(enSubRequest);
                    }
                }
            });
            holder.rlMyRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row goes through the checkbox, which toggles it and
                    // runs the listener above.
                    finalHolder.cbRequest.performClick();
                }
            });
            holder.rlMyRequest.setOnLongClickListener(null);
        } else {
            // Unchecked and hidden so that a recycled row coming from edit mode shows no checkbox.
            // GONE also frees its space.
            holder.cbRequest.setChecked(false);
            holder.cbRequest.setVisibility(View.GONE);
            holder.rlMyRequest.setOnClickListener(getItemOnClickListener(enSubRequest));
            // Returning false leaves the long press unconsumed, so releasing the finger still
            // delivers the row's click.
            holder.rlMyRequest.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    
                    return false;
                }
            });
        }
        
        return convertView;
    }
    
    /**
     * Counts comma-separated ids, and null gives 0. Java's split drops trailing empty parts, so
     * "a,b," gives 2, while "" gives 1.
     */
    private int getMemberCount(String memberCount) {
        if (memberCount == null) {
            return 0;
        }
        String[] strs = memberCount.split(",");
        return strs.length;
    }
    
    /**
     * Looks up each id within namespace eid and skips ids with no contact. Every found name is
     * followed by ", ", so ids "x,y" that resolve to A and B give "A, B, ".
     */
    private String getMemberNames(String eid, String members) {
        if (members == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] strs = members.split(",");
        for (String extIds : strs) {
            EnContact enContact = EnContactHelper_.getInstance_(context).getEnContact(eid, extIds);
            if (enContact != null) {
                sb.append(enContact.getName()).append(",").append(" ");
            }
        }
        return sb.toString();
    }
    
    /**
     * Listener bound to one request. The result of either launched activity comes back to the
     * hosting Activity under request code 60001.
     */
    private View.OnClickListener getItemOnClickListener(final EnSubRequest enSubRequest) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    switch (enSubRequest.getReqType()) {
                        case 1:
                            if (enSubRequest.getExtIds() == null || enSubRequest.getExtIds().isEmpty()) {
                                // A pending join request (state 1) opens for editing, and any
                                // other state opens read-only.
                                Intent intent = EnSubscribeActivity_.intent(context).reqId(enSubRequest.getReqId())
                                        .subReqMode(enSubRequest.getState() == 1 ?
                                                AbstractSubRequestsActivity.SUB_REQ_MODE.EDIT_REQ
                                                : AbstractSubRequestsActivity.SUB_REQ_MODE.DETAIL_REQ).get();
                                ((Activity)context).startActivityForResult(intent, 60001);
                            } else {
                                // These detail dialogs are shown with a single "OK" button.
                                TalkSGUtil.showCustomViewDialog(context, null,
                                        context.getString(R.string.title_add_member), getAddMembersDialog(enSubRequest),
                                        "OK", null, null, null);      
                            }
                            break;
                        case 3:
                            TalkSGUtil.showCustomViewDialog(context, null,
                                    context.getString(R.string.title_create_group), getGroupReqDialog(enSubRequest),
                                    "OK", null, null, null);
                            break;
                        case 2:
                            TalkSGUtil.showCustomViewDialog(context, null,
                                    context.getString(R.string.title_remove_member),
                                    getRemoveMemberDialog(enSubRequest), "OK", null, null, null);
                            break;
                        case 4:
                            TalkSGUtil.showCustomViewDialog(context, null,
                                    context.getString(R.string.title_delete_group), getGroupReqDialog(enSubRequest),
                                    "OK", null, null, null);
                            break;
                    }
                } else {
                    // approve/reject requests
                    Intent intent = EnSubscribeActivity_.intent(context)
                            .reqId(enSubRequest.getReqId())
                            .subReqMode(AbstractSubRequestsActivity.SUB_REQ_MODE.REQ_APPROVAL)
                            .eid(enSubRequest.getEid())
                            .nsName(enSubRequest.getNsName())
                            .state(enSubRequest.getState())
                            .reason(enSubRequest.getReason())
                            .createTime(enSubRequest.getCreateTime())
                            .groupName(enSubRequest.getGpName())
                            .gdName(enSubRequest.getGdName())
                            .remark(enSubRequest.getRemark())
                            .role(enSubRequest.getRole())
                            .name(enSubRequest.getFullname())
                            .pin(enSubRequest.getPin())
                            .get();
                    ((Activity)context).startActivityForResult(intent, 60001);
                }
            }
        };
    }
    
    /**
     * When TsCacheHelper has no current namespace, the padded layout is returned empty and the
     * dialog has no content rows. Otherwise it lists the members with their count, the role and
     * the group, then a separator and a pending or complete note picked by state 1.
     */
    private View getAddMembersDialog(EnSubRequest enSubRequest) {
        LinearLayout widgetsView = new LinearLayout(context);
        widgetsView.setOrientation(LinearLayout.VERTICAL);
        widgetsView.setGravity(Gravity.CENTER_HORIZONTAL);
        widgetsView.setPadding(5, 10, 5, 10);
        if (TsCacheHelper_.getInstance_(context).getCurrentNs(false) == null) {
            return widgetsView;
        }
        String topic = "Members to add";
        topic += " (" + getMemberCount(enSubRequest.getExtIds()) + ")";
        widgetsView.addView(TalkSGUtil.getInnerComponent(context, topic,
                getMemberNames(enSubRequest.getEid(), enSubRequest.getExtIds()), 2, false));
        widgetsView.addView(TalkSGUtil.getInnerComponent(context, "Role", enSubRequest.getRole(), 1, false));
        widgetsView.addView(TalkSGUtil.getInnerComponent(context, "To group", enSubRequest.getGpName(), 1, false));
        widgetsView.addView(TalkSGUtil.getSeperator(context, 30));
        widgetsView.addView(TalkSGUtil.getInnerTextView(context, enSubRequest.getState() == 1 ?
                context.getString(R.string.imsg_request_pending)
                : context.getString(R.string.imsg_request_complete)));
        return widgetsView;
    }
    
    /**
     * Same layout and empty-namespace rule as getAddMembersDialog, listing the member to remove
     * from getGdName, the role and the group.
     */
    private View getRemoveMemberDialog(EnSubRequest enSubRequest) {
        LinearLayout widgetsView = new LinearLayout(context);
        widgetsView.setOrientation(LinearLayout.VERTICAL);
        widgetsView.setGravity(Gravity.CENTER_HORIZONTAL);
        widgetsView.setPadding(5, 10, 5, 10);
        if (TsCacheHelper_.getInstance_(context).getCurrentNs(false) == null) {
            return widgetsView;
        }
        widgetsView.addView(TalkSGUtil.getInnerComponent(context, "Member to remove", enSubRequest.getGdName(), 2, false));
        widgetsView.addView(TalkSGUtil.getInnerComponent(context, "Role", enSubRequest.getRole(), 1, false));
        widgetsView.addView(TalkSGUtil.getInnerComponent(context, "From group", enSubRequest.getGpName(), 1, false));
        widgetsView.addView(TalkSGUtil.getSeperator(context, 30));
        widgetsView.addView(TalkSGUtil.getInnerTextView(context, enSubRequest.getState() == 1 ?
                context.getString(R.string.imsg_request_pending)
                : context.getString(R.string.imsg_request_complete)));
        return widgetsView;
    }
    
    /**
     * Shared by create-group and delete-group requests. It shows only the group name and the
     * pending or complete note.
     */
    private View getGroupReqDialog(EnSubRequest enSubRequest) {
        LinearLayout widgetsView = new LinearLayout(context);
        widgetsView.setOrientation(LinearLayout.VERTICAL);
        widgetsView.setGravity(Gravity.CENTER_HORIZONTAL);
        widgetsView.setPadding(5, 10, 5, 10);
        if (TsCacheHelper_.getInstance_(context).getCurrentNs(false) == null) {
            return widgetsView;
        }
        widgetsView.addView(TalkSGUtil.getInnerComponent(context, "Group name", enSubRequest.getGpName(), 2, false));
        widgetsView.addView(TalkSGUtil.getSeperator(context, 30));
        widgetsView.addView(TalkSGUtil.getInnerTextView(context, enSubRequest.getState() == 1 ?
                context.getString(R.string.imsg_request_pending)
                : context.getString(R.string.imsg_request_complete)));
        return widgetsView;
    }
    
    static class ViewHolder {
        RelativeLayout rlMyRequest;
        CheckBox cbRequest;
        TextView tvUnread;
        TextView tvNsName;
        TextView tvGdname;
        TextView tvName;
        TextView tvState;
    }
}
