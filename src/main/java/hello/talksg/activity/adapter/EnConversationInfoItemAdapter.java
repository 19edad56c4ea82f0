/*
 * Shows a conversation's recipients as a sectioned list: a "Group" header followed by group
 * recipients, then a "People" header followed by individual recipients, with a section left out
 * when its list is empty. getCount, getItemViewType and getItem share the same position arithmetic
 * and must be changed together, since getView casts the item according to its type. Headers are
 * type 0 and disabled. Person rows label the user's own entry "You", mark the chat creator, or
 * show linked-contact aliases from the address book cache, and group rows show their roles. Clicks
 * open contact detail or group detail screens, and long clicks pass the position to the hosting
 * EnConversationInfoActivity.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.AddressBookNewActivity_;
import hello.talksg.activity.EnContactDetailNewActivity_;
import hello.talksg.activity.EnConversationInfoActivity;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.EnAddressBookCacheUtil;
import hello.talksg.util.EnAddressBookCacheUtil_;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

public class EnConversationInfoItemAdapter extends BaseAdapter {

    /**
     * Recipients listed under the "Group" header.
     */
    private List<EnterpriseRecipient> groupData;
    /**
     * Recipients listed under the "People" header.
     */
    private List<EnterpriseRecipient> peopleData;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Contact id whose row carries the green "Chat creator" label.
     */
    private String creatorContactId;

    private EnContactHelper enContactHelper;
    private EnAddressBookCacheUtil enAddressBookCacheUtil;

    public EnConversationInfoItemAdapter(Context context,
                                         List<EnterpriseRecipient> groupData, List<EnterpriseRecipient> peopleData,
                                         String creatorContactId)
    {
        this.groupData = groupData;
        this.peopleData = peopleData;
        this.context = context;
        this.creatorContactId = creatorContactId;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        enContactHelper = EnContactHelper_.getInstance_(getContext());
        // The address book cache supplies linked-contact aliases for person rows in getView.
        enAddressBookCacheUtil = EnAddressBookCacheUtil_.getInstance_(getContext());
    }

    public List<EnterpriseRecipient> getGroupData() {
        return groupData;
    }

    public void setGroupData(List<EnterpriseRecipient> groupData) {
        this.groupData = groupData;
    }

    public List<EnterpriseRecipient> getPeopleData() {
        return peopleData;
    }

    public void setPeopleData(List<EnterpriseRecipient> peopleData) {
        this.peopleData = peopleData;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        // Each non-empty section adds its items plus one header; for example, 2 groups and 3
        // people give 3 + 4 = 7, and two empty lists give 0.
        int count = 0;

        if (groupData.size() > 0)
        {
            count += groupData.size() + 1;
        }

        if (peopleData.size() > 0)
        {
            count += peopleData.size() + 1;
        }

        return count;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows cannot be clicked, so not all items are enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only header rows (type 0) are disabled.
        if (getItemViewType(position) == 0)
        {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // With g groups: position 0 is the Group header, 1..g are group rows, g+1 is the People
        // header and later positions are people. For example, with g = 2, position 3 is the header
        // and 4 is the first person.
        if (groupData.size() > 0)
        {
            if (position == 0)
            {
                return 0;
            } else if (position > 0 && position < groupData.size() + 1)
            {
                return 1;
            } else if (peopleData.size() > 0)
            {
                if (position == groupData.size() + 1)
                {
                    return 0;
                } else {
                    return 2;
                }
            } else {
                return 0;
            }
        } else {
            // With no groups, position 0 is the People header and every later position is a person
            // row.
            if (position == 0)
            {
                return 0;
            } else
            {
                return 2;
            }
        }
    }

    @Override
    public Object getItem(int position) {
        if (groupData.size() > 0)
        {
            if (position == 0)
            {
                return "Group";
            } else if (position > 0 && position < groupData.size() + 1) {
                return groupData.get(position - 1);
            } else if (peopleData.size() > 0) {
                if (position == groupData.size() + 1)
                {
                    return "People";
                } else {
                    // This skips the g group rows and both headers; for example, with g = 2,
                    // position 4 maps to peopleData index 0.
                    return peopleData.get(position - groupData.size() - 2);
                }
            } else {
                return null;
            }
        } else {
            if (position == 0)
            {
                return "People";
            }
            // With no group section there is only one header ahead of people, so the offset is 1.
            return peopleData.get(position - 1);
        }
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            // Headers get the section layout; types 1 and 2 share the item layout.
            if (getItemViewType(position) == 0)
            {
                convertView = inflater.inflate(R.layout.en_conversation_info_section, parent, false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_con_info_section);
                holder.tvCCLinkAlias = (TextView) convertView.findViewById(R.id.tv_en_con_link_info_item);
            } else {
                convertView = inflater.inflate(R.layout.en_conversation_info_item, parent, false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_con_info_item);
                holder.tvCCLinkAlias = (TextView) convertView.findViewById(R.id.tv_en_con_link_info_item);
                // The layout height is recorded so it can be restored after a row has been
                // stretched to MATCH_PARENT.
                holder.tvNameHeight = holder.tvName.getLayoutParams().height;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (getItemViewType(position) == 0)
        {
            String sectionTitle = (String) getItem(position);
            holder.tvName.setText(sectionTitle);
        } else {
            EnterpriseRecipient item = (EnterpriseRecipient) getItem(position);
            if (item != null) {
                // The recorded height is reapplied on every bind, because a recycled view may have
                // been stretched by an earlier person row with no alias.
                holder.tvName.getLayoutParams().height = holder.tvNameHeight;
                // A non-zero corg is shown as a group row; onClickTvName acts only for corg 1
                // among non-zero values.
                if (item.getCorg() != 0)
                {
                    holder.tvName.setText(item.getGroupDuo().getName());
                    holder.tvName.setOnLongClickListener(getOnLongClickListener(position));
                    holder.tvName.setOnClickListener(getOnClickTvNameListener(item));
                    // Roles containing "*" read "Everyone"; otherwise they are joined with ", ".
                    String showCCLinkAlias = item.getRoles().contains("*") ? "Everyone" : TalkSGUtil.getConcatStringByCollection(item.getRoles(), ", ");
                    holder.tvCCLinkAlias.setText(showCCLinkAlias);
                    holder.tvCCLinkAlias.setVisibility(View.VISIBLE);
                    holder.tvCCLinkAlias.setOnClickListener(getOnClickTvNameListener(item));
                    holder.tvCCLinkAlias.setOnLongClickListener(getOnLongClickListener(position));
                } else {

                    // The recipient's namespace supplies the user's own contact id in that
                    // namespace.
                    EnNameSpace ens = TsCacheHelper_.getInstance_(context)
                            .getEnterpriseNamespaces(false).get(item.getEnNsId());

                    // The user's own row reads "You" and its click is cleared; its long click is
                    // set again further down.
                    if (ens.getMyId().equals(item.getContactId())) {
                        holder.tvName.setText("You");
                        holder.tvName.setOnClickListener(null);
                        holder.tvName.setOnLongClickListener(null);
                    } else {
                        holder.tvName.setText(item.getContactDuo().getName());
                        holder.tvName.setOnClickListener(getOnClickTvNameListener(item));
                    }

                    // The creator label takes priority over any linked-contact alias.
                    if (item.getContactId().equals(creatorContactId))
                    {
                        holder.tvCCLinkAlias.setText("Chat creator");
                        holder.tvCCLinkAlias.setTextColor(context.getResources().getColor(R.color.green));
                        holder.tvCCLinkAlias.setVisibility(View.VISIBLE);
                        holder.tvCCLinkAlias.setOnClickListener(getOnClickTvNameListener(item));
                        holder.tvCCLinkAlias.setOnLongClickListener(getOnLongClickListener(position));
                    } else if (enAddressBookCacheUtil.getEnLinkedContactDuosCache().containsKey(item.getContactId())) {
                        List<EnterpriseLinkedContactDuo> enLinkedContactDuoList =
                                enAddressBookCacheUtil.getEnLinkedContactDuosCache().get(item.getContactId());
                        TalkSGUtil.prepareLabelWithEnLinkedContactAlias(enLinkedContactDuoList,
                                holder.tvCCLinkAlias, enLinkedContactDuoList.get(0).getLabelAlias(), context);
                        holder.tvCCLinkAlias.setOnLongClickListener(getOnLongClickListener(position));

                        // Only a single linked contact makes the alias clickable and greys it.
                        if (enLinkedContactDuoList.size() == 1) {
                            holder.tvCCLinkAlias.setOnClickListener(getOnClickTvNameListener(item));
                            holder.tvCCLinkAlias.setTextColor(context.getResources().getColor(R.color.light_grey));
                        }
                    } else {
                        // With nothing to show beside the name, the alias view is hidden and the
                        // name fills the row height.
                        holder.tvName.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        holder.tvCCLinkAlias.setVisibility(View.GONE);
                        holder.tvCCLinkAlias.setOnClickListener(null);
                        holder.tvCCLinkAlias.setOnLongClickListener(null);
                    }

                    // Every person row, including the user's own, forwards its position to the
                    // activity on a long click.
                    holder.tvName.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return redirectToParentLongClick(position);
                        }
                    });
                }
            }

        }

        return convertView;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvCCLinkAlias;
        int tvNameHeight;
    }

    /**
     * Builds a long-click listener that forwards the captured list position to the activity.
     */
    private View.OnLongClickListener getOnLongClickListener(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return redirectToParentLongClick(position);
            }
        };
    }

    private View.OnClickListener getOnClickTvNameListener(final EnterpriseRecipient enRecip) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTvName(enRecip);
            }
        };
    }

    /**
     * The position is passed on only when hosted by EnConversationInfoActivity; it always returns
     * false, reporting the long click as not consumed.
     */
    private boolean redirectToParentLongClick(final int position) {
        if (context instanceof EnConversationInfoActivity) {
            ((EnConversationInfoActivity)context).contactItemLongClick(position);
        }
        return false;
    }

    private void onClickTvName(final EnterpriseRecipient enRecip) {
        // corg 0 opens contact detail, 1 opens group detail, and any other value does nothing.
        int corg = enRecip.getCorg();

        switch (corg) {
            case 0:
                // Redirect to En Contact Detail Activity
                EnNameSpace ens = TsCacheHelper_.getInstance_(context).getNs(enRecip.getEnNsId());
                String myId = ens.getMyId();
                // No screen opens for a recipient with no namespace id or for the user's own
                // contact.
                if (enRecip.getEnNsId() == null || enRecip.getEnNsId().isEmpty() || myId.equals(enRecip.getContactId()))
                {
                    return;
                }
                // Opens contact detail for this recipient with its namespace, id and name, and
                // with checkboxes enabled.
                Intent intent = EnContactDetailNewActivity_.intent(context)
                        .enNsId(enRecip.getEnNsId())
                        .enContactId(enRecip.getContactDuo().getContactId())
                        .enContactName(enRecip.getContactDuo().getName())
                        .checkEnabled(true)
                        .get();
                context.startActivity(intent);
                break;
            case 1:
                // Redirect to En Group Detail Activity
                String groupId = enRecip.getContactId();
                // The roles are copied into an ArrayList to pass as an intent extra.
                ArrayList<String> roles = new ArrayList<>(enRecip.getRoles());
                // Opens the address book in group-detail mode for this group, with the requested
                // roles and favourite, alias and admin modes off.
                Intent callingActivity =
                        AddressBookNewActivity_
                                .intent(context)
                                .isCallingActivityEnConversationInfoGroupDetail(true)
                                .groupId(groupId)
                                .groupName(enRecip.getName())
                                .groupIsAdminGroup(false)
                                .requestForRoles(roles)
                                .favouriteModeOn(false)
                                .aliasModeOn(false)
                                .adminModeOn(false)
                                .get();
                context.startActivity(callingActivity);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog saying the user has no permission to see this group's membership.
     */
    private void showGroupContentNotFoundError() {
        TalkSGUtil.showMessageDialog(context, "Group content not found",
                "You do not have permission to see the membership of this group.");
    }
}
