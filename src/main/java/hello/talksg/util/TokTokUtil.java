/*
 * Shared helper that ties preferences, local stores and the messaging engine together. Each
 * getUnack variant, and appResumeTask through getUnackWithCheckLateArrival, funnels into
 * callGetUnack. callGetUnack builds a GetUnackMessage with eid timestamps, notification state and
 * any recorded disabled data, then queues it on MessagingEngine with an UnackHandler bound to the
 * main looper. updateDevice and syncGCMDeviceToken keep the device token in sync. The remaining
 * methods cover camera and gallery images, recipient names, per-conversation colors and the
 * current home tab, with settings kept through TalkSGPref_.
 */
package hello.talksg.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;

import hello.talksg.R;
import hello.talksg.activity.handler.DelUnackHandler;
import hello.talksg.activity.handler.EnGetSubreqCntHandler;
import hello.talksg.activity.handler.UnackHandler;
import hello.talksg.activity.handler.UpdateDeviceHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.GCMRegistrationTask;
import hello.talksg.activity.task.GCMRegistrationTask_;
import hello.talksg.activity.task.ResendFailedStatusMsgTask_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ColorMapHelper_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.core.helper.TsCacheHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.ColorMap;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.GetUnackMessage;
import hello.talksg.entity.message.UpdateDeviceMessage;
import hello.talksg.entity.message.enterprise.EnGetSubreqCntMessage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.androidannotations.annotations.EBean;

/**
 * Util class for common used business logic, such as trigger getUnack, edge
 * case, etc
 * 
 */
@EBean(scope = EBean.Scope.Singleton)
public class TokTokUtil {

	/**
	 * Fixed per-channel offsets that calculateRandomColor subtracts the key's hash from before
	 * scaling the result into a channel value.
	 */
	private static int redHashCode = 112785;
	private static int greenHashCode = 98619139;
	private static int blueHashCode = 3027034;

	/**
	 * Persists with apply(), so the disk write happens asynchronously and this returns without
	 * waiting for it.
	 */
	public synchronized void setExportEmail(String emailAddr) {
		TalkSGPref_ pref = new TalkSGPref_(TalkSGCommonConstants.cContext);
		pref.edit().exportEmail().put(emailAddr).apply();
	}

	/**
	 * Returns the tab last saved by setCurrentHomeTab, or null if none has been saved.
	 */
	public synchronized String getCurrentHomeTab() {
		TalkSGPref_ pref = new TalkSGPref_(TalkSGCommonConstants.cContext);
		return pref.currentHomeTab().getOr(null);
	}	
	
	public synchronized String getExportEmail() {
		TalkSGPref_ pref = new TalkSGPref_(TalkSGCommonConstants.cContext);
		return pref.exportEmail().getOr(null);
	}

	/**
	 * Refreshes the recipient's display name in place from the enterprise store and returns the
	 * same object. corg 0 looks up a contact and corg 1 a group, both by namespace and contact id.
	 * Any other corg value, or a lookup that finds nothing, leaves the name unchanged.
	 */
	public EnterpriseRecipient getUpdateEnRecip(EnterpriseRecipient recipient) {

		switch (recipient.getCorg()) {
		case 0:
			EnContact contact = EnContactHelper_.getInstance_(
					TalkSGCommonConstants.cContext).getEnContact(
					recipient.getEnNsId(), recipient.getContactId());
			if (contact != null)
				recipient.getContactDuo().setName(contact.getName());
			break;
		case 1:
			EnGroup group = EnContactHelper_.getInstance_(
					TalkSGCommonConstants.cContext).getEnGroup(
					recipient.getEnNsId(), recipient.getContactId());
			if (group != null)
				recipient.getGroupDuo().setName(group.getName());
			break;
		default:
			break;
		}

		return recipient;
	}

	/**
	 * Launches the camera with an output file from PhotoHelper and returns that file's absolute
	 * path, so the caller can read the photo when the result comes back with request code 10001.
	 * Returns null when no camera app resolves the intent, when the file can't be created, or when
	 * building the FileProvider URI throws.
	 */
	public String dispatchTakePictureIntent(Activity act) {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(act.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = PhotoHelper_.getInstance_(
						TalkSGCommonConstants.cContext)
						.createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File
				TalkSGUtil.e("can't create temp file for camera photo", ex);
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				try {
					// The camera app receives a content URI built with the authority in
					// R.string.fileproviderstr and writes the image into photoFile through it.
					Uri photoURI	= FileProvider.getUriForFile(act,act.getResources().getString(R.string.fileproviderstr), photoFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);

					act.startActivityForResult(takePictureIntent,
							10001);
					return photoFile.getAbsolutePath();
				}catch (Exception e){
					TalkSGUtil.e("create uri error.",e);
					return null;
				}

			}
		}
		return null;
	}

	/**
	 * Asks the media scanner to index the file so it can appear in MediaStore queries such as
	 * loadPhoneImages. The broadcast is fire-and-forget, so nothing reports whether the scan
	 * succeeded.
	 */
	public void galleryAddPic(Context cont, String filePath) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(filePath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		cont.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Queries external images for file path and id, newest first by DATE_TAKEN. A null bucketName
	 * returns every image; otherwise the bucket name is bound as a selection argument. The caller
	 * owns the returned cursor and must close it. Null means the query threw.
	 */
	public Cursor loadPhoneImages(Activity act, String bucketName) {

		try {
			String[] projection = { Media.DATA, Media._ID };
			String selection = null;
			String[] selectionArgs = null;
			if (bucketName != null) {
				selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
						+ " = ?";
				selectionArgs = new String[] { bucketName };
			}
			ContentResolver cr = act.getContentResolver();
			return cr.query(Media.EXTERNAL_CONTENT_URI, projection, selection,
					selectionArgs, Media.DATE_TAKEN + " DESC");

		} catch (Exception e) {
			e.printStackTrace();
			TalkSGUtil.e("Exception occur when loadPhoneMessage.", e);
		}

		return null;
	}

	/**
	 * Runs on an AsyncTask. It stops if no user is cached, and otherwise fetches unacknowledged
	 * messages and then queues a resend when failed status messages exist.
	 */
	public synchronized void appResumeTask(final Context context,
			final boolean checkLateArrival) {
		TalkSGUtil.d("TokTokUtil.appResumeTask");
		AsyncTask<Void, Void, Void> appResumeTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {

				TalkSGPref_ pref = new TalkSGPref_(context);

				// User should be persist firstly.
				TsCacheHelper cacheHelper = TsCacheHelper_.getInstance_(context);
				if (cacheHelper.getUser() == null) {
					TalkSGUtil.d("User is unregister user.");
					return null;
				}

				// Do nothing if user is just register
				if (pref.newRegister().getOr(false)) {
					TalkSGUtil
							.d("User is just register. Skipped appResumeTask.");
					// Clearing the flag means only the first resume after registering is skipped;
					// later resumes go on to fetch.
					pref.edit().newRegister().put(false).apply();
					return null;
				}

				TokTokUtil.this.getUnackWithCheckLateArrival(context,
						checkLateArrival);

				EnConversationHelper ech = EnConversationHelper_
						.getInstance_(context);

				if (ech.getSentStatusFailedMessagesCount() > 0) {
					TalkSGUtil
							.d("Some sent read msgStatus failed message found in database.");
					ResendFailedStatusMsgTask_.getInstance_(context).execute();
				}

				return null;
			}
		};

		appResumeTask.execute();

	}

	/**
	 * Returns true when an update was queued, and false when it was throttled or no message could
	 * be built. Unless forced, it skips while the last check is no older than
	 * DateUtil.getOldTime(86400000L), which is 24 hours in milliseconds. The negated force flag is
	 * passed on to getUpdateDeviceMsg.
	 */
	public synchronized boolean updateDevice(String currentDeviceToken,
			boolean isUpdateDeviceToken) {
		TalkSGPref_ mPref = new TalkSGPref_(TalkSGCommonConstants.cContext);
		long lastDeviceInfoCheck = mPref.lastDeviceInfoCheck().getOr(0L);
		TalkSGUtil
				.d("Update device deviceToken="
						+ currentDeviceToken
						+ ", force="
						+ isUpdateDeviceToken);
		if (!isUpdateDeviceToken
				&& lastDeviceInfoCheck >= DateUtil
						.getOldTime(86400000L)) {
			TalkSGUtil.d("Device info still not need to check.");
			return false;
		}

		final UpdateDeviceMessage msg = TalkSGUtil.getUpdateDeviceMsg(
				TalkSGCommonConstants.cContext, currentDeviceToken,
				!isUpdateDeviceToken);
		if (msg == null) {
			return false;
		}

		// UpdateDeviceHandler gets the message's fields under these keys.
		Map<String, Object> msgParams = new HashMap<>();
		msgParams.put("device_type", msg.getDeviceType());
		msgParams.put("model", msg.getModel());
		msgParams.put("device_token", msg.getDeviceToken());
		msgParams.put("manu", msg.getManu());
		final UpdateDeviceHandler updateDeviceHandler = new UpdateDeviceHandler(
				TalkSGCommonConstants.cContext, msgParams);
		AsyncTask<Void, Void, Void> updateDeviceTask = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				MessagingEngine engine = MessagingEngine_.getInstance_(TalkSGCommonConstants.cContext);
				engine.addMessage(msg, updateDeviceHandler);
				return null;
			}
		};
		updateDeviceTask.execute();
		return true;
	}

	/**
	 * Runs the GCM registration synchronously, so don't call this on the main
	 * thread.
	 */
	public synchronized void syncGCMDeviceToken(Context context) {
		syncGCMDeviceToken(context, null);
	}

	/**
	 * Runs the GCM registration synchronously, so don't call this on the main
	 * thread. A null token clears the stored registration ids.
	 */
	public synchronized void syncGCMDeviceToken(Context context,
			String currentToken) {

		// Proceeds only when gcmLock has exactly one free permit; any other count returns without
		// registering.
		int gcmLockPermits = TalkSGUtil.gcmLock.availablePermits();
		TalkSGUtil.d("GCM lock available Permits " + gcmLockPermits);

		if (gcmLockPermits != 1) {
			return;
		}
		TalkSGUtil.d("syncGCMDeviceToken() Call GCMRegistrationTask for update deviceToken.");
		GCMRegistrationTask registrationTask = GCMRegistrationTask_
				.getInstance_(context);
		registrationTask.setUpdate(true);
		
		// A null token clears both stored registration ids; otherwise the given token is handed to
		// the task.
		if (currentToken == null) {
			TalkSGPref_ pref = new TalkSGPref_(context);
			pref.gcmRegistrationId().remove();
			pref.newGcmRegistrationId().remove();
		} else {
			registrationTask.setCurrentToken(currentToken);
		}
		// doInBackground is called directly, so registration runs on the caller's thread and this
		// method blocks until it returns.
		registrationTask.doInBackground(context);

	}

	public void getUnack(Context context) {
		TalkSGUtil.d("getUnack(Context context)");

		callGetUnack(context, true, false, false, null);
	}

	public void getUnackWithPostProcess(Context context, Handler postProcess) {
		TalkSGUtil.d("getUnackWithPostProcess(Context context)");
		callGetUnack(context, true, false, false, postProcess);
	}

	/**
	 * Unlike the other variants, this passes the caller's isSilent through.
	 */
	public void getUnackWithSound(Context context, boolean isSilent) {
		TalkSGUtil.d("getUnackWithSound(Context context)isSilent=" + isSilent);
		callGetUnack(context, isSilent, false, false, null);
	}

	public void getUnackWithCheckLateArrival(Context context,
			boolean checkLateArrival) {
		TalkSGUtil
				.d("getUnackWithCheckLateArrival(Context context)checkLateArrival="
						+ checkLateArrival);
		callGetUnack(context, true, checkLateArrival, false, null);
	}

	/**
	 * The message is built and queued inside an AsyncTask. UnackHandler and DelUnackHandler are
	 * bound to the main looper. Every caller in this class passes skipDelUnack false, so a
	 * DelUnackHandler is attached each time.
	 */
	private synchronized void callGetUnack(final Context context,
			final boolean isSilent, final boolean checkLateArrival,
			final boolean skipDelUnack, final Handler onPostHandler) {
		TalkSGUtil.i("Unack to process..... callGetUnack()");
		TalkSGUtil.safeWriteRecord(context,"cmd get_unack start.");

		AsyncTask<Void, Void, Void> getUnackTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voidparams) {
				GetUnackMessage getUnackMessage = new GetUnackMessage();

				// Flags the request as startup while TalkSGUtil reports that no startup getUnack
				// has been performed.
				if (!TalkSGUtil.isStartupGetUnackPerformed()) {
					getUnackMessage.setStartup(true);
					TalkSGUtil.d("----getUnack startup=" + true);
				}

				// Set eid timestamps for checking new enterprises
				TsCacheHelper cacheHelper = TsCacheHelper_.getInstance_(context);
				getUnackMessage
						.setEidTimestamps(cacheHelper.getEidTimestamps());

				// Check noti disable
				if (Build.VERSION.SDK_INT >= 19){
					if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
						getUnackMessage.setDebug("tt_error notifications are not enabled uid=" + TsCacheHelper_.getInstance_(context).getUser().getUserId());
						long lastRemind = new TalkSGPref_(
								TalkSGCommonConstants.cContext)
								.lastRemindNotiDisabled().getOr(0l);
						if (lastRemind < DateUtil
								.getOldTime(3600000L)) {
							TalkSGUtil.showSecureDialog(context,context.getString(R.string.imsg_noti_disabled));

							new TalkSGPref_(
									TalkSGCommonConstants.cContext)
									.edit().lastRemindNotiDisabled()
									.put(System.currentTimeMillis()).apply();
						}

					}else {
						new TalkSGPref_(
								TalkSGCommonConstants.cContext)
								.lastRemindNotiDisabled().remove();
					}
				}

				// Handlers read these entries back by key; onPostExecute below looks up
				// onPostUnackHandler.
				HashMap<String, Object> params = new HashMap<>();
				if (!skipDelUnack) {
					DelUnackHandler delUnackHandler = new DelUnackHandler(
							Looper.getMainLooper(), context);
					params.put("delUnackHandler", delUnackHandler);
				}
				params.put("checkLateArrival", checkLateArrival);
				if (onPostHandler != null) {
					params.put("onPostUnackHandler", onPostHandler);
				}

				UnackHandler unackHandler = new UnackHandler(
						Looper.getMainLooper(), context, params) {
					// status starts at 0, the value of ConnectivityManager.TYPE_MOBILE. So
					// onPostExecute also clears the disabled keys when no connectivity error was
					// reported.
					private int status = 0;

					@Override
					public void showNoConnectivityError(int netStatus) {
						super.showNoConnectivityError(netStatus);
						status = netStatus;
						// Record disable cfg item for analysis.
						if (TalkSGCommonConstants.isFromPush &&TalkSGUtil.isMobileNetworkAvailable(context) && netStatus != ConnectivityManager.TYPE_MOBILE) {
							TalkSGUtil.appendPrefKey(context,
									"disabled_data");
						}
					}

					@Override
					public void onPostExecute() {
						super.onPostExecute();
						TalkSGCommonConstants.isFromPush = false;
						if (status == ConnectivityManager.TYPE_MOBILE){
							TalkSGUtil
									.removeAllDisabledKey(context);
						}
						// Notifies the caller's Handler with an empty message whose what is 0 once
						// the unack round finishes.
						if (getParams().containsKey("onPostUnackHandler")) {
							Handler onPostHandler = (Handler) getParams().get(
									"onPostUnackHandler");
							onPostHandler.sendEmptyMessage(0);
						}

					}

				};

				// Attach recorded disable info for analysis.
				String disabled = TalkSGUtil.getPrefValueByKey(context,
						"disabled_data");
				if (disabled != null && disabled.length() > 0) {
					getUnackMessage.getDisableMap().put(
							"disabled_data", disabled);
				}
				
				// Only a false isSilent is pushed to the handler; true leaves the handler's own
				// setting as it is.
				if (!isSilent) {
					unackHandler.setSilent(isSilent);
				}

				MessagingEngine engine = MessagingEngine_.getInstance_(TalkSGCommonConstants.cContext);
				// Queued with addSerialMessage, while the other requests here use addMessage.
				engine.addSerialMessage(getUnackMessage, unackHandler);
				return null;
			}
		};
		getUnackTask.execute();
	}

	/**
	 * Builds and queues the request on the calling thread; its handler runs on the main looper.
	 */
	public synchronized void callEnGetSubreqCnt(final Context context) {
		TalkSGUtil.d("callEnGetSubreqCnt!!!");

		EnGetSubreqCntHandler enGetSubreqCntHandler = new EnGetSubreqCntHandler(
				Looper.getMainLooper(), context);
		EnGetSubreqCntMessage enGetSubreqCntMsg = new EnGetSubreqCntMessage();
		MessagingEngine messageEngine = MessagingEngine_.getInstance_(context);
		messageEngine.addMessage(enGetSubreqCntMsg, enGetSubreqCntHandler);

	}

	/**
	 * With no key, returns an opaque color with each channel random in 30..170, since 30 plus
	 * nextInt(141) covers 0..140. With keys, only the first is used. A color already stored for
	 * its hashCode is returned. Otherwise a color is derived from the hash, saved to ColorMap and
	 * returned, so the same key keeps the same color.
	 */
	public int calculateRandomColor(String... conversationKeys) {
		if (conversationKeys.length == 0) {
			Random random = new Random();
			int r = 30
					+ random.nextInt(141);
			int g = 30
					+ random.nextInt(141);
			int b = 30
					+ random.nextInt(141);

			int color = Color.argb(255, r, g, b);
			return color;
		} else {

			String conversationKeysValue = conversationKeys[0];
			int hashCode = conversationKeysValue.hashCode();
			ColorMap saveColor = ColorMapHelper_.getInstance_(
					TalkSGCommonConstants.cContext).select(hashCode);
			if (saveColor != null) {
				return saveColor.getColor();
			} else {
				// int arithmetic wraps and % keeps the sign, so each channel falls in -169..169
				// before adjustment. For example, a remainder of 10 becomes 40, while -50 becomes
				// -20 and then 20 after Math.abs.
				int r = (redHashCode - hashCode) * hashCode * 129 % 170;
				int g = (greenHashCode - hashCode) * hashCode * 129 % 170;
				int b = (blueHashCode - hashCode) * hashCode * 129 % 170;

				if (r < 30) {
					r = 30 + r;
				}

				if (g < 30) {
					g = 30 + g;
				}

				if (b < 30) {
					b = 30 + b;
				}

				r = Math.abs(r);
				g = Math.abs(g);
				b = Math.abs(b);

				TalkSGUtil.i("calculateRandomColor r=" + r + ", g=" + g
						+ ", b=" + b);
				int color = Color.argb(255, r, g, b);
				saveColor = new ColorMap(hashCode, color);
				ColorMapHelper_.getInstance_(TalkSGCommonConstants.cContext)
						.createOrUpdate(saveColor);
				return color;
			}
		}
	}

	/**
	 * A null or any-case "Personal" id becomes "Personal", with thread type 0 and
	 * getCurrentNs(false). Any other id keeps its value, with thread type 1 and
	 * getCurrentNs(true). The id is then saved as the home tab and shouldAutoEnSync is raised.
	 */
	public void updateCurrentNs(Context context, String enNsId) {
		// Thread type
		if (enNsId == null || "Personal".equalsIgnoreCase(enNsId)) {
			TalkSGCommonConstants.enNsId = "Personal";
		} else {
			TalkSGCommonConstants.enNsId = enNsId;
		}

		if ("Personal".equals(TalkSGCommonConstants.enNsId)) {
			TalkSGCommonConstants.threadType = 0;
			TalkSGCommonConstants.enNs = TsCacheHelper_.getInstance_(context).getCurrentNs(
					false);
		} else {
			TalkSGCommonConstants.threadType = 1;
			TalkSGCommonConstants.enNs = TsCacheHelper_.getInstance_(context).getCurrentNs(
					true);
		}

		TalkSGUtil.d("updateCurrentNs threadType="
				+ TalkSGCommonConstants.threadType + ", enNsId="
				+ TalkSGCommonConstants.enNsId);
		
		//Save current tab.
		setCurrentHomeTab(TalkSGCommonConstants.enNsId); 
		TalkSGCommonConstants.shouldAutoEnSync = true;
	}
	
	/**
	 * Also maps an empty id to "Personal", so the stored tab is never null or empty.
	 */
	private synchronized void setCurrentHomeTab(String enNsId){
		String homeTab = enNsId;
		if (homeTab == null || homeTab.isEmpty() || homeTab.equalsIgnoreCase("Personal")) {
			homeTab = "Personal";
		}

		TalkSGPref_ pref = new TalkSGPref_(TalkSGCommonConstants.cContext);
		pref.edit().currentHomeTab().put(homeTab).apply();
	}

}
