/*
 * Controls the reply-mode and advanced-setting rows on the new-message screen. After injection it
 * reads the current namespace and the default reply mode passed in the arguments. When views are
 * ready, both rows are shown and wired up only if a namespace exists; otherwise both are hidden.
 * Tapping the reply-mode label opens a dialog built from replyModeAdapter, and changeReplyMode
 * updates the label and dismisses that dialog. Tapping the advanced-setting row calls back into
 * the hosting activity.
 */
package hello.talksg.activity.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.EnComposeNewMessageActivity;
import hello.talksg.activity.adapter.EnDurationOptionAdapter;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.en_new_message_option)
public class EnNewMessageOptionFragment extends BaseSherlockFragment {

	public static final int PERSISTENT_DEFAULT_YEAR = 1;
	public static final int PERSISTENT_DEFAULT_MONTH = 0;
	public static final int PERSISTENT_DEFAULT_DAY = 0;
	public static final int PERSISTENT_DEFAULT_MINUTE = 0;
	public static final int PERSISTENT_DEFAULT_HOUR = 0;

	public static final int DEFAULT_DURATION = 1 * 24 * 60;// 1440

	private static final String KEY_DURATION = "duration";

	@ViewById(R.id.rl_advance_setting)
	RelativeLayout rlAdvanceSetting;

	@ViewById(R.id.tv_advance_setting_placeholder)
	TextView tvAdvanceSettingPlaceholder;
	@ViewById(R.id.rl_reply_mode)
	RelativeLayout rlReplyMode;
	@ViewById(R.id.tv_reply_mode)
	TextView tvReplyMode;

	String[] defaultReplyMode;

	EnNameSpace ens;

	@Pref
	protected TalkSGPref_ mPref;

	@Bean
	protected EnSelectOptionItemAdapter replyModeAdapter;

	@Bean
	protected EnDurationOptionAdapter durationOptionAdapter;

	private AlertDialog dialog;

	@AfterInject
	void afterInject() {
		ens = TsCacheHelper_.getInstance_(context).getCurrentNs(false);
		// The fragment must be created with arguments containing this key. Without arguments,
		// getArguments() returns null and this throws. The array needs at least three entries
		// because changeReplyMode reads index 2.
		defaultReplyMode = getArguments().getStringArray("default_reply_mode");
	}

	@AfterViews
	void initViews() {
		// With no current namespace, no listeners are installed and defaultReplyMode is never
		// shown.
		if (ens != null) {
			rlReplyMode.setVisibility(View.VISIBLE);
			initReplyMode();
			rlAdvanceSetting.setVisibility(View.VISIBLE);
			initAdvanceSetting();

		} else {
			rlReplyMode.setVisibility(View.GONE);
			rlAdvanceSetting.setVisibility(View.GONE);
		}
	}

	private void initReplyMode() {
		changeReplyMode(defaultReplyMode);
		tvReplyMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showReplyModeDialog();
			}
		});

	}

	private void initAdvanceSetting() {
		rlAdvanceSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((EnComposeNewMessageActivity) getActivity())
						.callAdvanceSetting();

			}
		});
	}

	@UiThread
	protected void showReplyModeDialog() {
		// The current dialog is passed in and the result is kept, so changeReplyMode can later
		// dismiss whichever dialog is open.
		dialog = TalkSGUtil.showReplyModeDialog(context, getActivity(), dialog,
				replyModeAdapter);
	}

	/**
	 * Only element 2 of the array is displayed. For example, {"a","b","Reply all"} shows "Reply
	 * all".
	 */
	public void changeReplyMode(String[] replyMode) {
		tvReplyMode.setText(replyMode[2]);
		TalkSGUtil.dismissAlertDialog(dialog);
	}

	public void setTvAdvanceSettingPlaceholder(boolean isEdit) {
		// The label changes only while the row is visible, that is, when a namespace exists;
		// otherwise the call does nothing. It must not be called before the views are bound.
		if (rlAdvanceSetting.getVisibility() == View.VISIBLE) {
			if (isEdit) {
				tvAdvanceSettingPlaceholder.setText("Edit");
				tvAdvanceSettingPlaceholder.setTextColor(getResources().getColor(
						R.color.purple));
			}
			else {
				tvAdvanceSettingPlaceholder.setText("Add");
				tvAdvanceSettingPlaceholder.setTextColor(getResources().getColor(
						R.color.toktok_blue));
			}
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning false means no action mode is started from this fragment.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
