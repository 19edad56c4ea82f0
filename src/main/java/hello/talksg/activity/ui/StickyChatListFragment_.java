/*
 * Subclass of StickyChatListFragment that performs its injection and view binding. In onCreate,
 * before the parent's onCreate, it creates the preferences wrapper, the layout inflater and the
 * helpers, then runs afterInject. After the view is created it binds the two ExpandableListViews,
 * wires the compose button to launchCompose and calls initViews. updateChatListUI is redirected to
 * the UI thread, and the view fields are cleared when the view is destroyed.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.BaseConversationThread;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StickyChatListFragment_
    extends StickyChatListFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current so the registration in init_ targets this instance, then
        // restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view is created or after it is destroyed.
        return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to inflating sticky_chat_thread_list_layout without attaching it when the
            // parent supplies no view.
            contentView_ = inflater.inflate(R.layout.sticky_chat_thread_list_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and both list references; they stay null until onViewChanged binds them
        // again.
        this.contentView_ = null;
        this.elv = null;
        this.chat_search_result_list = null;
    }

    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name, so this fetches the
        // activity's LayoutInflater.
        inflater = ((LayoutInflater) getActivity().getSystemService("layout_inflater"));
        conversationHelper = ConversationHelper_.getInstance_(getActivity());
        encHelper = EnConversationHelper_.getInstance_(getActivity());
        shThread = SingleHandlerThread_.getInstance_(getActivity());
        messagingEngine = MessagingEngine_.getInstance_(getActivity());
        // Runs only after every field above is set, and before the parent's onCreate.
        afterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        elv = ((ExpandableListView) hasViews.internalFindViewById(R.id.elv_chat_thread));
        chat_search_result_list = ((ExpandableListView) hasViews.internalFindViewById(R.id.lv_chat_search_view));
        // The compose button is looked up only to attach its click handler and is not kept in a
        // field.
        View view_compose_button = hasViews.internalFindViewById(R.id.compose_button);
        if (view_compose_button!= null) {
            view_compose_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StickyChatListFragment_.this.launchCompose();
                }

            });
        }
        // Called last so that elv and chat_search_result_list are bound before initViews uses
        // them.
        initViews();
    }

    /**
     * The final parameters are captured by the task, which applies the parent's update on the UI
     * thread, so callers on other threads can pass new data here.
     */
    protected void updateChatListUI(final List<List<BaseConversationThread>> newData, final boolean isSearch) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StickyChatListFragment_.super.updateChatListUI(newData, isSearch);
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, StickyChatListFragment>
    {


        @Override
        public StickyChatListFragment build() {
            // Returns the subclass with the builder's arguments set, so the injection and binding
            // take effect.
            StickyChatListFragment_ fragment_ = new StickyChatListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
