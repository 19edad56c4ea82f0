/*
 * Builds the rows of a vote list, where each row is either an enterprise vote (type 21) or an
 * ordinary vote, and lets rows be picked for deletion. setData keeps the full list in data and a
 * copy in filteredData. getCount, getItem and getView all read filteredData, and the filter
 * searches data by question text, then replaces filteredData and refreshes the list. getView fills
 * a recycled row from the item's helpers: drafts (status -4) show recipients and options, other
 * votes show author and preview. In edit mode each row's select button toggles an (id, type) pair
 * in delSet and reports the new state to onSelectListener.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;

import hello.talksg.R;
import hello.talksg.activity.ui.MyFontTextView;
import hello.talksg.activity.ui.PieChartView;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.BaseVoteOption;
import hello.talksg.entity.BaseVoteThread;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.DateUtil;
import hello.talksg.util.VoteUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * The injected fields below are only assigned by VoteThreadItemAdapter_.init_, so an instance made
 * with a plain constructor keeps them null and getView would fail.
 */
@EBean
public class VoteThreadItemAdapter extends BaseAdapter implements Filterable {

    /**
     * Bundle key under which the select click handler records the row's new checked state.
     */
    public static final String KEY_HANDLER_IS_CHECKED = "is_vote_checked";

    @RootContext
    protected Context context;
    @SystemService
    protected LayoutInflater inflater;
    @Bean
    protected VoteHelper voteHelper;
    @Bean
    protected EnVoteHelper enVoteHelper;
    @Bean
    protected EnConversationHelper enConversationHelper;
    @Bean
    protected EnContactHelper enContactHelper;
    @Bean
    protected ContactHelper contactHelper;
    @Bean
    protected VoteUtil voteUtil;

    /**
     * The full list as last passed to setData; only the filter reads it.
     */
    private List<BaseVoteThread> data;
    /**
     * The rows actually shown; positions given to getView and getItem index this list, not data.
     */
    private List<BaseVoteThread> filteredData;

    private OnSelectListener onSelectListener;

    private VoteItemFilter filter;
    private boolean editMode;
    /**
     * Rows marked for deletion, keyed by thread id plus vote type so an enterprise and an ordinary
     * thread with the same id stay distinct; Pair compares both members with equals.
     */
    private HashSet<Pair<String, Integer>> delSet = new HashSet<Pair<String, Integer>>();

    /**
     * Called after every select toggle with the button's new selected state.
     */
    public interface OnSelectListener {
        void onSelect(boolean selected);
    }

    public List<BaseVoteThread> getData() {
        return data;
    }

    /**
     * filteredData becomes a fresh copy, so later filtering replaces only the copy; a null list
     * throws from addAll, and the caller must still call notifyDataSetChanged.
     */
    public void setData(List<BaseVoteThread> data) {
        this.data = data;
        this.filteredData = new ArrayList<BaseVoteThread>();
        this.filteredData.addAll(data);
    }

    public OnSelectListener getOnSelectListener() {
        return onSelectListener;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public List<BaseVoteThread> getFilteredData() {
        return filteredData;
    }

    /**
     * Stores the list as given without refreshing; publishResults calls this and then notifies.
     */
    public void setFilteredData(List<BaseVoteThread> filteredData) {
        this.filteredData = filteredData;
    }

    /**
     * Created on first use and reused afterwards, so every search goes through the same filter
     * object.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new VoteItemFilter();
        }
        return filter;
    }

    public String getDataId(int position) {
        return data.get(position).getId();
    }

    public int getCount() {
        return filteredData.size();
    }

    public Object getItem(int position) {
        return filteredData.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Returns the live set, so changes made by the caller show up in the selection state of the
     * next rows bound.
     */
    public HashSet<Pair<String, Integer>> getDelSet() {
        return delSet;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder = null;
        // Inflating with parent but without attaching gives the row the parent's layout params
        // while leaving attachment to the list.
        if (view == null) {
            view = inflater.inflate(R.layout.vote_thread_item, parent, false);
            holder = new ViewHolder();
            holder.tvQuestion = ((MyFontTextView) view.findViewById(R.id.tv_vote_thread_item_subject));
            holder.tvInviter = ((MyFontTextView) view.findViewById(R.id.tv_vote_thread_item_inviter));
            holder.tvPreview = ((MyFontTextView) view.findViewById(R.id.tv_vote_thread_item_preview));
            holder.tvTimestamp = ((MyFontTextView) view.findViewById(R.id.tv_vote_thread_item_last_updated));
            holder.ivPieChart = ((ImageView) view.findViewById(R.id.iv_vote_thread_item_icon));
            holder.ivUpdate = ((ImageView) view.findViewById(R.id.iv_vote_thread_item_new_update));
            holder.ivMuteIcon = ((ImageView) view.findViewById(R.id.iv_vote_thread_item_mute_info));
            holder.ibSelect = ((ImageButton) view.findViewById(R.id.ib_vote_thread_list_select));

            // The holder rides in the view's tag so a recycled row skips the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        BaseVoteThread item = filteredData.get(position);
        if (item != null) {
            // A recycled row may still show the icon from an earlier item, so it is hidden first
            // and only the non-draft enterprise branch may show it again.
            holder.ivMuteIcon.setVisibility(View.GONE);
            // set UI; vote type 21 is an enterprise vote
            if (item.getVoteType() == 21) {
                // Type 21 items are cast to EnVoteThread and all others to VoteThread, so an item
                // whose class does not match its type throws ClassCastException.
                EnVoteThread enThread = (EnVoteThread) item;
                List options = enVoteHelper.getVoteOptionsByVoteId(enThread.getId());
                EnConversationThread cThread = enConversationHelper.getThreadById(enThread.getCid());
                // A null or empty question shows "(Untitled)".
                holder.tvQuestion.setText(item.getQuestion() != null && !item.getQuestion().isEmpty() ? item.getQuestion() : "(Untitled)");

                // status -4 is a draft vote
                if (item.getStatus() == -4) {
                    if (cThread.getRecipients() == null || cThread.getRecipients().size() == 0) {
                        holder.tvInviter.setText("No Recipient");
                    } else {
                        // The user's own recipient record for this enterprise is passed along with
                        // the thread's recipients to build the "To:" text.
                        EnterpriseRecipient self = enContactHelper.getSelfEnterpriseRecipient(enThread.getEid());
                        holder.tvInviter.setText("To: " + enContactHelper.displayEnRecips(cThread.getRecipients(), self));
                    }
                    if (options == null || options.size() == 0) {
                        holder.tvPreview.setText("No options");
                    } else {
                        holder.tvPreview.setText("Options: " + enVoteHelper.translateEnVoteOptionsToString(options));
                    }
                } else {
                    // Own votes read "By You"; otherwise the creator's display text, or "By
                    // Unknown" when there is no creator.
                    if (item.isMyself()) {
                        holder.tvInviter.setText("By You");
                    } else {
                        EnterpriseRecipient starter = enThread.getCreator();
                        if (starter != null) {
                            holder.tvInviter.setText("By " + enContactHelper.displayEnRecips(starter));
                        } else {
                            holder.tvInviter.setText("By Unknown");
                        }
                    }
                    holder.tvPreview.setText(item.getPreview());
                    // Only non-draft enterprise rows look up the mute state of their conversation.
                    prepareMuteIcon(enThread.getCid(), holder);
                }

                holder.tvTimestamp.setText(DateUtil.getRelativeTime(item.getLastUpdated(), context));

                holder.ivPieChart.setImageBitmap(voteUtil.getCalendarBitmap(enThread, options));

                // check is updated
                if (item.getLastRead() == null || item.getLastRead().before(item.getLastUpdated())) {
                    holder.ivUpdate.setVisibility(View.VISIBLE);
                } else
                    holder.ivUpdate.setVisibility(View.GONE);

            } else {
                VoteThread thread = (VoteThread) item;
                List options = voteHelper.getVoteOptionsByVoteId(thread.getId());
                holder.tvQuestion.setText(item.getQuestion() != null && !item.getQuestion().isEmpty() ? item.getQuestion() : "(Untitled)");

                if (item.getStatus() == -4) {
                    if (thread.getRecipients() == null || thread.getRecipients().isEmpty()) {
                        holder.tvInviter.setText("No Recipient");
                    } else {
                        // The user's cached mobile number is passed so the recipient text can
                        // account for the user among the groups and recipients.
                        String selfCanonicalPhone = TsCacheHelper_.getInstance_(context).getUserMobile();
                        holder.tvInviter.setText("To: " + contactHelper.displayGroupAndRecipients(thread.getGroupIds(),
                                thread.getRecipients(), selfCanonicalPhone));
                    }
                    if (options == null || options.size() == 0) {
                        holder.tvPreview.setText("No options");
                    } else {
                        holder.tvPreview.setText("Options: " + voteHelper.translateEnVoteOptionsToString(options));
                    }

                } else {
                    if (item.isMyself()) {
                        holder.tvInviter.setText("By You");
                    } else {
                        // The starter's phone is matched to contacts and the first match's display
                        // name is used; with no match the raw starter value is shown.
                        List contacts = contactHelper.getContactsByCanonicalPhone(thread.getStarter());
                        if (contacts != null && contacts.size() > 0) {
                            holder.tvInviter.setText("By " + ((Contact) contacts.get(0)).getDisplayName());
                        } else {
                            holder.tvInviter.setText("By " + thread.getStarter());
                        }
                    }
                    holder.tvPreview.setText(item.getPreview());
                }

                holder.tvTimestamp.setText(DateUtil.getRelativeTime(item.getLastUpdated(), context));
                // Ordinary votes fall back to the creation date when there is no update time; if
                // both are null, a read thread hides the badge and an unread one shows it.
                Date updated = item.getLastUpdated() != null ? item.getLastUpdated() : item.getCreatedDate();

                holder.ivPieChart.setImageBitmap(voteUtil.getCalendarBitmap(thread, voteHelper.getVoteOptionsByVoteId(thread.getId())));
                if (item.getLastRead() == null || (updated != null && item.getLastRead().before(updated))) {
                    holder.ivUpdate.setVisibility(View.VISIBLE);
                } else
                    holder.ivUpdate.setVisibility(View.GONE);
            }
            // decide edit mode
            if (editMode) {
                holder.ibSelect.setVisibility(View.VISIBLE);
                final ImageButton ibSelect = holder.ibSelect;
                // This row's key into delSet, also captured by the click handler below.
                final Pair<String, Integer> msgIdType = Pair.create(item.getId(), item.getVoteType());
                // The button's state is restored from delSet because a recycled button may still
                // carry the previous row's selection.
                if (delSet.contains(msgIdType)) {
                    ibSelect.setSelected(true);
                } else {
                    ibSelect.setSelected(false);
                }
                // A new listener replaces the old one on every bind, so a click always acts on the
                // item currently bound to this row.
                holder.ibSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message m = new Message();
                        Bundle b = new Bundle();
                        m.setData(b);
                        // The button and delSet are flipped together so the stored selection and
                        // what the row shows stay in step.
                        if (ibSelect.isSelected()) {
                            ibSelect.setSelected(false);
                            delSet.remove(msgIdType);
                            b.putBoolean(KEY_HANDLER_IS_CHECKED, false);
                        } else {
                            ibSelect.setSelected(true);
                            delSet.add(msgIdType);
                            b.putBoolean(KEY_HANDLER_IS_CHECKED, true);
                        }
                        // The listener is optional; with none set the toggle still updates delSet.
                        if (onSelectListener != null) onSelectListener.onSelect(ibSelect.isSelected());
                    }
                });
            } else {
                // Leaving edit mode hides the button but keeps delSet, so earlier picks reappear
                // when edit mode returns.
                holder.ibSelect.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private class VoteItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            if (constraint != null)
                constraint = constraint.toString().toLowerCase();

            FilterResults res = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                List<BaseVoteThread> searchResults = new ArrayList<BaseVoteThread>();

                for (BaseVoteThread item : data) {
                    if (item.getQuestion() != null
                            && item.getQuestion().toLowerCase().contains(constraint)) {
                        searchResults.add(item);
                    }
                }

                res.count = searchResults.size();
                res.values = searchResults;

            } else {
                // A null or empty constraint returns data itself rather than a copy;
                // publishResults makes the copy.
                synchronized (this) {
                    res.values = data;
                    res.count = data.size();
                }
            }
            return res;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<BaseVoteThread> resultList = new ArrayList<BaseVoteThread>();
            if (results != null && results.values != null) {
                resultList.addAll((List<BaseVoteThread>) results.values);
            }
            setFilteredData(resultList);

            notifyDataSetChanged();
        }
    }

    private <T extends BaseVoteOption> void updatePieChart(PieChartView pieChart, List<T> options) {
        List<T> sortedOption = new ArrayList<T>();
        for (T o : options) {
            if (o.getCount() == 0) continue;
            int i = 0;
            for (T tmp : sortedOption) {
                if (tmp.getCount() < o.getCount())
                    break;
                i++;
            }
            sortedOption.add(i, o);
        }

        float[] numbers = new float[Math.min(5, sortedOption.size())];
        for (int i = 0; i < numbers.length; i++) {
            BaseVoteOption o = sortedOption.get(i);
            if (i >= numbers.length - 1 && sortedOption.size() > 5) {
                int valOfOthers = 0;
                for (int j = numbers.length - 1; j < sortedOption.size(); j++) {
                    valOfOthers += sortedOption.get(j).getCount();
                }
                numbers[i] = valOfOthers;
            } else
                numbers[i] = o.getCount();
        }

        pieChart.setNumbers(numbers);
    }

    /**
     * Holds the row's child views so getView looks each one up only once per inflated row.
     */
    static class ViewHolder {

        private MyFontTextView tvQuestion;
        private MyFontTextView tvInviter;
        private MyFontTextView tvPreview;
        private MyFontTextView tvTimestamp;
        private ImageView ivPieChart;
        private ImageView ivUpdate;
        private ImageView ivMuteIcon;
        private ImageButton ibSelect;
    }

    /**
     * Shows the mute icon while the conversation's muteUntil lies in the future, e.g. now plus
     * 60000 ms shows it for a minute; a missing thread leaves the icon as getView left it.
     */
    private void prepareMuteIcon(String cid, ViewHolder holder) {
        EnConversationThread t = enConversationHelper.getThreadById(cid);
        if (t == null) return;
        if (t.getMuteUntil() > System.currentTimeMillis()) {
            holder.ivMuteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivMuteIcon.setVisibility(View.GONE);
        }
    }

}
