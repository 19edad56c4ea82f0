/*
 * Gives typed read and write access to one private SharedPreferences file holding string, long,
 * int and boolean settings. The outer class hands out one read field per key, pairing the key
 * string with the value returned when nothing is stored. edit() builds the nested editor, whose
 * fields queue writes on a single SharedPreferences.Editor, so several keys can be changed in one
 * chained call and then applied together. The reader and the editor name the same key strings, so
 * each key's spelling and value type must match on both sides or stored values are lost or
 * misread.
 */
package hello.talksg.activity.pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Each reader method wraps a key and a fallback value, and the lookup happens when get() is called
 * on the returned field, not when the field is created. A field object kept from an earlier call
 * therefore still sees later writes made through any editor.
 */
public final class TalkSGPref_ extends SharedPreferencesHelper {
	
	/**
	 * Context.getSharedPreferences returns the same instance for the same name within a process,
	 * so every TalkSGPref_ built from any Context shares state with every other one. MODE_PRIVATE
	 * limits the file to this app's own user id.
	 */
	public TalkSGPref_(Context context) {
		super(context.getSharedPreferences("TalkSGPref", Context.MODE_PRIVATE));
	}

	/**
	 * Each call starts a fresh editor over the same preferences. Nothing is written until apply()
	 * is called on that editor, so an editor that is dropped without apply() discards every put
	 * queued on it.
	 */
	public TalkSGPrefEditor_ edit() {
		return new TalkSGPrefEditor_(getSharedPreferences());
	}

	/**
	 * Empty string is the fallback here, so an unset key and one stored as "" read the same. A
	 * caller that must tell them apart needs exists() on the field, which checks whether the key
	 * is present.
	 */
	public StringPrefField gcmRegistrationId() {
		return stringField("gcmRegistrationId", "");
	}

	public StringPrefField newGcmRegistrationId() {
		return stringField("newGcmRegistrationId", "");
	}

	/**
	 * Long fields fall back to 0, so a stored 0 reads the same as a missing key. For example, a
	 * check computing x - lastGcmRegistration().get() with x = 5000 gets 5000 when the key has
	 * never been written.
	 */
	public LongPrefField lastGcmRegistration() {
		return longField("lastGcmRegistration", 0);
	}

	public LongPrefField lastGcmTokenCheck() {
		return longField("lastGcmTokenCheck", 0);
	}

	public LongPrefField lastDeviceInfoCheck() {
		return longField("lastDeviceInfoCheck", 0);
	}

	public StringPrefField deviceIdentifier() {
		return stringField("deviceIdentifier", "");
	}

	/**
	 * The En variant is a separate key from deviceIdentifier. Writing one leaves the other
	 * unchanged, so both must be written if they are meant to stay in step.
	 */
	public StringPrefField deviceIdentifierEn() {
		return stringField("deviceIdentifierEn", "");
	}

	public StringPrefField myPrimaryMobile() {
		return stringField("myPrimaryMobile", "");
	}

	public StringPrefField userName() {
		return stringField("userName", "");
	}

	/**
	 * Boolean fields in this class mostly fall back to false, so a flag that has never been
	 * written reads as off until something stores true.
	 */
	public BooleanPrefField restoreWarnPrompPref() {
		return booleanField("restoreWarnPrompPref", false);
	}

	public BooleanPrefField restoreInfoPrompPref() {
		return booleanField("restoreInfoPrompPref", false);
	}

	public StringPrefField symmetricKey() {
		return stringField("symmetricKey", "");
	}

	/**
	 * The En variant is stored under its own key and is not derived from symmetricKey on read. A
	 * clear or remove on one leaves the other in place.
	 */
	public StringPrefField symmetricKeyEn() {
		return stringField("symmetricKeyEn", "");
	}

	public StringPrefField rsaPublicKey() {
		return stringField("rsaPublicKey", "");
	}

	public StringPrefField rsaPrivateKey() {
		return stringField("rsaPrivateKey", "");
	}

	public BooleanPrefField isDereg() {
		return booleanField("isDereg", false);
	}

	public StringPrefField enAddressBookLoaded() {
		return stringField("enAddressBookLoaded", "");
	}

	public StringPrefField passcode() {
		return stringField("passcode", "");
	}

	public StringPrefField serverUrls() {
		return stringField("serverUrls", "");
	}

	public LongPrefField lastContactSync() {
		return longField("lastContactSync", 0);
	}

	public BooleanPrefField isContactChanged() {
		return booleanField("isContactChanged", false);
	}

	public StringPrefField defaultCountryCode() {
		return stringField("defaultCountryCode", "");
	}

	public BooleanPrefField showInfo() {
		return booleanField("showInfo", false);
	}

	public BooleanPrefField updateVersion() {
		return booleanField("updateVersion", false);
	}

	public BooleanPrefField newRegister() {
		return booleanField("newRegister", false);
	}

	public BooleanPrefField updateVersionFirstReq() {
		return booleanField("updateVersionFirstReq", false);
	}

	public BooleanPrefField playSound() {
		return booleanField("playSound", false);
	}

	public BooleanPrefField playVibrate() {
		return booleanField("playVibrate", false);
	}

	public BooleanPrefField chatAlerts() {
		return booleanField("chatAlerts", false);
	}

	public BooleanPrefField groupChatAlerts() {
		return booleanField("groupChatAlerts", false);
	}

	public BooleanPrefField voteAlerts() {
		return booleanField("voteAlerts", false);
	}

	public BooleanPrefField eventAlerts() {
		return booleanField("eventAlerts", false);
	}

	/**
	 * Int fields fall back to 0, so a caller using pollInterval().get() as a divisor or a delay
	 * receives 0 before any value has been stored.
	 */
	public IntPrefField pollInterval() {
		return intField("pollInterval", 0);
	}

	public LongPrefField lastGetUnackTime() {
		return longField("lastGetUnackTime", 0);
	}

	public LongPrefField lastLogin() {
		return longField("lastLogin", 0);
	}

	/**
	 * Reads 0 until written. The editor's put replaces the whole value, so there is no increment
	 * here; a caller that counts must read, add and put again.
	 */
	public LongPrefField cmdId() {
		return longField("cmdId", 0);
	}

	public LongPrefField requestContactRWPermission() {
		return longField("requestContactRWPermission", 0);
	}

	public StringPrefField currentHomeTab() {
		return stringField("currentHomeTab", "");
	}

	public StringPrefField exportEmail() {
		return stringField("exportEmail", "");
	}

	/**
	 * lastVersion is the one string key with "0" rather than "" as its fallback. On a fresh file,
	 * Integer.parseInt on the result gives 0, whereas "" would throw NumberFormatException.
	 */
	public StringPrefField lastVersion() {
		return stringField("lastVersion", "0");
	}

	public StringPrefField pin() {
		return stringField("pin", "");
	}

	public StringPrefField countryCode() {
		return stringField("countryCode", "");
	}

	public StringPrefField mobileNumber() {
		return stringField("mobileNumber", "");
	}

	public StringPrefField pendingNoti() {
		return stringField("pendingNoti", "");
	}

	/**
	 * Reads 0 when unset. Like every int field here it is read with SharedPreferences.getInt, so
	 * the key must always be written as an int.
	 */
	public IntPrefField badgeCount() {
		return intField("badgeCount", 0);
	}

	public LongPrefField lastMessageSent() {
		return longField("lastMessageSent", 0);
	}

	public IntPrefField myReqNotiCount() {
		return intField("myReqNotiCount", 0);
	}

	public StringPrefField deviceType() {
		return stringField("deviceType", "");
	}

	public StringPrefField model() {
		return stringField("model", "");
	}

	public LongPrefField lastRemindNotiDisabled() {
		return longField("lastRemindNotiDisabled", 0);
	}

	public StringPrefField rongToken() {
		return stringField("rongToken", "");
	}

	public StringPrefField rtcToken() {
		return stringField("rtcToken", "");
	}

	public StringPrefField defaultReplyMode() {
		return stringField("defaultReplyMode", "");
	}

	public StringPrefField networkForbidRecord() {
		return stringField("networkForbidRecord", "");
	}

	public IntPrefField wakeupInterval() {
		return intField("wakeupInterval", 0);
	}

	public StringPrefField disabledData() {
		return stringField("disabledData", "");
	}

	public StringPrefField disabledNotif() {
		return stringField("disabledNotif", "");
	}

	/**
	 * These snake_case keys are stored under exactly these spellings. Renaming the method alone
	 * keeps the stored value, while changing the string makes reads fall back to "" and leaves the
	 * old entry in the file.
	 */
	public StringPrefField disabled_data_latest() {
		return stringField("disabled_data_latest", "");
	}

	public StringPrefField disabled_notif_latest() {
		return stringField("disabled_notif_latest", "");
	}

	public StringPrefField last_ng_time() {
		return stringField("last_ng_time", "");
	}

	public BooleanPrefField dont_show_ng() {
		return booleanField("dont_show_ng", false);
	}

	public BooleanPrefField pending_ng() {
		return booleanField("pending_ng", false);
	}

	public StringPrefField showNotificationPromptTime() {
		return stringField("showNotificationPromptTime", "");
	}

	/**
	 * promptToMakePhoneCall falls back to true, the reverse of most boolean keys here. A missing
	 * key or a cleared file reads as on, and only an explicit stored false turns it off.
	 */
	public BooleanPrefField promptToMakePhoneCall() {
		return booleanField("promptToMakePhoneCall", true);
	}

	public LongPrefField lastReportTime() {
		return longField("lastReportTime", 0);
	}

	/**
	 * Each url_ key falls back to "". A caller building a link from one of them gets an empty
	 * string until a value has been put through the editor.
	 */
	public StringPrefField url_feature() {
		return stringField("url_feature", "");
	}

	public StringPrefField url_terms() {
		return stringField("url_terms", "");
	}

	public StringPrefField url_faq() {
		return stringField("url_faq", "");
	}

	public StringPrefField url_admin_help() {
		return stringField("url_admin_help", "");
	}

	public StringPrefField url_invite() {
		return stringField("url_invite", "");
	}

	public StringPrefField url_upload() {
		return stringField("url_upload", "");
	}

	public StringPrefField url_noti_support() {
		return stringField("url_noti_support", "");
	}

	public BooleanPrefField allowAutoStartUp() {
		return booleanField("allowAutoStartUp", false);
	}

	public BooleanPrefField allowBackgroundTask() {
		return booleanField("allowBackgroundTask", false);
	}

	public BooleanPrefField lockAppSetting() {
		return booleanField("lockAppSetting", false);
	}

	/**
	 * isFirstShowGuide also falls back to true. Removing the key or clearing the preferences makes
	 * it read true again.
	 */
	public BooleanPrefField isFirstShowGuide() {
		return booleanField("isFirstShowGuide", true);
	}

	public StringPrefField storedContactVersion() {
		return stringField("storedContactVersion", "");
	}

	public StringPrefField allow_video() {
		return stringField("allow_video", "");
	}

	public StringPrefField allow_gif() {
		return stringField("allow_gif", "");
	}

	/**
	 * Reads "" until written, like most string keys here. Any structure inside the stored text is
	 * left to the callers.
	 */
	public StringPrefField invalid_ids() {
		return stringField("invalid_ids", "");
	}
	
	/**
	 * The editor names itself as its own type parameter, so each field's put() returns this editor
	 * and calls can be chained. For example, edit().pin().put("a").countryCode().put("b").apply()
	 * writes both keys with one apply.
	 */
	public static final class TalkSGPrefEditor_
			extends
				EditorHelper<TalkSGPrefEditor_> {

		/**
		 * Package-private, so outside code gets an editor only through edit(), which passes in the
		 * outer helper's preferences.
		 */
		TalkSGPrefEditor_(SharedPreferences sharedPreferences) {
			super(sharedPreferences);
		}

		/**
		 * Editor fields carry only the key and no fallback. put() queues the value and returns the
		 * editor, and remove() queues deletion of the key so the reader falls back to its own
		 * default.
		 */
		public StringPrefEditorField<TalkSGPrefEditor_> gcmRegistrationId() {
			return stringField("gcmRegistrationId");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> newGcmRegistrationId() {
			return stringField("newGcmRegistrationId");
		}

		/**
		 * The value type must match the reader's field type. SharedPreferences.getString on a key
		 * that holds a long throws ClassCastException, so writing this key through a string field
		 * would break every later long read.
		 */
		public LongPrefEditorField<TalkSGPrefEditor_> lastGcmRegistration() {
			return longField("lastGcmRegistration");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> lastGcmTokenCheck() {
			return longField("lastGcmTokenCheck");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> lastDeviceInfoCheck() {
			return longField("lastDeviceInfoCheck");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> deviceIdentifier() {
			return stringField("deviceIdentifier");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> deviceIdentifierEn() {
			return stringField("deviceIdentifierEn");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> myPrimaryMobile() {
			return stringField("myPrimaryMobile");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> userName() {
			return stringField("userName");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> restoreWarnPrompPref() {
			return booleanField("restoreWarnPrompPref");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> restoreInfoPrompPref() {
			return booleanField("restoreInfoPrompPref");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> symmetricKey() {
			return stringField("symmetricKey");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> symmetricKeyEn() {
			return stringField("symmetricKeyEn");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> rsaPublicKey() {
			return stringField("rsaPublicKey");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> rsaPrivateKey() {
			return stringField("rsaPrivateKey");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> isDereg() {
			return booleanField("isDereg");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> enAddressBookLoaded() {
			return stringField("enAddressBookLoaded");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> passcode() {
			return stringField("passcode");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> serverUrls() {
			return stringField("serverUrls");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> lastContactSync() {
			return longField("lastContactSync");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> isContactChanged() {
			return booleanField("isContactChanged");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> defaultCountryCode() {
			return stringField("defaultCountryCode");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> showInfo() {
			return booleanField("showInfo");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> updateVersion() {
			return booleanField("updateVersion");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> newRegister() {
			return booleanField("newRegister");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> updateVersionFirstReq() {
			return booleanField("updateVersionFirstReq");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> playSound() {
			return booleanField("playSound");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> playVibrate() {
			return booleanField("playVibrate");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> chatAlerts() {
			return booleanField("chatAlerts");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> groupChatAlerts() {
			return booleanField("groupChatAlerts");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> voteAlerts() {
			return booleanField("voteAlerts");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> eventAlerts() {
			return booleanField("eventAlerts");
		}

		/**
		 * Queues an int write. The reader uses getInt on the same key, so pairing this with a long
		 * field elsewhere would fail at read time.
		 */
		public IntPrefEditorField<TalkSGPrefEditor_> pollInterval() {
			return intField("pollInterval");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> lastGetUnackTime() {
			return longField("lastGetUnackTime");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> lastLogin() {
			return longField("lastLogin");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> cmdId() {
			return longField("cmdId");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> requestContactRWPermission() {
			return longField("requestContactRWPermission");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> currentHomeTab() {
			return stringField("currentHomeTab");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> exportEmail() {
			return stringField("exportEmail");
		}

		/**
		 * The editor does not know the "0" fallback used by the reader. remove() here makes later
		 * reads return "0", while put("") stores an empty string that the reader returns as is.
		 */
		public StringPrefEditorField<TalkSGPrefEditor_> lastVersion() {
			return stringField("lastVersion");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> pin() {
			return stringField("pin");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> countryCode() {
			return stringField("countryCode");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> mobileNumber() {
			return stringField("mobileNumber");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> pendingNoti() {
			return stringField("pendingNoti");
		}

		/**
		 * Queues an int write for badgeCount. Since the reader falls back to 0, remove() and
		 * put(0) read the same afterwards.
		 */
		public IntPrefEditorField<TalkSGPrefEditor_> badgeCount() {
			return intField("badgeCount");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> lastMessageSent() {
			return longField("lastMessageSent");
		}

		public IntPrefEditorField<TalkSGPrefEditor_> myReqNotiCount() {
			return intField("myReqNotiCount");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> deviceType() {
			return stringField("deviceType");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> model() {
			return stringField("model");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> lastRemindNotiDisabled() {
			return longField("lastRemindNotiDisabled");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> rongToken() {
			return stringField("rongToken");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> rtcToken() {
			return stringField("rtcToken");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> defaultReplyMode() {
			return stringField("defaultReplyMode");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> networkForbidRecord() {
			return stringField("networkForbidRecord");
		}

		public IntPrefEditorField<TalkSGPrefEditor_> wakeupInterval() {
			return intField("wakeupInterval");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> disabledData() {
			return stringField("disabledData");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> disabledNotif() {
			return stringField("disabledNotif");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> disabled_data_latest() {
			return stringField("disabled_data_latest");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> disabled_notif_latest() {
			return stringField("disabled_notif_latest");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> last_ng_time() {
			return stringField("last_ng_time");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> dont_show_ng() {
			return booleanField("dont_show_ng");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> pending_ng() {
			return booleanField("pending_ng");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> showNotificationPromptTime() {
			return stringField("showNotificationPromptTime");
		}

		/**
		 * Because the reader falls back to true, put(false) is the only way to make this read
		 * false. remove() restores the true fallback.
		 */
		public BooleanPrefEditorField<TalkSGPrefEditor_> promptToMakePhoneCall() {
			return booleanField("promptToMakePhoneCall");
		}

		public LongPrefEditorField<TalkSGPrefEditor_> lastReportTime() {
			return longField("lastReportTime");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> url_feature() {
			return stringField("url_feature");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> url_terms() {
			return stringField("url_terms");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> url_faq() {
			return stringField("url_faq");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> url_admin_help() {
			return stringField("url_admin_help");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> url_invite() {
			return stringField("url_invite");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> url_upload() {
			return stringField("url_upload");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> url_noti_support() {
			return stringField("url_noti_support");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> allowAutoStartUp() {
			return booleanField("allowAutoStartUp");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> allowBackgroundTask() {
			return booleanField("allowBackgroundTask");
		}

		public BooleanPrefEditorField<TalkSGPrefEditor_> lockAppSetting() {
			return booleanField("lockAppSetting");
		}

		/**
		 * As with promptToMakePhoneCall, remove() makes the reader return true again, so it does
		 * not clear a value that was stored as false; it reverses it.
		 */
		public BooleanPrefEditorField<TalkSGPrefEditor_> isFirstShowGuide() {
			return booleanField("isFirstShowGuide");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> storedContactVersion() {
			return stringField("storedContactVersion");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> allow_video() {
			return stringField("allow_video");
		}

		public StringPrefEditorField<TalkSGPrefEditor_> allow_gif() {
			return stringField("allow_gif");
		}

		/**
		 * Same key string as the reader's invalid_ids. Changing either spelling alone makes writes
		 * and reads address different entries.
		 */
		public StringPrefEditorField<TalkSGPrefEditor_> invalid_ids() {
			return stringField("invalid_ids");
		}
	}
	
}
