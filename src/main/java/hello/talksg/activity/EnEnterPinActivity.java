/*
 * Lets the user enter an enterprise PIN and submits it, then acts on what the submission handler
 * reports. The screen starts with any "pin" extra filled in and opens the keyboard. The Next menu
 * item shows a progress dialog and queues an EnAddPinMessage with an EnAddPinHandler subclass.
 * When that handler's onPostExecute runs, it closes the dialog and clears the stored PIN
 * preference. If its params hold a "type" entry, doSubscription then either confirms a join or
 * opens EnSubscribeActivity to create a join request. Both branches can end this screen.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnAddPinHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.core.MessagingEngine;
import hello.talksg.entity.message.enterprise.EnAddPinMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.enter_pin)
public class EnEnterPinActivity
    extends BaseSherlockActivity {

  @Extra("pin")
  protected String pin;

  @ViewById(R.id.et_enter_pin)
  EditText etPin;

  @Bean
  protected MessagingEngine engine;

  @SystemService
  protected InputMethodManager imm;

  /**
   * Set to this activity in onCreate. The handler subclass and the dialogs built later use it.
   */
  private Context context;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.context = this;
    getSupportActionBar().setTitle("Enter PIN");
  }

  @AfterViews
  public void afterViews() {
    etPin.setText(pin);

    // The keyboard is requested 100 ms after the views are bound, not in the same pass.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        imm.showSoftInput(etPin, 0);
      }
    }, 100);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.enter_pin_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Only the Next item is handled here. Every other item goes to the base class.
    switch (item.getItemId()) {
      case R.id.mi_next:
        sendPin();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void sendPin() {
    // This local shadows the pin field: the field holds the extra, this holds the trimmed text
    // from the box.
    String pin = etPin.getText().toString().trim();

    // An empty entry returns without any message and without showing the progress dialog.
    if (pin == null || pin.isEmpty()) {
      return;
    }

    EnAddPinMessage msg = new EnAddPinMessage();
    msg.setPin(pin);

    // The progress dialog opened here is closed in the handler's onPostExecute through
    // CustomProgressDialog.getInstance(context).
    TalkSGUtil.showPd(context, null, "Please wait....", false, false);

    // The handler starts with an empty params map. What getParams() returns in onPostExecute
    // decides whether doSubscription runs.
    EnAddPinHandler handler = new EnAddPinHandler(context, pin, new HashMap<>()) {
      @Override
      public void onPostExecute() {
        super.onPostExecute();

        if (CustomProgressDialog.getInstance(context) != null &&
            CustomProgressDialog.getInstance(context).isShowing()) {
          CustomProgressDialog.getInstance(context).dismiss();
        }

        // The stored PIN preference is removed on every completion, whichever branch follows.
        new TalkSGPref_(context).pin().remove();

        // Without a "type" entry, nothing else happens and the screen stays open with its field
        // intact.
        if (getParams().containsKey("type")) {
          EnEnterPinActivity.this.doSubscription(getParams());
        }
      }
    };
    engine.addMessage(msg, handler);
  }

  private void doSubscription(final Map<String, Object> params) {
    // The dialogs and activity starts are posted to the UI thread, whatever thread calls
    // onPostExecute.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // "type" must be present as an Integer, because the cast unboxes it. The same holds for
        // "similar" in the other branch.
        int type = (int) params.get("type");
        final String nsName = (String) params.get("ns_name");

        // Type 0 shows a success dialog. Both the OK button and any other way of dismissing it end
        // this screen.
        if (type == 0) {
          AlertDialog dialog = new AlertDialog.Builder(context)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  finish();
                }
              })
              .setTitle("Joined Successfully")
              .setMessage("You have successfully joined " + nsName + "!")
              .create();

          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              finish();
            }
          });

          dialog.show();
        } else {
          final String eid = (String) params.get("en_ns_id");
          final String groupName = (String) params.get("group_name");
          String role = (String) params.get("role");
          String name = (String) params.get("name");
          String pin = (String) params.get("pin");
          int similar = (int) params.get("similar");

          // The subscribe screen is opened in CREATE_REQ mode with the details the handler
          // returned.
          final Intent intent = EnSubscribeActivity_.intent(context)
              .eid(eid)
              .nsName(nsName)
              .subReqMode(AbstractSubRequestsActivity.SUB_REQ_MODE.CREATE_REQ)
              .pin(pin)
              .groupName(groupName)
              .role(role)
              .name(name)
              .get();

          // With "similar" equal to 1, the user must confirm before the request is replaced. With
          // any other value, the subscribe screen opens at once.
          if (similar == 1) {
            new AlertDialog.Builder(context)
                .setTitle("Update Request?")
                .setMessage("You have already requested to join a group using this PIN. Do you want to update your request with this information that you have entered.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(intent);
                    finish();
                  }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the dialog. The PIN screen stays open for another entry.
                    dialog.dismiss();
                  }
                })
                .create()
                .show();
          } else {
            startActivity(intent);
            finish();
          }
        }
      }
    });
  }
}
