package hello.talksg.activity.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.ui.StickyChatListFragment;
import hello.talksg.core.helper.ContactEntryHelper;
import hello.talksg.core.helper.ContactEntryHelper_;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.BaseConversationThread;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Expandable list of conversation threads with at most two groups, sticky then normal; a group
 * whose list is empty is left out, which shifts the positions of the groups after it. When some
 * stickies are unread, the sticky group shows only those plus a "Load More" row.
 */
public class StickyChatListItemAdapter extends BaseExpandableListAdapter
    implements Filterable {

    /**
     *  select for delete set
     */
    private HashSet<Pair<String, Integer>> delSet = new HashSet<Pair<String, Integer>>();

    private Context context;

    /**
     * Index 0 holds the sticky threads and index 1 the normal ones. filteredData is what the list
     * shows; data keeps the full set that the filter reads.
     */
    private List<List<BaseConversationThread>> data, filteredData;

    private StickyChatListFragment fragment;

    /**
     * Positions within filteredData.get(0) of stickies with unread messages, in ascending order.
     * When empty, every sticky is shown.
     */
    private List<Integer> unreadStickies = new ArrayList<Integer>();

    private LayoutInflater inflater;

    /**
     * These strings are both the section header text and the group identity that getChild and
     * getChildrenCount compare against.
     */
    public static final String STICKY = "STICKY CONVERSATIONS";
    public static final String NORMAL = "CONVERSATIONS";

    /**
     * Stays true for about 100 ms after edit mode is toggled.
     */
    private boolean animateWindow;
    private boolean editMode;


    private ContactHelper contactHelper;
    private EnContactHelper enContactHelper;
    private ContactEntryHelper contactEntryHelper;

    private String myMobile;

    private Handler deleteHandler;

    /**
     * data must be non-null and hold at least two lists, because initFilteredData reads indexes 0
     * and 1.
     */
    public StickyChatListItemAdapter(Context context,
                                     List<List<BaseConversationThread>> data, Handler deleteHandler) {
        this.context = context;
        this.data = data;
        initFilteredData();
        resetUnreadStickies();
        this.deleteHandler = deleteHandler;
        this.inflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contactHelper = ContactHelper_.getInstance_(context);
        this.enContactHelper = EnContactHelper_.getInstance_(context);
        this.contactEntryHelper = ContactEntryHelper_.getInstance_(context);
        this.myMobile = TsCacheHelper_.getInstance_(context).getUserMobile();
        // Only creates the filter instance; nothing is filtered yet.
        getFilter();
    }

    public void setFragment(StickyChatListFragment fragment) {
        this.fragment = fragment;
    }

    public List<List<BaseConversationThread>> getData() {
        return data;
    }

    public void setData(List<List<BaseConversationThread>> data) {
        this.data = data;
        TalkSGUtil.d("this.data="+data+(data!=null?", this.data.size()="+this.data.size()+", this.data[0]="+this.data.get(0)+", this.data[1]="+this.data.get(1):null));
        initFilteredData();
        resetUnreadStickies();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        this.animateWindow = true;

        // Posted to the main looper, so the flag is cleared on the UI thread 100 ms later whatever
        // thread set edit mode.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                animateWindow = false;

            }
        }, 100);
    }
    public HashSet<Pair<String, Integer>> getDelSet() {
        return delSet;
    }
    /**
     * Returns null for the "Load More" row, which has no thread behind it.
     */
    public String getDataId(int groupPosition, int childPosition) {
        if(getChildType(groupPosition, childPosition) == 1)
            return null;
        return filteredData.get(groupPosition).get(childPosition)
                .getId();
    }
    /**
     * Returns -1 for the "Load More" row.
     */
    public int getThreadType(int groupPosition, int childPosition) {
        if(getChildType(groupPosition, childPosition) == 1)
            return -1;
        return filteredData.get(groupPosition).get(childPosition).getThreadType();
    }
    /**
     * The lists are copied, so replacing or filtering filteredData never changes the lists inside
     * data.
     */
    private void initFilteredData() {
        List<BaseConversationThread> stickies = new ArrayList<BaseConversationThread>();
        List<BaseConversationThread> normals = new ArrayList<BaseConversationThread>();
        stickies.addAll(data.get(0));
        normals.addAll(data.get(1));
        filteredData = new ArrayList<List<BaseConversationThread>>(2);
        filteredData.add(stickies);
        filteredData.add(normals);
    }
    private void setFilteredData(List<List<BaseConversationThread>> fData) {
        this.filteredData = fData;
    }
    /**
     * Must run after filteredData is set, since it reads filteredData.get(0). For example, unread
     * counts [0, 3, 0, 1] give [1, 3].
     */
    private void resetUnreadStickies() {
        unreadStickies.clear();
        List<BaseConversationThread> stickies = filteredData.get(0);
        if(stickies != null ) {
            for (int i = 0; i < stickies.size(); i++) {
                BaseConversationThread bct = stickies.get(i);
                if (bct.getUnreadCount() > 0) {
                    unreadStickies.add(i);
                }
            }
        }
    }
    /**
     * Once cleared, the sticky group lists all stickies with no "Load More" row. It stays that way
     * until setData rebuilds the list.
     */
    public void loadMore() {
        unreadStickies.clear();
    }
    /**
     * Type 1 is the "Load More" row. It exists only when some, but not all, stickies are unread.
     * With 5 stickies and 2 unread, children 0 and 1 are type 0 and child 2 is type 1.
     */
    public int getChildType(int groupPosition, int childPosition) {
        String groupName = (String) getGroup(groupPosition);
        if(STICKY.equals(groupName) &&
                unreadStickies.size() > 0 &&
                data.get(0).size() > unreadStickies.size() ) {
            if(childPosition < unreadStickies.size()) {
                return 0;
            }
            return 1;
        }
        return 0;
    }
    /**
     * In the collapsed sticky view a child position indexes unreadStickies, which maps to the real
     * sticky position. The row after the last unread one returns the string "Load More" instead of
     * a thread.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String groupName = (String) getGroup(groupPosition);
         if(STICKY.equals(groupName)) {
             if(unreadStickies.size() > 0 && filteredData.get(0).size() > unreadStickies.size() ) {
                 if(childPosition < unreadStickies.size() ) {
                     return filteredData.get(0).get(unreadStickies.get(childPosition));
                 }else
                     return "Load More";
             }
             return filteredData.get(0).get(childPosition);
         }else if(NORMAL.equals(groupName)) {
                return filteredData.get(1).get(childPosition);
         }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * convertView is reused on the assumption that it matches this row's child type.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View view = null;
        /**for load more**/
        if(getChildType(groupPosition, childPosition) == 1) {
            if (convertView == null) {
                view = inflater.inflate(R.layout.sticky_chat_thread_child_load_more, parent, false);
                ChildViewHolder holder = new ChildViewHolder();
                holder.tvSubject = (TextView)view.findViewById(R.id.tv_sticky_chat_thread_load_more);
                view.setTag(holder);
            } else {
                view = convertView;

                ChildViewHolder holder = (ChildViewHolder) view.getTag();
            }
        }else {
            /**for msg listview**/
            ChildViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.chat_thread_list_item_new, parent, false);
                holder = new ChildViewHolder();
                // row views
                holder.tvSubject = (TextView) view
                        .findViewById(R.id.tv_thread_list_item_subject);

                holder.tvPreview = (TextView) view
                        .findViewById(R.id.tv_thread_list_item_preview);

                holder.tvLastUpdatedTime = (TextView) view
                        .findViewById(R.id.tv_thread_list_item_last_updated_time);


                holder.ivGroupCount = (ImageView) view
                        .findViewById(R.id.iv_thread_list_group_icn);
                holder.ivContactCount = (ImageView) view
                        .findViewById(R.id.iv_thread_list_individual_icn);
                holder.tvContactsCount = (TextView) view
                        .findViewById(R.id.tv_thread_list_item_count);

                holder.tvOldSubject = (TextView) view.findViewById(R.id.tv_thread_list_item_old_subject);
                holder.ivOldSubject = (ImageView) view.findViewById(R.id.iv_thread_list_item_old_sub);

                holder.tvUnreadCount = (TextView) view
                        .findViewById(R.id.tv_thread_list_item_unread_count);

                holder.ivSpinOffNew = (ImageView) view.findViewById(R.id.iv_thread_list_item_new_spin_off);
                holder.ivMuteIcon =
                        (ImageView) view.findViewById(R.id.iv_thread_list_item_mute_icon);

                holder.ibSelect =
                        (ImageButton) view.findViewById(R.id.ib_thread_list_select);

                view.setTag(holder);

            } else {
                view = convertView;

                holder = (ChildViewHolder) view.getTag();
            }

            // Only type 0 rows reach here, so getChild yields a thread rather than the "Load More"
            // string.
            final BaseConversationThread data = (BaseConversationThread) getChild(
                    groupPosition, childPosition);

            if (data == null) {
                return view;
            }

            int recipientCount = 0;
            ConversationThread conversation = null;
            EnConversationThread enConversation =null;
            // Type 1 is an enterprise thread and type 0 a personal one. Any other type leaves both
            // null and the count at 0.
            if(1 == data.getThreadType() ){
                enConversation = (EnConversationThread) data;
                recipientCount = enConversation.getRecipientsCount();
            }else if(data.getThreadType() == 0) {
                conversation = (ConversationThread) data;
                recipientCount=  conversation.getRecipientsCount();
            }

            // Threads with a group recipient show only the group icon, with no recipient count.
            if(1 == data.getThreadType() && TalkSGUtil.isContainGroupRecipient(enConversation.getRecipients())){
                holder.tvContactsCount.setVisibility(View.GONE);
                holder.ivContactCount.setVisibility(View.GONE);
                holder.ivGroupCount.setVisibility(View.VISIBLE);
            }else {
                holder.tvContactsCount.setText("x" + recipientCount);
                holder.tvContactsCount.setVisibility(View.VISIBLE);
                holder.ivContactCount.setVisibility(View.VISIBLE);
                holder.ivGroupCount.setVisibility(View.GONE);
            }
            holder.tvLastUpdatedTime.setText(DateUtil.getRelativeTime(data
                    .getLastUpdated(),context));

            // Without a subject, the title is built from the participants.
            if(data.getSubject() == null || data.getSubject().length() == 0){
                if(null != conversation ) {
                    String subject = contactHelper.displayGroupAndRecipients(conversation.getGroupIds(),conversation.getRecipients(),myMobile);
                    holder.tvSubject.setText(subject);
                }else {
                    EnterpriseRecipient selfEnterRecipient = enContactHelper.getSelfEnterpriseRecipient(enConversation.getEid());
                    String subject = enContactHelper.displayEnRecips(enConversation.getRecipients(),selfEnterRecipient);
                    holder.tvSubject.setText(subject);
                }
            }else
                holder.tvSubject.setText(data.getSubject());
            holder.tvPreview.setText(data.getPreview());
            long unreadCount = data.getUnreadCount();
            // A spin-off chat with unread messages shows a marker instead of the unread count.
            if (unreadCount > 0 && enConversation != null && enConversation.isSpinOffChat()) {
                holder.ivSpinOffNew.setVisibility(View.VISIBLE);
                holder.tvUnreadCount.setVisibility(View.GONE);
            } else {
                holder.ivSpinOffNew.setVisibility(View.GONE);
                TalkSGUtil.updateThreadUnreadCount(unreadCount,
                        holder.tvUnreadCount,100,"99+");
            }

            // The old subject takes a line, so the preview drops to one line to keep the row
            // height. Min and max lines are set on both paths so a recycled row never keeps the
            // previous row's line count.
            if(data.getPrevSubject() != null && data.getPrevSubject().length() != 0) {
                holder.tvOldSubject.setVisibility(View.VISIBLE);
                holder.ivOldSubject.setVisibility(View.VISIBLE);
                holder.tvOldSubject.setText(data.getPrevSubject());
                holder.tvPreview.setMaxLines(1);
                holder.tvPreview.setMinLines(1);
            }else {
                holder.tvOldSubject.setVisibility(View.GONE);
                holder.ivOldSubject.setVisibility(View.GONE);
                holder.tvPreview.setMaxLines(2);
                holder.tvPreview.setMinLines(2);
            }
            // muteUntil is compared with the current epoch milliseconds, so the icon hides once
            // that time has passed.
            if (enConversation !=null &&
                    enConversation.getMuteUntil() > System.currentTimeMillis()) {
                holder.ivMuteIcon.setVisibility(View.VISIBLE);
            }else
                holder.ivMuteIcon.setVisibility(View.GONE);

            if(editMode) {
                holder.ibSelect.setVisibility(View.VISIBLE);
                // The thread type is part of the key, so a personal and an enterprise thread with
                // the same id are selected separately.
                final Pair<String, Integer> msgIdType = Pair.create(data.getId(), data.getThreadType());
                if(delSet.contains(msgIdType)) {
                    holder.ibSelect.setSelected(true);
                }else {
                    holder.ibSelect.setSelected(false);
                }

                final ImageButton ibSelect = holder.ibSelect;

                // The listener is replaced on every bind, so a recycled button always acts on this
                // row's key.
                holder.ibSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The handler only receives "is_checked"; the selected ids are read from
                        // delSet.
                        Message message = new Message();
                        Bundle data = new Bundle();
                        message.setData(data);

                        if(ibSelect.isSelected()) {
                            ibSelect.setSelected(false);
                            delSet.remove(msgIdType);
                            data.putBoolean("is_checked", false);
                        }else {
                            ibSelect.setSelected(true);
                            delSet.add(msgIdType);
                            data.putBoolean("is_checked", true);
                        }

                        deleteHandler.sendMessage(message);

                    }
                });
            }else
                holder.ibSelect.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * With 5 stickies and 2 unread, this returns 3: two unread rows plus "Load More". If every
     * sticky is unread, no extra row is added.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        String groupName = (String) getGroup(groupPosition);

        if(STICKY.equals(groupName) ) {
            if(unreadStickies.size() == 0)
                return filteredData.get(0).size();
            if(unreadStickies.size() == filteredData.get(0).size())
                    return unreadStickies.size();
            else
                    return unreadStickies.size() + 1;
        }else if(NORMAL.equals(groupName))
            return filteredData.get(1).size();

        return 0;
    }

    /**
     * The name depends on which lists are non-empty. With only normal threads, position 0 is
     * NORMAL.
     */
    @Override
    public Object getGroup(int groupPosition) {
        int count = getGroupCount();

        if(count == 0)
            return null;
        else if(count == 1) {
            if(filteredData.get(0) == null ||filteredData.get(0).size() == 0)
            return NORMAL;
            else return STICKY;
        }else {
            if (groupPosition == 0)
                return STICKY;
            else
                return NORMAL;
        }

    }
    /**
     * Returns -1 when that group is not currently shown. group must not be null.
     */
    public int getIndexByGroupName(String group) {
        for(int i = 0; i < getGroupCount() ; i++) {
            if(group.equals(getGroup(i))) {
                return i;
            }
        }
        return -1;
    }
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Must stay 2 to match the values of getChildType; otherwise a recycled "Load More" view could
     * be handed to a thread row.
     */
    @Override
    public int getChildTypeCount() {
        return 2;
    }

    /**
     * Each group counts only when its list is non-empty, so the result is 0, 1 or 2.
     */
    @Override
    public int getGroupCount() {
        if(filteredData == null) {
            TalkSGUtil.i("NULLLLLLLL!!!!");
        }
        int count = 2;
        if(filteredData.get(0) == null || filteredData.get(0).size() == 0)
            count--;
        if(filteredData.get(1) == null || filteredData.get(1).size() == 0)
            count--;
        return count;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View view = null;
        GroupViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(
                    R.layout.chat_thread_list_section, parent, false);

            holder = new GroupViewHolder();
            holder.tvSection = (TextView) view.findViewById(R.id.tv_chat_thread_list_section);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (GroupViewHolder) view.getTag();
        }
        String groupName = (String) getGroup(groupPosition);
        holder.tvSection.setText(groupName);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    private ThreadItemFilter filter;
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ThreadItemFilter();
        }
        return filter;
    }
    private class ThreadItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercased once here and matched against lowercased names, subjects and previews.
            if (constraint != null) {
                constraint = constraint.toString().toLowerCase();
            }
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                synchronized (this) {

                    List<BaseConversationThread> stickyFiltered = new ArrayList<BaseConversationThread>();
                    List<BaseConversationThread> normalFiltered = new ArrayList<BaseConversationThread>();

                    // Every sticky is cast to EnConversationThread, so the sticky list must hold
                    // only enterprise threads.
                    for (BaseConversationThread dataItem : data.get(0)) {
                        boolean addFlag = false;
                        EnConversationThread enConversationThread = (EnConversationThread) dataItem;
                        List<EnterpriseRecipient> recipients = enConversationThread.getRecipients();
                        for(EnterpriseRecipient recipient : recipients) {
                            // The user's own entry is skipped so that their own name does not
                            // match every thread.
                            if(recipient.getContactId().equals(TsCacheHelper_.getInstance_(context).getNs(enConversationThread.getEid()).getMyId())){
                                continue;
                            }
                            String name = recipient.getName();
                            if(name.toLowerCase().contains(constraint)){
                                stickyFiltered.add(dataItem);
                                addFlag = true;
                                break;
                            }
                        }
                        // A null subject is skipped, but the preview is expected to be non-null.
                        if (!addFlag) {
                            // filter by subject and preview
                            if ((dataItem.getSubject() != null && dataItem.getSubject().toLowerCase().contains(constraint)) ||
                                    dataItem.getPreview().toLowerCase().contains(constraint))
                                stickyFiltered.add(dataItem);
                        }
                    }
                    for (BaseConversationThread dataItem : data.get(1)) {
                        boolean addFlag = false;
                        if(dataItem.getThreadType() == 1) {
                            EnConversationThread enConversationThread = (EnConversationThread) dataItem;
                            List<EnterpriseRecipient> recipients = enConversationThread.getRecipients();
                            for(EnterpriseRecipient recipient : recipients) {
                                if(recipient.getContactId().equals(TsCacheHelper_.getInstance_(context).getNs(enConversationThread.getEid()).getMyId())) {
                                    continue;
                                }
                                String name = recipient.getName();
                                if(name.toLowerCase().contains(constraint)){
                                    normalFiltered.add(dataItem);
                                    addFlag = true;
                                    break;
                                }
                            }
                        }else if(dataItem.getThreadType() == 0){
                            ConversationThread conversationThread = (ConversationThread) dataItem;
                            if(conversationThread.getRecipients().contains(constraint)){
                                normalFiltered.add(dataItem);
                                addFlag = true;
                            }
                        }

                        if (!addFlag) {
                            // filter by subject and preview
                            if ((dataItem.getSubject() != null && dataItem.getSubject().toLowerCase().contains(constraint)) ||
                                    dataItem.getPreview().toLowerCase().contains(constraint))
                                normalFiltered.add(dataItem);
                        }

                    }
                    List<List<BaseConversationThread>> filtered = new ArrayList<List<BaseConversationThread>>();
                    filtered.add(stickyFiltered);
                    filtered.add(normalFiltered);
                    // Counts groups, always 2, not matching threads.
                    result.count = filtered.size();
                    result.values = filtered;
                }
            } else {
                synchronized (this) {
                    // An empty query returns data itself rather than a copy, so filteredData then
                    // shares its lists with data.
                    result.values = data;
                    result.count = data.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the UI thread. setFragment must have been called before any filter result
            // arrives.
            List<List<BaseConversationThread>> filtered = (List<List<BaseConversationThread>>) results.values;
            setFilteredData(filtered);
            // Clearing unreadStickies shows every matching sticky without a "Load More" row.
            loadMore();
            notifyDataSetChanged();

            // collapse and re-expand every group
            for (int i = 1; i <= getGroupCount(); i++) {
                fragment.getElv().collapseGroup(i - 1);
                fragment.getElv().expandGroup(i - 1);
            }
            fragment.getExpandedGroupNames().clear();
        }

    }


    static class GroupViewHolder {

        TextView tvSection;

    }

    static class ChildViewHolder {

        ImageView ivOldSubject;
        TextView tvSubject, tvPreview, tvLastUpdatedTime, tvUnreadCount, tvContactsCount, tvOldSubject;
        ImageView ivGroupCount, ivContactCount, ivSpinOffNew, ivMuteIcon;
        ImageButton ibSelect;

    }
}
