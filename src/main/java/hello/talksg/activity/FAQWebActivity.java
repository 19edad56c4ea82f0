/*
 * Shows a FAQ page in a WebView. The URL comes from a stored preference, or from a string resource
 * when that preference is empty. A progress dialog is shown and the WebView is reset with
 * JavaScript enabled, and one second later the client is attached and the page is loaded. The
 * client dismisses the progress dialog when a page finishes. On a load error it either closes the
 * activity or shows a dialog whose OK button closes it.
 */
package hello.talksg.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.faq_webview)
public class FAQWebActivity extends BaseSherlockActivity {

	@ViewById(R.id.wv_faq_web)
	WebView webView;
	
	@Pref
	TalkSGPref_ mPref;
	private Context context = this;
	
	/**
	 * Marker looked for in a failing URL: together with error code -6 or -14 it makes the activity
	 * close quietly instead of showing the network dialog.
	 */
	public static final String ACTION_DISMISS = "action=dismiss";
	
	@AfterViews
	void initViews() {
		initWebView();
	}
	
	void initWebView() {
		// getOr("") gives an empty string when the preference is unset, so the length check below
		// covers both unset and blank values and falls back to the bundled resource.
		String url_faq = mPref.url_faq().getOr("");
		if (url_faq.length() == 0) {
			url_faq = getResources().getString(R.string.url_faq);

		}
		TalkSGUtil.d("url_faq = " + url_faq);
		// Shown before any loading starts; onPageFinished dismisses it through
		// CustomProgressDialog.getInstance(context).
		TalkSGUtil.showPd(context, null, "Please wait....", false, false);
		
		webView.clearCache(true);
		webView.clearHistory();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Copied into a final local because the anonymous Runnable can only capture effectively
		// final variables, and url_faq may have been reassigned above.
		final String finalUrl_faq = url_faq;
		// A Handler made here posts to this thread's looper, so attaching the client and loading
		// the page happen on the same thread, 1000 ms later.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				TalkSGUtil.i("FAQWebActivity initWebView");
				// The client is attached just before loadUrl so that its callbacks cover this
				// load.
				webView.setWebViewClient(new AppWebViewClients());
				webView.loadUrl(finalUrl_faq);
				
			}
		}, 1000);
	}
	
	private class AppWebViewClients extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			TalkSGUtil.i("FAQWebActivity page start loading, url = " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			TalkSGUtil.i("FAQWebActivity page finished loading, url = " + url);
			// The null and isShowing checks keep dismiss from being called when no dialog is
			// showing, for example when a second page or frame finishes.
			if (CustomProgressDialog.getInstance(context) != null
					&& CustomProgressDialog.getInstance(context).isShowing()) {
				CustomProgressDialog.getInstance(context).dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, final String failingUrl) {
			TalkSGUtil.i("FAQWebActivity web loading error, code = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
			// Both conditions must hold; any other error code, or a failing URL without the
			// marker, goes to the dialog branch.
			if ((errorCode == -6 || errorCode == -14) && failingUrl.contains(ACTION_DISMISS)) {
				FAQWebActivity.this.finish();
				
			}
			else {
				// setButton is overridden so that the dialog's only button, OK, finishes this
				// activity.
				SecureDialog dialog = new SecureDialog(context) {
					
					@Override
					public void setButton() {
						getAlertDialogBuilder().setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FAQWebActivity.this.finish();
								
							}
						});
						
					}
				};
				dialog.buildAlertDialog(null, "Server could not reached because of the network connection. Please make sure your device is connected to internet.");
				TalkSGUtil.d("FAQ page cannot get from server because of the network connection.");
			}
			

		}

	}
}
