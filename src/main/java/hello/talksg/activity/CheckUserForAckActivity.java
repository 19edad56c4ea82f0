/*
 * Gates a message acknowledgement behind a face check: a user for whom TalkSGUtil.isHelloTechUser
 * is true and whose cached user has a registered image must capture a photo through
 * FaceTrackerActivity_ before moving on. Other users go straight to the acknowledgement screen. A
 * captured photo is kept in the bytes field, shown, and sent by CheckUserValidityTask together
 * with the registered image to RestAPIClient.compareImages. The verdict comes back through a
 * main-looper Handler, which sets validUser and then either opens
 * EnConversationMessageAckActivity_ or offers a retake that loops back through onActivityResult.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.RestAPIClient;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.check_user_for_ack)
public class CheckUserForAckActivity extends BaseSherlockActivity {

    /**
     * The injecting subclass fills these extras before initViews runs; threadIdStr, unreadMsgCount
     * and myId are the ones passed on to the acknowledgement screen.
     */
    @Extra("thread_id")
    protected String threadIdStr;

    @Extra("parent_id")
    protected String parentIdStr;

    /**
     * Stays 0 when the launching intent has no unread_msg_count key, because injection only
     * overwrites keys that are present.
     */
    @Extra("unread_msg_count")
    protected long unreadMsgCount = 0;

    @Extra("parent_type")
    protected int parentType;

    @Extra("parent_creator")
    protected String parentCreator;

    @Extra("my_id")
    protected String myId;

    @ViewById(R.id.image)
    ImageView ivImage;

    @Pref
    TalkSGPref_ mPref;

    /**
     * Refers to this activity, so anonymous listeners and runnables below can build dialogs and
     * intents without qualifying this.
     */
    private Context context = this;

    private ProgressDialog progressDialog;

    /**
     * Set in onActivityResult and read by CheckUserValidityTask on a background thread, so it must
     * be non-null before the task is executed.
     */
    private byte[] bytes = null;

    /**
     * Written by the comparison Handler and read by the Runnable that the Handler posts; it is
     * true only when the response Bundle carries validUser set to true.
     */
    private boolean validUser;

    @AfterViews
    void initViews() {
        // Both conditions must hold for the face check. For example, a flagged user with no
        // registered image gets the skip toast and goes to the acknowledgement screen, and an
        // unflagged user goes there with no toast.
        if (TalkSGUtil.isHelloTechUser(context) && TsCacheHelper_.getInstance_(context).getUser().getImage() != null) {
            // Runtime permission requests exist from API 23; on older versions the camera opens at
            // once.
            if (Build.VERSION.SDK_INT >= 23) {
                // Each inner array pairs a permission name with a label for the base class's
                // request helper, and 9002 is the request code.
                requestPermissions(new String[][] {
                                {"android.permission.CAMERA", "CAMERA"},
                                {"android.permission.WRITE_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"}},
                        9002);
            } else {
                gotoCameraActivity();
            }
        } else {
            if (TalkSGUtil.isHelloTechUser(context)) {
                Toast.makeText(context, "Skip face check because face is not registered.", Toast.LENGTH_LONG).show();
            }
            gotoAckScreen();
        }
    }

    @Override
    public void doProcessWithGrantedPermissions(int code) {
        gotoCameraActivity();
    }

    @Override
    public void doProcessWithoutPermissions(int code) {
        // Without camera access there is no way to verify the face, so the activity closes without
        // acknowledging.
        Toast.makeText(this, "Cannot acknowledge message without camera permission.", Toast.LENGTH_LONG).show();
        finish();
    }

    public void gotoCameraActivity() {
        // Request code 10001 is the value onActivityResult checks before reading the photo;
        // isRegister is set to false for this capture.
        startActivityForResult(FaceTrackerActivity_.intent(context).isRegister(false).get(), 10001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as backing out of the camera, finishes the
        // activity. A RESULT_OK reply carrying another request code does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10001) {
                // The photo may come as raw bytes or as a file path. The bytes win, and the path
                // is compressed only when they are absent, using the quality and maximum size held
                // in integer resources.
                bytes = data.getByteArrayExtra("capture_media");
                String path = data.getStringExtra("capture_media_path");
                if (bytes == null) {
                    if (path != null) {
                        bytes = ImageUtil.compressImage(context, path, getResources().getInteger(R.integer.DEFAULT_IMAGE_QUALITY),
                                getResources().getInteger(R.integer.IMAGE_MAX_FILE_SIZE));
                    } else {
                        // With neither bytes nor a path, only an error is logged; no task starts
                        // and the activity stays open.
                        TalkSGUtil.e("Receive no photo information.");
                    }
                }
                if (bytes != null) {
                    TalkSGUtil.d("Execute CheckUserValidityTask");
                    // The photo is shown and the progress dialog is raised before the task starts;
                    // the Handler or failToCompareImage dismisses the dialog later.
                    showImage();
                    showProgressDialog();
                    new CheckUserValidityTask().execute();
                }
            }

        } else {
            finish();
        }
    }

    private void showImage() {
        Glide.with(context).load(bytes).into(ivImage);
    }

    /**
     * The error dialog cannot be cancelled, and its only button closes the activity. The dialog is
     * built inside runOnUiThread because doInBackground calls this method.
     */
    private void failToCompareImage(final String emsg) {
        hideProgressDialog();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error");
                builder.setMessage(emsg);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                        finish();
                    }

                });

                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

        });
    }

    /**
     * Encodes both images as Base64 without line breaks and hands them to compareImages. The
     * Boolean result only tells whether a request was sent, not whether the face matched, and the
     * task has no onPostExecute.
     */
    public class CheckUserValidityTask extends AsyncTask<Void, Void, Boolean> {

        String emsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            String capturedImage = Base64.encodeToString(bytes, Base64.NO_WRAP);
            byte[] ri = TsCacheHelper_.getInstance_(context).getUser().getImage();
            if (ri != null && ri.length > 0) {
                String registeredImage = Base64.encodeToString(ri, Base64.NO_WRAP);
                // Bound to the main looper, so handleMessage runs on the UI thread whichever
                // thread delivers the reply.
                Handler handler = new Handler(Looper.getMainLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        hideProgressDialog();
                        TalkSGUtil.d("Receive message from ImageAPI.compareImages call.");
                        Bundle b = msg.getData();
                        // Reset before reading, so a reply without the validUser key counts as a
                        // failed match.
                        validUser = false;
                        if (b.containsKey("validUser")) {
                            validUser = b.getBoolean("validUser");

                        }
                        final String m = b.getString("message");
                        ((Activity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (validUser) {
                                    Toast.makeText(context, m, Toast.LENGTH_LONG).show();
                                    gotoAckScreen();
                                } else {
                                    // On a mismatch, OK starts a fresh capture with request code
                                    // 10001. Its result re-enters onActivityResult, which replaces
                                    // bytes and runs a new task.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                    alertDialog.setMessage(m);
                                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                            di.dismiss();
                                            Intent iRetake = FaceTrackerActivity_.intent(context).get();
                                            // this calls onActivityResult
                                            startActivityForResult(iRetake, 10001);
                                        }
                                    });

                                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface di) {
                                            di.dismiss();
                                            finish();
                                        }

                                    });

                                    alertDialog.setCancelable(false);
                                    AlertDialog alert = alertDialog.create();
                                    alert.show();
                                }
                            }

                        });

                    }

                };
                // The match verdict arrives later through the handler. Returning true means only
                // that the request was handed off.
                RestAPIClient.compareImages(context, registeredImage, 1, capturedImage, 2, "99.9", handler);
                return true;
            } else {
                // Reached when the cached user's image is null or empty; the user sees the error
                // dialog and the activity then closes.
                emsg = "Registered face cannot able to find. Please do register face in setting again.";
                failToCompareImage(emsg);
                return false;
            }

        }

    }

    /**
     * Reuses an existing dialog and returns early while it is showing, so repeated calls do not
     * stack dialogs.
     */
    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Validating in progress...");
        }
        if (progressDialog.isShowing()) {
            return;
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Dropping the reference makes the next showProgressDialog build a fresh dialog.
        progressDialog = null;
    }

    private void gotoAckScreen() {
        // Only the thread id, unread count and own id are forwarded.
        startActivity(
                EnConversationMessageAckActivity_.intent(context)
                        .threadIdStr(threadIdStr)
                        .unreadMsgCount(unreadMsgCount)
                        .myId(myId).get()
        );
        // Finishing removes the face check from the back stack, so Back from the acknowledgement
        // screen does not return here.
        finish();
    }

}
