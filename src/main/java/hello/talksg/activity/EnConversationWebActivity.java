/*
 * Shows a web page through which the user acknowledges the unacknowledged messages of one
 * enterprise conversation thread. afterInject loads the thread from the id extra. initViews then
 * builds one URL per entry of the thread's comma-separated message-mode URL and, after a
 * one-second delay, loads the first. AppWebViewClients keeps a progress dialog up while pages load
 * and moves to the next URL on each load error, sharing loadingErrorCount with the activity. A
 * failed load of a URL carrying action=dismiss counts as the acknowledgement: ackSuccess records a
 * notice, marks the listed messages acknowledged, refreshes the unread count and opens the
 * conversation list.
 */
package hello.talksg.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Conversation Web Page Activity
 *
 */
@EActivity(R.layout.conversation_webview)
public class EnConversationWebActivity extends BaseSherlockActivity {

    @ViewById(R.id.wv_conv_web)
    WebView webView;

    @Bean
    EnConversationHelper enConversationHelper;

    /**
     * Stays null when no thread id was passed or none was found; initViews then starts no load.
     */
    private EnConversationThread enct;
    private String threadId;

    /**
     * Fallback URLs are tried in order; loadingErrorCount indexes the one currently being loaded.
     */
    private String[] msgModeUrls;
    private int loadingErrorCount;

    private Context context = this;
    /**
     * A URL containing this marker signals that the page has completed the acknowledgement.
     */
    public static final String ACTION_DISMISS = "action=dismiss";
    public static final String MSG_REF_PARAM = "msg_ref=";

    @Extra("thread_id")
    protected String threadIdStr;

    @Extra("parent_id")
    protected String parentIdStr;

    /**
     * Passed unchanged to the conversation list opened after acknowledgement; it stays 0 if the
     * extra is absent.
     */
    @Extra("unread_msg_count")
    protected long unreadMsgCount = 0L;

    @Extra("parent_type")
    protected int parentType;

    @Extra("parent_creator")
    protected String parentCreator;

    @Extra("my_id")
    protected String myId;


    public EnConversationWebActivity() {
        loadingErrorCount = 0;
    }

    @AfterInject
    void afterInject() {
        // The helper and the extras must already be set when this runs.
        if (threadIdStr != null) {
            threadId = threadIdStr;
            enct = enConversationHelper.getThreadById(threadId);
        }
    }

    @AfterViews
    void initViews() {
        if (enct != null) {
            initUrls();
            // msgModeUrls stays null when the thread has no URL, and then no load starts.
            if (msgModeUrls != null) {
                initWebView();
            }
        }
    }

    void initUrls() {
        StringBuilder msgRef = new StringBuilder();

        List<ConversationMessage> messageList = enConversationHelper.getAllUnackedMessages(threadId, enct.getCreator());
        for (ConversationMessage message : messageList) {
            // Prefixing each id with a comma and dropping the first character below gives a
            // comma-joined list: ids 5 and 7 give ",5,7" and then "5,7". With no unacked messages,
            // msgRefStr stays null and msg_ref is omitted.
            msgRef.append(",").append(message.getId());
        }
        String msgRefStr = null;
        if (msgRef.length() > 0) {
            msgRefStr = msgRef.substring(1);
        }

        String urls = enct.getMsgModeUrl();
        if (urls != null) {
            msgModeUrls = urls.split(",");
            for (int i = 0; i < msgModeUrls.length; i ++) {
                // Each entry becomes entry?cid=…&sender=…&eid=…&cmd=…, followed by &msg_ref=5,7 in
                // the example above.
                msgModeUrls[i] = new StringBuilder()
                        .append(msgModeUrls[i])
                        .append("?cid=").append(threadIdStr)
                        .append("&sender=").append(myId)
                        .append("&eid=").append(enct.getEid())
                        .append("&cmd=").append(enct.getMsgMode())
                        .append(msgRefStr == null ? "" : "&msg_ref=" + msgRefStr)
                        .toString();
            }
        }
    }

    void initWebView() {
        // The dialog is shown at once; the WebView client and the first load follow after 1000 ms
        // on this thread's Handler.
        TalkSGUtil.showPd(context, null, "Please wait....", false, false);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setWebViewClient(new AppWebViewClients(CustomProgressDialog.getInstance(context)));
                // loadingErrorCount is still 0 on the first run, so the first URL is tried first.
                webView.loadUrl(msgModeUrls[loadingErrorCount]);
            }
        }, 1000);

    }

    /**
     * Runs off the UI thread and parses msg_ref from the dismiss URL. For
     * "…&msg_ref=5,7&action=dismiss", the value starts after "msg_ref=" and ends before the next
     * "&", giving the id set {5, 7}. Without a following "&", it runs to the end of the URL.
     * Duplicate ids collapse in the set.
     */
    @Background
    protected void ackSuccess(String failingUrl) {
        TalkSGUtil.i("received dismiss action, url = " + failingUrl);
        long ackedStatus = 1;
        int msgRefStart = failingUrl.indexOf(MSG_REF_PARAM);
        int msgRefIndex = msgRefStart < 0 ? -1 : msgRefStart + MSG_REF_PARAM.length();
        int nextIndex = failingUrl.indexOf("&", msgRefIndex);
        String msgRefParam;
        // Without msg_ref nothing is acknowledged and ackedStatus 0 is reported, but the unread
        // count is still refreshed and the list is still opened.
        if (msgRefIndex < 0) {
            TalkSGUtil.w("Unable to find msg_ref query string in the URL!!!");
            ackedStatus = 0;
        } else {
            if (nextIndex < 0) {
                msgRefParam = failingUrl.substring(msgRefIndex);
            } else {
                msgRefParam = failingUrl.substring(msgRefIndex, nextIndex);
            }

            String[] ids = msgRefParam.split(",");
            Set<String> idSet = new HashSet<String>();
            for (String id : ids) {
                idSet.add(id);
            }

            // A notice message stamped with the current time is saved to the thread before the
            // referenced messages are marked acknowledged.
            ConversationMessage notice = new ConversationMessage();
            notice.setDeliveryStatus(0);
            notice.setType(903);
            notice.setMyself(true);
            notice.setText("Messages acknowledged at " +
                    DateUtil.formatTime(DateUtil.getCurrentDate(), this));
            notice.setThreadId(threadId);
            notice.setTimestamp(DateUtil.getCurrentDate());

            enConversationHelper.createOrUpdateMessage(notice);

            // update messages to acknowledge state
            enConversationHelper.updateMessageAckStatus(idSet);
        }

        // update unread count
        enConversationHelper.updateUnreadStatus(threadId);

        // The list screen receives the thread id, the original unread count, and 1 or 0 for
        // whether msg_ref was found.
        startActivityForResult(ConversationListActivity_.intent(context).threadIdStr(threadId.toString())
                .unreadMsgCount(unreadMsgCount).ackedStatus(ackedStatus).get(), 10004);
    }

    /**
     * Drives the progress dialog and web view visibility across loads. isClosePg says whether
     * onPageFinished may dismiss the dialog; show says whether the finished page is displayed.
     */
    @SuppressWarnings("deprecation")
    private class AppWebViewClients extends WebViewClient {
        private ProgressDialog pd;
        private boolean isClosePg;

        private boolean show;

        public AppWebViewClients(ProgressDialog pd) {
            this.pd = pd;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new page start resets both flags, so a later successful load is shown and closes
            // the dialog.
            isClosePg = true;
            show = true;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            TalkSGUtil.i("page start loading, url = " + url);
            // Shows the dialog again for resources that load after it was dismissed.
            if (!pd.isShowing()) {
                TalkSGUtil.showDialog(context, pd);
                isClosePg = true;
                show = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            TalkSGUtil.i("page finished loading, url = " + url);
            if (pd.isShowing() && isClosePg) {
                // The helper's return value replaces pd, so later checks use whatever it returns.
                pd = (ProgressDialog) TalkSGUtil.dismissAlertDialog(pd);
            }

            // After an error, show is false, so the web view stays invisible and the failed page
            // is hidden.
            if (show) {
                view.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            } else {
                view.setVisibility(View.INVISIBLE);
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            TalkSGUtil.i("web loading error, code = " + errorCode + ", " +
                    "description = " + description + ", " +
                    "failingUrl = " + failingUrl);

            show = false;
            // -6 and -14 are WebViewClient.ERROR_CONNECT and ERROR_FILE_NOT_FOUND. Only together
            // with the dismiss marker do they count as success; any other error falls back to the
            // next URL.
            if ((errorCode == -6 || errorCode == -14) &&
                    failingUrl.contains(ACTION_DISMISS)) {
                isClosePg = true;
                ackSuccess(failingUrl);
                // finish is called right away, while ackSuccess continues on its background
                // thread.
                finish();
            } else {
                // With two URLs, the first error loads index 1 with isClosePg false, so the dialog
                // stays up; the second error raises the count to 2 and shows the failure dialog.
                loadingErrorCount ++;
                if (loadingErrorCount < msgModeUrls.length) {
                    isClosePg = false;
                    view.loadUrl(msgModeUrls[loadingErrorCount]);
                } else {
                    isClosePg = true;
                    // The dialog's OK button closes this activity.
                    new SecureDialog(context) {
                        @Override
                        public void setButton() {
                            getAlertDialogBuilder().setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EnConversationWebActivity.this.finish();
                                }
                            });
                        }
                    }.buildAlertDialog("Failed", "Acknowledgement sending process was failed because of the network connection. Please make sure your device is connected to internet.");
                    TalkSGUtil.d("Acknowledgement cannot send because of the nework error.");
                }
            }

        }
    }

}
