/*
 * Ties AddressBookNewFragment into the fragment lifecycle in the same order as its sibling.
 * onCreate sets fields and calls afterInject before any view exists. onCreateView keeps the root,
 * and onViewCreated fills the two view fields from that root. onDestroyView clears the root and
 * both views, so they are non-null only between creation and destruction of the view.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.EnContactHelper_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the contact helpers, preferences and engine, runs afterInject, and binds
 * the child container and the search result list.
 */
public final class AddressBookNewFragment_
    extends AddressBookNewFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * This is the root view from onCreateView, and lookups search only inside it.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ has to run while this fragment's notifier is current, because the listener
        // registration adds this fragment to whichever notifier is current.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        // Any lookup made before onCreateView or after onDestroyView returns null, since there is
        // no root.
        return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // When the base class returns no view, the same address_book_main_layout is inflated
            // as for AddressBookFragment_.
            contentView_ = inflater.inflate(R.layout.address_book_main_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The references are cleared so that a fragment on the back stack does not keep the old
        // hierarchy. A later onCreateView binds fresh views.
        this.contentView_ = null;
        this.containerLayout = null;
        this.contact_search_result_list = null;
    }

    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        entContactHelper = EnContactHelper_.getInstance_(getActivity());
        pvtContactHelper = ContactHelper_.getInstance_(getActivity());
        engine = MessagingEngine_.getInstance_(getActivity());
        // afterInject comes after all the fields above are set but before the base onCreate and
        // before any view exists, so the two views are still null there.
        afterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the base onViewCreated, so the view fields are only filled, through
        // onViewChanged, once that method has returned.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AddressBookNewFragment_.FragmentBuilder_ builder() {
        return new AddressBookNewFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.containerLayout = hasViews.internalFindViewById(R.id.container_framelayout);
        this.contact_search_result_list = hasViews.internalFindViewById(R.id.lv_contact_search_view);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<AddressBookNewFragment_.FragmentBuilder_, AddressBookNewFragment>
    {


        @Override
        public AddressBookNewFragment build() {
            AddressBookNewFragment_ fragment_ = new AddressBookNewFragment_();
            // The argument bundle collected by the builder is handed to the new fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
