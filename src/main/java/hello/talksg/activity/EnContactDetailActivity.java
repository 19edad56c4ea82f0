/*
 * Shows one enterprise contact, looked up from its namespace and contact id extras, with its
 * attribute list, a list of linked contacts to message, and call and message actions. afterInject
 * loads the contact and works out whether it is the user's own entry before any view exists.
 * afterViews then fills both lists and reveals the call buttons only for someone else's entry.
 * Sending either hands the linked-contact choices back to the caller in picker mode or opens the
 * compose screen with the checked recipients. Phone calls pass through an optional prompt and, on
 * API 23 and later, a permission request.
 */
package hello.talksg.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnContactDetailAttrItemAdapter;
import hello.talksg.activity.adapter.EnContactDetailSendToItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContact;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.TalkSGCommonConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.en_contact_detail)
public class EnContactDetailActivity extends BaseSherlockActivity {

  @ViewById(value = R.id.ll_en_contact_detail)
  LinearLayout view;
  @ViewById(value = R.id.tv_en_contact_detail_name)
  TextView tvName;
  @ViewById(value = R.id.lv_en_contact_detail)
  ScrollDisabledListView lvAttr;

  @ViewById(value = R.id.ll_en_contact_sendto)
  LinearLayout llSendTo;
  @ViewById(value = R.id.tv_en_contact_sendto_header)
  TextView tvSendToHeader;
  @ViewById(value = R.id.lv_en_contact_sendto)
  ScrollDisabledListView lvSendTo;

  @ViewById(value = R.id.b_en_contact_detail_call_no)
  Button bCallNo;
  @ViewById(value = R.id.b_en_contact_detail_call_audio)
  Button bCallAudio;
  @ViewById(value = R.id.b_en_contact_detail_send_msg)
  Button bSendMessage;
  // this broadcast should signal that we can make audio call during this
  // broadcast
  private BroadcastReceiver rcLoginReceiver;

  /**
   * Shared by the call button text and the menu item title, so a mobile value of "12345" reads
   * "Call 12345" in both places.
   */
  private static final String CALL_BTN_PREFIX = "Call ";

  @Pref
  protected TalkSGPref_ pref;
  @Bean
  EnContactHelper enContactHelper;

  /**
   * Points at this activity and is used as the Context for helpers, dialogs, broadcasts and
   * intents, including inside the anonymous listeners.
   */
  private Context context = this;

  @Extra(value = "en_contact_id")
  String enContactId;
  @Extra(value = "en_ns_id")
  String enNsId;
  @Extra(value = "en_contact_name")
  String enContactName;
  /**
   * These defaults hold when the starting intent omits the extra, because injection only
   * overwrites keys that are present.
   */
  @Extra(value = "en_picker_mode")
  boolean pickerMode = false;
  @Extra(value = "en_check_enabled")
  boolean checkEnabled = false;
  @Extra(value = "en_checked_list")
  String[] checkedList = null;

  /**
   * Stays null when the helper finds no contact for the two ids; the view setup and the send path
   * branch on that.
   */
  EnContact enContact = null;

  // a flag whether the current EnContact is the current Ns Me
  boolean isMySelf;

  EnContactDetailAttrItemAdapter mAdapter;
  EnContactDetailSendToItemAdapter sendtoAdapter;

  /**
   * Runs before views are bound, so it only sets non-view state; enNsId and enContactId must
   * already be injected for the lookup to work.
   */
  @AfterInject
  void afterInject() {
    enContact = enContactHelper.getEnContact(enNsId, enContactId);
    // When no contact is found isMySelf keeps its default false; otherwise it is true only when
    // the contact id equals the namespace's own id.
    if (enContact != null)

      isMySelf = enContact.getContactId().equals(TsCacheHelper_.getInstance_(context).getNs(enNsId).getMyId());
    // Registered once per instance here and removed in onDestroy, so the two calls stay paired.
    registerRCLoginReceiver();
  }

  private void performAudioCall() {
  }

  /**
   * Listens on the in-process local broadcast bus for the "rc_login_success" action and answers
   * each delivery by calling performAudioCall.
   */
  private void registerRCLoginReceiver() {
    // register receiver
    rcLoginReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        performAudioCall();
      }
    };
    IntentFilter intentFilter = new IntentFilter("rc_login_success");
    LocalBroadcastManager.getInstance(context).registerReceiver(rcLoginReceiver, intentFilter);

  }

  @Override
  protected void onDestroy() {
    // Removes the receiver added in afterInject so the local broadcast manager no longer holds
    // this activity after it is destroyed.
    super.onDestroy();
    // we must unregister all broadcast receiver!
    LocalBroadcastManager.getInstance(context).unregisterReceiver(rcLoginReceiver);
  }

  /**
   * Both lists get their adapters before updateListViewHeight runs on them, so the height update
   * sees lists that already have their rows.
   */
  @AfterViews
  void afterViews() {
    tvName.setText(enContactName);
    initAttributes();
    initSendTo();
    ScrollDisabledListView.updateListViewHeight(lvAttr);
    ScrollDisabledListView.updateListViewHeight(lvSendTo);

    if (pickerMode) {
      // In picker mode the send button returns a selection to the caller instead of composing,
      // hence the different label.
      bSendMessage.setText("Add Recipients");
    }
    // Both call buttons stay as the layout left them for the user's own entry or a missing
    // contact; the number button also needs a "mobile" attribute and the audio button a registered
    // contact.
    if (!isMySelf && enContact != null) {
      if (enContact.getAttributes().containsKey("mobile")) {
        bCallNo.setText(CALL_BTN_PREFIX + enContact.getAttributes().get("mobile"));
        bCallNo.setVisibility(View.VISIBLE);
      }
    }

    if (!isMySelf && enContact != null) {
      if (enContact.isRegistered())
        bCallAudio.setVisibility(View.VISIBLE);
    }
    if (enContact != null)
      getSupportActionBar().setTitle(enContact.getName());
  }

  private void initAttributes() {
    if (enContact == null)
      return;
    // A null or empty attribute map hides the list with INVISIBLE, which keeps its space in the
    // layout.
    if (enContact.getAttributes() != null && enContact.getAttributes().size() > 0) {
      lvAttr.setVisibility(View.VISIBLE);
      mAdapter = new EnContactDetailAttrItemAdapter(enContact.getAttributes(), context);
      lvAttr.setAdapter(mAdapter);
    } else {
      lvAttr.setVisibility(View.INVISIBLE);
    }
  }

  private void initSendTo() {
    if (enContact == null)
      return;
    // Same rule as the attributes; the header text is replaced only outside picker mode, so picker
    // mode keeps the layout's header.
    if (enContact.getLinkedContactList() != null && enContact.getLinkedContactList().size() > 0) {
      llSendTo.setVisibility(View.VISIBLE);
      if (!pickerMode)
        tvSendToHeader.setText("SELECT CONTACTS TO SEND MESSAGE");
      // The adapter gets the linked contacts keyed by id along with the incoming checked ids and
      // flags; clickSendMessage later reads its duo list and check values back from it.
      sendtoAdapter = new EnContactDetailSendToItemAdapter(getSendToData(), enContactName, enContactId,
                                                           pickerMode, checkedList, checkEnabled, context);
      lvSendTo.setAdapter(sendtoAdapter);
    } else {
      llSendTo.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Keys by contact id in list order; a repeated id keeps its first position but the later object,
   * so [A, B, A'] gives {A: A', B: B}.
   */
  private Map<String, EnterpriseLinkedContact> getSendToData() {
    Map<String, EnterpriseLinkedContact> map = new LinkedHashMap<String, EnterpriseLinkedContact>();
    for(EnterpriseLinkedContact linkedContact : enContact.getLinkedContactList()) {
      map.put(linkedContact.getContactId(), linkedContact);
    }
    return map;
  }

  /**
   * The prompt shows unless the stored preference is false, and a missing preference counts as
   * true. Proceed goes on to call, the neutral button first saves false so later calls skip the
   * dialog, and Cancel only closes it.
   */
  private void promptToMakePhoneCall() {
    if (pref.promptToMakePhoneCall().getOr(true)) {
      new AlertDialog.Builder(context).setMessage(R.string.mobile_call_prompt)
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
              // check permission first!
              checkAndMakePhoneCall();
            }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .show();
    } else {
      checkAndMakePhoneCall();
    }
  }

  private void checkAndMakePhoneCall() {
    // do an android 6 check, call this after dialog pressed
    if (Build.VERSION.SDK_INT >= 23) {
      // Request code 9007 must match the one doProcessWithGrantedPermissions tests; below API 23
      // the call is placed straight away.
      String[][] permissions = {{Manifest.permission.CALL_PHONE, "CALL_PHONE"},
                                {Manifest.permission.READ_PHONE_STATE, "CHECK_PHONE_STATE"}};
      requestPermissions(permissions, 9007);
    } else {
      makePhoneCall();
    }
  }

  @Click(value = R.id.b_en_contact_detail_call_no)
  void clickCallNo() {
    promptToMakePhoneCall();
  }

  @Click(value = R.id.b_en_contact_detail_call_audio)
  void clickCallAudio() {
    makeAudioCall();
  }

  @Override
  public void doProcessWithGrantedPermissions(int requestCode) {
    // Only the phone-call request code leads to a call; any other granted request is ignored here.
    if (requestCode == 9007) {
      makePhoneCall();
    }
  }

  @ItemClick(value = R.id.lv_en_contact_detail)
  void clickOnAttr(int position) {
    // Maps the tapped row to its key through the adapter's sorted key list, so the positions rely
    // on the adapter showing rows in that same order; only the "mobile" row starts a call.
    String key = mAdapter.getSortedKeys().get(position);
    if (key.equals("mobile")) {
      // make phone call
      promptToMakePhoneCall();
    }
  }

  /**
   * Dials the "mobile" value from the attribute adapter's data with ACTION_CALL, which places the
   * call rather than opening the dialer, so "12345" becomes "tel:12345"; the user's own entry
   * never dials.
   */
  private void makePhoneCall() {
    if (!isMySelf) {
      String uri = "tel:" + mAdapter.getData().get("mobile");
      startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
    }
  }

  @Click(value = R.id.b_en_contact_detail_send_msg)
  void clickSendMessage() {
    ArrayList<EnterpriseContactDuo> cList;
    boolean[] cCheckList;
    // Without a loaded contact there is no linked list or picker result, so compose opens with one
    // recipient built from the extras.
    if (enContact == null) {
      // there will be no picker mode....
      goToEnComposeNewMessageActivity(getCurrentEnterpriseRecipient());

    } else {
      // With no linked-contact list the contact itself becomes the only entry, already checked, so
      // cList and cCheckList keep matching indexes.
      if (sendtoAdapter == null) {
        cList = new ArrayList<EnterpriseContactDuo>(Arrays.asList(getCurrentEnterpriseContactDuo()));
        cCheckList = new boolean[] {true};
      } else {
        cList = sendtoAdapter.getEnContactDuoList();
        cCheckList = getSendToCheckList();
      }
      // picker mode is not for NewMessageActivity 
      if (pickerMode) {
        Intent resultIntent = new Intent();
        if (checkEnabled) {
          resultIntent.putParcelableArrayListExtra("selected_contacts", cList);
          resultIntent.putExtra("is_en_selected", cCheckList);
        }
        setResult(90002, resultIntent);
        finish();
      } else {
        // build the list of checked recipients
        final ArrayList<EnterpriseRecipient> enRecipList = new ArrayList<EnterpriseRecipient>();
        String names = "";
        // cList and cCheckList are walked by the same index, so the adapter must give them equal
        // length.
        for(int i = 0; i < cList.size(); i++) {
          if (cCheckList[i]) {
            EnterpriseRecipient recip = new EnterpriseRecipient();
            recip.setEnNsId(enNsId);
            recip.setContactDuo(cList.get(i));
            recip.setCorg(0);
            // With A and B checked, names becomes "A,B," and the dialog message below cuts the
            // trailing comma.
            names += recip.getName() + ",";
            enRecipList.add(recip);
          }
        }
        // Pending shared text or an image, held in static fields, triggers a confirmation naming
        // the recipients before compose opens; otherwise compose opens at once.
        if (TalkSGCommonConstants.sharedText != null || TalkSGCommonConstants.sharedImage != null) {
          new AlertDialog.Builder(context)
              .setMessage("Share with \"" + names.substring(0, names.length() - 1) + "\" ?")
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  Intent enCompose = EnComposeNewMessageActivity_.intent(EnContactDetailActivity.this.context)
                      .selectedEnRecips(enRecipList).get();
                  EnContactDetailActivity.this.context.startActivity(enCompose);
                }
              }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).create().show();
        } else {
          Intent enCompose = EnComposeNewMessageActivity_.intent(context).selectedEnRecips(enRecipList).get();
          context.startActivity(enCompose);
        }
      }
    }

  }

  private boolean[] getSendToCheckList() {
    // Makes sure at least one recipient is chosen: when nothing is checked the first entry is
    // switched on, so [false, false] becomes [true, false]; a null or empty array comes back
    // unchanged.
    boolean[] cCheckList = sendtoAdapter.getValues();
    if (cCheckList != null && cCheckList.length > 0) {
      // check if there is at least one being selected!
      boolean hasTrue = false;
      for(boolean b : cCheckList) {
        if (b) {
          hasTrue = true;
          break;
        }
      }
      if (!hasTrue) {
        cCheckList[0] = true;
      }
    }
    return cCheckList;
  }

  /**
   * One-element list for the no-contact path, filled the same way as the checked recipients in
   * clickSendMessage.
   */
  private ArrayList<EnterpriseRecipient> getCurrentEnterpriseRecipient() {
    ArrayList<EnterpriseRecipient> list = new ArrayList<EnterpriseRecipient>(1);
    EnterpriseRecipient recipient = new EnterpriseRecipient();
    recipient.setEnNsId(enNsId);
    recipient.setContactDuo(getCurrentEnterpriseContactDuo());
    recipient.setCorg(0);
    list.add(recipient);
    return list;
  }

  private EnterpriseContactDuo getCurrentEnterpriseContactDuo() {
    EnterpriseContactDuo duo = new EnterpriseContactDuo();
    duo.setContactId(enContactId);
    // The id comes from the extras and the name from the loaded contact, so the name is null when
    // no contact was found.
    duo.setName(enContact != null ? enContact.getName() : null);
    return duo;
  }

  private void goToEnComposeNewMessageActivity(ArrayList<EnterpriseRecipient> list) {
    Intent enCompose = EnComposeNewMessageActivity_.intent(context).selectedEnRecips(list).get();
    context.startActivity(enCompose);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.mi_call_audio:
        clickCallAudio();
        return true;

      case R.id.mi_call_no:
        clickCallNo();
        return true;

      case R.id.mi_send_msg:
        clickSendMessage();
        return true;
      // Picker mode with a linked list returns the selection as the send button does, but with the
      // adapter's raw check values, without the at-least-one rule of getSendToCheckList.
      case android.R.id.home:
        // basically same as the newmessageactivity 
        if (pickerMode && sendtoAdapter != null) {
          ArrayList<EnterpriseContactDuo> cList = sendtoAdapter.getEnContactDuoList();
          boolean[] cCheckList = sendtoAdapter.getValues();
          Intent resultIntent = new Intent();
          if (checkEnabled) {
            resultIntent.putParcelableArrayListExtra("selected_contacts", cList);
            resultIntent.putExtra("is_en_selected", cCheckList);
          }
          setResult(90002, resultIntent);
          finish();
        } else {
          super.onOptionsItemSelected(item);
        }
        // fall through: the item is always reported as handled

      default:
        // Every branch, including home after its fall-through, reports the item as handled.
        return true;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Shows the call items under the same rules afterViews uses for the buttons: a "mobile"
    // attribute for the number, registration for audio, never for the user's own entry.
    getSupportMenuInflater().inflate(R.menu.en_contact_detail_menu, menu);
    // see if there is mobile field
    if (!isMySelf && enContact != null) {
      if (enContact.getAttributes().containsKey("mobile")) {
        MenuItem item = menu.findItem(R.id.mi_call_no);
        item.setTitle(CALL_BTN_PREFIX + enContact.getAttributes().get("mobile"));
        item.setVisible(true);
      }
    }
    // if it is registered, show call audio button
    if (!isMySelf && enContact != null) {
      if (enContact.isRegistered()) {
        MenuItem item = menu.findItem(R.id.mi_call_audio);
        item.setVisible(true);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  private void makeAudioCall() {

  }

}
