/*
 * Subclass that carries out the injection and view binding declared on SendToRecipientFragment.
 * During onCreate it registers itself for view callbacks, fetches ContactHelper and runs
 * afterInject, all before the parent's onCreate. Once the view exists, onViewCreated triggers
 * onViewChanged, which looks up the views by id, attaches the two click handlers and then calls
 * initViews. updateGroupRecipList is redirected to the UI thread, and the builder creates this
 * subclass with its arguments.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.helper.ContactHelper_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SendToRecipientFragment_
    extends SendToRecipientFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    /**
     * Holds the listeners registered during this instance's onCreate; it is fired from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current while init_ runs, so the registration in init_
        // lands here, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view from the parent if it supplies one; otherwise it inflates recip_send_to
        // without attaching it, since the container adds it.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.recip_send_to, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the destroyed view tree is not held; until the next
        // onViewChanged these fields are null.
        this.contentView_ = null;
        this.flowLayout = null;
        this.ibAddRecip = null;
        this.tvTo = null;
        this.lvGroupRecips = null;
        this.lvSeperator = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        contactHelper = ContactHelper_.getInstance_(getActivity());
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

    /**
     * The click targets are null-checked before wiring. initViews runs last so that every field it
     * uses is already bound.
     */
    public void onViewChanged(HasViews hasViews) {
        flowLayout = ((FlowLayout) hasViews.internalFindViewById(R.id.flowLayout));
        ibAddRecip = ((ImageButton) hasViews.internalFindViewById(R.id.ib_new_msg_add_contacts));
        tvTo = ((TextView) hasViews.internalFindViewById(R.id.tv_new_msg_to));
        lvGroupRecips = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_group_recip));
        lvSeperator = hasViews.internalFindViewById(R.id.hl_new_msg_one);
        if (ibAddRecip!= null) {
            ibAddRecip.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SendToRecipientFragment_.this.clickOnAddRecip();
                }

            });
        }
        if (flowLayout!= null) {
            flowLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SendToRecipientFragment_.this.clickOnFlowLayout();
                }

            });
        }
        initViews();
    }

    protected void updateGroupRecipList() {
        // Queues the parent's refresh as a UiThreadExecutor task with an empty id and no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SendToRecipientFragment_.super.updateGroupRecipList();
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SendToRecipientFragment>
    {


        @Override
        public SendToRecipientFragment build() {
            // Builds the subclass, not the parent, so the injection and binding above apply to
            // every built fragment.
            SendToRecipientFragment_ fragment_ = new SendToRecipientFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
