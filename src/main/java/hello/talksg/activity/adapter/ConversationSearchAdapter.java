/*
 * Shows conversation search hits as rows of thread subject and message text. For each row, getView
 * takes the message at that position and asks the enterprise conversation helper for its thread by
 * id to get the subject. The four-argument constructor supplies the activity, data, resources and
 * helper that getView needs. Row views are recycled through a ViewHolder kept in each view's tag.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.entity.dao.ConversationMessage;

import java.util.ArrayList;

public class ConversationSearchAdapter extends BaseAdapter {
    private Activity activity;
    public ArrayList<ConversationMessage> data; // contacts
    public Resources resources;
    /**
     * Holds the last message bound by getView; it is overwritten on every call.
     */
    ConversationMessage conversationMsg;
    public EnConversationHelper encHelper;

    private static LayoutInflater inflater = null;

    public ConversationSearchAdapter() {
        activity = activity;
        data = data;
        resources = resources;
        if (activity != null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * The activity is used here only to get the layout inflater; encHelper must be set, because
     * getView uses it to look up each row's thread subject.
     */
    public ConversationSearchAdapter(Activity activity,
                                     ArrayList<ConversationMessage> data, Resources resources,
                                     EnConversationHelper encHelper) {
        this.activity = activity;
        this.data = data;
        this.resources = resources;
        this.encHelper = encHelper;
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.conversation_search_list_item, null);

            holder = new ViewHolder();
            holder.conversationThreadSubject = (TextView) vi.findViewById(R.id.conversation_thread_subject);
            holder.conversationMsgView = (TextView) vi.findViewById(R.id.conversation_msg);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // A null or empty list returns the row without binding text.
        if (data == null || data.size() <= 0) {
            return vi;
        }

        conversationMsg = data.get(position);

        // getThreadById must return a thread for every message's thread id, because getSubject is
        // called on its result without a check.
        String threadSubject = encHelper.getThreadById(conversationMsg.getThreadId()).getSubject();
        holder.conversationThreadSubject.setText(threadSubject);
        holder.conversationMsgView.setText(conversationMsg.getText());

        return vi;
    }

    public int getCount() {
        // Null data counts as zero rows.
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // holder for list view
    static class ViewHolder {
        TextView conversationThreadSubject;
        TextView conversationMsgView;
    }

}
