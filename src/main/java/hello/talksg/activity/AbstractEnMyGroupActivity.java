/*
 * Base screen for creating or showing a group of enterprise favourite recipients, with extras,
 * helper beans, system services and views injected by AndroidAnnotations. A subclass calls init()
 * first, which sets the context and create mode, and then initViews(), which adds the subclass's
 * footer, configures the member adapter and wires the name label to an edit dialog. In create mode
 * an edited name only changes the label; otherwise it goes to changeMyGroupName.
 * getAddMemberHandler() opens the address book in picker mode for a result.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnMyGroupMemberItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(value = R.layout.en_my_group_main_layout)
public abstract class AbstractEnMyGroupActivity extends BaseSherlockActivity {

	@Extra("en_alias_id")
	protected String enAliasId;
	@Extra("en_ns_id")
	protected String enNsId;
	@Bean
	protected EnContactHelper enContactHelper;
	@SystemService
	protected InputMethodManager imm;
	@SystemService
	protected LayoutInflater inflater;
	
	@ViewById(R.id.ll_en_my_group_info_footer_layout)
	protected LinearLayout llFooterLayout;
	@ViewById(R.id.ll_en_my_group_contacts_section)
	protected LinearLayout llMemberSection;
	@ViewById(R.id.tv_my_group_name)
	protected TextView tvName;
	@ViewById(R.id.lv_en_my_group_contacts)
	protected ScrollDisabledListView lvMembers;
	@Bean
	protected EnMyGroupMemberItemAdapter enMyGroupMemberAdapter;
	
	@Extra(value = "is_picker_mode")
	protected boolean pickerMode = false;
	@Extra(value = "next_activity")
	protected int nextActivity = 0;
	
	protected List<EnterpriseFavouriteRecipientDuo> enMyGroupMemberList = new ArrayList<>();
	private boolean isCreateMode;
	protected AlertDialog alertDialog;
	
	Context context;
	Activity activity;
	
	/**
	 * Must run before initViews and before any click, because the adapter mode and the name
	 * dialog's context come from the fields set here.
	 */
	protected void init(boolean isCreateMode) {
		this.context = this;
		this.activity = this;
		this.isCreateMode = isCreateMode;
	}

	protected void initViews() {
		initUIElements();
	}
	
	protected void initUIElements() {
		llFooterLayout.addView(initFooterView());
		enMyGroupMemberAdapter.setCreateMode(isCreateMode);
		enMyGroupMemberAdapter.setEnFavRecipDeleteHandler(createEnFavRecipDeleteHandler());
		lvMembers.setAdapter(enMyGroupMemberAdapter);
		tvName.setOnClickListener(getTvNameOnClickListener());
	}
	
	/**
	 * Fills role labels in place, only for recipients whose corg is 0 and whose label list is
	 * still null, so contacts that already have labels are not queried again; the parameter
	 * shadows the field of the same name.
	 */
	protected void updateRoleCountInfo(List<EnterpriseFavouriteRecipientDuo> enMyGroupMemberList) {
		for (EnterpriseFavouriteRecipientDuo enterpriseFavouriteRecipientDuo : enMyGroupMemberList) {
			EnterpriseRecipient enRecipient = enterpriseFavouriteRecipientDuo.getEnRecipient();
			if (enRecipient.getCorg() != 0 || enRecipient.getContactDuo().getRoleLableList() != null) {
				continue;
			}
			
			enRecipient.getContactDuo().setRoleLableList(enContactHelper.getAllRolesByContact(enRecipient.getEnNsId(), enRecipient.getContactId()));
		}
	}
	
	protected View.OnClickListener getTvNameOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field starts with the current name, and select-all-on-focus plus the
				// explicit selection let typing replace the whole name at once.
				final EditText etInput = new EditText(context);
				etInput.setText(tvName.getText());
				etInput.setSelectAllOnFocus(true);

				if (tvName.getText() != null
						&& !tvName.getText().toString().isEmpty()) {
					// Runs only for a non-empty name, so the whole name is selected.
					etInput.setSelection(0, tvName.getText().toString().length());
				}

				new AlertDialog.Builder(context).setTitle("Edit Group Name")
						.setView(etInput)
						.setPositiveButton(
								"Done",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										if (!isCreateMode) {
											changeMyGroupName(etInput.getText().toString());
										} else {
											tvName.setText(etInput.getText().toString());
										}
									}

								})
						.setNegativeButton("Cancel", null).show();

				// Focusing the field triggers select-all; the keyboard is then shown 100 ms later
				// on the main looper, after the dialog has been displayed.
				etInput.requestFocus();

				// show the keyboard once the dialog is up
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {

							@Override
							public void run() {
								imm.showSoftInput(etInput, 0);
							}
						}, 100);
				
			}
		};
	}
	
	protected View.OnClickListener getAddMemberHandler() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, AddressBookNewActivity_.class);
				i.putExtra("is_picker_mode", true);
				// The picker opens with an empty selection and with alias and favourite modes
				// turned off.
				ArrayList<EnterpriseRecipient> selectedEnRecipList = new ArrayList<>();
				i.putExtra("selected_en_recips", selectedEnRecipList);
				i.putExtra("alias_mode_on", false);
				i.putExtra("fav_mode_on", false);
				i.putExtra("isCallingActivityEnMyGroupCreate", true);
				i.putExtra("next_activity", 6);
				// The result comes back to onActivityResult with request code 20005.
				startActivityForResult(i, 20005);
			}
		};
	}
	
	/**
	 * Assumes this instance is an EnMyGroupDetailActivity; it is reached only when not in create
	 * mode.
	 */
	private void changeMyGroupName(String name) {
		((EnMyGroupDetailActivity)this).changeMyGroupName(name);
	}
	
	/**
	 * Supplied by subclasses and called from initUIElements: the footer view is added to
	 * llFooterLayout, and the handler is given to the adapter for deletes.
	 */
	abstract View initFooterView();
	abstract Handler createEnFavRecipDeleteHandler();
}
