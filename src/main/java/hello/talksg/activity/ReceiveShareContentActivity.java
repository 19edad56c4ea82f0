/*
 * Receives text or a single stream URI from a share Intent, passes them on to TalkSGActivity_,
 * then finishes. A URI that resolves into the app's own data directory, or to one of its own
 * content providers, is dropped first. An accepted URI is copied into a file in the cache
 * directory, and that file is published through TalkSGCommonConstants.sharedImageFile.
 */
package hello.talksg.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.common.camera.CameraUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.toktok_main)
public class ReceiveShareContentActivity extends BaseSherlockActivity {

	@Extra(Intent.EXTRA_TEXT)
	String sharedText;
	@Extra(Intent.EXTRA_STREAM)
	Uri imageUri;
	@Extra(Intent.EXTRA_STREAM)
	ArrayList<Uri> imageUris;

	Context context;

	@AfterViews
	protected void afterView() {
		// Must be set before isExternalSource and saveUriToFile, which both use context.
		context = this;
		TalkSGUtil.d("ReceiveShareContentActivity.afterView()");
		if (imageUri != null && !isExternalSource(imageUri)) {
			TalkSGUtil.i("shared uri refers to application data: " + imageUri);
			imageUri = null;
		}
		if (imageUri != null) {
			saveSharedFile();
		}
		// The URI is forwarded even after it was dropped above, in which case null is sent;
		// CLEAR_TOP with NEW_TASK brings up TalkSGActivity_ with anything above it cleared.
		startActivity(TalkSGActivity_.intent(context)
				.sharedText(sharedText)
				.imageUri(imageUri)
				.flags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK).get());
		// Finishing right away keeps this pass-through screen off the back stack.
		finish();
	}

	private void saveSharedFile() {
		// Both statics are cleared first, so a failed copy leaves no file from an earlier share.
		TalkSGCommonConstants.sharedImage = null;
		TalkSGCommonConstants.sharedImageFile = null;
		File file = saveUriToFile(imageUri);
		if (file != null && file.exists()) {
			TalkSGUtil.i("shareImage saved in: " + file.getAbsolutePath());
			TalkSGCommonConstants.sharedImageFile = file;
		} else {
			TalkSGUtil.i("saving shareImage error: ");
		}
	}

	/**
	 * Returns false for file URIs inside the app's data directory and for content URIs served by
	 * this package's own provider; anything else, including an unknown provider or another scheme,
	 * counts as external. Example: with dataDir /d/app, /d/app/files/x.jpg is internal, while
	 * /d/app2/x.jpg is external because the check appends a separator.
	 */
	private boolean isExternalSource(Uri uri) {
		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			String path = uri.getPath();
			if (path == null) {
				return false;
			}
			try {
				// Canonical paths collapse .. segments and resolve links, so /d/app/cache/../files
				// still resolves inside dataDir.
				String target = new File(path).getCanonicalPath();
				String dataDir = new File(
						context.getApplicationInfo().dataDir).getCanonicalPath();
				return !(target.equals(dataDir)
						|| target.startsWith(dataDir + File.separator));
			} catch (IOException e) {
				// A path that cannot be resolved is treated as internal, so the URI is dropped.
				return false;
			}
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String authority = uri.getAuthority();
			if (authority == null) {
				return false;
			}
			ProviderInfo info = context.getPackageManager()
					.resolveContentProvider(authority, 0);
			return info == null
					|| !context.getPackageName().equals(info.packageName);
		}
		return true;
	}

	/**
	 * Copies the URI's stream into a new cache file and returns that file, or null when the stream
	 * cannot be opened or any step throws.
	 */
	private File saveUriToFile(Uri uri) {

		InputStream input = null;
		OutputStream output = null;
		File toktokShare = null;
		try {
			input = context.getContentResolver().openInputStream(uri);
			if (input != null) {
				File externalFileDir = context.getCacheDir();
				toktokShare = new File(externalFileDir,
						"Shared_" + CameraUtil.createImageFileName());
				if (!toktokShare.exists()) {
					boolean f = toktokShare.createNewFile();
					if (!f) {
						TalkSGUtil.e("saveUriToFile: createNewFile error.");
					}
				}
				output = new FileOutputStream(toktokShare);
				// Copies in 8096-byte chunks until read returns -1.
				byte buffer[] = new byte[8096];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
				output.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			toktokShare = null;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				// Close failures are only logged and do not change the returned file.
				TalkSGUtil.e("saveUri: close cursor error: ", e);
			}
		}
		return toktokShare;
	}
}
