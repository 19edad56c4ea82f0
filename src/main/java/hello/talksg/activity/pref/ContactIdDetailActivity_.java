/*
 * Subclass of ContactIdDetailActivity that fills in its annotated fields and binds its views.
 * onCreate injects the preference, the system service and the helper beans, registers itself for
 * view-change callbacks and sets the layout. Each setContentView call then triggers onViewChanged,
 * which looks up the views, attaches the deregister click and runs initViews. The nested
 * IntentBuilder_ starts the activity from a context or from either kind of fragment.
 */
package hello.talksg.activity.pref;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.PendingAlertDialogHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactIdDetailActivity_
		extends ContactIdDetailActivity
		implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The notifier is swapped in only around init_ and super.onCreate, so the listener
		// registered in init_ lands in this activity's notifier; the previous notifier is restored
		// afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Called after the notifier is restored; the override still notifies this activity's own
		// notifier, which runs onViewChanged and so initViews.
		setContentView(R.layout.contact_id_detail);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast: the type the caller expects must match the view that has that id.
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		mPref = new TalkSGPref_(this);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		pendingAlertDialogHelper = PendingAlertDialogHelper_.getInstance_(this);
		enContactHelper = EnContactHelper_.getInstance_(this);
		engine = MessagingEngine_.getInstance_(this);
	}

	/**
	 * All three setContentView overloads notify after the content is set, so views are bound
	 * whichever overload is used.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static ContactIdDetailActivity_.IntentBuilder_ intent(Context context) {
		return new ContactIdDetailActivity_.IntentBuilder_(context);
	}

	public static ContactIdDetailActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
		return new ContactIdDetailActivity_.IntentBuilder_(fragment);
	}

	public static ContactIdDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
		return new ContactIdDetailActivity_.IntentBuilder_(fragmentSupport);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		deregisterButton = ((Button) hasViews.internalFindViewById(R.id.b_contact_id_deregister));
		tvName = ((TextView) hasViews.internalFindViewById(R.id.tv_name));
		tvMobile = ((TextView) hasViews.internalFindViewById(R.id.tv_mobile));
		// The click listener is attached only if the layout contains the button; initViews runs
		// either way.
		if (deregisterButton != null) {
			deregisterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickDeregister();
				}
			});
		}
		initViews();
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<ContactIdDetailActivity_.IntentBuilder_> {

		private Fragment fragment;
		private android.support.v4.app.Fragment fragmentSupport;

		public IntentBuilder_(Context context) {
			super(context, ContactIdDetailActivity_.class);
		}

		public IntentBuilder_(android.app.Fragment fragment) {
			super(fragment.getActivity(), ContactIdDetailActivity_.class);
			this.fragment = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
			super(fragmentSupport.getActivity(), ContactIdDetailActivity_.class);
			this.fragmentSupport = fragmentSupport;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (fragmentSupport!= null) {
				fragmentSupport.startActivityForResult(intent, requestCode);
			} else {
				if (fragment!= null) {
					fragment.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if (context instanceof Activity) {
						ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
					} else {
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}

	}

}
