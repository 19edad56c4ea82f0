/*
 * Lets the user edit one additional-info text and returns it as an activity result. The starting
 * text comes from the additional_info extra. Done, Up and Back all return whatever the field
 * holds, with RESULT_OK.
 */
package hello.talksg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.en_subscribe_addi_info)
public class EnSubscribeAddiInfoActivity extends AbstractSubRequestsActivity {

    @Extra("sub_req_mode")
    protected SUB_REQ_MODE subReqMode;
    @Extra("additional_info") protected String additionalInfo;

    @SystemService protected InputMethodManager imm;

    @ViewById(R.id.tv_addi_info_descrip) protected TextView tvAddiInfoDescrip;

    @ViewById(R.id.et_addi_info) protected EditText etAddiInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        getSupportActionBar().setTitle("Additional Info");
    }

    /**
     * Runs once the layout is bound. The keyboard request is posted to run 100 ms later on the UI
     * thread rather than immediately.
     */
    @AfterViews
    public void afterViews() {
        etAddiInfo.setText(additionalInfo);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(etAddiInfo, 0);
            }
        }, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.done_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mi_done:
            case android.R.id.home:
                done();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does not cancel; it returns the edited text just like Done.
     */
    @Override
    public void onBackPressed() {
        done();
    }

    private void done() {
        // The class here only labels the intent: setResult delivers it as result data and nothing
        // is started. The additional_info key must match what the caller reads.
        Intent i = new Intent(this, EnSubscribeActivity_.class);
        i.putExtra("additional_info", etAddiInfo.getText().toString());
        setResult(RESULT_OK, i);
        finish();
    }
}
