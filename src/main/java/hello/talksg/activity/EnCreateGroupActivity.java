/*
 * Shows a form for creating a new group under a parent group and sends the request through the
 * messaging engine. The parent id and name, and the id sent as "en_ns_id", arrive as intent
 * extras. After the views are bound, afterViews shows the second step only when both parent extras
 * are present. The create button checks the name and queues a new-group message with an
 * EnCmEditHandler. It then returns RESULT_OK and closes right away, without waiting for the reply.
 */
package hello.talksg.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnCmEditHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.entity.message.enterprise.EnCmNewGrpMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.en_create_new_group)
public class EnCreateGroupActivity
    extends BaseSherlockActivity {

  @Extra("en_ns_id")
  String enNsId;

  @Extra("parent_id")
  String parentId;

  @Extra("parent_name")
  String parentName;

  @ViewById(R.id.ll_en_create_group_step2)
  LinearLayout llStep2;

  @ViewById(R.id.tv_en_create_group_parent)
  TextView tvParent;

  @ViewById(R.id.et_en_create_group_name)
  EditText etName;

  @Bean
  protected MessagingEngine engine;

  @SystemService
  protected InputMethodManager imm;

  private Context context = this;

  @AfterViews
  public void afterViews() {
    getSupportActionBar().setTitle("Create Group");

    // Both parent extras must be non-empty. If either is missing, the step-2 panel keeps whatever
    // visibility the layout gives it.
    if (!TextUtils.isEmpty(parentId) && !TextUtils.isEmpty(parentName)) {
      changeUI();
    }
  }

  private void changeUI() {
    tvParent.setText(parentName);
    llStep2.setVisibility(View.VISIBLE);
    etName.requestFocus();
    // The keyboard is asked for 200 ms later, so the request runs after the focus change above
    // rather than in the same pass.
    etName.postDelayed(() -> {
      imm.showSoftInput(etName, 0);
    }, 200);
  }

  @Click({R.id.btn_en_create_group_action})
  protected void create() {
    // The name is trimmed, so input such as "   " counts as empty and only shows the toast.
    String grpName = etName.getText().toString().trim();
    if (grpName.length() == 0) {
      TalkSGUtil.postToastMessage(this, "Please enter group name", Toast.LENGTH_SHORT);
      return;
    }

    EnCmNewGrpMessage msg = new EnCmNewGrpMessage();
    msg.setGrpId(parentId);
    msg.setGrpName(grpName);
    msg.setEid(enNsId);

    // The handler gets the same values as the message, under the keys it reads, plus fixed
    // "process" and "type" entries.
    Map<String, Object> params = new HashMap<>();
    params.put("en_parent_group_id", parentId);
    params.put("name", grpName);
    params.put("en_ns_id", enNsId);
    params.put("process", 100);
    params.put("type", 1);

    EnCmEditHandler handler = new EnCmEditHandler(context, params);
    // The message is only queued here. RESULT_OK is set without waiting for the engine's reply, so
    // the caller learns only that the request was sent.
    engine.addMessage(msg, handler);

    Intent intent = new Intent();
    setResult(RESULT_OK, intent);
    finish();
  }

  @Click({R.id.btn_en_create_group_cancel})
  protected void cancel() {
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action-bar home button behaves like the back key.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }

    // For any other item, the base class still handles it, but its result is dropped and false is
    // returned.
    super.onOptionsItemSelected(item);
    return false;
  }
}
