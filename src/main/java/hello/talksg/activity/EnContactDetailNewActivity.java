/*
 * Shows one enterprise contact's details and lets the user message or call them. Right after
 * injection, a contact-info request goes to the messaging engine. Its callback fills the name, the
 * attribute list, the linked "send to" list and the send button, then rebuilds the options menu.
 * The loaded contact, the saved menu and the self flag are shared between the callback, the menu
 * code and the click handlers. The loaded contact stays null until a reply arrives, so each user
 * action checks it or works from the intent extras. Sending either returns the selection to the
 * caller with result code 90002 in picker mode, or opens the compose screen; phone calls go
 * through an optional prompt, then a permission check, then ACTION_CALL.
 */
package hello.talksg.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnContactDetailAttrItemAdapter;
import hello.talksg.activity.adapter.EnContactDetailSendToItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnGetContactInfoHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContact;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnGetContactInfoMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

@EActivity(R.layout.en_contact_detail)
public class EnContactDetailNewActivity extends
        BaseSherlockActivity {

    @ViewById(R.id.tv_en_contact_detail_name)
    TextView tvName;
    
    @ViewById(R.id.b_en_contact_detail_call_no)
    Button bCallNo;
    
    @ViewById(R.id.lv_en_contact_detail)
    ScrollDisabledListView lvAttr;
    
    @ViewById(R.id.lv_en_contact_sendto)
    ScrollDisabledListView lvSendTo;
    
    @ViewById(R.id.b_en_contact_detail_send_msg)
    Button bSendMessage;
    
    @ViewById(R.id.b_en_contact_detail_call_audio)
    Button bCallAudio;
    
    @ViewById(R.id.ll_en_contact_sendto)
    LinearLayout llSendTo;
    
    @ViewById(R.id.tv_en_contact_sendto_header)
    TextView tvSendToHeader;
    
    @ViewById(R.id.ll_en_contact_detail)
    LinearLayout view;
    
    @Bean
    protected MessagingEngine engine;
    
    @Bean
    EnContactHelper enContactHelper;
    
    /**
     * Holds the activity itself; it is handed to the request handler, the adapters, the dialogs
     * and the intent builders.
     */
    private Context context = this;
    /**
     * Prepended to the mobile number for the menu title and the button text, e.g. "Call " plus
     * 5550100 gives "Call 5550100".
     */
    private static final String CALL_BTN_PREFIX = "Call ";
    
    EnContactDetailAttrItemAdapter mAdapter;
    EnContactDetailSendToItemAdapter sendtoAdapter;
    
    @Extra("en_ns_id")
    String enNsId;
    
    @Extra("en_contact_id")
    String enContactId;
    
    @Extra("en_contact_name")
    String enContactName;
    
    /**
     * When true, the send button reads "Add Recipients", and sending or pressing home returns a
     * result instead of opening the compose screen.
     */
    @Extra("en_picker_mode")
    boolean pickerMode = false;

    /**
     * The picked contacts and their check flags are put into the result intent only when this is
     * true; otherwise the result intent carries no extras.
     */
    @Extra("en_check_enabled")
    boolean checkEnabled = false;

    @Extra("en_checked_list")
    String[] checkedList = null;
    
    /**
     * Stays null until the first successful reply; the send click and menu creation test it before
     * using it.
     */
    EnContact enContact = null;
    /**
     * Set on each reply; when true, the call options stay hidden and makePhoneCall does nothing.
     */
    boolean isMySelf;
    
    @Pref
    protected TalkSGPref_ pref;
    
    @AfterInject
    void afterInject() {
        // Starts the request as soon as the injected beans are available, so the reply may arrive
        // before or after the views and menu exist.
        getContactDetail();
    }
    
    /**
     * Uses the static namespace first and falls back to the cache helper's current namespace; if
     * both are null, it only logs and sends no request.
     */
    private void getContactDetail() {
        EnNameSpace enNs = TalkSGCommonConstants.enNs;
        if (enNs == null) {
            enNs = TsCacheHelper_.getInstance_(this).getCurrentNs(true);
            if (enNs == null) {
                TalkSGUtil.e(
                        "EnNameSpace is null, ns_id = " + TalkSGCommonConstants.enNsId);
                return;
            }
        }
        // The request carries the namespace id, the user's own id as sender, and the contact id
        // from the intent extra.
        EnGetContactInfoMessage message = new EnGetContactInfoMessage();
        message.setEid(enNs.getNsId());
        message.setSender(enNs.getMyId());
        message.setExt_id(enContactId);
        
        EnGetContactInfoHandler handler = new EnGetContactInfoHandler(context);
        // Both callbacks end with stopRefreshing, so a spinning refresh icon stops whether the
        // reply succeeds or fails.
        handler.setOnUpdateListener(new EnGetContactInfoHandler.onUpdateListener() {
            @Override
            public void onUpdateFailed(String msg) {
                if (null != msg) {
                    TalkSGUtil.postToastMessage(context, msg, Toast.LENGTH_SHORT);
                }
                stopRefreshing();
            }

            @Override
            public void onDetailUpdate(EnContact enContact) {
                // Skips view updates once the activity is finishing or when no contact came back,
                // but still stops the spinner.
                if (!isFinishing() && enContact != null) {
                    updateContactInfo(enContact);
                }
                stopRefreshing();
            }
        });
        engine.addMessage(message, handler);
    }
    
    /**
     * Touches views, and has the options menu rebuilt with the contact's items (the reply may come
     * before the menu exists).
     */
    private void updateContactInfo (@Nonnull EnContact enContact) {
        this.enContact = enContact;
        tvName.setText(enContact.getName());
        // Compares against the own id of the static namespace, not the fallback one looked up in
        // getContactDetail.
        isMySelf = enContact.getContactId().equals(TalkSGCommonConstants.enNs.getMyId());
        supportInvalidateOptionsMenu();
        initAttributes();
        initSendTo();
        // The send button was hidden in afterViews and appears only once details have loaded.
        bSendMessage.setVisibility(View.VISIBLE);
    }
    
    /**
     * Called only from onCreateOptionsMenu once both the menu and the contact exist. For another
     * person, the number item and button appear only when the attributes have a "mobile" key, and
     * the audio call only when the contact is registered; the send item is always shown.
     */
    private void updateMenu() {
        if (!isMySelf) {
            if (enContact.getAttributes().containsKey("mobile")) {
                MenuItem callNoItem = menu.findItem(R.id.mi_call_no);
                callNoItem.setTitle(CALL_BTN_PREFIX + enContact.getAttributes().get("mobile"));
                callNoItem.setVisible(true);
                bCallNo.setText(CALL_BTN_PREFIX + enContact.getAttributes().get("mobile"));
                bCallNo.setVisibility(View.VISIBLE);
            }

            if (enContact.isRegistered()) {
                menu.findItem(R.id.mi_call_audio).setVisible(true);
                bCallAudio.setVisibility(View.VISIBLE);
            }
        }
        menu.findItem(R.id.mi_send_msg).setVisible(true);
    }

    @AfterViews
    void afterViews() {
        // Shows the name passed in the intent until the request returns the stored name.
        tvName.setText(enContactName);
        
        bSendMessage.setVisibility(View.GONE);
        if (pickerMode) {
            bSendMessage.setText("Add Recipients");
        }
        
        this.getSupportActionBar().setTitle(enContactName);
    }

    /**
     * With no attributes, the list is made INVISIBLE rather than GONE, so it keeps its layout
     * space.
     */
    private void initAttributes() {
        if (enContact.getAttributes() != null && enContact.getAttributes().size() > 0) {
            lvAttr.setVisibility(View.VISIBLE);
            mAdapter = new EnContactDetailAttrItemAdapter(enContact.getAttributes(), context); 
            lvAttr.setAdapter(mAdapter);
            
            // Run after setting the adapter, so the non-scrolling list is sized to show every row.
            ScrollDisabledListView.updateListViewHeight(lvAttr);
        } else {
            lvAttr.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * The section shows only when linked contacts exist; the header text is replaced only outside
     * picker mode.
     */
    private void initSendTo() {
        if (enContact == null) return;
        if (enContact.getLinkedContactList() != null && enContact.getLinkedContactList().size() > 0) {
            llSendTo.setVisibility(View.VISIBLE);
            if (!pickerMode) {
                tvSendToHeader.setText("SELECT CONTACTS TO SEND MESSAGE");
            }
            
            // The adapter gets the linked contacts plus this contact's name and id, the picker
            // mode, the preselected ids and the checkbox switch.
            sendtoAdapter = new EnContactDetailSendToItemAdapter(getSendToData(), enContactName, enContactId, pickerMode, checkedList, checkEnabled, context); 
            lvSendTo.setAdapter(sendtoAdapter);
            ScrollDisabledListView.updateListViewHeight(lvSendTo);
        } else {
            llSendTo.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Linked contacts are keyed by contact id in server order; a repeated id keeps its first
     * position but takes the later entry.
     */
    private Map<String, EnterpriseLinkedContact> getSendToData() {
        Map<String, EnterpriseLinkedContact> list = new LinkedHashMap<String, EnterpriseLinkedContact>();
        for (EnterpriseLinkedContact elc : enContact.getLinkedContactList()) {
            list.put(elc.getContactId(), elc);
        }
        return list;
    }

    private void promptToMakePhoneCall() {
        // The prompt shows by default; the neutral button stores false first, so later calls go
        // straight to the permission check.
        if (pref.promptToMakePhoneCall().getOr(true)) {
            new AlertDialog.Builder(context)
            .setMessage(R.string.mobile_call_prompt)
            .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkAndMakePhoneCall();
                }
                
            })
            .setNeutralButton(R.string.not_show_again_prompt, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pref.edit().promptToMakePhoneCall().put(false).apply();
                    checkAndMakePhoneCall();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
                
            }).show();
        } else {
            checkAndMakePhoneCall();
        }
    }
    
    private void checkAndMakePhoneCall() {
        // On Android M and later, three permissions are requested, each paired with a label, under
        // request code 9007, and the call is placed only from the granted callback; older versions
        // call at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
            List<String[]> list = new ArrayList<>();
            list.add(new String[] {
                    Manifest.permission.CALL_PHONE, "CALL_PHONE"
            });
            list.add(new String[] {
                    Manifest.permission.READ_PHONE_STATE, "CHECK_PHONE_STATE"
            });
            list.add(new String[] {
                    Manifest.permission.CAMERA, "CAMERA"
            });
            requestPermissions(list.toArray(new String[][] {}), 9007);
        } else {
            makePhoneCall();
        }
    }

    @Override
    public void doProcessWithGrantedPermissions(int requestCode) {
        // Only code 9007 leads to a phone call; other granted requests are ignored here.
        if (requestCode == 9007) {
            makePhoneCall();
        }
    }
    
    @Click(R.id.b_en_contact_detail_call_no)
    void clickCallNo() {
        promptToMakePhoneCall();
    }

    @Click(R.id.b_en_contact_detail_call_audio)
    void clickCallAudio() {
        makeAudioCall();
    }
    
    @ItemClick(R.id.lv_en_contact_detail)
    void clickOnAttr(int position) {
        // The clicked row is mapped to its key through the adapter's sorted keys; only the
        // "mobile" row starts a call.
        String key = mAdapter.getSortedKeys().get(position);
        if (key.equals("mobile")) {
            promptToMakePhoneCall();
        }
    }
    
    private void makePhoneCall() {
        if (!isMySelf) {
            // Reads the number from the attribute adapter's data, e.g. 5550100 becomes
            // "tel:5550100".
            String mobileNo = "tel:" + mAdapter.getData().get("mobile");
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(mobileNo));
            startActivity(intent);
        }
    }
    
    private void makeAudioCall() {
        performAudioCall();
    }
    
    private void performAudioCall() {
        // Opens the call screen for an outgoing call, passing the contact and namespace ids and
        // the name from the extras.
        startActivity(EnCallRTCActivity_.intent(context).enContactId(enContactId).enNsId(enNsId).enContactName(enContactName).isIncoming(false).get());
    }
    
    @Click(R.id.b_en_contact_detail_send_msg)
    void clickSendMessage() {
        // Before details arrive, opens the compose screen with one recipient built from the
        // extras, whose name is null.
        if (enContact == null) {
            goToEnComposeNewMessageActivity(getCurrentEnterpriseRecipient());
            return;
        }
        
        ArrayList<EnterpriseContactDuo> list;
        boolean[] sendToCheckList;
        // Without a send-to list, this contact alone is used and marked checked; otherwise the
        // adapter's contacts and flags are used, with the first entry forced on when none is
        // checked.
        if (sendtoAdapter == null) {
            list = new ArrayList<EnterpriseContactDuo>(Arrays.asList(getCurrentEnterpriseContactDuo()));
            sendToCheckList = new boolean[] {true};
        } else {
            list = sendtoAdapter.getEnContactDuoList();
            sendToCheckList = getSendToCheckList();
        }
        
        if (pickerMode) {
            Intent intent = new Intent();
            if (checkEnabled) {
                intent.putParcelableArrayListExtra("selected_contacts", list);
                intent.putExtra("is_en_selected", sendToCheckList);
            }
            // The picker returns 90002 with or without selections, then closes.
            setResult(90002, intent);
            finish();
        } else {
            ArrayList<EnterpriseRecipient> enRecipList = new ArrayList<EnterpriseRecipient>();
            String names = "";
            // Walks the contacts by index against the check flags, so both must be the same
            // length; only checked entries become recipients with corg 0.
            for (int i = 0; i < list.size(); i++) {
                if (sendToCheckList[i]) {
                    EnterpriseRecipient enRecip = new EnterpriseRecipient();
                    enRecip.setEnNsId(enNsId);
                    enRecip.setContactDuo(list.get(i));
                    enRecip.setCorg(0);
                    // Names gather a trailing comma, e.g. "Ann,Bo,", which the share prompt trims
                    // to "Ann,Bo".
                    names += enRecip.getName() + ",";
                    enRecipList.add(enRecip);
                }
            }
            
            // When shared text or an image is pending, the user must confirm the share before the
            // compose screen opens.
            if (TalkSGCommonConstants.sharedText != null ||
                    TalkSGCommonConstants.sharedImage != null) {
                new AlertDialog.Builder(context)
                    .setMessage("Share with \"" + names.substring(0, names.length() - 1) + "\" ?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            goToEnComposeNewMessageActivity(enRecipList);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
            } else {        
                goToEnComposeNewMessageActivity(enRecipList);
            }
        }
    }
    
    // Checks the first entry when none is checked
    private boolean[] getSendToCheckList() {
        boolean[] values = sendtoAdapter.getValues();
        // A null or empty array is returned as is. Otherwise, {false,false} becomes {true,false},
        // while {false,true} is left unchanged.
        if (values == null || values.length <= 0) return values;
        else {
            boolean pickFirst = true;
            for (boolean value : values) {
                if (value) {
                    pickFirst = false;
                    break;
                }
            }
            if (pickFirst) values[0] = true;
            return values;
        }
    }
    
    private ArrayList<EnterpriseRecipient> getCurrentEnterpriseRecipient() {
        // A one-element list holding this contact as the only recipient.
        ArrayList<EnterpriseRecipient> list = new ArrayList<>(1);
        EnterpriseRecipient er = new EnterpriseRecipient();
        er.setEnNsId(enNsId);
        er.setContactDuo(getCurrentEnterpriseContactDuo());
        er.setCorg(0);
        list.add(er);
        return list;
    }

    private EnterpriseContactDuo getCurrentEnterpriseContactDuo() {
        EnterpriseContactDuo ecd = new EnterpriseContactDuo();
        ecd.setContactId(enContactId);
        // The name is null until details have loaded.
        ecd.setName(enContact != null ? enContact.getName() : null);
        return ecd;
    }
    
    private void goToEnComposeNewMessageActivity(ArrayList<EnterpriseRecipient> list) {
        Intent intent = EnComposeNewMessageActivity_.intent(context).selectedEnRecips(list).get();
        context.startActivity(intent);
    }

    @ViewById(R.id.container) View container;

    private View refreshView;
    private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * The spin starts only if the icon has no animation yet, so repeated taps don't stack
     * rotations. It turns around the icon's center, one turn every 300 ms, without end, until the
     * request's callback clears it.
     */
    private void refreshContact() {
        refreshView = findViewById(R.id.mi_refresh);
        if (refreshView != null && refreshView.getAnimation() == null) {
            RotateAnimation rotate = new RotateAnimation(0, 360, refreshView.getWidth() / 2f,
                    refreshView.getHeight() / 2f);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setDuration(300);
            refreshView.startAnimation(rotate);
        }
        getContactDetail();
    }

    /**
     * refreshView stays null until a refresh has been started, so the reply from the first load
     * has nothing to stop.
     */
    private void stopRefreshing() {
        if (refreshView != null) {
            refreshView.clearAnimation();
        }
    }

    private Menu menu;
    /**
     * Saves the menu for updateMenu and fills it only when a contact is loaded;
     * supportInvalidateOptionsMenu in updateContactInfo causes this to run again after a reply.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.en_contact_detail_menu,
                menu);
        this.menu = menu;
        if (enContact != null) {
            updateMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            // In picker mode with a send-to list, home returns the adapter's flags as they are,
            // without forcing the first entry on as the send path does; otherwise default home
            // handling runs.
            if (pickerMode &&
                    sendtoAdapter != null) {
                ArrayList<EnterpriseContactDuo> list = sendtoAdapter.getEnContactDuoList();
                boolean[] sendToCheckBox = sendtoAdapter.getValues();
                Intent intent = new Intent();
                if (checkEnabled) {
                    intent.putParcelableArrayListExtra("selected_contacts", list);
                    intent.putExtra("is_en_selected", sendToCheckBox);
                }
                setResult(90002, intent);
                finish();
                break;
            }
            super.onOptionsItemSelected(item);
            break;
        case R.id.mi_send_msg: {
            clickSendMessage();
            break;
        }
        case R.id.mi_call_no: {
            clickCallNo();
            break;
        }
        case R.id.mi_call_audio: {
            clickCallAudio();
            break;
        }
        case R.id.mi_refresh:
            refreshContact();
            break;
        }
        // Reports every item as handled, including ids not matched above.
        return true;
    }
}
