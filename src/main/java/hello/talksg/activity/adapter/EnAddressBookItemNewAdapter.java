/*
 * Backs an ExpandableListView for an enterprise address book. Its top-level rows are sections: one
 * for groups the user administers, one for other groups, and one per contact role. The data
 * arrives as three lists (admin groups, normal groups, contacts). generateSectionsWithGroupInfo
 * combines them with the GroupInfo counts to build the sections list and a role-to-contacts map,
 * which getGroup, getChild and the view builders then index by position. In picker mode each row
 * shows a checkbox whose state comes from selectedEnRecip, the shared
 * EnRecipientCollectionSingleton and the parentSelected flag, and toggles or row taps go to
 * caller-supplied Handlers as Bundle messages. Long presses can open confirmation dialogs that
 * queue delete messages on the MessagingEngine. Sections exist only after setGroupInfo has been
 * called and the data is reloaded through updateAdapter or appendAdapter.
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
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.EnContactDetailNewActivity_;
import hello.talksg.activity.handler.EnCmEditHandler;
import hello.talksg.activity.handler.EnGetGrpInfoHandler;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnReqNotiCountMap;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnCmDltGclinkMessage;
import hello.talksg.entity.message.enterprise.EnCmDltGrpMessage;
import hello.talksg.util.EnAddressBookCacheUtil;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Most state is read at bind time: flags changed through the setters reach rows only as they are
 * next bound, because the setters do not call notifyDataSetChanged.
 */
public class EnAddressBookItemNewAdapter extends BaseExpandableListAdapter {

    /**
     * Group-type codes returned by getGroupType; getChild and getChildrenCount switch on them to
     * choose which backing list holds a section's children.
     */
    private static final int TYPE_CONTACT_ROLE_GROUP = 1;
    private static final int TYPE_ADMIN_GROUP = 2;
    private static final int TYPE_GROUP = 3;
    /**
     * Top-level rows in display order: the admin GroupSection if present, then the normal
     * GroupSection if present, then one ContactSection per role in ascending string order.
     */
    private List<ISection> sections = new ArrayList<>();
    /**
     * Expected to hold three lists in this order: admin EnGroups, normal EnGroups, EnContacts.
     * generateSectionsWithGroupInfo and appendAdapter index 0 to 2 and check only for an empty
     * list.
     */
    private List<List<? extends BaseDao>> data = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * adminGroups, normalGroups and enContacts alias the lists inside data once sections are
     * generated; they supply the group-section children and the raw contacts that feed childMap.
     */
    private List<EnGroup> adminGroups = new ArrayList<>();
    private List<EnGroup> normalGroups = new ArrayList<>();
    private List<EnContact> enContacts = new ArrayList<>();
    /**
     * Maps a role name to that role's contacts in their input order; it is rebuilt on each section
     * generation and read for contact-section children.
     */
    private Map<String, List<EnContact>> childMap = new HashMap<>();
    private Context context;
    /**
     * Fixed at construction; decides whether rows show checkboxes and whether the contact detail
     * screen is started for a result.
     */
    private boolean pickerMode;
    /**
     * Three handlers receive events as Messages carrying a Bundle: taps on group rows go here,
     * contact checkbox toggles to enContactHandler, and group checkbox toggles to enGroupHandler.
     */
    private Handler enGroupArrowHandler;
    private Handler enContactHandler;
    /**
     * Recipients chosen before this screen; matching rows are shown checked and disabled so they
     * cannot be unticked here. It is iterated on each picker-mode bind unless parentSelected is
     * set, so it must be non-null then.
     */
    private List<EnterpriseRecipient> selectedEnRecip;
    private Handler enGroupHandler;
    /**
     * deleteContact sends this id as the group to remove the contact from, so it has to be set
     * through setParentGroupId first.
     */
    private String parentGroupId;
    /**
     * Gates contact deletion: a long press on a contact row opens the remove dialog only while
     * this is true.
     */
    private boolean isAdminGroup;
    /**
     * Shown only on the admin section header, capped at "99+".
     */
    private int pendingReqCount;
    private boolean disableGroupSelect;
    private boolean disableContactSelect;
    /**
     * When true, every picker checkbox is shown checked and disabled, and the contact detail
     * screen is opened with checking turned off.
     */
    private boolean parentSelected;
    private int contactCount;
    private long maxEnRoleId;
    private TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contacts;
    private List<List<EnGroup>> enGroups;
    protected EnAddressBookCacheUtil enAddressBookCacheUtil;
    /**
     * Supplies the section header counts and the per-role totals; while it is null,
     * generateSectionsWithGroupInfo builds no sections.
     */
    private EnGetGrpInfoHandler.GroupInfo mGroupInfo;

    /**
     * Only stores the info; call updateAdapter or appendAdapter afterwards so the sections are
     * rebuilt from it.
     */
    public void setGroupInfo(EnGetGrpInfoHandler.GroupInfo groupInfo) {
        this.mGroupInfo = groupInfo;
    }

    /**
     * Copies the outer data list, but the inner lists stay shared with the caller; the handlers
     * and selectedEnRecip are kept by reference.
     */
    public EnAddressBookItemNewAdapter(final Context context,
                                       boolean pickerMode,
                                       List<List<? extends BaseDao>> data,
                                       Handler enGroupArrowHandler,
                                       ArrayList<EnterpriseRecipient> selectedEnRecip,
                                       Handler enContactHandler,
                                       Handler enGroupHandler,
                                       boolean disableGroupSelect,
                                       boolean disableContactSelect) {
        this.context = context;
        this.pickerMode = pickerMode;
        this.data.clear();
        this.data.addAll(data);
        this.enGroupArrowHandler = enGroupArrowHandler;
        this.selectedEnRecip = selectedEnRecip;
        this.enContactHandler = enContactHandler;
        this.enGroupHandler = enGroupHandler;
        this.disableGroupSelect = disableGroupSelect;
        this.disableContactSelect = disableContactSelect;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mGroupInfo is still null here, so this call adds no sections; the list stays empty until
        // setGroupInfo is followed by updateAdapter or appendAdapter.
        generateSections();

    }

    /**
     * Single entry point for building sections. Generation only appends, so callers clear sections
     * before calling it.
     */
    private void generateSections() {
        generateSectionsWithGroupInfo();
    }

    /**
     * Appends sections and refills childMap from data and mGroupInfo. Header counts come from
     * mGroupInfo and children from the lists, so the two are independent: an admin count of 3 with
     * an empty admin list gives a header reading 3 with no child rows.
     */
    private void generateSectionsWithGroupInfo() {
        // Both guards return before childMap and the list fields are touched, so those keep their
        // values from the previous generation.
        if (data.size() == 0) {
            return;
        }
        if (mGroupInfo == null) {
            return;
        }
        // A GroupSection is added only for a positive count, so each group section is optional and
        // later positions shift; getGroupType therefore decides by section class, not by position.
        if (mGroupInfo.getAdmin_grp_cnt() > 0) {
            GroupSection sectionAdmin = new GroupSection(0, mGroupInfo.getAdmin_grp_cnt(), GroupSection.ADMIN_TYPE);
            sections.add(sectionAdmin);
        }
        if (mGroupInfo.getGrp_cnt() > 0) {
            GroupSection section = new GroupSection(1, mGroupInfo.getGrp_cnt(), GroupSection.NORMAL_TYPE);
            sections.add(section);
        }

        childMap.clear();
        // Unchecked casts: data must hold admin groups, normal groups and contacts at indexes 0, 1
        // and 2. Otherwise get throws IndexOutOfBoundsException, or a later element access throws
        // ClassCastException.
        adminGroups = (List<EnGroup>) data.get(0);
        normalGroups = (List<EnGroup>) data.get(1);
        enContacts = (List<EnContact>) data.get(2);
        // A TreeSet both removes duplicate roles and sorts them, which fixes the order of contact
        // sections. A null role would make add throw, because natural ordering cannot compare
        // null.
        Set<String> roles = new TreeSet<>();
        if (enContacts.size() > 0) {
            for (EnContact contact : enContacts) {
                roles.add(contact.getRole());
            }
            if (roles.size() > 0) {

                // Grouping scans every contact once per role, so the cost is roles times contacts,
                // and each role's list keeps the input order. For example, two roles over five
                // contacts make two passes of five.
                for (String role : roles) {

                    List<EnContact> contacts = new ArrayList<>();
                    for (EnContact contact : enContacts) {
                        if (role.equals(contact.getRole())) {
                            contacts.add(contact);
                        }
                    }
                    childMap.put(role, contacts);
                }
            }
        }
        if (childMap.size() > 0) {

            // Iterating the sorted role set again keeps the sections in ascending role order
            // rather than HashMap order.
            for (String role : roles) {
                List<EnContact> contacts = childMap.get(role);
                // If the role stats map is null, no contact sections are added even when contacts
                // exist; a role missing from the map gets a header total of 0.
                Map<String, Integer> roleStatsMap = mGroupInfo.getChild_roles();
                if (contacts != null && contacts.size() > 0 && roleStatsMap != null) {
                    Integer role_number = roleStatsMap.get(role);
                    int number = role_number == null ? 0 : role_number;
                    ContactSection contactSection = new ContactSection(role, number);
                    sections.add(contactSection);
                }

            }

        }

    }

    /**
     * Positions index sections directly.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is simply the position; hasStableIds returns false accordingly.
        return groupPosition;
    }

    /**
     * The type is decided by section class first, then by GroupSection.getType(); anything that is
     * not a ContactSection is cast to GroupSection.
     */
    @Override
    public int getGroupType(int groupPosition) {
        ISection section = (ISection) getGroup(groupPosition);
        if (section instanceof ContactSection) {
            return TYPE_CONTACT_ROLE_GROUP;
        } else if (((GroupSection) section).getType() == GroupSection.ADMIN_TYPE) {
            return TYPE_ADMIN_GROUP;
        } else {
            return TYPE_GROUP;
        }
    }

    @Override
    public int getGroupTypeCount() {
        return 3;
    }

    /**
     * Resolves a child against the list that backs its section: childMap for a role, otherwise
     * adminGroups or normalGroups. getGroupType yields only the three constants, so the default
     * branch is not reached.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        int groupType = getGroupType(groupPosition);
        switch (groupType) {
            case TYPE_CONTACT_ROLE_GROUP:
                ContactSection contactSection = (ContactSection) getGroup(groupPosition);
                List<EnContact> contacts = childMap.get(contactSection.getRole());
                if (contacts != null) {
                    return contacts.get(childPosition);
                }
                return null;
            case TYPE_ADMIN_GROUP:
                return adminGroups.get(childPosition);
            case TYPE_GROUP:
                return normalGroups.get(childPosition);
            default:
                return 0;
        }

    }

    /**
     * Every child reports id 0, so child ids cannot tell rows apart.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Mirrors getChild, so the row count and the items fetched by position always come from the
     * same list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int groupType = getGroupType(groupPosition);
        switch (groupType) {
            case TYPE_CONTACT_ROLE_GROUP:
                ContactSection contactSection = (ContactSection) getGroup(groupPosition);
                List<EnContact> contacts = childMap.get(contactSection.getRole());
                if (contacts != null) {
                    return contacts.size();
                }
                return 0;
            case TYPE_ADMIN_GROUP:
                return adminGroups.size();
            case TYPE_GROUP:
                return normalGroups.size();
            default:
                return 0;
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Dispatches on the section kind to one of three row builders. Each builder checks the
     * recycled view's tag class before reusing it, because the three child layouts differ.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        final ISection s = (ISection) getGroup(groupPosition);
        if (s instanceof ContactSection) {
            final ContactSection contactSection = (ContactSection) s;
            return getChildViewForContact(childPosition, view, parent, contactSection);

        } else {
            if (((GroupSection) s).getType() == GroupSection.ADMIN_TYPE) {
                return getChildViewForAdminGroup(childPosition, view, parent);
            } else {
                return getChildViewForNormalGroup(childPosition, view, parent);
            }
        }

    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        ISection s = sections.get(groupPosition);
        if (s instanceof ContactSection) {
            // isLast lets the last role section draw a bottom border even while collapsed.
            boolean isLast = groupPosition == sections.size() - 1;
            return getGroupViewForContact((ContactSection) s, groupPosition, isExpanded, view, parent, isLast);

        } else {
            GroupSection groupSection = (GroupSection) s;
            return getGroupViewForGroup(groupSection, groupPosition, isExpanded, view, parent);
        }

    }

    /**
     * Children never report as selectable; rows react through the click and long-click listeners
     * that the row builders attach to their inner layouts.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Binds an administered-group row: name, optional parent path, member count, pending-request
     * badge, picker checkbox, row tap and long press. Each of these is set on every bind because
     * the view may be recycled from another group.
     */
    private View getChildViewForAdminGroup(final int childPosition, final View view, ViewGroup parent) {

        View vi = view;
        final EnGroup enGroup = adminGroups.get(childPosition);

        final AdminEnGroupViewHolder holder;
        // A recycled view is reused only if it carries an AdminEnGroupViewHolder; anything else
        // triggers a fresh inflate.
        if (vi == null || !(vi.getTag() instanceof AdminEnGroupViewHolder)) {
            vi = inflater.inflate(R.layout.en_address_book_admingroup_item, parent, false);
            holder = new AdminEnGroupViewHolder();
            holder.rlSubgroupItem = (RelativeLayout) vi.findViewById(R.id.rl_subgroup_item);
            holder.cbSubgroup = (CheckBox) vi.findViewById(R.id.cb_en_addr_book_subgroup);
            holder.tvPendingReqCount = (TextView) vi.findViewById(R.id.tv_pending_req_count);
            holder.tvSubgroup = (TextView) vi.findViewById(R.id.tv_en_addr_book_subgroup);
            holder.tvSubGroupCount = (TextView) vi.findViewById(R.id.tv_en_addr_book_subgroup_count);
            holder.tvSubgroupPath = (TextView) vi.findViewById(R.id.tv_en_addr_book_subgroup_path);
            holder.ivGroup = (ImageView) vi.findViewById(R.id.iv_en_addr_book_admin_subgroup_icon);
            vi.setTag(holder);
        } else {
            holder = (AdminEnGroupViewHolder) vi.getTag();
        }

        //set admin group data
        holder.tvSubgroup.setText(enGroup.getName());
        // Without a parent path, the path line is hidden and the name may wrap to two lines,
        // centred vertically. With a path, the name is limited to one line with gravity 0 (no
        // gravity) so the path fits beneath it.
        if (enGroup.getParentPath() == null || enGroup.getParentPath().isEmpty()) {
            holder.tvSubgroupPath.setText("");
            holder.tvSubgroupPath.setVisibility(View.GONE);
            holder.tvSubgroup.setMaxLines(2);
            holder.tvSubgroup.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            holder.tvSubgroupPath.setText(enGroup.getParentPath());
            holder.tvSubgroupPath.setVisibility(View.VISIBLE);
            holder.tvSubgroup.setMaxLines(1);
            holder.tvSubgroup.setGravity(0);
        }
        // Count label: 1 gives "1 people", 2 gives "2 peoples", and 0 gives "0 people", since only
        // counts above 1 take the plural.
        holder.tvSubGroupCount.setText(enGroup.getGroupCount() + (enGroup.getGroupCount() > 1 ? " peoples" : " people"));
        //pending requests
        EnReqNotiCountMap instance = EnReqNotiCountMap.getInstance();
        // Looks up pending requests by organisation id, then by group id; a missing entry at
        // either level counts as 0.
        EnReqNotiCountMap.OrgRequestNotiCount orgReqCount = instance.getOrgReqNotiCount(TalkSGCommonConstants.enNsId);
        EnReqNotiCountMap.GroupRequestNotiCount groupReqCount = orgReqCount == null ? null : orgReqCount.getGroupReqNotiCount(enGroup.getGroupId());
        int count = groupReqCount == null ? 0 : groupReqCount.getGroupCount();
        holder.tvPendingReqCount.setText(String.valueOf(count));
        // INVISIBLE keeps the badge's space in the layout, whereas the section header badge uses
        // GONE.
        if (count == 0) {
            holder.tvPendingReqCount.setVisibility(View.INVISIBLE);
        } else {
            holder.tvPendingReqCount.setText(String.valueOf(count));
            holder.tvPendingReqCount.setVisibility(View.VISIBLE);

        }

        // The checkbox state set here is what handleRowClick's listener reads when the row is
        // tapped.
        handlePickerMode(enGroup, holder);

        handleRowClick(holder, enGroup);
        //long press
        TalkSGUtil.d("showAdminGroup pickerMode=" + pickerMode + ", finalEnGroup.isParentAdmin()=" + enGroup.isParentAdmin() + ", checked=" + holder.cbSubgroup.isChecked());
        // Deletion is offered only outside picker mode and only when enGroup.isParentAdmin() is
        // true; every other long press shows a dialog saying the group cannot be deleted. Both
        // branches return true, so the press is consumed.
        if (pickerMode || !enGroup.isParentAdmin()) {
            holder.rlSubgroupItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    TalkSGUtil.showMessageDialog(context, null, "'" + enGroup.getName() + "' is not allow to delete.");
                    return true;
                }
            });

        } else {
            holder.rlSubgroupItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    deleteGroup(enGroup);
                    return true;
                }
            });

        }

        return vi;
    }

    /**
     * Binds a normal group row with the same name, count, checkbox and tap handling as admin rows,
     * minus the path and request badge.
     */
    private View getChildViewForNormalGroup(int childPosition, View view, ViewGroup parent) {

        View vi = view;
        final EnGroup enGroup = normalGroups.get(childPosition);

        final NormalEnGroupViewHolder holder;
        if (vi == null || !(vi.getTag() instanceof NormalEnGroupViewHolder)) {
            vi = inflater.inflate(R.layout.en_address_book_subgroup_item, parent, false);
            holder = new NormalEnGroupViewHolder();
            holder.rlSubgroupItem = (RelativeLayout) vi.findViewById(R.id.rl_subgroup_item);
            holder.cbSubgroup = (CheckBox) vi.findViewById(R.id.cb_en_addr_book_subgroup);
            holder.tvSubgroup = (TextView) vi.findViewById(R.id.tv_en_addr_book_subgroup);
            holder.tvSubGroupCount = (TextView) vi.findViewById(R.id.tv_en_addr_book_subgroup_count);
            holder.ivGroup = (ImageView) vi.findViewById(R.id.iv_en_addr_book_subgroup_icon);
            vi.setTag(holder);
        } else {
            holder = (NormalEnGroupViewHolder) vi.getTag();
        }

        //set group data
        holder.tvSubgroup.setText(enGroup.getName());
        holder.tvSubGroupCount.setText(enGroup.getGroupCount() + (enGroup.getGroupCount() > 1 ? " peoples" : " people"));
        TalkSGUtil.d("showNormalGroup pickerMode");
        handlePickerMode(enGroup, holder);

        handleRowClick(holder, enGroup);

        //long press is consumed without action
        holder.rlSubgroupItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        return vi;
    }

    /**
     * Binds one contact under its role section: role and name text, registered colour, a tap that
     * opens details, a long press that removes the contact while isAdminGroup is set, and the
     * picker checkbox.
     */
    private View getChildViewForContact(final int childPosition, View view, ViewGroup parent, ContactSection contactSection) {
        final View vi;
        final ContactViewHolder holder;
        if (view != null && view.getTag() instanceof ContactViewHolder) {
            holder = (ContactViewHolder) view.getTag();
            vi = view;
        } else {
            vi = inflater.inflate(R.layout.en_address_book_child_role_item, parent, false);
            holder = new ContactViewHolder();
            holder.rlEnAddrBookChildOuter = (RelativeLayout) vi.findViewById(R.id.rl_en_addr_book_child_outer);
            holder.rlEnAddrBookChild = (RelativeLayout) vi.findViewById(R.id.rl_en_addr_book_child);
            holder.cbEnAddrBookRole = (CheckBox) vi.findViewById(R.id.cb_en_addr_book_child_role);
            holder.tvEnAddrBookRole = (TextView) vi.findViewById(R.id.tv_en_addr_book_child_role);
            holder.tvEnAddrBookName = (TextView) vi.findViewById(R.id.tv_en_addr_book_child_name);
            vi.setTag(holder);
        }
        // childMap always has this role, because contact sections are created only from its keys;
        // childPosition stays below the list size through getChildrenCount.
        final EnContact enContact = childMap.get(contactSection.getRole()).get(childPosition);
        holder.tvEnAddrBookRole.setText(enContact.getRole());
        holder.tvEnAddrBookName.setText(enContact.getName());
        holder.rlEnAddrBookChild.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false when isAdminGroup is off leaves the long press unconsumed.
                if (isAdminGroup) {
                    deleteContact(enContact);
                    return true;
                } else {
                    return false;
                }
            }
        });

        holder.rlEnAddrBookChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactDetailActivity(enContact);
            }
        });

        // Unregistered contacts are drawn in grey. The colour is set in both branches because a
        // recycled row keeps its previous colour.
        if (enContact.isRegistered()) {
            holder.tvEnAddrBookName.setTextColor(Color.BLACK);
        } else {
            holder.tvEnAddrBookName.setTextColor(context.getResources().getColor(R.color.grey_for_new_message_count));
        }

        if (pickerMode && !disableContactSelect) {
            // One duo built from the contact's id and name serves both the shared-selection lookup
            // and the message sent on toggle.
            final EnterpriseContactDuo enContactDuo = new EnterpriseContactDuo();
            enContactDuo.setContactId(enContact.getContactId());
            enContactDuo.setName(enContact.getName());
            // parentSelected overrides both other sources and locks the box checked.
            if (parentSelected) {
                holder.cbEnAddrBookRole.setChecked(true);
                holder.cbEnAddrBookRole.setEnabled(false);
            } else {
                boolean isContactSelected = false;
                // Only recipients with getCorg() == 0 are compared by contact id; those with 1 are
                // compared as groups in handlePickerMode.
                for (EnterpriseRecipient enterpriseRecipient : selectedEnRecip) {
                    if (enterpriseRecipient.getCorg() == 0) {
                        if (enterpriseRecipient.getContactDuo().getContactId().equals(enContactDuo.getContactId())) {
                            isContactSelected = true;
                            break;
                        }
                    }
                }
                // Drops any listener left on a recycled checkbox, so a preselected, disabled box
                // carries none.
                holder.cbEnAddrBookRole.setOnClickListener(null);
                if (isContactSelected) {
                    TalkSGUtil.d(enContactDuo.getName() + " extId=" + enContactDuo.getContactId() + " isSelectedContact");
                    holder.cbEnAddrBookRole.setEnabled(false);
                    holder.cbEnAddrBookRole.setChecked(true);
                } else {
                    holder.cbEnAddrBookRole.setEnabled(true);
                    // The checked state is restored from the shared selection singleton, since the
                    // checkbox may belong to a row recycled from another contact.
                    boolean isSelect = EnRecipientCollectionSingleton.getInstance().getContactDuos().contains(enContactDuo);
                    TalkSGUtil.d("!!!!" + enContactDuo.getName() + " extId=" + enContactDuo.getContactId() + " isChecked=" + isSelect);
                    holder.cbEnAddrBookRole.setChecked(isSelect);
                    // An OnClickListener fires only on user clicks, so the setChecked above never
                    // sends a message. By the time onClick runs, the CompoundButton has already
                    // toggled, so isChecked reports the new state.
                    holder.cbEnAddrBookRole.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            Message message = new Message();
                            Bundle data = new Bundle();
                            message.setData(data);

                            data.putParcelable("selected_en_contact", enContactDuo);
                            if (holder.cbEnAddrBookRole.isChecked()) {
                                data.putBoolean("is_en_selected", true);
                            } else {
                                data.putBoolean("is_en_selected", false);
                            }
                            enContactHandler.sendMessage(message);
                        }
                    });
                }


            }

        } else {
            // The box is hidden outside picker mode or when contact selection is disabled.
            // pickerMode and disableContactSelect never change after construction, so a hidden box
            // never needs showing again.
            holder.cbEnAddrBookRole.setVisibility(View.GONE);
        }
        TalkSGUtil.d("getChildViewForContact pickerMode=" + pickerMode + ", disableContactSelect=" + disableContactSelect + ", checked=" + holder.cbEnAddrBookRole.isChecked());
        return vi;
    }

    /**
     * Passes the contact's identity plus the picker flags. Checking in the detail screen is
     * enabled only when neither parentSelected nor disableContactSelect applies, and
     * en_checked_list comes from TalkSGUtil.getCheckedList.
     */
    private void showContactDetailActivity(EnContact enContact) {
        Intent intent = new Intent(context, EnContactDetailNewActivity_.class);
        intent.putExtra("en_contact_id", enContact.getContactId());
        intent.putExtra("en_ns_id", enContact.getEnNsId());
        intent.putExtra("en_contact_name", enContact.getName());
        intent.putExtra("en_picker_mode", pickerMode);
        intent.putExtra("en_check_enabled", !parentSelected && !disableContactSelect);
        intent.putExtra("en_checked_list", TalkSGUtil.getCheckedList(enContact, pickerMode, parentSelected));
        TalkSGUtil.d("showContactDetailActivity pickerMode=" + pickerMode);
        // In picker mode the context must be an Activity, because the cast fails otherwise; the
        // result returns to its onActivityResult under request code 20003.
        if (pickerMode) {
            ((Activity) context).startActivityForResult(intent, 20003);
        } else {
            context.startActivity(intent);
        }

    }

    /**
     * Asks for confirmation, then queues a group delete message for the current organisation on
     * the MessagingEngine, paired with an EnCmEditHandler built from the same ids. "No" only
     * dismisses the dialog, and this method removes nothing from the adapter's own lists.
     */
    private void deleteGroup(final EnGroup enGroup) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("Are you sure you want to remove '" + enGroup.getName() + "'?");
        builder.setMessage("Members who do not belong to any other group in this organization may no longer see the organization's directory and its contacts.\nThis action cannot be undone.")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        EnCmDltGrpMessage enCmDltGrpMessage = new EnCmDltGrpMessage();
                        String groupId = enGroup.getGroupId();
                        enCmDltGrpMessage.setGrpId(groupId);
                        enCmDltGrpMessage.setEid(TalkSGCommonConstants.enNsId);

                        Map<String, Object> params = new HashMap<>();
                        params.put("group_id", groupId);
                        params.put("en_ns_id", TalkSGCommonConstants.enNsId);
                        // process and type are passed to EnCmEditHandler as given; deleteContact
                        // uses the same process with type 0 instead of 1.
                        params.put("process", 200);
                        params.put("type", 1);
                        EnCmEditHandler enCmEditHandler = new EnCmEditHandler(context, params);
                        MessagingEngine_.getInstance_(context).addMessage(enCmDltGrpMessage, enCmEditHandler);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Confirms removal of one contact link. The message carries parentGroupId, the contact id, the
     * organisation id and the contact's role, and is queued like a group delete.
     */
    private void deleteContact(final EnContact enContact) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage("Confirm to remove '" + enContact.getName() + "' as " + enContact.getRole() + " from the group?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        EnCmDltGclinkMessage enCmDltGclinkMessage = new EnCmDltGclinkMessage();
                        enCmDltGclinkMessage.setGrpId(parentGroupId);
                        enCmDltGclinkMessage.setExtIds(enContact.getContactId());
                        enCmDltGclinkMessage.setEid(TalkSGCommonConstants.enNsId);
                        enCmDltGclinkMessage.setRole(enContact.getRole());

                        Map<String, Object> params = new HashMap<>();
                        params.put("group_id", parentGroupId);
                        params.put("en_ns_id", TalkSGCommonConstants.enNsId);
                        params.put("process", 200);
                        params.put("type", 0);
                        EnCmEditHandler enCmEditHandler = new EnCmEditHandler(context, params);
                        MessagingEngine_.getInstance_(context).addMessage(enCmDltGclinkMessage, enCmEditHandler);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Header for an admin or normal group section: the label with the GroupInfo count, a grey
     * expand arrow that follows isExpanded, and, for the admin section only, the pending-request
     * badge.
     */
    private View getGroupViewForGroup(GroupSection section, int position, boolean isExpanded, View view, ViewGroup parent) {
        final SectionViewHolder holder;
        View vi;
        if (view != null && view.getTag() instanceof SectionViewHolder) {
            holder = (SectionViewHolder) view.getTag();
            vi = view;
        } else {
            vi = inflater.inflate(R.layout.en_address_book_group_section_item, parent, false);
            holder = new SectionViewHolder();
            holder.tvEnAddrBookName = (TextView) vi.findViewById(R.id.tv_en_addr_book_group_name);
            holder.ivIndicator = (ImageView) vi.findViewById(R.id.iv_en_addr_book_indicator);
            holder.tvPendingReqCount = (TextView) vi.findViewById(R.id.tv_pending_req_count);
            vi.setTag(holder);
        }

        holder.ivIndicator.setVisibility(View.VISIBLE);
        int imageResource = isExpanded ? R.drawable.expander_open_grey :
                R.drawable.expander_close_grey;
        holder.ivIndicator.setImageResource(imageResource);
        holder.tvEnAddrBookName.setText(section.getLabel());
        // pending request count
        if (section.getType() == GroupSection.ADMIN_TYPE) {
            // The badge shows the number up to 99 and "99+" above that, so 150 gives "99+"; a
            // count of 0 hides it with GONE.
            holder.tvPendingReqCount.setText(pendingReqCount > 99 ? "99+" : String.valueOf(pendingReqCount));
            holder.tvPendingReqCount.setVisibility(pendingReqCount == 0 ? View.GONE : View.VISIBLE);
        } else {
            holder.tvPendingReqCount.setVisibility(View.GONE);
        }
        return vi;
    }

    /**
     * Header for a role section. Role Teacher with a total of 12 reads "Teacher (12)"; the total
     * is the GroupInfo figure, not the number of child rows.
     */
    private View getGroupViewForContact(ContactSection contactSection, int position, boolean isExpanded, View view, ViewGroup parent, boolean isLast) {
        final SectionViewHolder holder;
        View vi;
        if (view != null && view.getTag() instanceof SectionViewHolder) {
            holder = (SectionViewHolder) view.getTag();
            vi = view;
        } else {
            vi = inflater.inflate(R.layout.en_address_book_contact_section_item, parent, false);
            holder = new SectionViewHolder();
            holder.rlSection = (RelativeLayout) vi.findViewById(R.id.rl_en_addr_book_role_name);
            holder.tvEnAddrBookName = (TextView) vi.findViewById(R.id.tv_en_addr_book_group_name);
            holder.ivIndicator = (ImageView) vi.findViewById(R.id.iv_en_addr_book_indicator);
            vi.setTag(holder);
        }

        holder.tvEnAddrBookName.setText(String.format(Locale.getDefault(), "%s (%d)",
                contactSection.getRole(), contactSection.getRole_number()));
        // With no children the arrow is hidden but still takes space, and the background is chosen
        // only when there are children to expand.
        if (getChildrenCount(position) == 0) {
            holder.ivIndicator.setVisibility(View.INVISIBLE);
        } else {
            holder.ivIndicator.setVisibility(View.VISIBLE);
            int imageResource = isExpanded ? R.drawable.expander_open_holo_dark :
                    R.drawable.expander_close_holo_dark;
            holder.ivIndicator.setImageResource(imageResource);

            int itemBackgroundResource;
            // Expanded sections and the last section get top and bottom borders; all others get
            // only a top border.
            if (isExpanded || isLast) {
                itemBackgroundResource = R.drawable.grey_border_top_bottom_extralightgrey_bg_ui;
            } else {
                itemBackgroundResource = R.drawable.grey_border_top_extralightgrey_bg_ui;
            }
            holder.rlSection.setBackgroundResource(itemBackgroundResource);
        }
        return vi;
    }

    /**
     * Attaches the row tap, which reports the group to enGroupArrowHandler: id, name, and
     * isMyGroup under en_cur_is_admin_group. In picker mode it adds the checkbox's checked and
     * enabled state, read at tap time.
     */
    private void handleRowClick(final BaseEnGroupViewHolder holder, final EnGroup enGroup) {
        holder.rlSubgroupItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                TalkSGUtil.i("handleRowClick EnGroup = " + enGroup);
                Message message = new Message();
                Bundle data = new Bundle();
                message.setData(data);
                data.putString("en_cur_group_id", enGroup.getGroupId());
                data.putString("en_cur_group_name", enGroup.getName());
                data.putBoolean("en_cur_is_admin_group", enGroup.isMyGroup());
                if (pickerMode) {
                    boolean isChecked = holder.cbSubgroup.isChecked();
                    boolean isEnabled = holder.cbSubgroup.isEnabled();
                    TalkSGUtil.d("handleRowClick finalEnGroup=" + enGroup.getName() + ", isChecked=" + isChecked + ",isEnabled=" + isEnabled);
                    data.putBoolean("is_selected", isChecked);
                    data.putBoolean("is_enabled", isEnabled);
                }
                enGroupArrowHandler.sendMessage(message);
            }
        });
    }

    /**
     * Sets up the group checkbox for picker mode, in this order of precedence: parentSelected
     * locks it checked; a group with no members is disabled and unchecked; a group already in
     * selectedEnRecip with getCorg() == 1 is locked checked; otherwise it is enabled, restored
     * from the shared singleton, and reports toggles to enGroupHandler.
     */
    private void handlePickerMode(final EnGroup enGroup, final BaseEnGroupViewHolder holder) {
        //picker mode
        boolean isSelectedGroup = false;
        if (pickerMode && !disableGroupSelect) {
            final EnterpriseGroupDuo enGroupDuo = new EnterpriseGroupDuo();
            enGroupDuo.setGroupId(enGroup.getGroupId());
            enGroupDuo.setName(enGroup.getName());

            enGroupDuo.setMeta(enGroup.getMeta());
            // The role names are copied into a new HashSet taken from the keys of the group's role
            // count map.
            enGroupDuo.setRoles(new HashSet<>(enGroup.getRoleCountMap().keySet()));
            if (parentSelected) {
                holder.cbSubgroup.setChecked(true);
                holder.cbSubgroup.setEnabled(false);
            } else {
                if (enGroup.getGroupCount() > 0) {
                    for (EnterpriseRecipient enterpriseRecipient : selectedEnRecip) {
                        if (enterpriseRecipient.getCorg() == 1) {
                            if (enterpriseRecipient.getGroupDuo().getGroupId().equals(enGroupDuo.getGroupId())) {
                                isSelectedGroup = true;
                                break;
                            }
                        }
                    }
                    if (isSelectedGroup) {
                        holder.cbSubgroup.setEnabled(false);
                        holder.cbSubgroup.setChecked(true);
                    } else {
                        // The listener is set before setChecked, but an OnClickListener ignores
                        // programmatic changes, so restoring the state sends nothing; onClick sees
                        // the already-toggled state.
                        holder.cbSubgroup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                Message message = new Message();
                                Bundle data = new Bundle();
                                message.setData(data);

                                data.putParcelable("selected_en_group", enGroupDuo);
                                if (holder.cbSubgroup.isChecked()) {
                                    data.putBoolean("is_en_selected", true);
                                } else {
                                    data.putBoolean("is_en_selected", false);
                                }
                                enGroupHandler.sendMessage(message);
                            }
                        });
                        holder.cbSubgroup.setEnabled(true);
                        holder.cbSubgroup.setChecked(EnRecipientCollectionSingleton.getInstance().getGroupDuos().contains(enGroupDuo));
                    }
                } else {
                    holder.cbSubgroup.setEnabled(false);
                    holder.cbSubgroup.setChecked(false);
                }

            }
        } else {
            // Hidden checkboxes are never made visible again, which holds because pickerMode and
            // disableGroupSelect are fixed for the adapter's lifetime.
            holder.cbSubgroup.setVisibility(View.GONE);
        }
        TalkSGUtil.d("handlePickerMode pickerMode=" + pickerMode + ", disableGroupSelect=" + disableGroupSelect + ", checked=" + holder.cbSubgroup.isChecked() + ", parentSelected=" + parentSelected + ", isSelectedGroup=" + isSelectedGroup + ", enGroup.isContactsExist()=" + enGroup.isContactsExist());

    }


    public String getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(String parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    /**
     * Marker type that lets role headers and group headers share one sections list.
     */
    interface ISection {
    }

    /**
     * Role header: the role name and its total taken from GroupInfo's child roles map.
     */
    class ContactSection implements ISection {

        private String role;
        private int role_number;

        public ContactSection(String role, int role_number) {
            this.role = role;
            this.role_number = role_number;
        }

        public String getRole() {
            return role;
        }

        public int getRole_number() {
            return role_number;
        }
    }

    /**
     * Group header: type selects admin or normal, and count is the GroupInfo total shown in the
     * label.
     */
    class GroupSection implements ISection {

        static final int NORMAL_TYPE = 0;
        static final int ADMIN_TYPE = 1;
        private long id;
        private int count;
        private int type;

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
         * Admin type with count 3 gives "Groups you administrate(3)"; normal type with 12 gives
         * "Directory(12)".
         */
        public String getLabel() {
            if (type == ADMIN_TYPE) {
                return String.format(Locale.getDefault(), "Groups you administrate(%d)", count);
            } else {
                return String.format(Locale.getDefault(), "Directory(%d)", count);
            }
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Caches a contact row's views so rebinding avoids repeated findViewById calls.
     */
    static class ContactViewHolder {
        RelativeLayout rlEnAddrBookChildOuter;
        RelativeLayout rlEnAddrBookChild;
        CheckBox cbEnAddrBookRole;
        TextView tvEnAddrBookRole;
        TextView tvEnAddrBookName;
    }

    /**
     * Shared by both group row types, so handlePickerMode and handleRowClick can work on either.
     */
    class BaseEnGroupViewHolder {
        CheckBox cbSubgroup;
        TextView tvSubgroup;
        TextView tvSubGroupCount;
        RelativeLayout rlSubgroupItem;
        ImageView ivGroup;
    }

    /**
     * Admin rows add the pending-request badge and the parent path line.
     */
    class AdminEnGroupViewHolder extends BaseEnGroupViewHolder {
        TextView tvPendingReqCount;
        TextView tvSubgroupPath;
    }

    /**
     * A separate subtype so the tag check in getChildViewForNormalGroup can tell normal rows from
     * admin rows.
     */
    class NormalEnGroupViewHolder extends BaseEnGroupViewHolder {

    }

    /**
     * Used by both section header layouts. Fields a layout lacks stay null: rlSection for group
     * headers, tvPendingReqCount for role headers.
     */
    static class SectionViewHolder {
        RelativeLayout rlSection;
        TextView tvEnAddrBookName;
        ImageView ivIndicator;
        TextView tvPendingReqCount;
    }

    public boolean isAdminGroup() {
        return isAdminGroup;
    }

    /**
     * Takes effect on contact rows as they are next bound; no refresh is triggered.
     */
    public void setAdminGroup(boolean adminGroup) {
        isAdminGroup = adminGroup;
    }

    public int getPendingReqCount() {
        return pendingReqCount;
    }

    /**
     * Affects the admin section header only when it is next bound.
     */
    public void setPendingReqCount(int pendingReqCount) {
        this.pendingReqCount = pendingReqCount;
    }

    public boolean isParentSelected() {
        return parentSelected;
    }

    /**
     * Read on every checkbox bind and when contact details are opened; call notifyDataSetChanged
     * afterwards to update visible rows.
     */
    public void setParentSelected(boolean parentSelected) {
        this.parentSelected = parentSelected;
    }

    /**
     * Replaces all data and rebuilds the sections from scratch; sections is cleared first because
     * generation only appends.
     */
    public void updateAdapter(List<List<? extends BaseDao>> data) {
        this.data.clear();
        this.data.addAll(data);
        sections.clear();
        generateSections();
        this.notifyDataSetChanged();
    }

    /**
     * Merges another batch into the existing three lists, then rebuilds the sections. Nothing
     * happens if either side is empty; otherwise both must hold three lists.
     */
    public void appendAdapter(List<List<? extends BaseDao>> data) {
        if (data == null || data.size() == 0) {
            return;
        }
        if (this.data.size() == 0) {
            return;
        }

        // Raw types let addAll accept the wildcard lists. These inner lists are the ones passed to
        // the constructor or updateAdapter, so they grow in place and must be mutable.
        List adminGroups = this.data.get(0);
        List groups = this.data.get(1);
        List contacts = this.data.get(2);

        adminGroups.addAll(data.get(0));
        groups.addAll(data.get(1));
        contacts.addAll(data.get(2));
        // Re-adding the same three lists keeps indexes 0, 1 and 2 in the order
        // generateSectionsWithGroupInfo expects.
        this.data.clear();
        this.data.add(adminGroups);
        this.data.add(groups);
        this.data.add(contacts);
        sections.clear();
        generateSections();

        this.notifyDataSetChanged();
    }


    /**
     * Expands every section whose index is not true in selectedItems, and missing keys read as
     * false. With three sections and only {1: true}, sections 0 and 2 expand.
     */
    public void expandAllGroup(final ExpandableListView expandableListView, SparseBooleanArray selectedItems) {
        if (this.sections.size() == 0) {
            return;
        }
        for (int i = 0; i < sections.size(); i++) {
            if (!selectedItems.get(i)) {
                expandableListView.expandGroup(i);
            }
        }

    }
}
