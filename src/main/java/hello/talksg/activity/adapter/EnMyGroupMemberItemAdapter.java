/*
 * Adapter for the member list of one group, where each row is an EnterpriseFavouriteRecipientDuo
 * that getView renders by the recipient's corg value: 0 gives a plain name with the contact's role
 * labels, 1 gives a bold name marked " (group)" with the group's roles. Outside create mode,
 * tapping a corg 0 row or its arrow looks the contact up through enContactHelper and opens the
 * contact detail screen. A long press in either mode opens a confirmation dialog, and its Yes
 * button posts the chosen member to enFavRecipDeleteHandler, so the owner of that handler does the
 * actual removal. The inflater and enContactHelper fields are filled in by
 * EnMyGroupMemberItemAdapter_, so instances should come from its getInstance_.
 */
package hello.talksg.activity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.EnComposeNewMessageActivity_;
import hello.talksg.activity.EnContactDetailNewActivity_;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * Group Member list adpater for a specific group
 * 
 *
 */
@EBean
public class EnMyGroupMemberItemAdapter extends BaseAdapter {
    /**
     * Filled in by init_ in EnMyGroupMemberItemAdapter_, and getView inflates every new row with
     * it.
     */
    @SystemService
    protected LayoutInflater inflater;

    private Context context;
    /**
     * Starts as an empty list. setData may replace it with null, and getCount then reports no
     * rows.
     */
    private List<EnterpriseFavouriteRecipientDuo> data = new ArrayList<EnterpriseFavouriteRecipientDuo>();
    
    /**
     * Used only by the row click listener to turn the recipient's ns id and contact id into an
     * EnContact.
     */
    @Bean
    protected EnContactHelper enContactHelper;
    
    /**
     * Add member mode
     */
    private boolean isCreateMode;
    
    /**
     * Holds the dialog currently shown by this adapter. Before a new dialog is assigned here, the
     * old one is passed to TalkSGUtil.dismissAlertDialog.
     */
    private AlertDialog alertDialog;
    /**
     * Receives one Message per confirmed delete. It must be set before the user confirms a delete,
     * because the Yes button calls sendMessage on it with no check.
     */
    private Handler enFavRecipDeleteHandler;

    public EnMyGroupMemberItemAdapter(Context context) {
        this.context = context;
    }

    public List<EnterpriseFavouriteRecipientDuo> getData() {
        return data;
    }

    public void setData(List<EnterpriseFavouriteRecipientDuo> data) {
        // Stores the caller's list itself. The list view only redraws after notifyDataSetChanged
        // is called on this adapter.
        this.data = data;
    }
    
    public boolean isCreateMode() {
        return isCreateMode;
    }
    
    public void setCreateMode(boolean isCreateMode) {
        // Read in every getView call, so a change applies to rows bound after it. Call
        // notifyDataSetChanged to rebind the rows already on screen.
        this.isCreateMode = isCreateMode;
    }
    
    public Handler getEnFavRecipDeleteHandler() {
        return enFavRecipDeleteHandler;
    }
    
    public void setEnFavRecipDeleteHandler(Handler enFavRecipDeleteHandler) {
        this.enFavRecipDeleteHandler = enFavRecipDeleteHandler;
    }
    
    @Override
    public int getCount() {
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
        // Every row reports id 0, which fits hasStableIds returning false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        // Inflates and looks up the child views only for a new row. A recycled row gets its cached
        // ViewHolder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.en_my_group_member_item, parent, false);
            holder = new ViewHolder();
            holder.rlFavRecip = (RelativeLayout) convertView.findViewById(R.id.rl_en_addr_book_subgroup);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup);
            holder.tvRoleStr = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup_count);
            holder.ivNext = (ImageView) convertView.findViewById(R.id.iv_en_addr_book_subgroup);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        EnterpriseFavouriteRecipientDuo enFavRecipDuo = data.get(position);
        // Rows are recycled, so each case resets the arrow state, text and typeface it uses. A
        // corg value other than 0 or 1 leaves whatever the reused row showed before.
        switch (enFavRecipDuo.getEnRecipient().getCorg()) {
            case 0:
                holder.ivNext.setEnabled(true);
                holder.tvName.setText(enFavRecipDuo.getEnRecipient().getName());
                holder.tvName.setTypeface(null, Typeface.NORMAL);
                holder.tvRoleStr.setText(TalkSGUtil.getConcatStringByCollection(enFavRecipDuo.getEnRecipient()
                        .getContactDuo().getRoleLableList(), ", "));
                if (!isCreateMode) {
                    holder.ivNext.setOnClickListener(getFavRecipOnClickListener(enFavRecipDuo));
                }
                break;
            case 1:
                // The arrow is disabled for group rows, and their tap listener does nothing
                // anyway.
                holder.ivNext.setEnabled(false);
                holder.tvName.setText(enFavRecipDuo.getEnRecipient().getName() + " (group)");
                holder.tvName.setTypeface(null, Typeface.BOLD);
                // In create mode the roles are only joined with ", ". Otherwise
                // TalkSGUtil.createRoleStringWithCount also receives the group's size.
                if (isCreateMode) {
                    holder.tvRoleStr.setText(TalkSGUtil.getConcatStringByCollection(
                            enFavRecipDuo.getEnRecipient().getRoles(), ", "));
                } else {
                    holder.tvRoleStr.setText(TalkSGUtil.createRoleStringWithCount(enFavRecipDuo.getEnRecipient()
                            .getRoles(), enFavRecipDuo.getEnRecipient().getGroupDuo().getSize()));    
                }
                // The text is read back from the view so that either branch's output is scanned.
                // For example, roles [Admin, *] joined with ", " give "Admin, *", and each "*" is
                // then replaced by the str_everyone string.
                String roleStr = holder.tvRoleStr.getText().toString();
                if (roleStr.contains("*")) {
                    roleStr = roleStr.replace("*", context.getString(R.string.str_everyone));
                    holder.tvRoleStr.setText(roleStr);
                }
                break;
        }
        
        if (!isCreateMode) {
            holder.rlFavRecip.setOnClickListener(getFavRecipOnClickListener(enFavRecipDuo));
        }
        
        // A long press opens the delete confirmation in both modes. Returning true consumes the
        // press, so lifting the finger does not also deliver the row's click.
        holder.rlFavRecip.setOnLongClickListener(getFavRecipOnLongClickListener(enFavRecipDuo));
        
        return convertView;
    }
    
    /**
     * Returns a listener bound to one row's duo. For corg 0 it fetches the contact by ns id and
     * contact id, and it stops silently when the lookup returns null.
     */
    private View.OnClickListener getFavRecipOnClickListener(final EnterpriseFavouriteRecipientDuo enFavRecip) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (enFavRecip.getEnRecipient().getCorg()) {
                    case 0:
                        EnContact enContact = enContactHelper
                                .getEnContact(enFavRecip.getEnRecipient().getEnNsId(), enFavRecip.getEnRecipient()
                                        .getContactId());
                        if (enContact == null) {
                            return;
                        }
                        showContactDetail(enContact);
                        break;
                    case 1:
                        // Do nothing
                        break;
                }
            }
        };
    }
    
    private View.OnLongClickListener getFavRecipOnLongClickListener(final EnterpriseFavouriteRecipientDuo enFavRecip) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                removeMember(enFavRecip);
                return true;
            }
        };
    }
    
    /**
     * Shows the delete confirmation. The member is not removed from data here: Yes only posts a
     * Message whose Bundle carries the duo as a Parcelable under "selected_en_fav_recip", and the
     * handler's owner must remove it and refresh the list.
     */
    private void removeMember(final EnterpriseFavouriteRecipientDuo enFavRecip) {
        alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(alertDialog);
        alertDialog = new AlertDialog.Builder(context)
                .setTitle("Delete Member")
                .setMessage(
                        "Are you sure you want to delete " + enFavRecip.getEnRecipient().getName()
                                + " from this group?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("selected_en_fav_recip", enFavRecip);
                        Message message = new Message();
                        message.setData(bundle);
                        // sendMessage queues the message, so the handler runs later on its own
                        // thread's looper, after this click returns.
                        enFavRecipDeleteHandler.sendMessage(message);
                    }})
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }})
                .create();
        alertDialog.show();
    }
    
    /**
     * Opens the contact detail screen outside picker mode with checking enabled. The checked list
     * comes from TalkSGUtil.getCheckedList for this contact.
     */
    private void showContactDetail(final EnContact enContact) {
        Intent intent = new Intent(context, EnContactDetailNewActivity_.class);
        intent.putExtra("en_contact_id", enContact.getContactId());
        intent.putExtra("en_ns_id", enContact.getEnNsId());
        intent.putExtra("en_contact_name", enContact.getName());
        intent.putExtra("en_picker_mode", false);
        intent.putExtra("en_check_enabled", true);
        intent.putExtra("en_checked_list", TalkSGUtil.getCheckedList(enContact, false, false));
        context.startActivity(intent);
    }
    
    /**
     * Builds a vertical panel with two option buttons. The send button carries task "SEND_MSG" and
     * Cancel carries null, which only dismisses.
     */
    private View createFavRecipSendDialogView(EnterpriseFavouriteRecipientDuo enFavRecipDuo) {
        LinearLayout dialogView = new LinearLayout(context);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogView.addView(getFavRecipPopupOptionTextView("Send Tok-Tok! Message", "SEND_MSG", enFavRecipDuo));
        dialogView.addView(getFavRecipPopupOptionTextView("Cancel", null, enFavRecipDuo));
        return dialogView;
    }
    
    /**
     * Each button first dismisses alertDialog through TalkSGUtil. Only a non-null task then opens
     * the compose screen with a one-element recipient list holding this row's recipient.
     */
    private Button getFavRecipPopupOptionTextView(String text, String task, final EnterpriseFavouriteRecipientDuo enFavRecipDuo) {
        final Button button = new Button(context);
        button.setText(text);
        button.setTextColor(context.getResources().getColor(R.color.blue));
        TalkSGUtil.setBackground(context, button, R.drawable.dialog_btn_selector);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(alertDialog);
                if (task != null) {
                    EnterpriseRecipient enRecipient = enFavRecipDuo.getEnRecipient();
                    ArrayList<EnterpriseRecipient> selectedEnRecips = new ArrayList<EnterpriseRecipient>();
                    selectedEnRecips.add(enRecipient);
                    Intent intent = EnComposeNewMessageActivity_.intent(context).selectedEnRecips(selectedEnRecips).get();
                    context.startActivity(intent);
                }
            }
        });
        return button;
    }

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    class ViewHolder {
        RelativeLayout rlFavRecip;
        TextView tvName;
        TextView tvRoleStr;
        ImageView ivNext;
    }
}
