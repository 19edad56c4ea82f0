/*
 * Posts data to a list of server URLs, trying each in turn until one gives a result. doPostOnce
 * sends URL-encoded form data over HttpURLConnection, and doPostImage sends multipart data through
 * MultiPartUtility. Both check connectivity through PhoneHelper first and report a PostStatus.
 * doPostOnce keeps a static URL list: a later URL that succeeds is swapped to the front, so for 15
 * minutes calls with the same set of URLs start with it.
 */
package hello.talksg.core.helper;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Pair;

import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.UniqueTimeGenerator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class HttpClientHelper {

	public static final int TIMEOUT = 30000;
	
	private Context context;
	/**
	 * Static like tempUrls, so the swap and its time are shared by all instances. It is 0 until
	 * the first swap, so the 15-minute check passes at once before then.
	 */
	private static long lastExchangeTime;
	private static String[] tempUrls;
	private static final int TIME_LAST_15_MIN = 15 * 60 * 1000;

	public HttpClientHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Joins pairs as key=value with '&', each side URL-encoded as UTF-8 after String.valueOf; for
	 * pairs (a, "b c") and (x, 1) it gives a=b+c&x=1.
	 */
	public static String getQueryStr(List<Pair> params)
			throws UnsupportedEncodingException {

		// Create the POST data
		StringBuilder postData = new StringBuilder();
		boolean first = true;
		for (Pair param : params) {
			if (first) {
				first = false;
			} else {
				postData.append("&");
			}
			if (param.first == null || param.second == null) {
				continue;
			}
			postData.append(URLEncoder.encode(String.valueOf(param.first),
					"UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(String.valueOf(param.second),
					"UTF-8"));
		}
		return postData.toString();
	}
	
	/**
	 * byte[] values become file parts named after the key plus .jpg, and other values become form
	 * fields. A non-null status from post() is returned at once; a null status or an exception
	 * moves on to the next URL.
	 */
	public PostStatus doPostImage(List<Pair> params, String... urls) {
		if (urls == null) {
			return PostStatus.NULL_URL;
		}
		if (!PhoneHelper.getInstance(context).isNetworkConnected()) {
			return PostStatus.NO_CONNECTIVITY;
		}
		for (String url : urls) {

			TalkSGUtil.d("Connecting to Server URL : " + url);

			StringBuffer response = new StringBuffer();
			TalkSGUtil.i("url = " + url);

			try {
				MultiPartUtility multipart = new MultiPartUtility(url,
						"UTF-8");
				for (Pair p : params) {
					if (p.second instanceof byte[]) {
						multipart.addFilePart(String.valueOf(p.first), p.first
								+ ".jpg", (byte[]) p.second);
					}
					else {
						multipart.addFormField(String.valueOf(p.first), String.valueOf(p.second));
					}
				}
				
				PostStatus status = multipart.post();
				if (status != null) {
					return status;
				}
			} catch (Exception e) {
				TalkSGUtil.e("doPostImage happen error.", e);
			}
		}
		return PostStatus.POST_FAILURE;
	}

	public PostStatus doPostOnce(List<Pair> parameters,
			String... urlsIncludeBackup) {
		// The caller's URLs are taken only when none are kept or the 15-minute window has passed.
		// Until then, the reordered list is used while the same URLs are passed in.
		if (tempUrls == null || tempUrls.length == 0 || !sameUrls(tempUrls, urlsIncludeBackup) || System.currentTimeMillis() - lastExchangeTime >= TIME_LAST_15_MIN ) {
			tempUrls = urlsIncludeBackup;
		}
		if (urlsIncludeBackup == null) {
			return PostStatus.NULL_URL;
		}
		if (!PhoneHelper.getInstance(context).isNetworkConnected()) {
			return PostStatus.NO_CONNECTIVITY;
		}
		// Iterates the kept list, so a URL moved to the front is tried first; a non-200 response
		// or an exception falls through to the next URL.
		for (String url : tempUrls) {

			TalkSGUtil.d("Connecting to Server URL : " + url);

			StringBuffer response = new StringBuffer();
			TalkSGUtil.i("url = " + url);

			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setReadTimeout(TIMEOUT);
				conn.setConnectTimeout(TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQueryStr(parameters));
				writer.flush();
				writer.close();
				os.close();

				// The response code is 200 if everything is OK
				// The response code is 300, 400 or 500 if there's an error in
				// the response
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					PostStatus status = new PostStatus();
					status.setCode(0);
					long contentLength = conn.getContentLength();
					TalkSGUtil.d("conn.getContentLength()=" + contentLength);
					status.setContentLength(contentLength);

					// A length of -1, meaning unknown, also takes this branch. Lines are joined
					// without their breaks and encoded with the default charset, while larger
					// bodies are copied byte for byte.
					if (contentLength <= 1024 * 1024) {
						BufferedReader in = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));

						String inputLine = "";
						while ((inputLine = in.readLine()) != null) {
							response.append(inputLine);
						}
						status.setBody(response.toString().getBytes());
					}
					else {
						status.setBody(copyBodyData(conn.getInputStream()));
					}
					
					// tempUrls refers to the array a caller passed in, not a copy, so the swap
					// reorders that array too. Example: on [A, B], if A fails and B succeeds, the
					// list becomes [B, A], and within 15 minutes a call passing A and B in either
					// order starts at B.
					if (!url.equals(tempUrls[0])) {
						setDefaultUrl(url);
					}
					return status;
				}
			} catch (Exception e) {
				TalkSGUtil.i("HttpClientHelper failed：" + e.getMessage()
						+ " in url: " + url);
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return PostStatus.POST_FAILURE;
	}
	
	/**
	 * Reads the whole stream into memory and closes it even if reading fails.
	 */
	public static byte[] copyBodyData(InputStream is) throws IOException {
		long start=System.currentTimeMillis();
		try {
			return IOUtils.toByteArray(is);
		} finally {
			is.close();
			TalkSGUtil.i("MessaginEngineWorker Time elapsed by copyInputStream="
					+ (System.currentTimeMillis() - start));
		}
	}
	
	/**
	 * Base64-decodes the stream into a new file in the cache directory, named after a unique
	 * timestamp; returns null after an IOException.
	 */
	private File copyToFile(InputStream is) {
		long start = System.currentTimeMillis();
		InputStream inputStream2 = new Base64InputStream(is, Base64.NO_WRAP);
		String filename=String.valueOf(UniqueTimeGenerator.currentTimeMillis());
        File tmpF;
        BufferedOutputStream tmpOut = null;
		try {
			tmpF = File.createTempFile(filename, null, context.getCacheDir());
			tmpOut = new BufferedOutputStream(new FileOutputStream(tmpF));
            byte[] buffer = new byte[32768];
            int count;
            while ((count = inputStream2.read(buffer)) > 0) {
            	tmpOut.write(buffer, 0, count);
            }  
            return tmpF;
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	try {
        		inputStream2.close();
				tmpOut.close();
			} catch (Exception e) {
			} 
        	TalkSGUtil.i("MessaginEngineWorker Time elapsed by copyToFile="
					+ (System.currentTimeMillis() - start));
        }
        return null;
	}
	
	/**
	 * Restarts the 15-minute window, then swaps url into slot 0.
	 */
	private void setDefaultUrl(String url) {
		TalkSGUtil.i("HttpClientHelper setDefault url to : " + url);
		lastExchangeTime = System.currentTimeMillis();
		for (int i = 0; i < tempUrls.length; i++) {
			if (tempUrls[i].equals(url) && i != 0) {
				String old = tempUrls[0];
				tempUrls[0] = tempUrls[i];
				tempUrls[i] = old;
			}
		}
	}

	/**
	 * True when the arrays have equal length and each contains every element of the other, in any
	 * order; a null given array gives false.
	 */
	private static boolean sameUrls(String[] kept, String[] given) {
		if (given == null || kept.length != given.length) {
			return false;
		}
		List<String> keptList = Arrays.asList(kept);
		List<String> givenList = Arrays.asList(given);
		return keptList.containsAll(givenList) && givenList.containsAll(keptList);
	}

}
