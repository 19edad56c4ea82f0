/*
 * Declares the app's stored settings and state: each method names one value, which TalkSGPref_
 * exposes with getOr, put and remove, as PasscodeActivity does for passcode. Scope UNIQUE keeps
 * these values in a preference file of their own instead of the app's default one. The @Default
 * annotations give the value returned when nothing is stored. For entries without one, callers
 * such as PasscodeActivity pass their own fallback to getOr.
 */
package hello.talksg.activity.pref;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Use this to keep track of internal settings
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface TalkSGPref {

    // state
    boolean newRegister();

	boolean isDereg();

	/**
	 * Holds the passcode that PasscodeActivity compares entries against; having no value means the
	 * passcode is off, which is why that code reads it with getOr(null) and clears it with remove.
	 */
	String passcode();

	int pollInterval();

	int wakeupInterval();

	@DefaultBoolean(false)
	boolean allowBackgroundTask();

	@DefaultBoolean(false)
	boolean allowAutoStartUp();

	String mobileNumber();

	String countryCode();

	String defaultCountryCode();

	String userName();

	String exportEmail();

	@DefaultLong(0l)
	long lastGcmRegistration();

	String gcmRegistrationId();

	String newGcmRegistrationId();

	@DefaultBoolean(true)
	boolean promptToMakePhoneCall();

	String showNotificationPromptTime();

	int myReqNotiCount();

	String deviceType();

	String model();

	long requestContactRWPermission();

	String deviceIdentifier();

	String deviceIdentifierEn();

	String symmetricKey();

	String symmetricKeyEn();

	String rsaPublicKey();

	String rsaPrivateKey();

	String myPrimaryMobile();

	String storedContactVersion();

	/**
	 * Reads as "0" until a version has been stored.
	 */
	@DefaultString("0")
	String lastVersion();

	boolean updateVersion();

	boolean updateVersionFirstReq();

	@DefaultLong(0L)
	long lastDeviceInfoCheck();

	@DefaultLong(0L)
	long lastGcmTokenCheck();

	String serverUrls();

	String defaultReplyMode();

	String allow_video();

	String allow_gif();

	String url_invite();

	String url_feature();

	String url_faq();

	String url_terms();

	String url_noti_support();

	String url_admin_help();

	String url_upload();

	String rongToken();

	String rtcToken();

	String pin();

	long cmdId();

	boolean eventAlerts();

	boolean voteAlerts();

	boolean groupChatAlerts();

	boolean chatAlerts();

	String enAddressBookLoaded();

	boolean isContactChanged();

	boolean playSound();

	boolean playVibrate();

	boolean showInfo();

	boolean restoreWarnPrompPref();

	boolean restoreInfoPrompPref();

	String networkForbidRecord();

	int badgeCount();

	/**
	 * Defaults to true, unlike the false defaults given to the other annotated booleans.
	 */
	@DefaultBoolean(true)
	boolean isFirstShowGuide();

	long lastLogin();

	long lastContactSync();

	long lastMessageSent();

    String currentHomeTab();

    long lastRemindNotiDisabled();

    long lastGetUnackTime();

    long lastReportTime();

	//lock
	@DefaultBoolean(false)
	boolean lockAppSetting();

	String invalid_ids();

	String disabledNotif();

	String disabledData();

	@DefaultBoolean(false)
	boolean pending_ng();

	@DefaultBoolean(false)
	boolean dont_show_ng();

    String pendingNoti();

	String last_ng_time();

	String disabled_notif_latest();

	String disabled_data_latest();

}
