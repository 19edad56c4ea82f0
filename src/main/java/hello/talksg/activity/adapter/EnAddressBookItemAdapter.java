/*
 * Feeds an Android expandable list that shows an enterprise address book as collapsible sections:
 * up to two group sections (administered groups, then directory groups), followed by one section
 * per contact role. setKeyList turns the role-keyed contact map and the two-slot group list into
 * the ordered sections list. Every group-level and child-level callback reads its data back
 * through that list and switches on the section type. Each row binder reuses or inflates a layout,
 * fills it, and rewires its listeners. Checkbox toggles and group row taps leave the adapter as
 * Message objects sent to the handlers it was given. Confirmed removals are queued as messages on
 * the messaging engine.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.EnContactDetailActivity_;
import hello.talksg.activity.handler.EnCmEditHandler;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnReqNotiCountMap;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnCmDltGclinkMessage;
import hello.talksg.entity.message.enterprise.EnCmDltGrpMessage;
import hello.talksg.util.EnAddressBookCacheUtil;
import hello.talksg.util.EnAddressBookCacheUtil_;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter whose headers are ISection objects and whose children are either (link, contact) pairs
 * or EnGroup rows, depending on the header's type.
 */
public class EnAddressBookItemAdapter extends BaseExpandableListAdapter {

    /**
     * Contacts keyed by role. Each role's list pairs the group-contact link, which carries the
     * label and role, with the contact it points to. The TreeMap key order fixes the order of the
     * contact sections.
     */
    private TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contacts;
    /**
     * Two-slot list: slot 0 holds administered groups and slot 1 holds directory groups. Whenever
     * the outer list is non-empty, both slots are read, although either slot may be null or empty.
     */
    private List<List<EnGroup>> enGroups;

    /**
     * Recipients counted as already chosen. A contact (corg 0) or group (corg 1) found here is
     * drawn checked and locked.
     */
    private List<EnterpriseRecipient> selectedEnRecip;
    /**
     * Receives a message each time a contact checkbox is clicked in picker mode.
     */
    private Handler enContactHandler;
    /**
     * Receives a message on every tap of a group row, whether or not picker mode is on.
     */
    private Handler enGroupArrowHandler;
    /**
     * Receives a message each time a group checkbox is clicked in picker mode.
     */
    private Handler enGroupHandler;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Ordered headers rebuilt by setKeyList. A header's position here is the groupPosition the
     * list passes back to the adapter.
     */
    private List<ISection> sections;
    /**
     * When false, no checkboxes are shown. In that case a contact row's details open with
     * startActivity instead of startActivityForResult.
     */
    private boolean pickerMode;
    private boolean disableGroupSelect;
    private boolean disableContactSelect;
    /**
     * When true, every visible checkbox is drawn checked and disabled, because the selection is
     * treated as covered by the parent.
     */
    private boolean parentSelected;
    /**
     * Counter that supplies ids for group sections. It is post-incremented once for each group
     * section created, so it keeps rising across rebuilds.
     */
    private long maxEnRoleId;
    private int contactCount;
    /**
     * Group id used as the target group when a contact's link is removed by long press.
     */
    private String parentGroupId;
    /**
     * Gates the long-press removal of contacts. It defaults to false until setAdminGroup is
     * called.
     */
    private boolean isAdminGroup;
    /**
     * Number shown on the administered-groups header badge. It is hidden at 0 and capped as "99+".
     */
    private int pendingReqCount;
    /**
     * Supplies the linked-contact cache, which decides how a contact row's label and click behave.
     */
    protected EnAddressBookCacheUtil enAddressBookCacheUtil;

    /**
     * Stores the flags, data and handlers, then builds the sections right away, so getGroupCount
     * is valid as soon as construction finishes. setKeyList does not touch the inflater, so
     * obtaining the inflater afterwards is fine.
     */
    public EnAddressBookItemAdapter(Context context,
                                    TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contacts,
                                    Handler enContactHandler, boolean pickerMode, boolean disableGroupSelect,
                                    boolean disableContactSelect,
                                    boolean parentSelected, List<List<EnGroup>> enGroups, Handler enGroupHandler,
                                    Handler enGroupArrowHandler, int contactCount, String parentGroupId,
                                    List<EnterpriseRecipient> selectedEnRecip, long maxEnRoleId, int pendingReqCount) {
        this.context = context;
        this.contacts = contacts;
        this.enContactHandler = enContactHandler;
        this.pickerMode = pickerMode;
        this.parentSelected = parentSelected;
        this.enGroups = enGroups;
        this.enGroupHandler = enGroupHandler;
        this.enGroupArrowHandler = enGroupArrowHandler;
        this.parentGroupId = parentGroupId;
        this.disableGroupSelect = disableGroupSelect;
        this.disableContactSelect = disableContactSelect;
        this.selectedEnRecip = selectedEnRecip;
        this.maxEnRoleId = maxEnRoleId;
        this.pendingReqCount = pendingReqCount;
        setKeyList();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        enAddressBookCacheUtil = EnAddressBookCacheUtil_.getInstance_(context);
    }

    /**
     * Rebuilds the headers from scratch. The administered section comes first, then the directory
     * section, then one contact section per role. For example, with maxEnRoleId 10 and both group
     * slots non-empty, the sections get ids 10 and 11 and the field ends at 12.
     */
    private void setKeyList() {
        sections = new ArrayList<>();

        // A null or empty outer group list yields no group sections, and neither slot is read.
        if (enGroups != null && !enGroups.isEmpty()) {

            // A slot that is null or empty adds no header, so no section is created that would
            // have zero rows.
            if (enGroups.get(0) != null && !enGroups.get(0).isEmpty()) {
                int size = enGroups.get(0).size();
                sections.add(new GroupSection(maxEnRoleId++, size, GroupSection.ADMIN_TYPE));
            }

            if (enGroups.get(1) != null && !enGroups.get(1).isEmpty()) {
                int size = enGroups.get(1).size();
                sections.add(new GroupSection(maxEnRoleId++, size, GroupSection.NORMAL_TYPE));
            }

        }

        // Roles are taken from the map's keys as they are. A role mapped to an empty list still
        // gets a section, whose header then hides its indicator.
        if (contacts != null && !contacts.isEmpty()) {
            for (EnRole enRole : contacts.keySet()) {
                sections.add(new ContactSection(enRole));
            }
        }
    }


    /**
     * Swaps in new data and rebuilds the sections. This method does not call notifyDataSetChanged
     * itself.
     */
    public void updateEnGroupsAndContacts(TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contacts, List<List<EnGroup>> enGroups) {
        // A null argument keeps the current data, so a caller can refresh just one of the two
        // sources.
        if (contacts != null) {
            this.contacts = contacts;
        }
        if (enGroups != null) {
            this.enGroups = enGroups;
        }

        // The sections are rebuilt even when both arguments are null. Each rebuild advances
        // maxEnRoleId by the number of group sections it creates.
        this.setKeyList();
    }


    public TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> getContacts() {
        return contacts;
    }

    public List<List<EnGroup>> getEnGroups() {
        return enGroups;
    }

    public long getMaxEnRoleId() {
        return maxEnRoleId;
    }

    public void setMaxEnRoleId(long maxEnRoleId) {
        this.maxEnRoleId = maxEnRoleId;
    }

    public boolean isParentSelected() {
        return parentSelected;
    }

    public void setParentSelected(boolean parentSelected) {
        this.parentSelected = parentSelected;
    }


    public List<EnterpriseRecipient> getSelectedEnRecip() {
        return selectedEnRecip;
    }

    public void setSelectedEnRecip(List<EnterpriseRecipient> selectedEnRecip) {
        this.selectedEnRecip = selectedEnRecip;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    /**
     * For contact sections, the role's own id is used. For group sections, the id drawn from
     * maxEnRoleId in setKeyList is used.
     */
    @Override
    public long getGroupId(int groupPosition) {
        int type = this.getGroupType(groupPosition);
        switch (type) {
            case 1://contact
                ContactSection contactSection = (ContactSection) this.getGroup(groupPosition);
                return contactSection.getEnRole().getId();

            case 2:
            case 3:
            {
                GroupSection groupSection = (GroupSection) this.getGroup(groupPosition);
                return groupSection.getId();

            }
        }

        // Only reached for a type outside 1–3. getGroupType never returns such a value.
        return 0;
    }

    @Override
    public int getGroupTypeCount() {
        return 3;
    }

    /**
     * Type 1 marks a contact section, 2 the administered-groups section and 3 the directory
     * section. Every header that is not a ContactSection is assumed to be a GroupSection.
     */
    @Override
    public int getGroupType(int groupPosition) {
        Object obj = this.getGroup(groupPosition);
        if (obj instanceof ContactSection) {
            return 1;
        } else {
            GroupSection groupSection = (GroupSection) obj;
            return groupSection.getType() == GroupSection.ADMIN_TYPE ? 2 : 3;
        }
    }

    /**
     * Returns false because ids come from a counter and from data that are rebuilt on every
     * update.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * The child's type depends on its section. Contact sections return a Pair from the role's
     * list, while group sections return the EnGroup from slot 0 or slot 1.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        int type = this.getGroupType(groupPosition);
        switch (type) {
            case 1:
                ContactSection contactSection = (ContactSection) this.getGroup(groupPosition);
                EnRole enRole = contactSection.getEnRole();
                List<Pair<EnGCLink, EnContact>> enGCLinkEnContacts = this.contacts.get(enRole);
                return enGCLinkEnContacts.get(childPosition);
            case 2:
                return enGroups.get(0).get(childPosition);
            case 3:
                return enGroups.get(1).get(childPosition);
        }

        // Only reached for an unknown type, in which case a boxed 0 is returned instead of a data
        // item.
        return 0;
    }

    /**
     * Contact sections read the role's list size directly, so the role key must still be present
     * in the map. Group slots that are null count as 0 children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int type = this.getGroupType(groupPosition);
        switch (type) {
            case 1:
                ContactSection contactSection = (ContactSection) this.getGroup(groupPosition);
                EnRole enRole = contactSection.getEnRole();
                List<Pair<EnGCLink, EnContact>> enGCLinkEnContacts = this.contacts.get(enRole);
                return enGCLinkEnContacts.size();
            case 2:
                return enGroups.get(0) != null ? enGroups.get(0).size() : 0;
            case 3:
                return enGroups.get(1) != null ? enGroups.get(1).size() : 0;
        }

        return 0;
    }

    /**
     * Returns false so the list's own child-click callback never fires. All taps are handled by
     * listeners set on the row views in the binders below.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Contact children use the id of the contact in the pair's second element. Group children use
     * the EnGroup id.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        int type = this.getGroupType(groupPosition);
        switch (type) {
            case 1:
                ContactSection contactSection = (ContactSection) this.getGroup(groupPosition);
                EnRole enRole = contactSection.getEnRole();
                List<Pair<EnGCLink, EnContact>> enGCLinkEnContacts = this.contacts.get(enRole);
                return enGCLinkEnContacts.get(childPosition).second.getId();
            case 2:
                return enGroups.get(0).get(childPosition).getId();
            case 3:
                return enGroups.get(1).get(childPosition).getId();
        }

        return 0;
    }


    public String getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(String parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    public boolean isAdminGroup() {
        return isAdminGroup;
    }

    public void setAdminGroup(boolean isAdminGroup) {
        this.isAdminGroup = isAdminGroup;
    }

    public int getPendingReqCount() {
        return pendingReqCount;
    }

    public void setPendingReqCount(int pendingReqCount) {
        this.pendingReqCount = pendingReqCount;
    }

    /**
     * Sends each child to one of three binders according to its section. Contact rows get the role
     * so the binder can look up the right list.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ISection section = (ISection) this.getGroup(groupPosition);

        if (section instanceof ContactSection) {
            ContactSection contactSection = (ContactSection) section;
            convertView = this.getContactChildView(childPosition, convertView, parent, contactSection.getEnRole());
        } else {
            GroupSection groupSection = (GroupSection) section;

            if (groupSection.getType() == GroupSection.ADMIN_TYPE) {
                convertView = getAdminGroupView(childPosition, convertView, parent);
            } else {
                convertView = getNormalGroupView(childPosition, convertView, parent);
            }
        }


        return convertView;
    }


    /**
     * Only contact headers need to know whether they are last in the list, because that changes
     * their border.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ISection section = sections.get(groupPosition);

        if (section instanceof ContactSection) {
            boolean isLastGroup = groupPosition == (sections.size() - 1);
            convertView = this.getContactSectionView((ContactSection) section, groupPosition, isExpanded, convertView, parent, isLastGroup);
        } else {
            convertView = this.getGroupSectionView((GroupSection) section, groupPosition, isExpanded, convertView, parent);
        }


        return convertView;
    }


    /**
     * Administered group rows with process type 999 get the full admin row. Any other process type
     * gets the in-progress row.
     */
    private View getAdminGroupView(final int position, View convertView, ViewGroup parent) {

        final EnGroup enGroup = enGroups.get(0).get(position);

        if (enGroup.getProcessType() == 999) {
            return this.showAdminGroup(enGroup, convertView, parent);
        } else {

            return this.showInProgressGroup(enGroup, convertView, parent);
        }

    }


    /**
     * Directory groups whose process type is 999 get the full row. Any other process type gets the
     * in-progress row.
     */
    private View getNormalGroupView(final int position, View convertView, ViewGroup parent) {

        final EnGroup enGroup = enGroups.get(1).get(position);

        if (enGroup.getProcessType() == 999) {
            return this.showNormalGroup(enGroup, convertView, parent);
        } else {
            return this.showInProgressGroup(enGroup, convertView, parent);
        }
    }


    /**
     * Binds one (link, contact) pair. The tag is checked with instanceof because child types are
     * not declared, so convertView may come from a group row that uses a different layout and
     * holder.
     */
    private View getContactChildView(final int position, View convertView, ViewGroup parent, EnRole enRole) {

        final ContactViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ContactViewHolder)) {
            convertView = inflater.inflate(R.layout.en_address_book_child_role_item, parent, false);
            holder = new ContactViewHolder();
            holder.rlEnAddrBookChildOuter = (RelativeLayout) convertView.findViewById(R.id.rl_en_addr_book_child_outer);
            holder.rlEnAddrBookChild = (RelativeLayout) convertView.findViewById(R.id.rl_en_addr_book_child);
            holder.cbEnAddrBookRole = (CheckBox) convertView.findViewById(R.id.cb_en_addr_book_child_role);
            holder.tvEnAddrBookRole = (TextView) convertView.findViewById(R.id.tv_en_addr_book_child_role);
            holder.tvEnAddrBookName = (TextView) convertView.findViewById(R.id.tv_en_addr_book_child_name);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }


        // Reads the same list and index that getChild uses, so position must be less than
        // getChildrenCount for this role.
        List<Pair<EnGCLink, EnContact>> enGCLinkEnContacts = this.contacts.get(enRole);
        final Pair<EnGCLink, EnContact> enGCLinkEnContactPair = enGCLinkEnContacts.get(position);
        final EnGCLink enGCLink = enGCLinkEnContactPair.first;
        final EnContact enContact = enGCLinkEnContactPair.second;

        holder.tvEnAddrBookRole.setText(enGCLink.getLabel());
        String name = TalkSGUtil.getEnContactName(enContact, enGCLink);
        holder.tvEnAddrBookName.setText(name);
        holder.rlEnAddrBookChild.setVisibility(View.VISIBLE);


        // The first child in a section has no top border; a background resource of 0 clears it.
        // Later children get a top border that separates them from the row above.
        holder.rlEnAddrBookChildOuter.setBackgroundResource(position == 0 ? 0 : R.drawable.grey_border_top_ui);

        //check labelAlias in Map
        if (enAddressBookCacheUtil.getEnLinkedContactDuosCache().containsKey(enContact.getContactId())) {

            //if has
            List<EnterpriseLinkedContactDuo> enLinkedContactDuos = enAddressBookCacheUtil.getEnLinkedContactDuosCache().get(enContact.getContactId());
            // Only the first linked-contact entry supplies the alias, although the whole list is
            // passed on to prepareLabelWithEnLinkedContactAlias.
            EnterpriseLinkedContactDuo enLinkedContactDuo = enLinkedContactDuos.get(0);
            String labelAlias = enLinkedContactDuo.getLabelAlias();

            // When the label itself is made clickable, the row click that opens contact details is
            // cleared here.
            boolean isClickable = TalkSGUtil.prepareLabelWithEnLinkedContactAlias(enLinkedContactDuos, holder.tvEnAddrBookRole, labelAlias, this.context, enGCLink.getLabel());

            if (!isClickable) {
                holder.rlEnAddrBookChild.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showContactDetailActivity(enContact);
                    }
                });
            } else {
                holder.rlEnAddrBookChild.setOnClickListener(null);
            }

        } else {
            // A recycled view may still carry the label colour and click listener from a linked
            // contact, so both are reset before the row click is attached.
            holder.tvEnAddrBookRole.setTextColor(context.getResources().getColor(R.color.grey_for_new_message_count));
            holder.tvEnAddrBookRole.setOnClickListener(null);
            holder.rlEnAddrBookChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDetailActivity(enContact);
                }
            });

        }


        // The long-press listener is reattached on every bind so that it captures this row's
        // contact and link.
        holder.rlEnAddrBookChild.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (isAdminGroup) {
                    deleteContact(enContact, enGCLink);
                    return true;

                }
                // Returning false leaves the long press unconsumed when this adapter is not an
                // admin group.
                return false;
            }
        });

        // Name colour follows registration: black for registered contacts, grey for unregistered
        // ones.
        if (enContact.isRegistered()) {
            holder.tvEnAddrBookName.setTextColor(Color.BLACK);
        } else {
            holder.tvEnAddrBookName.setTextColor(context.getResources().getColor(R.color.grey_for_new_message_count));
        }

        // The duo is built only from id and name. It is compared against the selected recipients
        // and looked up in the recipient singleton's contact set.
        if (pickerMode && !disableContactSelect) {
            final EnterpriseContactDuo enContactDuo = new EnterpriseContactDuo();
            enContactDuo.setContactId(enContact.getContactId());
            enContactDuo.setName(enContact.getName());

            // Contacts that are already recipients are locked checked. Other contacts show whether
            // the singleton currently holds them and can be toggled.
            if (!this.parentSelected) {
                boolean isSelectedContact = false;
                // Only entries with corg 0 are compared, by contact id. The loop stops at the
                // first match.
                for (EnterpriseRecipient enRecip : selectedEnRecip) {
                    if (enRecip.getCorg() == 0) {
                        if (enRecip.getContactDuo().getContactId().equals(enContactDuo.getContactId())) {
                            isSelectedContact = true;
                            break;
                        }
                    }
                }

                // Clears any listener left over from a recycled row, so a locked checkbox cannot
                // report clicks for a contact it no longer shows.
                holder.cbEnAddrBookRole.setOnClickListener(null);
                if (isSelectedContact) {
                    TalkSGUtil.d(enContactDuo.getName() + " extId=" + enContactDuo.getContactId() + " isSelectedContact");
                    holder.cbEnAddrBookRole.setEnabled(false);
                    holder.cbEnAddrBookRole.setChecked(true);
                } else {
                    holder.cbEnAddrBookRole.setEnabled(true);
                    boolean isChecked = EnRecipientCollectionSingleton.getInstance().getContactDuos().contains(enContactDuo);
                    TalkSGUtil.d("!!!!" + enContactDuo.getName() + " extId=" + enContactDuo.getContactId() + " isChecked=" + isChecked);
                    holder.cbEnAddrBookRole.setChecked(isChecked);
                    holder.cbEnAddrBookRole.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // When onClick runs, the checkbox has already toggled, so isChecked
                            // holds the new state. The message carries the duo plus that state.
                            Message m = new Message();
                            Bundle bundle = new Bundle();
                            m.setData(bundle);
                            bundle.putParcelable("selected_en_contact", enContactDuo);

                            //handle contact selection
                            if (holder.cbEnAddrBookRole.isChecked()) {
                                bundle.putBoolean("is_en_selected", true);
                            } else {
                                // handle contact de-selection
                                bundle.putBoolean("is_en_selected", false);
                            }

                            // This adapter does not change the singleton's contact set. The
                            // checkbox state shown on the next bind depends on what the handler
                            // does with this message.
                            enContactHandler.sendMessage(m);
                        }
                    });

                }

            } else {
                // When the parent is selected, every contact row is drawn checked and disabled,
                // and no click listener is attached.
                holder.cbEnAddrBookRole.setChecked(true);
                holder.cbEnAddrBookRole.setEnabled(false);
            }

        } else {
            // Outside picker mode, or when contact selection is disabled, the checkbox is hidden.
            holder.cbEnAddrBookRole.setVisibility(View.GONE);
        }

        TalkSGUtil.d("getContactChildView pickerMode=" + pickerMode + ", disableContactSelect=" + disableContactSelect + ", checked=" + holder.cbEnAddrBookRole.isChecked());
        return convertView;
    }


    /**
     * Opens the contact detail screen, passing the picker state along. In picker mode, context
     * must be an Activity, because it is cast in order to start for a result with request code
     * 20003.
     */
    private void showContactDetailActivity(EnContact enContact) {

        Intent intent = new Intent(context, EnContactDetailActivity_.class);
        intent.putExtra("en_contact_id", enContact.getContactId());
        intent.putExtra("en_ns_id", enContact.getEnNsId());
        intent.putExtra("en_contact_name", enContact.getName());
        intent.putExtra("en_picker_mode", pickerMode);
        // Checking is allowed on the detail screen only when the parent is not selected and
        // contact selection is not disabled.
        intent.putExtra("en_check_enabled", !parentSelected && !disableContactSelect);

        // The checked list is computed by TalkSGUtil from the contact and the same two flags.
        intent.putExtra("en_checked_list", TalkSGUtil.getCheckedList(enContact, pickerMode, parentSelected));

        TalkSGUtil.d("showContactDetailActivity pickerMode=" + pickerMode);

        if (pickerMode) {
            ((Activity) context).startActivityForResult(intent, 20003);
        } else {
            context.startActivity(intent);
        }
    }


    /**
     * Binds a directory group row. Its checkbox and row tap are shared with the admin row through
     * BaseEnGroupViewHolder.
     */
    private View showNormalGroup(final EnGroup enGroup, View convertView, ViewGroup parent) {
        NormalEnGroupViewHolder holder;
        // The tag check keeps a view inflated for another row kind from being reused with the
        // wrong holder.
        if (convertView == null || !(convertView.getTag() instanceof NormalEnGroupViewHolder)) {
            convertView = inflater.inflate(R.layout.en_address_book_subgroup_item, parent, false);
            holder = new NormalEnGroupViewHolder();
            holder.rlSubgroupItem = (RelativeLayout) convertView.findViewById(R.id.rl_subgroup_item);
            holder.cbSubgroup = (CheckBox) convertView.findViewById(R.id.cb_en_addr_book_subgroup);
            holder.tvSubgroup = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup);
            holder.tvSubGroupCount = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup_count);
            holder.ivGroup = (ImageView) convertView.findViewById(R.id.iv_en_addr_book_subgroup_icon);
            convertView.setTag(holder);
        } else {
            holder = (NormalEnGroupViewHolder) convertView.getTag();
        }


        String label = enGroup.getName();
        holder.tvSubgroup.setText(label);
        // The member count appears as, for example, "12 people" for a group count of 12.
        holder.tvSubGroupCount.setText(enGroup.getGroupCount() + " people");

        TalkSGUtil.d("showNormalGroup pickerMode");
        // Picker handling must run before handleRowClick, because the row tap reads the checkbox's
        // checked and enabled state when the tap happens.
        handlePickerMode(enGroup, holder);


        handleRowClick(holder, enGroup);

        // Returns true with no action, so long presses on directory rows are consumed and nothing
        // else reacts to them.
        holder.rlSubgroupItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        return convertView;
    }


    /**
     * Binds an administered group row. It adds an optional parent path line, a per-group
     * pending-request badge and a long press that either removes the group or refuses.
     */
    private View showAdminGroup(final EnGroup enGroup, View convertView, ViewGroup parent) {
        AdminEnGroupViewHolder holder = null;
        if (convertView == null || !(convertView.getTag() instanceof AdminEnGroupViewHolder)) {
            convertView = inflater.inflate(R.layout.en_address_book_admingroup_item, parent, false);
            holder = new AdminEnGroupViewHolder();
            holder.rlSubgroupItem = (RelativeLayout) convertView.findViewById(R.id.rl_subgroup_item);
            holder.cbSubgroup = (CheckBox) convertView.findViewById(R.id.cb_en_addr_book_subgroup);
            holder.tvPendingReqCount = (TextView) convertView.findViewById(R.id.tv_pending_req_count);
            holder.tvSubgroup = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup);
            holder.tvSubGroupCount = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup_count);
            holder.tvSubgroupPath = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup_path);
            holder.ivGroup = (ImageView) convertView.findViewById(R.id.iv_en_addr_book_admin_subgroup_icon);
            convertView.setTag(holder);
        } else {
            holder = (AdminEnGroupViewHolder) convertView.getTag();
        }


        String label = enGroup.getName();
        holder.tvSubgroup.setText(label);

        // With a parent path, the name is limited to one line so that the path fits below it.
        if (enGroup.getParentPath() != null && !enGroup.getParentPath().isEmpty()) {
            holder.tvSubgroupPath.setText(enGroup.getParentPath());
            holder.tvSubgroupPath.setVisibility(View.VISIBLE);
            holder.tvSubgroup.setMaxLines(1);
            holder.tvSubgroup.setGravity(Gravity.NO_GRAVITY);
        } else {
            // Without a path, the path line is removed from the layout, and the name may use two
            // vertically centred lines.
            holder.tvSubgroupPath.setText("");
            holder.tvSubgroupPath.setVisibility(View.GONE);
            holder.tvSubgroup.setMaxLines(2);
            holder.tvSubgroup.setGravity(Gravity.CENTER_VERTICAL);
        }

        holder.tvSubGroupCount.setText(enGroup.getGroupCount() + " people");
        // The badge count is looked up first by the current namespace and then by group id. A
        // missing entry at either level gives 0.
        EnReqNotiCountMap.OrgRequestNotiCount orgRequestNotiCount = EnReqNotiCountMap.getInstance().getOrgReqNotiCount(TalkSGCommonConstants.enNsId);
        EnReqNotiCountMap.GroupRequestNotiCount groupRequestNotiCount = orgRequestNotiCount == null ? null : orgRequestNotiCount.getGroupReqNotiCount(enGroup.getGroupId());
        int count = groupRequestNotiCount == null ? 0 : groupRequestNotiCount.getGroupCount();
        holder.tvPendingReqCount.setText(String.valueOf(count));

        // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
        // when the count is zero.
        if (count == 0) {
            holder.tvPendingReqCount.setVisibility(View.INVISIBLE);
        } else {
            holder.tvPendingReqCount.setText(String.valueOf(count));
            holder.tvPendingReqCount.setVisibility(View.VISIBLE);
        }

        handlePickerMode(enGroup, holder);
        handleRowClick(holder, enGroup);

        TalkSGUtil.d("showAdminGroup pickerMode=" + pickerMode + ", finalEnGroup.isParentAdmin()=" + enGroup.isParentAdmin() + ", checked=" + holder.cbSubgroup.isChecked());
        // Only outside picker mode, and only for groups whose parent is administered, does a long
        // press open the removal dialog. Any other case shows a message saying the group cannot be
        // deleted.
        if (!pickerMode && enGroup.isParentAdmin()) {
            holder.rlSubgroupItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    deleteGroup(enGroup);
                    return true;
                }
            });

        } else {
            // A listener is set in both branches, so a recycled row never keeps another group's
            // removal action.
            holder.rlSubgroupItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TalkSGUtil.showMessageDialog(context, null, "'" + enGroup.getName() + "' is not allow to delete.");
                    return true;
                }
            });

        }

        return convertView;
    }


    /**
     * Binds a group whose process type is not 999. This row has no checkbox and no click handling;
     * only the name, count and icon are filled, and cbSubgroup stays null.
     */
    private View showInProgressGroup(final EnGroup enGroup, View convertView, ViewGroup parent) {
        InProgressEnGroupViewHolder holder = null;
        if (convertView == null || !(convertView.getTag() instanceof InProgressEnGroupViewHolder)) {
            convertView = inflater.inflate(R.layout.en_address_book_inprogress_item, parent, false);
            holder = new InProgressEnGroupViewHolder();
            holder.rlSubgroupItem = (RelativeLayout) convertView.findViewById(R.id.rl_subgroup_item);
            holder.tvSubgroup = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup);
            holder.ivGroup = (ImageView) convertView.findViewById(R.id.iv_en_addr_book_inprogress_subgroup_icon);
            holder.tvSubGroupCount = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup_count);
            convertView.setTag(holder);
        } else {
            holder = (InProgressEnGroupViewHolder) convertView.getTag();
        }

        String label = enGroup.getName();
        holder.tvSubgroup.setText(label);

        // Process type 200 shows the member count and the directory_gp_admin_delete3x icon. Any
        // other type hides the count but keeps its space, and shows directory_gp_admin_create3x.
        if (enGroup.getProcessType() == 200) {
            holder.tvSubGroupCount.setVisibility(View.VISIBLE);
            holder.tvSubGroupCount.setText(enGroup.getGroupCount() + " people");
            TalkSGUtil.setBackground(context, holder.ivGroup, R.drawable.directory_gp_admin_delete3x);
        } else {
            holder.tvSubGroupCount.setVisibility(View.INVISIBLE);
            TalkSGUtil.setBackground(context, holder.ivGroup, R.drawable.directory_gp_admin_create3x);
        }

        return convertView;
    }


    /**
     * Asks for confirmation. Only the Remove button sends anything, and "No" simply closes the
     * dialog.
     */
    private void deleteGroup(final EnGroup enGroup) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("Are you sure you want to remove '" + enGroup.getName() + "'?");

        alertDialogBuilder.setMessage("Members who do not belong to any other group in this organization may no longer see the organization's directory and its contacts."
                + "\nThis action cannot be undone.")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // The request is addressed by group id plus the current namespace id from
                        // TalkSGCommonConstants.
                        EnCmDltGrpMessage enCmDltGrpMessage = new EnCmDltGrpMessage();
                        String groupId = enGroup.getGroupId();
                        enCmDltGrpMessage.setGrpId(groupId);
                        enCmDltGrpMessage.setEid(TalkSGCommonConstants.enNsId);

                        // These values go to EnCmEditHandler together with the request. Here type
                        // is 1, whereas contact removal uses type 0; both use process 200.
                        Map<String, Object> keyValues = new HashMap<>();
                        keyValues.put("group_id", groupId);
                        keyValues.put("en_ns_id", TalkSGCommonConstants.enNsId);
                        keyValues.put("process", 200);
                        keyValues.put("type", 1);

                        EnCmEditHandler enCmEditHandler = new EnCmEditHandler(context, keyValues);
                        // The request is queued on the messaging engine, and its handler receives
                        // the outcome. The adapter's data is not changed here.
                        MessagingEngine_.getInstance_(context).addMessage(enCmDltGrpMessage, enCmEditHandler);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        //create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        //show it
        alertDialog.show();
    }

    /**
     * Removes one contact's role link from the parent group after confirmation. The dialog names
     * the contact and the link label it will lose.
     */
    private void deleteContact(final EnContact enContact, final EnGCLink enGCLink) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage("Confirm to remove '" + enContact.getName() + "' as " + enGCLink.getLabel() + " from the group?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        EnCmDltGclinkMessage enCmDltGclinkMessage = new EnCmDltGclinkMessage();
                        // The target group is parentGroupId, not a group taken from the row, so it
                        // must be set whenever this adapter is shown as an admin group.
                        enCmDltGclinkMessage.setGrpId(parentGroupId);
                        enCmDltGclinkMessage.setExtIds(enContact.getContactId());
                        enCmDltGclinkMessage.setEid(TalkSGCommonConstants.enNsId);
                        enCmDltGclinkMessage.setRole(enGCLink.getRole());

                        Map<String, Object> keyValues = new HashMap<>();
                        keyValues.put("group_id", parentGroupId);
                        keyValues.put("en_ns_id", TalkSGCommonConstants.enNsId);
                        keyValues.put("process", 200);
                        // Same keys as group removal, with type 0 in place of 1.
                        keyValues.put("type", 0);

                        EnCmEditHandler enCmEditHandler = new EnCmEditHandler(context, keyValues);
                        MessagingEngine_.getInstance_(context).addMessage(enCmDltGclinkMessage, enCmEditHandler);

                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        //create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        //show it
        alertDialog.show();
    }

    /**
     * Binds a group section header. The expander icon reflects isExpanded, and only the
     * administered section can show a pending-request badge.
     */
    private View getGroupSectionView(GroupSection section, int position, boolean isExpanded, View convertView, ViewGroup parent) {
        SectionViewHolder holder = null;
        if (convertView == null || !(convertView.getTag() instanceof SectionViewHolder)) {
            convertView = inflater.inflate(R.layout.en_address_book_group_section_item, parent, false);
            holder = new SectionViewHolder();
            holder.tvEnAddrBookName = (TextView) convertView.findViewById(R.id.tv_en_addr_book_group_name);
            holder.ivIndicator = (ImageView) convertView.findViewById(R.id.iv_en_addr_book_indicator);
            holder.tvPendingReqCount = (TextView) convertView.findViewById(R.id.tv_pending_req_count);
            convertView.setTag(holder);
        } else {
            holder = (SectionViewHolder) convertView.getTag();
        }

        holder.ivIndicator.setVisibility(View.VISIBLE);

        // Group headers always show the indicator, because setKeyList creates them only for
        // non-empty slots.
        int res = isExpanded ? R.drawable.expander_open_grey : R.drawable.expander_close_grey;

        holder.ivIndicator.setImageResource(res);


        holder.tvEnAddrBookName.setText(section.getLabel());


        if (section.getType() == GroupSection.ADMIN_TYPE) {
            // Counts above 99 show as "99+". For example, 150 displays "99+", 5 displays "5", and
            // 0 hides the badge entirely.
            holder.tvPendingReqCount.setText(this.pendingReqCount > 99 ? "99+" : String.valueOf(this.pendingReqCount));
            holder.tvPendingReqCount.setVisibility(pendingReqCount == 0 ? View.GONE : View.VISIBLE);
        } else {
            holder.tvPendingReqCount.setVisibility(View.GONE);
        }


        return convertView;
    }


    /**
     * Binds a role header whose label includes its child count. isLastGroup controls whether a
     * collapsed header also draws a bottom border.
     */
    private View getContactSectionView(ContactSection section, int position, boolean isExpanded, View convertView, ViewGroup parent, boolean isLastGroup) {
        SectionViewHolder holder = null;
        if (convertView == null || !(convertView.getTag() instanceof SectionViewHolder)) {
            convertView = inflater.inflate(R.layout.en_address_book_contact_section_item, parent, false);
            holder = new SectionViewHolder();
            holder.rlSection = (RelativeLayout) convertView.findViewById(R.id.rl_en_addr_book_role_name);
            holder.tvEnAddrBookName = (TextView) convertView.findViewById(R.id.tv_en_addr_book_group_name);
            holder.ivIndicator = (ImageView) convertView.findViewById(R.id.iv_en_addr_book_indicator);
            convertView.setTag(holder);
        } else {
            holder = (SectionViewHolder) convertView.getTag();
        }

        EnRole enRole = section.getEnRole();

        // For example, a role with three linked contacts reads "<role> (3)".
        holder.tvEnAddrBookName.setText(String.format("%s (%d)", enRole.getRole(), getChildrenCount(position)));


        // An empty role hides its expander but keeps its space. The background is left as it was
        // in that case.
        if (getChildrenCount(position) == 0) {
            holder.ivIndicator.setVisibility(View.INVISIBLE);
        } else {
            holder.ivIndicator.setVisibility(View.VISIBLE);

            int res = isExpanded ? R.drawable.expander_open_holo_dark : R.drawable.expander_close_holo_dark;

            holder.ivIndicator.setImageResource(res);
            // Expanded headers, and the last header even when collapsed, get top and bottom
            // borders. Any other collapsed header gets only a top border, since the next header
            // supplies the line below it.
            holder.rlSection.setBackgroundResource(isExpanded ? R.drawable.grey_border_top_bottom_extralightgrey_bg_ui : (isLastGroup ? R.drawable.grey_border_top_bottom_extralightgrey_bg_ui : R.drawable.grey_border_top_extralightgrey_bg_ui));
        }

        return convertView;
    }


    /**
     * Only logs the call. Request code 20003 from showContactDetailActivity is not handled here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TalkSGUtil.i("MyAdapter onActivityResult");


    }

    /**
     * Shared by both kinds of section header. rlSection is filled only for contact headers, and
     * tvPendingReqCount only for group headers.
     */
    static class SectionViewHolder {
        RelativeLayout rlSection;
        TextView tvEnAddrBookName;
        ImageView ivIndicator;
        TextView tvPendingReqCount;

    }

    /**
     * Caches the views of one contact row so that recycled rows skip findViewById.
     */
    static class ContactViewHolder {
        RelativeLayout rlEnAddrBookChild;
        CheckBox cbEnAddrBookRole;
        TextView tvEnAddrBookRole;
        TextView tvEnAddrBookName;
        RelativeLayout rlEnAddrBookChildOuter;
    }


    /**
     * Fields common to every group row, so handlePickerMode and handleRowClick can work with both
     * directory and admin holders.
     */
    class BaseEnGroupViewHolder {
        RelativeLayout rlSubgroupItem;
        CheckBox cbSubgroup;
        TextView tvSubgroup;
        TextView tvSubGroupCount;
        ImageView ivGroup;
    }


    class NormalEnGroupViewHolder extends BaseEnGroupViewHolder {
    }

    class AdminEnGroupViewHolder extends BaseEnGroupViewHolder {
        TextView tvSubgroupPath;
        TextView tvPendingReqCount;
    }

    /**
     * Distinct subclass so that the instanceof tag checks do not reuse an in-progress layout for a
     * full row, or the reverse.
     */
    class InProgressEnGroupViewHolder extends BaseEnGroupViewHolder {
    }


    /**
     * Every tap on a group row is forwarded to enGroupArrowHandler with the group's id and name.
     */
    private void handleRowClick(final BaseEnGroupViewHolder holder, final EnGroup enGroup) {

        holder.rlSubgroupItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message m = new Message();
                Bundle bundle = new Bundle();
                m.setData(bundle);
                bundle.putString("en_cur_group_id", enGroup.getGroupId());
                bundle.putString("en_cur_group_name", enGroup.getName());
                // The value comes from isMyGroup and is stored under the en_cur_is_admin_group
                // key.
                bundle.putBoolean("en_cur_is_admin_group", enGroup.isMyGroup());

                // In picker mode, the checkbox's state at tap time is added, so the receiver knows
                // whether the group is chosen or locked.
                if (pickerMode) {
                    boolean isChecked = holder.cbSubgroup.isChecked();
                    boolean isEnabled = holder.cbSubgroup.isEnabled();
                    TalkSGUtil.d("handleRowClick finalEnGroup=" + enGroup.getName() + ", isChecked=" + isChecked + ",isEnabled=" + isEnabled);
                    bundle.putBoolean("is_selected", isChecked);
                    bundle.putBoolean("is_enabled", isEnabled);

                }

                // The message has no what code; receivers identify it by its bundle keys.
                enGroupArrowHandler.sendMessage(m);
            }
        });
    }

    /**
     * Sets a group row's checkbox for picker mode. It locks the checkbox when the parent is
     * selected or the group is already a recipient, disables it for groups without contacts, and
     * otherwise wires it to enGroupHandler.
     */
    private void handlePickerMode(final EnGroup enGroup, final BaseEnGroupViewHolder holder) {
        boolean isSelectedGroup = false;
        if (pickerMode && !disableGroupSelect) {
            final EnterpriseGroupDuo enGroupDuo = new EnterpriseGroupDuo();
            enGroupDuo.setGroupId(enGroup.getGroupId());
            enGroupDuo.setName(enGroup.getName());
            enGroupDuo.setMeta(enGroup.getMeta());

            // A selected parent locks every group checkbox as checked, the same way it does for
            // contacts.
            if (parentSelected) {
                holder.cbSubgroup.setChecked(true);
                holder.cbSubgroup.setEnabled(false);
            } else {
                // Groups without contacts cannot be picked. Their checkbox is unchecked and
                // disabled.
                if (enGroup.isContactsExist()) {
                    isSelectedGroup = false;
                    // Only entries with corg 1 are compared, by group id. The first match marks
                    // the group as already chosen.
                    for (EnterpriseRecipient enRecip : selectedEnRecip) {
                        if (enRecip.getCorg() == 1) {
                            if (enRecip.getGroupDuo().getGroupId().equals(enGroupDuo.getGroupId())) {
                                isSelectedGroup = true;
                                break;
                            }
                        }
                    }
                    if (isSelectedGroup) {
                        holder.cbSubgroup.setEnabled(false);
                        holder.cbSubgroup.setChecked(true);
                    } else {
                        // Clicks report the duo and the toggled state to enGroupHandler. The duo
                        // also carries the group's meta.
                        holder.cbSubgroup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Message m = new Message();
                                Bundle bundle = new Bundle();
                                m.setData(bundle);
                                bundle.putParcelable("selected_en_group", enGroupDuo);

                                //handle group selection
                                if (holder.cbSubgroup.isChecked()) {
                                    bundle.putBoolean("is_en_selected", true);
                                } else {
                                    // handle group de-selection
                                    bundle.putBoolean("is_en_selected", false);
                                }

                                enGroupHandler.sendMessage(m);
                            }
                        });
                        // Enabling happens after the listener is set, and the checked state is
                        // read from the singleton's group duos. That state is what the row shows
                        // until the next bind.
                        holder.cbSubgroup.setEnabled(true);
                        holder.cbSubgroup.setChecked(EnRecipientCollectionSingleton.getInstance().getGroupDuos().contains(enGroupDuo));
                    }

                } else {
                    // A group with no contacts is drawn unchecked and disabled, so it cannot be
                    // picked.
                    holder.cbSubgroup.setEnabled(false);
                    holder.cbSubgroup.setChecked(false);
                }
            }

        } else {
            // Outside picker mode, or when group selection is disabled, the checkbox is hidden.
            holder.cbSubgroup.setVisibility(View.GONE);
        }

        // isSelectedGroup is used only by this log; it is true only when a matching corg 1
        // recipient was found.
        TalkSGUtil.d("handlePickerMode pickerMode=" + pickerMode + ", disableGroupSelect=" + disableGroupSelect + ", checked=" + holder.cbSubgroup.isChecked() + ", parentSelected=" + parentSelected + ", isSelectedGroup=" + isSelectedGroup + ", enGroup.isContactsExist()=" + enGroup.isContactsExist());
    }

    /**
     * Marker type for the entries of sections. Code tells the kinds apart with instanceof.
     */
    interface ISection {

    }


    /**
     * Header for one role. The role is the key used to fetch that section's children from
     * contacts.
     */
    class ContactSection implements ISection {

        private EnRole enRole;

        public ContactSection(EnRole enRole) {
            this.enRole = enRole;
        }

        public EnRole getEnRole() {
            return enRole;
        }

        public void setEnRole(EnRole enRole) {
            this.enRole = enRole;
        }

    }

    /**
     * Header for one group slot. The id comes from maxEnRoleId, count is the slot's size when the
     * header was built, and type selects the slot and the label.
     */
    class GroupSection implements ISection {

        private long id;
        private int count;
        private int type;

        /**
         * ADMIN_TYPE is 1 and NORMAL_TYPE is 0. getGroupType maps them to 2 and 3 respectively.
         */
        public final static int NORMAL_TYPE = 0;
        public final static int ADMIN_TYPE = NORMAL_TYPE + 1;

        public GroupSection(long id, int count, int type) {
            this.id = id;
            this.count = count;
            this.type = type;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * The count is the stored value, not a live size. For example, count 4 gives "Groups you
         * administrate(4)" for the admin type and "Directory(4)" for the normal type.
         */
        public String getLabel() {
            if (type == ADMIN_TYPE) {
                return String.format("Groups you administrate(%d)", count);
            } else {
                return String.format("Directory(%d)", count);
            }
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
