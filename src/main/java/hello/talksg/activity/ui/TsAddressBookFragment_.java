/*
 * Injects ContactHelper, runs afterInject, and supplies the ts_address_book layout when the parent
 * returns no view. It binds the list and the empty-state text, then calls initViews. loadContacts
 * is sent to a background executor and showContacts back to the main thread. This keeps the
 * contact query off the main thread.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.entity.Contact;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.polidea.sectionedlist.SectionListItem;

/**
 * Subclass that injects the contact helper, reads the arguments in afterInject, binds the contact
 * list, and runs the loading off and back on the main thread.
 */
public final class TsAddressBookFragment_
    extends TsAddressBookFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A private notifier is installed while init_ registers this fragment, then the previous
        // one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // afterInject runs here, before super.onCreate. The arguments are already set, because the
        // builder attached them at construction.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated without attaching. The fragment manager adds the view to the container.
            contentView_ = inflater.inflate(R.layout.ts_address_book, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.contentView_ = null;
        // showContacts checks this field, so a load that finishes after the view is destroyed does
        // nothing.
        this.lvContacts = null;
        this.tvEmpty = null;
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

    public static TsAddressBookFragment_.FragmentBuilder_ builder() {
        return new TsAddressBookFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.lvContacts = hasViews.internalFindViewById(R.id.lv_ts_address_book);
        this.tvEmpty = hasViews.internalFindViewById(R.id.tv_ts_address_book_empty);
        // initViews needs lvContacts, so it must run after the bind.
        initViews();
    }

    @Override
    protected void loadContacts() {
        // Every call starts a new load.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    TsAddressBookFragment_.super.loadContacts();
                } catch (final Throwable e) {
                    // An error during the load goes to the thread's default uncaught exception
                    // handler. It is not swallowed.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void showContacts(final List<SectionListItem<Contact>> items) {
        // items is captured as given and handed to the parent on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TsAddressBookFragment_.super.showContacts(items);
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TsAddressBookFragment_.FragmentBuilder_, TsAddressBookFragment>
    {


        @Override
        public TsAddressBookFragment build() {
            TsAddressBookFragment_ fragment_ = new TsAddressBookFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
