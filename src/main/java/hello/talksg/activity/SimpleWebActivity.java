/*
 * Shows the page named by the url extra in a WebView, with a progress dialog while it loads and an
 * error dialog that closes the screen. After the views bind, a wait dialog appears and, 300 ms
 * later, AppWebViewClients is attached and the url loaded. The client shows progress as resources
 * load, dismisses it when the page finishes, hides the view after an error, and finishes the
 * activity quietly for a connect or not-found error on a URL containing ACTION_DISMISS.
 */
package hello.talksg.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.faq_webview)
public class SimpleWebActivity extends BaseSherlockActivity {

    /**
     * A failing URL containing this text, with a connect or file-not-found error, ends the
     * activity without the error dialog.
     */
    public static final String ACTION_DISMISS = "action=dismiss";

    @ViewById(R.id.wv_faq_web)
    WebView webView;

    @Extra
    String url;

    /**
     * The initializer runs during construction, so context is this activity.
     */
    private Context context = this;

    @AfterViews
    void initViews() {
        initWebView();
    }

    void initWebView() {
        TalkSGUtil.showPd(context, null, "Please wait....", false, false);
        // The client is attached and the page loaded only after the 300 ms delay, while the wait
        // dialog from showPd is on screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SimpleWebActivity.this.webView.setWebViewClient(new AppWebViewClients(CustomProgressDialog.getInstance(context)));
                // A null or empty url means nothing is loaded.
                if (url != null && !TextUtils.isEmpty(url))
                    SimpleWebActivity.this.webView.loadUrl(url);
            }
        }, 300);
    }

    private class AppWebViewClients extends WebViewClient {
        /**
         * isClosedPg becomes true once onPageFinished closes the progress dialog; show becomes
         * false after an error so the finished page is hidden.
         */
        private boolean isClosedPg = false;
        private boolean show = true;

        public ProgressDialog progressDialog;

        public AppWebViewClients(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            TalkSGUtil.i("page start loading, url = " + url);

            // onLoadResource fires for each resource, so the dialog is shown only while it is
            // hidden and the first page has not finished; resources loaded after that do not show
            // it again.
            if (this.progressDialog != null && !this.progressDialog.isShowing() && !isClosedPg) {
                TalkSGUtil.showDialog(context, this.progressDialog);
                show = true;
                isClosedPg = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            TalkSGUtil.i("page finished loading, url = " + url);

            if (progressDialog != null && this.progressDialog.isShowing() && !isClosedPg) {
                // The reference is replaced with whatever dismissAlertDialog returns, and
                // isClosedPg is set so later resource loads keep it closed.
                this.progressDialog = (ProgressDialog) TalkSGUtil.dismissAlertDialog(this.progressDialog);
                isClosedPg = true;
            }

            // Both branches call the superclass; only the visibility differs, hiding a page that
            // ended in an error.
            if (show) {
                view.setVisibility(WebView.VISIBLE);
                super.onPageFinished(view, url);
            } else {
                view.setVisibility(WebView.INVISIBLE);
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            TalkSGUtil.i("web loading error, code = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
            show = false;
            if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
                // Example: ERROR_CONNECT on a URL ending with action=dismiss finishes the screen
                // at once with no dialog.
                if (failingUrl.contains(ACTION_DISMISS)) {
                    isClosedPg = false;
                    SimpleWebActivity.this.finish();
                    return;
                }
            }

            // Resets isClosedPg so resource loads before the user presses OK can show progress
            // again.
            isClosedPg = false;
            new SecureDialog(context) {
                @Override
                public void setButton() {
                    getAlertDialogBuilder().setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SimpleWebActivity.this.finish();
                        }
                    });
                }

            }.buildAlertDialog(null, "Server could not reached because of the network connection. Please make sure your device is connected to internet.");
            TalkSGUtil.d("FAQ page cannot get from server because of the network connection.");
        }
    }
}
