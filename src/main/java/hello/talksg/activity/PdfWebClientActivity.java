/*
 * Shows a PDF, given by its URL in the pdf_url extra, inside a WebView by loading the Google Docs
 * viewer with that URL as its url parameter.
 */
package hello.talksg.activity;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.util.TalkSGUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.pdf_web_client)
public class PdfWebClientActivity extends BaseSherlockActivity {

	public static final String GOOGLE_DOC_PREFIX = "http://docs.google.com/viewer?url=";

	@Extra("pdf_url")
	String pdfUrl;

	@ViewById(R.id.wv_pdf_web)
	WebView wvPdf;

	@AfterViews
	void initViews() {
		// Without a URL the WebView is left empty.
		if (pdfUrl != null) {
			initWebView();
		}
	}

	void initWebView() {

		// A plain WebViewClient keeps navigation inside this WebView rather than handing links to
		// another app.
		wvPdf.setWebViewClient(new WebViewClient());

		WebSettings webSettings;
		webSettings = wvPdf.getSettings();
		webSettings.setJavaScriptEnabled(true);
		try {
			// Encoding turns the whole URL into one query value, for example a/b c.pdf becomes
			// a%2Fb+c.pdf.
			String googleDocPdfUrl = GOOGLE_DOC_PREFIX
					+ URLEncoder.encode(pdfUrl, "UTF-8");
			TalkSGUtil.i("google doc pdf url = " + googleDocPdfUrl);
			wvPdf.loadUrl(googleDocPdfUrl);
		} catch (UnsupportedEncodingException e) {
			TalkSGUtil.e("no utf-8 encoding!?", e);
		}
	}
}
