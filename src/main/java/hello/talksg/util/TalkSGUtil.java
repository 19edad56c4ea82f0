/*
 * Provides the app's static helpers: text and comma-list handling, phone-number normalization,
 * typed readers for BSON, Bundle and Map data, and assembly of enterprise recipients from the
 * shared EnRecipientCollectionSingleton selection. It also builds dialogs and progress popups,
 * keeps preference bookkeeping, triggers contact sync, and manages alarms, notification channels,
 * media export and the startup move to an encrypted database. Shared state lives in static fields
 * here and in TalkSGCommonConstants, which clearInitialConstant resets. The static fields are the
 * activity counter, tag and root tag, three one-permit semaphores and the aDialog reference. An
 * activity's tag from incActivityTag counts as before the root once markNextActivityAsRoot or
 * markCurrentActivityAsRoot moves the root past it. prepare loads the SQLCipher native libraries
 * and converts a plain database file, so it has to run before any SQLCipher database is opened.
 */
package hello.talksg.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.firebase.messaging.FirebaseMessaging;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.EnCallRTCActivity_;
import hello.talksg.activity.EnMyRequestsActivity_;
import hello.talksg.activity.HomeActivity_;
import hello.talksg.activity.SimpleWebActivity_;
import hello.talksg.activity.TalkSGActivity_;
import hello.talksg.activity.adapter.AbstractPickerAdapter;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter;
import hello.talksg.activity.base.LoginHandler;
import hello.talksg.activity.handler.CheckRegRecipHandler;
import hello.talksg.activity.handler.EnSyncPersistThreadsHandler;
import hello.talksg.activity.handler.ReportIssueHandler;
import hello.talksg.activity.handler.UpdateDeviceHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.ContactLoadingTask;
import hello.talksg.activity.task.ContactLoadingTask_;
import hello.talksg.activity.task.ContactSyncTask_;
import hello.talksg.activity.task.DeregistrationTask_;
import hello.talksg.activity.task.EnReqNotiUpdateTask_;
import hello.talksg.activity.task.PostDeregistrationTask;
import hello.talksg.activity.task.PostDeregistrationTask_;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.common.camera.CameraUtil;
import hello.talksg.core.ActivityCallback;
import hello.talksg.core.AlarmReceiver;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.ResourceMap;
import hello.talksg.core.RootActivityNotifyObject;
import hello.talksg.core.helper.ColorMapHelper_;
import hello.talksg.core.helper.ContactEntryHelper_;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.DatabaseHelper;
import hello.talksg.core.helper.DatabaseHelper_;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.MediaPlayerHelper_;
import hello.talksg.core.helper.PendingAlertDialogHelper;
import hello.talksg.core.helper.PendingAlertDialogHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnFilter;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContact;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.ReportIssueMessage;
import hello.talksg.entity.message.UpdateDeviceMessage;
import hello.talksg.entity.message.enterprise.EnSyncPersistThreadsMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.sqlcipher.database.SQLiteDatabase;

import org.bson.BSONObject;

public class TalkSGUtil {
	public static final String TAG = "talksg";
	/**
	 * A regex character class built from BMP ranges and surrogate-pair ranges. Java regex matches
	 * by code point, so one match can be one or two chars long. That is why shouldShowBigEmojis
	 * adds up match lengths instead of counting matches.
	 */
	private static final String emo_regex = "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])";

	public static final String EMAIL_REG_EXP = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9.-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	/**
	 * Compiled once at class load and reused by validateEmail; a Pattern is immutable and can be
	 * shared across threads.
	 */
	public static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REG_EXP);

	/**
	 * Each of these three semaphores starts with one permit, so each acts as a mutual-exclusion
	 * lock for its resource. clearInitialConstant forces each back to one free permit through
	 * releaseLock.
	 */
	public static final Semaphore getUnackLock = new Semaphore(1);
	public static final Semaphore enSyncLock = new Semaphore(1);
	public static final Semaphore gcmLock = new Semaphore(1);
	
	/**
	 * Left null at class load, unlike enAddrBookHandlerSet below, which starts as an empty set.
	 */
	public static HashSet<String> enSyncRebuildNsId;

	/**
	 * Process-wide set of handlers; being a HashSet, it holds each Handler once by Handler
	 * equality.
	 */
	public static HashSet<Handler> enAddrBookHandlerSet = new HashSet<Handler>();  


	/**
	 * Shared by createPopupDialogWithCustomView and showMessageDialog, which both replace it on
	 * the UI thread. Methods that have a parameter of the same name must write TalkSGUtil.aDialog
	 * to reach this field.
	 */
	private static android.app.AlertDialog aDialog;

	/**
	 * Only "Y" or "y" gives true; "N", "yes" or "" give false, and a null argument throws
	 * NullPointerException. getStringFromBool produces the matching "Y"/"N".
	 */
	public static boolean getBoolFromString(String str) {
		if (str.equalsIgnoreCase("Y")) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Each key of recipBson is a recipient id, and its value is a sub-document with "name",
	 * "role", "g_role", "filter" and "size". A missing "g_role" marks a contact (corg 0) with the
	 * single "role" value. A present one marks a group (corg 1) whose roles are the ';'-separated
	 * parts. Null input returns null and an empty document returns an empty list.
	 */
	public static ArrayList<EnterpriseRecipient> readEnRecipFromBson(BSONObject recipBson, String nsId) {
	    if (recipBson == null) {
	        return null;
        }
        
	    Set<String> keySet = recipBson.keySet();
	    ArrayList<EnterpriseRecipient> recipList = new ArrayList<>(keySet.size());
	    for (String key : keySet) {
	        // Every value must be a BSONObject; any other type throws ClassCastException and
	        // aborts the whole conversion.
	        BSONObject recipDetail = (BSONObject)recipBson.get(key);
            String recipName = (String)recipDetail.get("name");
            String roles = (String)recipDetail.get("role");
            String gRolesStr = (String)recipDetail.get("g_role");
            HashSet<String> rolesSet = new HashSet<String>();

            EnterpriseRecipient rcp = new EnterpriseRecipient();
            rcp.setEnNsId(nsId);
            if (gRolesStr == null) {
                // contact
                rcp.setCorg(0);
                rcp.setContactDuo(new EnterpriseContactDuo(key, recipName));
                // If the contact has no "role" field, the set holds one null element, since
                // HashSet accepts null.
                rolesSet.add(roles);
                rcp.setRoles(rolesSet);
            } else {
                // group
                rcp.setCorg(1);
                // StringTokenizer skips empty tokens, so "a;;b" yields {a, b}. An empty g_role
                // yields an empty role set but is still treated as a group.
                StringTokenizer groupTk = new StringTokenizer(gRolesStr, ";");
                while (groupTk.hasMoreTokens()){
                    String groupRole = groupTk.nextToken();
                    rolesSet.add(groupRole);
                }
                rcp.setRoles(rolesSet);
                // The "filter" id is copied only for groups; contact recipients built here keep no
                // filter id.
                rcp.setFilterId((String)recipDetail.get("filter"));
                // "size" is optional. Without it, the two-argument EnterpriseGroupDuo constructor
                // is used and the group size is left to that class's default.
                Integer size = (Integer)recipDetail.get("size");
                if (size != null) {
                    rcp.setGroupDuo(new EnterpriseGroupDuo(key, recipName, size));
                } else {
                    rcp.setGroupDuo(new EnterpriseGroupDuo(key, recipName));
                }
            }
            recipList.add(rcp);
        }
        return recipList;
    }

	public static String createRoleStringWithCount(Collection<String> roles, int count) {
	    // Joins roles with ", " in the collection's iteration order, so a list [a, b] becomes "a,
	    // b"; null or empty roles give "".
	    return getConcatStringByCollection(roles, ", ");
    }

    public static String getConcatStringByCollection(Collection<String> rcList, String separator) {
        // Null and empty both return "" rather than null, unlike setToCommaConcatString.
        if (rcList == null || rcList.size() == 0) {
            return "";
        }

        String[] rcs = new String[rcList.size()];
        rcList.toArray(rcs);
        // The first element seeds the result, and each later one goes through appendString.
        // appendString trims the text built so far, skips null items and adds the separator only
        // after non-empty text. Example: ["x ", null, "y"] with "-" gives "x-y".
        String rcsDesp = rcs[0];
        for (int i=1; i<rcs.length; i++) {
            rcsDesp = TalkSGUtil.appendString(rcsDesp, rcs[i], separator);
        }

        return rcsDesp;
    }

	public static void initializeActivityCount() {
		// Replaces the counter with a fresh zero, discarding the current activity count.
		activityCount = new AtomicInteger(0);
	}

	public static int incActivityCount() {
		// The null check re-creates the counter on demand; the returned value is the count after
		// incrementing.
		if (activityCount == null) {
			initializeActivityCount();
		}
		return activityCount.incrementAndGet();
	}

	public static int decActivityCount() {
		if (activityCount == null) {
			initializeActivityCount();
		}
		return activityCount.decrementAndGet();
	}

    public static int incActivityTag() {
        // Tags only grow, so a smaller tag always belongs to an activity tagged earlier in this
        // process; isBeforeRootActivity relies on that order.
        return activityTag.incrementAndGet();
    }

	/**
	 * Number of live activities, maintained by incActivityCount and decActivityCount;
	 * isMoreActivityRunning tests it against zero.
	 */
	private static AtomicInteger activityCount = new AtomicInteger(0);
	/**
	 * The last tag handed out by incActivityTag.
	 */
	private static AtomicInteger activityTag = new AtomicInteger(0);
	/**
	 * Root threshold: an activity whose tag is lower than this value counts as created before the
	 * current root.
	 */
	private static AtomicInteger rootActivityTag = new AtomicInteger(0);

	public static int markCurrentActivityAsRoot(Context context) {
	    // The root becomes the latest issued tag, so the activity holding that tag stays at the
	    // root while all earlier tags fall before it. Example: with tags 1 to 4 issued, the root
	    // becomes 4; tags 1 to 3 are before the root and tag 4 is not. The posted
	    // RootActivityNotifyObject carries the new root so subscribers can check their own tags.
	    int rootTag = activityTag.get();
	    rootActivityTag.set(rootTag);
        EventBus.getDefault().post(new RootActivityNotifyObject(rootTag));
	    return rootTag;
    }

    public static int markNextActivityAsRoot(Context context) {
	    // The root becomes one past the latest issued tag, so every existing activity falls before
	    // it and the next incActivityTag result equals the root. Example: with latest tag 5 the
	    // root becomes 6; tags 1 to 5 are before the root and the next activity gets tag 6.
	    int curTag = activityTag.get();
	    rootActivityTag.set(curTag);
        int rootTag = rootActivityTag.incrementAndGet();
        EventBus.getDefault().post(new RootActivityNotifyObject(rootTag));
        return rootTag;
    }

	public static boolean isBeforeRootActivity(int curTag) {
        // Strict comparison: the activity whose tag equals the root is not before it.
        return curTag < rootActivityTag.get();
    }

	public static boolean isMoreActivityRunning() {
		if (activityCount == null) {
			initializeActivityCount();
		}
		// True while at least one activity is counted as live.
		return activityCount.get() > 0;
	}

    public static String getValidString(String str) {
        // Null and empty give "", and other text is trimmed, so "   " also becomes "".
        return (str == null || str.isEmpty())
                ? "" : str.trim();
    }
    
    public static boolean validateEmail(final String email) {
        // The email is trimmed before matching, so surrounding spaces are accepted; a null email
        // throws NullPointerException.
        Matcher matcher = EMAIL_PATTERN.matcher(email.trim());
        return matcher.matches();
    }

    public static String canonicalizePhone(String phone) {
	    if (phone == null) {
	        return null;
        }
        // All non-digits are dropped, then the prefix is chosen by digit count. 8 digits starting
        // with 8 or 9 get "65"; 9 digits starting with 7 get "221", and those starting with 1 get
        // "60". Other 9-digit and all 10-digit numbers keep a leading "65" or get "1". 11 digits
        // starting with 1 get "86"; anything else returns null. Example: "9123 4567" becomes
        // "6591234567".
        String canPhone = phone.replaceAll("\\D", "");
        if (canPhone.length() >= 8 && canPhone.length() <= 11) {
            switch (canPhone.length()) {
                case 8:
                    if (canPhone.charAt(0) == '8' || canPhone.charAt(0) == '9') {
                        return "65"+canPhone;
                    }
                    break;
                case 9:
                    if (canPhone.startsWith("7")) {
                        return "221"+canPhone;
                    } else if (canPhone.startsWith("1")) {
                        return "60"+canPhone;
                    }
                    // other 9-digit numbers are handled like 10-digit ones
                case 10:
                    // Also reached from the 9-digit case by fall-through: "651234567" is returned
                    // unchanged and "212345678" becomes "1212345678".
                    if (canPhone.startsWith("65")) {
                        return canPhone;
                    }
                    return "1"+canPhone;
                case 11:
                    if (canPhone.charAt(0) == '1') {
                        return "86"+canPhone;
                    }
                    break;

            }
        }
        return null;
    }
    
    public static String canonicalizePhoneByInput(String source, String countryCode, String local) {
	    // local is used only for its length. A leading '+' returns the digits after it as they
	    // are. Otherwise the digits get countryCode in front when their count equals local's
	    // length. They are kept as they are when they already start with countryCode and have
	    // exactly countryCode plus local digits. Every other case goes to canonicalizePhone, which
	    // may return null. Example with "65" and "12345678": "9123-4567" gives "6591234567" and
	    // "+1 (555) 010" gives "1555010".
	    if (source == null || countryCode == null || local == null) {
	        return null;
        }
        String canPhone;
	    if (source.startsWith("+")) {
	        canPhone = source.substring(1).replaceAll("\\D", "");
	        return canPhone;
        }
        canPhone = source.replaceAll("\\D", "");
        if (canPhone.length() == local.length()) {
            canPhone = countryCode + canPhone;
        } else if (canPhone.startsWith(countryCode)) {
            if (canPhone.length() != local.length()+countryCode.length()) {
                canPhone = canonicalizePhone(canPhone);
            }
        } else {
            canPhone = canonicalizePhone(canPhone);
        }
        return canPhone;
    }

    public static String nameValuePairListToString(List<Pair> params, boolean urlEncoded) {
        // Null or empty input gives null, not "".
        if (params == null || params.size() == 0) {
            return null;
        }

        StringBuilder paramsBld = new StringBuilder();
        // Each pair is written as "&first=second" using toString of both halves, so a null value
        // appears as "null".
        for (Pair nameValue : params) {
            paramsBld.append("&");
            paramsBld.append(nameValue.first);
            paramsBld.append("=");
            paramsBld.append(nameValue.second);
        }

        // substring(1) drops the '&' written before the first pair: [(a,1),(b,2)] gives "a=1&b=2".
        String value = paramsBld.substring(1);
        // Encoding covers the whole joined string, so '=' and '&' are escaped too: "a=1&b=2"
        // becomes "a%3D1%26b%3D2". If UTF-8 were unsupported, the unencoded string would be
        // returned.
        if (urlEncoded) {
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    public static String getThumbnailUrl(String mediaFileName) {
	    if (mediaFileName == null) {
	        return null;
        }
	    // "_t" goes right before the last dot, so "img/p.a.jpg" becomes "img/p.a_t.jpg". A name
	    // without a dot gives idx -1, and substring throws StringIndexOutOfBoundsException.
	    int idx = mediaFileName.lastIndexOf('.');
	    return mediaFileName.substring(0,idx) + "_t" + mediaFileName.substring(idx);
    }

	/**
	 * Counts number of names in a string
	 * @param nameStr Comma separated names
	 * @return Number of names separated by commas
	 */
	public static int countTokens(String nameStr) {
		if (nameStr==null) {
			return 0;
		}
		String str = nameStr.trim();
		if (str.length()==0) {
			return 0;
		}
		// Segments that are blank after trimming are not counted: " a,,b, " counts 2.
		String[] names = str.split(",");
		int count = 0;
		for (String name : names) {
			if (name.trim().isEmpty() == false) count++;
		}
		return count;
	}

	/**
	 *
	 * @param originStr 原始要处理的字符串，以逗号分隔
	 * @param myInfo 需要从 originStr 中删除的字符串，以逗号分隔开
	 * @return  删除 myInfo 后的字符串
	 */
	public static String removeMyself(String originStr, String myInfo) {
	    // Delegates with emptyIfContained false, so a single-name originStr is never emptied
	    // through this overload.
	    return removeMyself(originStr, myInfo, false);
    }

    /**
     *
     * @param originStr 原始要处理的字符串，以逗号分隔
     * @param myInfo 需要从 originStr 中删除的字符串，以逗号分隔开
     * @param emptyIfContained 如果为 true 并且如果 originStr 是 myInfo 中的子字符串，则返回空字符串
     * @return  删除 myInfo 后的字符串
     */
	public static String removeMyself(String originStr, String myInfo, boolean emptyIfContained) {
		// A null originStr returns null. When myInfo is one name that does not occur in originStr
		// as a substring, originStr comes back unchanged. With two or more names in originStr,
		// each name from myInfo is removed at its first occurrence (indexOf) together with one
		// neighbouring comma. With at most one name, only emptyIfContained can change the result.
		if (originStr == null) {
			return null;
		}
		int originNameCount = countTokens(originStr);
		int myInfoCount = countTokens(myInfo);

		// Both conditions must hold, so a multi-name myInfo always goes on to the removal loop,
		// even when none of its names is present.
		if (myInfoCount == 1 && originStr.indexOf(myInfo) == -1) {
            return originStr;
        }

		String destStr = originStr;
		if (originNameCount > 1) {
            String[] myInfoTokens = myInfo.split(",");
			for (String t : myInfoTokens) {
				int idx = destStr.indexOf(t);
		    	if (idx >= 0) {
		    		// At index 0 the name and the comma after it are cut, at the end the comma
		    		// before it is cut, and in the middle the name and the following comma are
		    		// cut. Example: "a,b,c" minus "b" gives "a,c", minus "c" gives "a,b", and
		    		// minus "a" gives "b,c".
		    		if (idx == 0) {
		    			destStr = destStr.substring(idx+t.length()+1);
		    		} else {
		    			if (idx+t.length() == destStr.length()) {
		    				destStr = destStr.substring(0, idx-1);
		    			} else {
		    				destStr = destStr.substring(0, idx)+destStr.substring(idx+t.length()+1);
		    			}
		    		}
		    	}
			}
		} else if (emptyIfContained) {
			// Substring test against the whole myInfo text: originStr "bob" with myInfo
			// "alice,bob" gives "".
			if (myInfo.contains(originStr)) {
				destStr = "";
			}
		}
		return destStr;
	}

	/**
	 * Removes an item from comma separated string
	 * @param originStr Comma separated string
	 * @param myInfo string to be removed
	 * @return New comma separated string
	 */
	public static String removeString(String originStr, String myInfo) {
		if (originStr == null) {
			return null;
		}
		// Zero names returns originStr unchanged. A single name is cleared only on exact equality,
		// so "ab" minus "a" stays "ab". With more names, the first substring occurrence of myInfo
		// is cut with one adjacent comma, as in removeMyself: "x,y,z" minus "z" gives "x,y".
		int originNameCount = countTokens(originStr);
		int idx = originStr.indexOf(myInfo);

		String destStr = originStr;

		if(originNameCount == 0) {
			return destStr;
		}
		if (originNameCount == 1) {
			return (originStr.equals(myInfo)) ? "" : originStr;
		}
		if (idx < 0) {
			return destStr;
		}
		if (idx == 0) {
			destStr = destStr.substring(idx+myInfo.length()+1);
		} else {
			if (idx+myInfo.length() == destStr.length()) {
				destStr = destStr.substring(0, idx-1);
			} else {
				destStr = destStr.substring(0, idx)+destStr.substring(idx+myInfo.length()+1);
			}
		}

		return destStr;
	}
	
	public static String formatFilteredString(String txtED, String keywords) {
	    // keywords is compiled as a case-insensitive regular expression, so characters such as '.'
	    // or '(' act as regex syntax rather than literal text.
	    Pattern ptn = Pattern.compile(keywords,Pattern.CASE_INSENSITIVE);
        Matcher matcher=ptn.matcher(txtED);
	    StringBuilder stringBuilder = new StringBuilder(txtED);
	    int index = 0;
	    String original = "";
	    String replaced = "";
	    // The matcher walks the unmodified txtED while the builder grows. Each earlier wrap added
	    // "<u><b>" and "</b></u>", 14 characters, so match k is shifted by k*14. Example: "Cat
	    // cat" with "cat" gives "<u><b>Cat</b></u> <u><b>cat</b></u>", and the second match moves
	    // from 4 to 18.
	    while (matcher.find()) {
	        original = matcher.group();
	        replaced = "<u><b>"+original+"</b></u>";
	        stringBuilder.replace(matcher.start()+(index*("</b></u>"+"<u><b>").trim().length()), 
                    matcher.end()+(index*("</b></u>"+"<u><b>").trim().length()), replaced);
	        index++;
	    }

	    return stringBuilder.toString();
	}

    public static String[] getCheckedList(EnContact contact, boolean isEnContact, boolean singleReply) {
        // Returns null unless isEnContact is true. For a single reply only the contact's own id is
        // pre-checked. Otherwise getPreviousChecked returns the ids of this contact and its linked
        // contacts that are already in the selection, or null when none are.
        String[] prevCheckedIdList = null;
        if (isEnContact) {
            if (singleReply) {
                prevCheckedIdList = new String[1];
                prevCheckedIdList[0] = contact.getContactId();
            } else {
                prevCheckedIdList = getPreviousChecked(contact);
            }
        }
        return prevCheckedIdList;
    }

    private static String[] getPreviousChecked(EnContact contact) {
        // One search duo is reused and rewritten for each lookup; contains decides membership
        // through EnterpriseContactDuo equality, using the id and name set here.
        List<String> prevCheckedIdList = new ArrayList<String>();
        EnterpriseContactDuo searchDuo = new EnterpriseContactDuo();
        searchDuo.setContactId(contact.getContactId());
        searchDuo.setName(contact.getName());
        if (EnRecipientCollectionSingleton.getInstance().getContactDuos().contains(searchDuo)) {
            prevCheckedIdList.add(contact.getContactId());
        }

        if (contact.getLinkedContactList() != null) {
            for (EnterpriseLinkedContact child : contact.getLinkedContactList()) {
                searchDuo.setContactId(child.getContactId());
                searchDuo.setName(child.getName());
                if (EnRecipientCollectionSingleton.getInstance().getContactDuos().contains(searchDuo)) {
                    prevCheckedIdList.add(child.getContactId());
                }
            }
        }

        int len = prevCheckedIdList.size();
        // An empty result is turned into null rather than an empty array, matching
        // getCheckedList's null for non-enterprise contacts.
        if (len > 0) {
            return prevCheckedIdList.toArray(new String[len]);
        } else {
            return null;
        }
    }

    private static void moveFavouriteRecipDuos(EnterpriseFavouriteRecipientDuo favRDuo, List<EnterpriseRecipient> enRecips) {
        // Appends the favourite's recipient unless an equal recipient is already in enRecips.
        EnterpriseRecipient enRecipFromFav = favRDuo.getEnRecipient();
        if (! enRecips.contains(enRecipFromFav)) {
            enRecips.add(enRecipFromFav);
        }
    }

    /**
     * Moves the currently selected contacts, groups and alias members into the given list
     * and clears the selection afterwards
     * @param enRecips Target recipient list
     */
    public static void addSelectedEnRecipient(List<EnterpriseRecipient> enRecips) {
        // Makes three passes over the singleton selection. Each selected contact becomes a corg-0
        // recipient, each selected group becomes a corg-1 recipient carrying all selected roles,
        // and each alias contributes its members' recipients. All of them carry the selection's
        // namespace and filter id. Entries equal to one already in enRecips are skipped.
        EnRecipientCollectionSingleton selection = EnRecipientCollectionSingleton.getInstance();
        i("contactDuo size = " + selection.getContactDuos().size());
        i("groupDuo size = " + selection.getGroupDuos().size());

        for (EnterpriseContactDuo contactDuo : selection.getContactDuos()) {
            EnterpriseRecipient rcp = new EnterpriseRecipient();
            rcp.setEnNsId(selection.getEnNsId());
            rcp.setContactDuo(contactDuo);
            EnFilter filter = selection.getFilter();
            rcp.setFilterId(filter == null ? null : filter.getFilterId());
            rcp.setCorg(0);
            if (! enRecips.contains(rcp)) {
                enRecips.add(rcp);
            }
        }

        for (EnterpriseGroupDuo groupDuo : selection.getGroupDuos()) {
            EnterpriseRecipient rcp = new EnterpriseRecipient();
            rcp.setEnNsId(selection.getEnNsId());
            rcp.setGroupDuo(groupDuo);
            // The roles set comes from a freshly built EnterpriseRecipient; every group in this
            // selection gets the same selected roles.
            rcp.getRoles().addAll(selection.getRoles());
            EnFilter filter = selection.getFilter();
            rcp.setFilterId(filter == null ? null : filter.getFilterId());
            rcp.setCorg(1);
            if (! enRecips.contains(rcp)) {
                enRecips.add(rcp);
            }
        }

        for (EnterpriseAliasDuo aliasDuo : selection.getEnAliasDuos()) {
            for (EnterpriseFavouriteRecipientDuo favRDuo : aliasDuo.getEnMembers()) {
                moveFavouriteRecipDuos(favRDuo, enRecips);
            }
        }

        // Cleared only after all three loops, since each loop reads from this selection.
        selection.clear();
    }

    /**
     * Adds the currently selected contacts and groups to the member list of a personal group.
     * Roles of an already existing group member are merged.
     * @param members Current member list
     */
    public static void addEnMyGroupMember(List<EnterpriseFavouriteRecipientDuo> members) {
        // Contacts are appended as favourite duos unless an equal duo exists. For each group, an
        // existing group member with the same recipient id has the new roles merged in; otherwise
        // a new member is appended. The selection is cleared once everything is merged.
        EnRecipientCollectionSingleton selection = EnRecipientCollectionSingleton.getInstance();

        for (EnterpriseContactDuo contactDuo : selection.getContactDuos()) {
            EnterpriseRecipient rcp = new EnterpriseRecipient();
            rcp.setEnNsId(selection.getEnNsId());
            rcp.setContactDuo(contactDuo);
            EnFilter filter = selection.getFilter();
            rcp.setFilterId(filter == null ? null : filter.getFilterId());
            rcp.setCorg(0);
            EnterpriseFavouriteRecipientDuo favRDuo = new EnterpriseFavouriteRecipientDuo(rcp);
            if (! members.contains(favRDuo)) {
                members.add(favRDuo);
            }
        }

        for (EnterpriseGroupDuo groupDuo : selection.getGroupDuos()) {
            EnterpriseRecipient rcp = new EnterpriseRecipient();
            rcp.setEnNsId(selection.getEnNsId());
            rcp.setGroupDuo(groupDuo);
            rcp.getRoles().addAll(selection.getRoles());
            EnFilter filter = selection.getFilter();
            rcp.setFilterId(filter == null ? null : filter.getFilterId());
            rcp.setCorg(1);

            boolean found = false;
            for (EnterpriseFavouriteRecipientDuo member : members) {
                // Only group members (corg 1) are compared, by the id getContactId returns on both
                // recipients.
                if (member.getEnRecipient().getCorg() == 1
                        && member.getEnRecipient().getContactId().equals(rcp.getContactId())) {
                    member.getEnRecipient().getRoles().addAll(rcp.getRoles());
                    // "*" covers all roles
                    if (member.getEnRecipient().getRoles().contains("*")) {
                        // Example: existing roles {a} merged with {b, *} become {*}; without "*"
                        // they would be {a, b}.
                        member.getEnRecipient().getRoles().clear();
                        member.getEnRecipient().getRoles().add("*");
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                members.add(new EnterpriseFavouriteRecipientDuo(rcp));
            }
        }

        i("currentMemberList size after adding " + members.size());
        // The selection is emptied before the per-member logging, so the log shows the merged list
        // rather than the selection.
        selection.clear();
        for (EnterpriseFavouriteRecipientDuo member : members) {
            i("currentMember: " + member);
        }
    }

    public static int getIndexOfEnLinkedContactAlias(List<EnterpriseLinkedContactDuo> linkedDuos, String labelAlias) {
        // Returns the index of the first duo whose alias equals labelAlias, or -1 when none does;
        // every duo's alias must be non-null for equals.
        for (EnterpriseLinkedContactDuo linkedDuo : linkedDuos) {
            if (linkedDuo.getLabelAlias().equals(labelAlias)) {
                return linkedDuos.indexOf(linkedDuo);
            }
        }
        return -1;
    }

    /**
     * Sets the label text and, if there are several aliases, lets a click cycle through them
     * @return true if the label is clickable
     */
    public static boolean prepareLabelWithEnLinkedContactAlias(final List<EnterpriseLinkedContactDuo> enLinkedContactDuos,
                                                               final TextView labelTV, String label, Context context,
                                                               String... startLabels) {
        // With no startLabels and at most one alias, the label stays static and false is returned.
        // Otherwise each click looks up the current text among the aliases and shows the next one.
        // Text that is not an alias, such as the initial label, moves to the first alias, and the
        // last alias wraps to startLabel.
        labelTV.setText(label);
        labelTV.setVisibility(View.VISIBLE);
        if (startLabels.length <= 0 && enLinkedContactDuos.size() <= 1) {
            return false;
        }
        // Example with aliases [A, B] and no startLabels: startLabel is "A" and clicks show A, B,
        // A, B. With startLabels ["S"] the cycle is A, B, S, A.
        final String startLabel = startLabels.length > 0 ? startLabels[0] : enLinkedContactDuos.get(0).getLabelAlias();
        labelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int idx = getIndexOfEnLinkedContactAlias(enLinkedContactDuos, labelTV.getText().toString());
                String nextLabel;
                if (idx < enLinkedContactDuos.size() - 1) {
                    nextLabel = enLinkedContactDuos.get(idx + 1).getLabelAlias();
                } else {
                    nextLabel = startLabel;
                }
                labelTV.setText(nextLabel);
            }
        });
        // The blue text colour is applied only on this clickable path.
        labelTV.setTextColor(context.getResources().getColor(R.color.toktok_blue));
        return true;
    }

    public static boolean isContainGroupRecipient(List<EnterpriseRecipient> enRecips) {
        // True as soon as one recipient is a group (corg 1); null and empty lists give false.
        if (enRecips == null) {
            return false;
        }
        for (EnterpriseRecipient rcp : enRecips) {
            if (rcp.getCorg() == 1) {
                return true;
            }
        }
        return false;
    }

    public static void updateThreadUnreadCount(long unreadCount, TextView countTV, int maxCount, String overflowText) {
        // Zero hides the badge, counts below maxCount are shown as digits, and counts at or above
        // it show overflowText. Example with maxCount 100: 99 shows "99" and 100 shows
        // overflowText.
        if (unreadCount == 0) {
            countTV.setVisibility(View.GONE);
        } else if (unreadCount < maxCount) {
            countTV.setVisibility(View.VISIBLE);
            countTV.setText(String.valueOf(unreadCount));
        } else {
            countTV.setVisibility(View.VISIBLE);
            countTV.setText(overflowText);
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 is the scale factor, so at 480 dpi 10 dp becomes 30 px.
        // convertPixelsToDp divides by the same factor.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

	/**
	 * Appends info to addressStr as comma separated value
	 * @param addressStr Comma separated string
	 * @param info string to be added
	 * @return New comma separated string
	 */
	public static String appendString(String addressStr, String info) {
		// Uses "," as the separator.
		return appendString(addressStr, info, ",");
	}

	/**
	 * Appends info to baseStr using the given separator
	 * @param baseStr String to be appended to
	 * @param info string to be added
     * @param sep separator to be used
	 * @return New separated string
	 */
	public static String appendString(String baseStr, String info, String sep) {
        // A null info returns baseStr untouched and untrimmed, and a null baseStr returns info.
        // Otherwise baseStr is trimmed, and the separator is added only when it is still
        // non-empty. So ("  ", "x") gives "x" and ("a ", "b") gives "a,b".
        if (info == null) {
            return baseStr;
        }
		if (baseStr == null) {
			return info;
		}
		baseStr = baseStr.trim();
	    StringBuilder destSb = new StringBuilder(baseStr);
		if (destSb.length()>0) {
			destSb.append(sep);
		}
		destSb.append(info);

		return destSb.toString();
	}

    /**
     * Creates reversed copy of a list
     * @param source Source list
     * @return Reversed copy of the list
     */
    public static <T> List<T> reverseList(List<T> source) {
        // Null gives null and an empty list returns the same instance. Any other input yields a
        // new ArrayList and leaves source unchanged.
        if (source == null) {
            return null;
        }
        if (source.size() == 0) {
            return source;
        }
        List<T> reversed = new ArrayList<T>(source.size());
        for (int i=0;i<source.size();i++) {
            reversed.add(source.get(source.size()-i-1));
        }

        return reversed;
    }

	public static boolean hasInCommon(String pick, String orig) {
		// A plain substring test, not a token match, so "at" is found in "cat,dog". An empty pick
		// or blank orig gives false.
		if (pick == null || pick.isEmpty() || orig == null || orig.trim().length() == 0) {
            return false;
        }
		return orig.contains(pick);
	}
	
	public static boolean hasInCommon(Set<String> pickSet, String orig) {
        // True when any member of pickSet is a substring of orig; an empty set or blank orig gives
        // false.
        if (pickSet == null || pickSet.size() == 0 || orig == null || orig.trim().length() == 0) {
            return false;
        }
	    
	    for (String str : pickSet) {
            if (orig.contains(str)) return true;
        }
	    
	    return false;
	}
	
    public static String setToCommaConcatString(Set<String> currentSet) {
        // Null or empty gives null, unlike getConcatStringByCollection, which returns "". Order
        // follows the set's iteration order.
        if (currentSet == null || currentSet.size() == 0) {
            return null;
        }
        StringBuilder strBld = new StringBuilder();
        for (String str : currentSet) {
            strBld.append(",");
            strBld.append(str);
        }
        String dest = strBld.substring(1);
        return dest;
    }


	/**
	 * Checks if two comma separated strings are equal
	 * @param str1 String 1
	 * @param str2 String 2
	 * @return Result of compare
	 */
    public static boolean isEqualTwoCommaSeperatedString(String str1, String str2) {
    	// Equal strings, or both null, are equal at once, and exactly one null gives false.
    	// Otherwise both comma lists must have the same number of parts, and every part of str1
    	// must occur in str2, so "a,b" equals "b,a". Parts are not trimmed, so "a, b" and "b,a"
    	// differ.
    	boolean isEqual = isEqualTwoString(str1,str2);
    	if (!isEqual && (str1!=null && str2!=null)) {
    		List<String> list1 = Arrays.asList(str1.split(","));
    		List<String> list2 = Arrays.asList(str2.split(","));
    		
    		if (list1.size() != list2.size()) {
    			return false;
    		}
    		for (String str : list1) {
    			if (!list2.contains(str)) {
    				return false;
    			}
    		}
    		return true;
    	} else {
    		return isEqual;
    		
    	}
    }
    
    /**
     * Checks if lists are equal
     * @param lst1 List 1
     * @param lst2 List 2
     * @return Result of compare
     */
    public static <T> boolean isEqualTwoList(List<T> lst1, List<T> lst2) {
        // Both null counts as equal and one null as different. Otherwise the check is equal size
        // plus containsAll, so order is ignored and [1,2] equals [2,1].
        if (lst1!=null && lst2!=null) {
            if (lst1.size() != lst2.size()) {
                return false;
            }
            return (lst2.containsAll(lst1));
        }
        return lst1==lst2;
    }

    /**
     * Checks if two string are equal
     * @param str1 String 1
     * @param str2 String 2
     * @return Result of compare
     */
    public static boolean isEqualTwoString(String str1, String str2) {
        // Null-aware equals: both null are equal, and one null is not.
        if (str1!=null && str2!=null) {
            return str1.equals(str2);
        }
        return str1==str2;
    }

	public static EnterpriseRecipient getFakeRecip(String nsId) {
        // Builds a contact recipient (corg 0) in the given namespace with an empty id, the display
        // name "Invalid Contact" and an empty role set.
        EnterpriseRecipient recip = new EnterpriseRecipient();
        recip.setCorg(0);
        HashSet<String> roles = new HashSet<>();
        recip.setRoles(roles);
        recip.setEnNsId(nsId);
        EnterpriseContactDuo contactDuo = new EnterpriseContactDuo("", "Invalid Contact", new ArrayList<String>());
        recip.setContactDuo(contactDuo);
        return recip;
    }

    /**
     * Shows an options dialog with the items of a string array resource
     *
     * @param context       Context
     * @param aDialog       AlertDialog
     * @param menuItemsRId  menu array resource id
     * @param handler       selected handler
     * @param onClickListener OnClickListener of the cancel button
     */
    public static AlertDialog showOptionsDialog(final Context context,
                                                final AlertDialog aDialog,
                                                int menuItemsRId,
                                                final Handler handler,
                                                final DialogInterface.OnClickListener onClickListener,
                                                final DialogInterface.OnCancelListener onCancelListener,
                                                final AbstractPickerAdapter adapter) {
        // Loads the string array resource and delegates to the list overload; adapter must be
        // non-null because setExtra fills it.
        String[] menuItems = context.getResources().getStringArray(menuItemsRId);
        return showOptionsDialog(context, aDialog, Arrays.asList(menuItems), handler, onClickListener, onCancelListener, adapter);
    }

	public static <T> AlertDialog showOptionsDialog(final Context context,
													final AlertDialog aDialog,
													final List<T> menuItems,
													final Handler selHandler,
													final DialogInterface.OnClickListener onClickListener,
													final DialogInterface.OnCancelListener onCancelListener,
	                                                final AbstractPickerAdapter adapter) {
        // setButton adds only a cancel button wired to onClickListener. setExtra makes the dialog
        // cancelable, gives menuItems and selHandler to the adapter, and uses a ListView over it
        // as the dialog's view.
        SecureDialog secureDialog = new SecureDialog(context) {

            @Override
            public void setButton() {
                this.getAlertDialogBuilder().setNegativeButton(android.R.string.cancel, onClickListener);
            }

            @Override
            public void setExtra() {
                super.setExtra();
                this.getAlertDialogBuilder().setCancelable(true);
                this.getAlertDialogBuilder().setOnCancelListener(onCancelListener);
                adapter.setData(menuItems);
                adapter.setSelectHandler(selHandler);
                ListView view = new ListView(context);
                view.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                this.getAlertDialogBuilder().setView(view);
            }
        };
        // Title and message are null, so the list view is the whole content; the returned dialog
        // is the one SecureDialog built.
        secureDialog.buildAlertDialog(null, null);
        return secureDialog.getAlertDialog();
    }


    public static String getStringValue(Map<String, Object> dataMap, String key) {
        // getValue performs an unchecked, erased cast, so a non-String value throws
        // ClassCastException at the (String) cast here rather than inside getValue.
        Object value = getValue(dataMap, key, String.class, null);
        return (value == null ? null : (String)value);
    }

    public static <E> E getValue(Map<String, Object> dataMap, String key, Class<E> castType, E defVal) {
        // castType only drives type inference. A present key whose value is null returns null, not
        // defVal.
        return (dataMap.containsKey(key)
                ? (E)dataMap.get(key)
                : defVal);
    }

    public static String getStringValue(Bundle extras, String key) {
        Object value = getValue(extras, key, String.class, null);
        return (value == null ? null : (String)value);
    }

    public static String getStringValue(BSONObject dataBson, String key) {
        Object value = getValue(dataBson, key, String.class, null);
        return (value == null ? null : (String)value);
    }

    public static Long getLongValue(BSONObject dataBson, String key) {
        // The stored value must be a Long; an Integer under this key throws ClassCastException at
        // the cast.
        Object value = getValue(dataBson, key, String.class, null);
        return (value == null ? null : (Long)value);
    }

    public static Integer getIntegerValue(BSONObject dataBson, String key) {
        // The stored value must be an Integer; a Long under this key throws ClassCastException at
        // the cast.
        Object value = getValue(dataBson, key, String.class, null);
        return (value == null ? null : (Integer)value);
    }

    public static <E> E getValue(BSONObject dataBson, String key, Class<E> castType, E defVal) {
        // containsField, not a null test, decides between the stored value and defVal.
        return (dataBson.containsField(key)
                ? (E)dataBson.get(key)
                : defVal);
    }

    public static <E> E getValue(Bundle extras, String key, Class<E> castType, E defVal) {
        // Bundle.get returns the boxed value of any type, so the result is only as typed as the
        // caller's cast.
        return (extras.containsKey(key)
                ? (E)extras.get(key)
                : defVal);
    }

    public static void appLoadToForeground(Context context) {
        // Stores this context as the app-wide current one, which receiveMyRequestNoti and
        // updateDeviceDaily read. Then marks the app as foreground and clears the launcher badge
        // and pending notification prefs.
        TalkSGCommonConstants.cContext = context;
        if (!TalkSGCommonConstants.isAppOnForeground) {
            TalkSGCommonConstants.isAppOnForeground = true;
        }
        clearNoti(context);
    }

    public static boolean isAppOnForeground(Context context) {
        // Looks for a running process whose name equals the package name and whose importance is
        // IMPORTANCE_FOREGROUND. Processes with a suffixed name are not matched, and a null
        // process list gives false.
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    private static TalkSGActivity_.IntentBuilder_ getTalkSGActivityIntent(Context context) {
        TalkSGActivity_.IntentBuilder_ tsgIntent = TalkSGActivity_.intent(context);
        // From API 11, CLEAR_TASK is added, so the whole existing task is cleared rather than only
        // the activities above an existing instance.
        if(android.os.Build.VERSION.SDK_INT >= 11) {
            return tsgIntent
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            return tsgIntent
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }

    public static void restart(Context context) {
        // The next activity is marked as root before the start, so every activity that exists now
        // counts as before the root. The start request is issued and the caller finished before
        // Runtime.exit ends the process with status 0.
        Intent intent = getTalkSGActivityIntent(context).get();
        markNextActivityAsRoot(context);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity)context).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    public static void showHomeActivity(Context context, boolean isFromTalkSGActivity) {
        // Both short overloads pass null for every optional extra.
        showHomeActivity(context, null, null, null, null, null, null, null, isFromTalkSGActivity);
    }

    public static void showHomeActivity(Context context, String tabIndex, boolean isFromTalkSGActivity) {
        showHomeActivity(context, null, null, null, tabIndex, null, null, null, isFromTalkSGActivity);
    }

    public static void showHomeActivity(Context context, String eid, String cid, String privateKey, String tabIndex, String sharedText, Uri imageUri, ArrayList<Uri> imageUris, boolean isFromTalkSGActivity) {
        d(String.format("showHomeActivity eid=%s,cid=%s,ti=%s,pin=%s,sTxt=%s,img=%s", eid, cid, tabIndex, privateKey, sharedText, imageUri));
        HomeActivity_.IntentBuilder_ tokTokIntent = HomeActivity_.intent(context);
        // Each extra is set only when it is supplied; the pin must also be non-empty, so "" is
        // left out.
        if (cid != null) {
            tokTokIntent.cid(cid);
        }
        if (eid != null) {
            tokTokIntent.eid(eid);
        }
        if (privateKey != null && privateKey.isEmpty() == false) {
            tokTokIntent.pin(privateKey);
        }
        if (tabIndex != null) {
            tokTokIntent.tabIndex(String.valueOf(tabIndex));
        }
        if (sharedText != null) {
            tokTokIntent.sharedText(sharedText);
        }
        if (imageUri != null) {
            tokTokIntent.imageUri(imageUri);
        }
        if (imageUris != null) {
            tokTokIntent.imageUris(imageUris);
        }
        tokTokIntent.isFromTalkSGActivity(isFromTalkSGActivity);
        // Called before startActivity so the home activity's tag equals the new root and every
        // older activity is before it.
        markNextActivityAsRoot(context);
        Intent intent = tokTokIntent.get();
        // CLEAR_TOP drops activities above an existing home activity in its task, and NEW_TASK
        // allows the start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity)context).finish();
        }
    }

    public static void showSecureDialog(Context context, String message) {
        // Message-only variant; the title stays null.
        showSecureDialog(context, null, message);
    }

    public static void showSecureDialog(Context context, String title, String message) {
        SecureDialog secureDialog = new SecureDialog(context) {

            @Override
            public void setButton() {
                // A single OK button that only dismisses.
                this.getAlertDialogBuilder().setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

        };
        secureDialog.buildAlertDialog(title, message);
    }

    public static void showUpdateDialog(final Context context) {
        SecureDialog secureDialog = new SecureDialog(context) {

            @Override
            public void setButton() {
                // "Later" dismisses, and the positive button opens the update_url string resource
                // with ACTION_VIEW.
                this.getAlertDialogBuilder().setNegativeButton("Later", (di, i) -> {
                    di.dismiss();
                });

                this.getAlertDialogBuilder().setPositiveButton("Go to Google Play", (v, v1) -> {
                    Uri uri = Uri.parse(context.getString(R.string.update_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                });
            }

        };
        secureDialog.buildAlertDialog(
                context.getString(R.string.update_title),
                context.getString(R.string.update_content));
    }

    public static void showCancelablePd(Context context, CharSequence title, CharSequence message) {
        // Cancelable by back key and by touching outside, and never indeterminate.
        showPd(context, title, message, false, true);
    }

    public static void showPd(Context context, CharSequence title, CharSequence message) {
        showPd(context, title, message, false, false);
    }

    public static void showPd(final Context context, final CharSequence title, final CharSequence message, final boolean isIndeterminate, final boolean isCancelable) {
        // Any current progress dialog is dismissed and the shared singleton cleared first, even
        // when the context check below then returns without showing anything.
        dismissDialog();
        // Only a live Activity can host the dialog, so null, non-activity and finishing contexts
        // are ignored.
        if (context == null || ! (context instanceof Activity) || ((Activity)context).isFinishing()) {
            return;
        }
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog pd = CustomProgressDialog.getInstance(context);
                // A null title keeps the dialog's existing title, while the message is always set,
                // even to null.
                if (title != null) pd.setTitle(title);
                pd.setMessage(message);
                pd.setIndeterminate(isIndeterminate);
                pd.setCancelable(isCancelable);
                // Outside-touch cancel follows isCancelable, so both ways of cancelling agree.
                pd.setCanceledOnTouchOutside(isCancelable);
                pd.show();
            }
        });
    }

    public static void dismissDialog() {
        // Dismisses only a showing dialog, and the singleton reference is reset to null either
        // way.
        if (CustomProgressDialog.isShowingPd()) {
            CustomProgressDialog.singleton.dismiss();
        }
        CustomProgressDialog.singleton = null;
    }

    /**
     * Dismisses the dialog if it is showing
     * @return always null, to be assigned to the dialog reference
     */
    public static android.app.Dialog dismissAlertDialog(android.app.Dialog aDialog) {
        // Null or hidden dialogs are left alone, and exceptions from dismiss are printed rather
        // than thrown. Returning null lets callers write d = dismissAlertDialog(d).
        if (aDialog != null && aDialog.isShowing()) {
            try {
                aDialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void showDialog(Context context, android.app.Dialog dialog) {
        // Skips null dialogs, dialogs already showing, non-activity contexts and finishing
        // activities.
        if (dialog == null || dialog.isShowing() || !(context instanceof Activity)
                || ((Activity)context).isFinishing()
                ) return;
        dialog.show();
    }

    /**
     * Creates a new dialog with a custom view in main thread
     * @param aDialog Existing dialog to be dismissed
     * @param context Context
     * @param view Custom view of the dialog
     * @param showOKBtn display OK button when dialog shows up
     * @param titles First element is used as title
     * @return
     */
    public static android.app.AlertDialog createPopupDialogWithCustomView(
    		android.app.AlertDialog aDialog, final Context context, final View view, final boolean showOKBtn, final String... titles) {
        // Non-activity contexts return null without touching the shared dialog.
        if (context == null || ! (context instanceof Activity)) {
            return null;
        }
        // The passed dialog is stored in the shared field first so the runnable can dismiss it.
        TalkSGUtil.aDialog = aDialog;
        ((Activity)context).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (TalkSGUtil.aDialog != null) {
                    TalkSGUtil.aDialog = (android.app.AlertDialog) dismissAlertDialog(TalkSGUtil.aDialog);
                }
                // OK button as requested, no cancel listener, cancelable.
                TalkSGUtil.aDialog = getAlertDialog(context, showOKBtn, false, true);

                if (TalkSGUtil.aDialog != null) {
                    if (titles.length > 0) {
                        TalkSGUtil.aDialog.setTitle(titles[0]);
                    }
                    TalkSGUtil.aDialog.setView(view);
                    TalkSGUtil.aDialog.setCanceledOnTouchOutside(true);
                    showDialog(context, TalkSGUtil.aDialog);
                }
            }
        });
        // Activity.runOnUiThread runs the runnable immediately when already on the UI thread, so
        // from there this returns the new dialog. From another thread it may still return the old
        // one passed in.
        return TalkSGUtil.aDialog;
    }

    /**
     *
     *
     * @param context Context
     * @param showOKBtn If true, an OK button dismissing the dialog is added
     * @param showOnCancelListener If true, onCancelListener will be set also
     * @param showCancelable If true, dialog is cancelable
     * @return AlertDialog object/pop-up
     */
    private static android.app.AlertDialog getAlertDialog(
    		final Context context, final boolean showOKBtn, boolean showOnCancelListener, boolean showCancelable) {
        // The OK button and the cancel listener both only dismiss; showCancelable controls the
        // back key.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        if (showOKBtn) {
	        builder.setPositiveButton("OK", 
	        		new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				    }
				});
        }
        if (showOnCancelListener) {
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	                dialog.dismiss();
	            }
	        });
        }
        builder.setCancelable(showCancelable);
        return builder.create();
    }

    /**
     * Builds a vertical linear layout with a bulleted line and a description line for each vote mode
     * @param context Context
     * @param templateIds Names shown after the bullet
     * @param titles Descriptions shown below the names
     */
    public static View getVoteModeDialogView(final Context context, String[] templateIds, String[] titles) {
	    // templateIds and titles are read at the same index, so titles must be at least as long as
	    // templateIds. Each pair becomes one centred TextView.
	    LinearLayout myLayout = new LinearLayout(context);
	    myLayout.setOrientation(LinearLayout.VERTICAL);
	    myLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	    myLayout.setPadding(5, 10, 5, 10);
    	for (int i=0;i<templateIds.length;i++) {
			TextView tmpTV = new TextView(context);
			tmpTV.setText(Html.fromHtml("<b>\u2022</b>  "+templateIds[i])+"\n"+titles[i]);
			tmpTV.setGravity(Gravity.CENTER_HORIZONTAL);
			tmpTV.setPadding(5, 5, 5, 5);
			myLayout.addView(tmpTV);
    	}
    	return myLayout;
    }

    public static View setBackground(Context context, View view, int drawableId) {
    	// Below API 16 the view is returned unchanged.
    	if (android.os.Build.VERSION.SDK_INT >= 16) {
    		view.setBackground(
    				context.getResources().getDrawable(drawableId)
    				);
        }
    	return view;
    }

    /**
     * Slices long strings to avoid logging issues with slicing
     * @param message Message to log
     */
	public static void longInfo(String message) {
	    // Splits at 4000 chars and recurses on the rest, so 9000 chars log as 4000, 4000 and 1000.
	    // Each part goes through i, so nothing is logged without DEBUG_FLAG.
	    if(message.length() > 4000) {
	        i(message.substring(0, 4000));
	        longInfo(message.substring(4000));
	    } else {
	        i(message);
	    }
	}

	/**
	 * Process-wide flag, false until setStartupGetUnackPerformed(true) is called.
	 */
	private static boolean startupGetUnackPerformed = false;

	public static void setStartupGetUnackPerformed(boolean performed) {
	    startupGetUnackPerformed = performed;
    }

    public static boolean isStartupGetUnackPerformed() {
	    return startupGetUnackPerformed;
    }

	/**
	 * Checks if given array contains the given search value
	 * @param arr Source
	 * @param searchVal Value to be searched for
	 * @return If array contains searchVal object
	 */
	public static boolean arrayContains(Object[] arr, Object searchVal){
	    // searchVal may be null, but a null element in arr throws NullPointerException when equals
	    // is called on it.
	    for (Object obj : arr){
	        if (obj.equals(searchVal)) return true;
	    }
	    return false;
	}
	
	public static void i(String msg) {
	    // Every log helper here writes under TAG, and only when DEBUG_FLAG is set.
	    if (TalkSGConstants.DEBUG_FLAG) {
	        Log.i(TAG, msg);   
	    }
	}
	
	public static void d(String msg) {
        if (TalkSGConstants.DEBUG_FLAG) {
            Log.d(TAG, msg);   
        }
    }
	
	public static void e(String msg) {
	    if (TalkSGConstants.DEBUG_FLAG) {
	        Log.e(TAG, msg);   
	    }
	}
	
	public static void e(String msg, Throwable th) {
        if (TalkSGConstants.DEBUG_FLAG) {
            Log.e(TAG, msg, th);
        }
    }
	
	public static void w(String msg) {
        if (TalkSGConstants.DEBUG_FLAG) {
            Log.w(TAG, msg);   
        }
    }

    public static Long[] getCurTabsUnreadValue(String currentTabKey) {
        // Thread type 0 reads the "Personal" entry, 1 reads currentTabKey, and any other type
        // gives null. clearInitialConstant sets unreadCountMap to null, so types 0 and 1 throw
        // NullPointerException until the map is rebuilt.
        Long[] values = null;
        // thread type 0: personal, 1: enterprise
        switch (TalkSGCommonConstants.threadType) {
            case 0:
                values = TalkSGCommonConstants.unreadCountMap.get("Personal");
                break;
            case 1:
                values = TalkSGCommonConstants.unreadCountMap.get(currentTabKey);
                break;
            default:
                break;
        }
        return values;
    }

    public static void clearInitialConstant(Context context){
	    // Resets the shared tab, thread, namespace, user-kind and loading state to their defaults.
	    TalkSGCommonConstants.currenTab = -1;
        TalkSGCommonConstants.currenThreadId = null;
        TalkSGCommonConstants.tabIndex = null;
        TalkSGCommonConstants.cid = null;
        TalkSGCommonConstants.sharedText = null;
        TalkSGCommonConstants.sharedImage = null;
        TalkSGCommonConstants.enNsId = null;
        if (TalkSGCommonConstants.enNs!=null){
            TalkSGCommonConstants.enNs = null;
        }
        TalkSGCommonConstants.threadType = -1;

        TalkSGCommonConstants.unreadCountMap = null;

        TalkSGCommonConstants.enterpriseUser = false;
        TalkSGCommonConstants.personalUser = false;

        TalkSGCommonConstants.isInitializing=false;
        TalkSGCommonConstants.isContactLoading = false;
        TalkSGCommonConstants.enLinkedContactLoading = false;

        // Releasing the three locks here lets the next holder acquire them even if a previous
        // holder never released.
        releaseLock(getUnackLock, "unack");
        releaseLock(enSyncLock, "en_sync");
        releaseLock(gcmLock , "gcm");

        TalkSGUtil.d("!!!!updateCurrentNs clearInitialConstant!!!!");
    }

    public static void releaseLock(Semaphore lock, String resourceDesp) {
        // Releases only when no permit is free, so a lock that is already free stays at one permit
        // instead of climbing to two. Exceptions are logged, not thrown.
        if (lock != null) {
            TalkSGUtil.d("!!!! releaseLock=" + lock.availablePermits() + ", lockType="+resourceDesp);
            try {
                if (lock.availablePermits() == 0) {
                    lock.release();
                }
                TalkSGUtil.d("!!!! lock released=" + lock.availablePermits() + ", "+lock);
            } catch (Exception e) {
                TalkSGUtil.e("Exception when release lock.", e);
            }
        }
    }

    public static LoginHandler startLoginHandler(Context context) {
        // Gets the shared LoginHandler for this context and starts it before returning it.
        final LoginHandler loginHandler = LoginHandler.getInstance(context);

        TalkSGUtil.d("loginHandler.onStart()");

        loginHandler.onStart();
        return loginHandler;
    }

    public static void deleteEverything(Context context) {
        // Deletes enterprise data first, then personal data, the stored user and the colour map.
        deleteEnterprise(context);
        deletePersonal(context);
        deleteUser(context);
        deleteColorMapData(context);
    }

    public static void deleteUser(Context context) {
        UserHelper_ userHelper_ = UserHelper_.getInstance_(context);
        // After the users are deleted, the cache is reloaded from the store.
        userHelper_.deleteAllUser();
        TsCacheHelper_ tsCacheHelper_ = TsCacheHelper_.getInstance_(context);
        tsCacheHelper_.reloadAllCache();
    }

    public static void deleteColorMapData(Context context) {
        ColorMapHelper_ colorMapHelper_ = ColorMapHelper_.getInstance_(context);
        colorMapHelper_.deleteAll();
    }

    public static void deleteEnterprise(Context context) {
        EnContactHelper enContactHelper_ = EnContactHelper_.getInstance_(context);
        EnConversationHelper enConvoHelper_ = EnConversationHelper_.getInstance_(context);
        EnVoteHelper enVoteHelper_ = EnVoteHelper_.getInstance_(context);

        // Conversations and votes are purged before the enterprise contacts.
        enConvoHelper_.purgeAll();
        enVoteHelper_.purgeAll();
        enContactHelper_.purgeAllEnterprises();

    }

    public static void deletePersonal(Context context) {
        ConversationHelper conversationHelper_ = ConversationHelper_.getInstance_(context);
        VoteHelper voteHelper_ = VoteHelper_.getInstance_(context);
        ContactHelper contactHelper_ = ContactHelper_.getInstance_(context);
        ContactEntryHelper_ contactEntryHelper_ = ContactEntryHelper_.getInstance_(context);

        // Conversations, votes, contacts and contact entries are cleared in that order.
        conversationHelper_.removeAllConversations();
        voteHelper_.purgeAll();
        contactHelper_.purgeAll();
        contactEntryHelper_.purgeAll();
    }

    public static void clearMPref(Context context) {
        // Removes the user name, both plain and encrypted forms of the device id and symmetric
        // key, the home tab, the stored contact version and both call tokens. Then clears
        // notification state and every persist sync time.
        TalkSGPref_ pref = new TalkSGPref_(context);
        pref.userName().remove();
        pref.deviceIdentifier().remove();
        pref.deviceIdentifierEn().remove();
        pref.symmetricKey().remove();
        pref.symmetricKeyEn().remove();
        pref.currentHomeTab().remove();
        pref.storedContactVersion().remove();
        pref.rtcToken().remove();
        pref.rongToken().remove();

        clearNoti(context);

        clearPersistTimePref(context);
    }

    public static void showAuthRequiredDialog(Context context, LayoutInflater lInflater, String eid_name) {
        View mView = lInflater.inflate(R.layout.auth_require_dialog, null);
        final TextView myText = (TextView) mView.findViewById(R.id.tv_noti1);
        // The "{namespace}" token in the layout's text is replaced with the namespace name before
        // the popup is shown with an OK button.
        String str = myText.getText().toString().replace("{namespace}", eid_name);
        myText.setText(str);
        createPopupDialogWithCustomView(null, context, mView, true);
    }

    public static boolean needsSetDate(List<ConversationMessage> allMessagesList, int listPosition) {
        // listPosition is one past the message index: the message is at listPosition-1 and its
        // predecessor at listPosition-2. A date header is needed when there is no predecessor or
        // the two timestamps fall on different days. Positions below 1 and empty lists give false.
        boolean needsSet = false;
        if (listPosition < 1) {
            return needsSet;
        }
        if (allMessagesList == null || allMessagesList.isEmpty()) {
            return needsSet;
        }
        ConversationMessage prevMessage = null;

        ConversationMessage curMessage = null;
        if (listPosition-1 <= allMessagesList.size()) {
            curMessage = allMessagesList.get(listPosition-1);
        } else {
            return needsSet;
        }
        if ((listPosition-2)>=0) {
            prevMessage = allMessagesList.get(listPosition-2);
        }
        if (prevMessage != null && curMessage != null) {
            // skip the "get more" item
            if (prevMessage.getType() == 901) {
                // The message before that item is used instead; if none exists, the item itself
                // stays as the predecessor.
                if ((listPosition-3)>=0 && allMessagesList.get(listPosition-3) != null) {
                    prevMessage = allMessagesList.get(listPosition-3);
                }
            }
        }
        if (prevMessage != null && curMessage != null) {
            // Example: a predecessor and a message on different days give true, and the same day
            // gives false.
            needsSet = !DateUtil.isTheSameDay(prevMessage.getTimestamp(), curMessage.getTimestamp());
        } else if (curMessage != null) {
            needsSet = true;
        }
        return needsSet;
    }

    public static void showGCMFailedMessage(Context context) {
        // Title and text are fixed English strings passed to showMessageDialog.
        showMessageDialog(context, "Failed to get GCM id",
                "Failed to get Google Cloud Messaging id. " +
                "Please make sure your device is connected to Internet and restart the application.");
    }



    public static void showInternetDisabledDialog(Context context) {
        showMessageDialog(context, "Internet Disabled", "Please make sure to enable the internet and restart the application.");
    }

    public static AlertDialog showMessageDialog(Context context, String title, final String... strings) {
        // Non-activity contexts get null and no dialog.
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // The new dialog replaces the shared aDialog without dismissing the old one.
                    aDialog = getAlertDialog(context, true, false, true);

                    if (title != null) {
                        aDialog.setTitle(title);
                    }
                    // Each string becomes one line, so ("a", "b") shows "a\nb".
                    aDialog.setMessage(getConcatStringByCollection(Arrays.asList(strings), "\n"));
                    aDialog.setCanceledOnTouchOutside(true);

                    showDialog(context, aDialog);

                }});
            // Returns the shared field right after posting, so off the UI thread the result can
            // still be the previous dialog.
            return aDialog;
        }
        return null;

    }
    
	public static void closeCursor(Cursor c){
		// Null-tolerant close.
		if(c != null)
			c.close();
	}

	public static void deregistration(Context context) {
		// Calls the task's doInBackground directly, so this call blocks the calling thread until
		// it finishes.
		DeregistrationTask_.getInstance_(context).doInBackground();
	}

	public static void doPostDeregistration(Context context, boolean showDialog, String... msgs) {
		PostDeregistrationTask pdrTask_ = PostDeregistrationTask_.getInstance_(context);
		pdrTask_.setShowDialog(showDialog);
		// One message sets only the text, two set the title and then the text, and any other count
		// sets neither.
		if (msgs.length == 1) {
			pdrTask_.setMessage(msgs[0]);
		} else if (msgs.length == 2) {
			pdrTask_.setTitle(msgs[0]);
			pdrTask_.setMessage(msgs[1]);
		}
		pdrTask_.execute();
	}

	public static EnterpriseRecipient getRecipient(List<EnterpriseRecipient> enRecipientList, String currentUserId) {
		// Returns the first contact recipient (corg 0) whose id differs from currentUserId; groups
		// are skipped, and null is returned when none matches.
		if (enRecipientList != null) {
			for (EnterpriseRecipient er : enRecipientList) {
				if (er.getCorg() == 0) {
					if (! currentUserId.equals(er.getContactId())) {
						return er;
					}
				}
			}
		}
		return null;
	}
	
    public static void doContactSync(Context context, Handler... progressNotifyHandlers) {
        TalkSGUtil.d("doContactSync context="+context);
        TalkSGPref_ pref = new TalkSGPref_(context);

        // Nothing happens right after registration. Otherwise a running sync is left alone, a sync
        // that never ran starts a full registration check, and a changed address book starts an
        // incremental sync two seconds later. The first handler, if given, receives an empty
        // message at the end, except on the full-check path.
        boolean newRegister = pref.newRegister().getOr(false);
        /*
         * 如果刚注册，不要触发 doContactSync
         */
        if (!newRegister) {
            boolean isContactChanged = pref.isContactChanged().get();
            long lastSync = pref.lastContactSync().getOr((long)0);
            if (TalkSGCommonConstants.isContactLoading) {
                TalkSGUtil.i("doContactSync skipped isCurrentlySyncing="+TalkSGCommonConstants.isContactLoading);
                TalkSGUtil.i("No contactSyncTask because it's currently running...");
                long curTime = DateUtil.getCurrentTime();
                // A loading flag older than SYNC_TOLERANCE since the last sync is cleared, so a
                // later call can start a new sync; this call does nothing more.
                if (curTime - lastSync > TalkSGConstants.SYNC_TOLERANCE) {
                    TalkSGCommonConstants.isContactLoading = false;
                }
            } else {
                // lastSync is 0 when no sync time was ever stored.
                if (lastSync == 0) {
                    TalkSGUtil.i("doContactSync lastSync="+lastSync);
                    // Proceed with checkReg on all contacts
                    CheckRegRecipHandler checkRegRecipHandler = null;
                    // A CheckRegRecipHandler passed first is used directly; any other first
                    // handler becomes the progress handler of a new one.
                    if (progressNotifyHandlers.length>0 && progressNotifyHandlers[0] instanceof CheckRegRecipHandler) {
                        checkRegRecipHandler = (CheckRegRecipHandler) progressNotifyHandlers[0];
                    } else {
                        checkRegRecipHandler = new CheckRegRecipHandler(context);
                        if (progressNotifyHandlers.length > 0) checkRegRecipHandler.setProgressHandler(progressNotifyHandlers[0]);
                    }
                    ContactLoadingTask contactLoadingTask = ContactLoadingTask_.getInstance_(context);
                    TalkSGUtil.d("contactLoadingTask.getStatus() = "+contactLoadingTask.getStatus());
                    contactLoadingTask.setCheckRegRecipHandler(checkRegRecipHandler);
                    // The return below skips the final progress message; on this path the handler
                    // is only passed to CheckRegRecipHandler.
                    contactLoadingTask.execute();
                    return; // Wait for checkReg finish
                } else if (isContactChanged) {
                    TalkSGUtil.i("doContactSync isContactChanged="+isContactChanged);
                    CheckRegRecipHandler addRegRecipHandler = new CheckRegRecipHandler(context);
                    CheckRegRecipHandler delRegRecipHandler = new CheckRegRecipHandler(context);
                    // Separate handlers track additions and deletions.
                    final ContactSyncTask_ contactSyncTask = ContactSyncTask_.getInstance_(context);
                    contactSyncTask.setAddRecipHandler(addRegRecipHandler);
                    contactSyncTask.setDelRecipHandler(delRegRecipHandler);
                    // As in the initial check, the first handler also hears when each check has finished.
                    if (progressNotifyHandlers.length > 0) {
                        addRegRecipHandler.setProgressHandler(progressNotifyHandlers[0]);
                        delRegRecipHandler.setProgressHandler(progressNotifyHandlers[0]);
                    }

                    // The sync task runs on the main looper two seconds after this call, not
                    // immediately.
                    final Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactSyncTask.execute();
                        }
                    }, 2000);
                }
            }
            if (progressNotifyHandlers.length>0) {
                // An empty Message with what 0 marks that this call has done its part.
                progressNotifyHandlers[0].sendMessage(new Message());
            }
        } else {
            TalkSGUtil.d("doContactSync context="+context+", skipped because it is just new register.");
        }
    }

	public static void showPendingAlertDialog(Context context) {
		// A dialog is built only when the helper reports something to display, and shown only on a
		// live activity where it is not already showing.
		PendingAlertDialogHelper pendingAlertDialogHelper = PendingAlertDialogHelper_.getInstance_(context);
		if (pendingAlertDialogHelper.needsDisplay()) {
            AlertDialog pendingAlertDialog = pendingAlertDialogHelper.createAlertDialog(context);
            if (context instanceof Activity && !((Activity)context).isFinishing() && !pendingAlertDialog.isShowing()) {
				pendingAlertDialog.show();
			}
			
		}
	}

    /**
     * Checks if the trimmed text consists of emojis only and is not longer than maxEmojis * 4 chars
     */
    public static boolean shouldShowBigEmojis(String text, int maxEmojis) {
        // The trimmed text must be 1 to maxEmojis*4 chars long, and the lengths of all emo_regex
        // matches must add up to the trimmed length. Any character outside the class therefore
        // gives false. Example with maxEmojis 3: at most 12 chars pass the length gate.
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        int length = trimmed.length();
        if (length < 1 || length > maxEmojis * 4) {
            return false;
        }
        Matcher matcher = Pattern.compile(emo_regex).matcher(text);
        int emojiLength = 0;
        while (matcher.find()) {
            emojiLength += matcher.group().length();
        }
        return emojiLength == trimmed.length();
    }

    public static boolean isContainNonTokTokContact(List<Contact> contacts) {
        // True when any contact is unregistered; an empty list gives false.
        for (Contact contact : contacts) {
            if (!contact.isRegistered()) {
                return true;
            }
        }
        return false;
    }

    /**
     * finishAffinity needs API 16; it finishes this activity and the ones below it in the same
     * task that share its affinity.
     */
    @TargetApi(16)
    public static void quitApp(Activity activity) {
        activity.finishAffinity();
    }

    /**
     * Collects the contact count of each role from the "_rc_{role}_count" entries of the map
     * @param roles EnRole objects or role names
     * @param countMap Map holding the counts
     */
    public static HashMap<String, Integer> getRoleCount(List<?> roles, Map<String, String> countMap) {
        // Roles may be EnRole objects or plain strings; other types, nulls and empty names are
        // skipped. Each name is looked up as "_rc_<lowercased name>_count" against the map keys,
        // ignoring case. Example: role "Admin" with {"_RC_ADMIN_COUNT": "12"} gives {"Admin": 12},
        // and a role without a key is left out.
        HashMap<String, Integer> roleCount = new HashMap<>();
        if (roles != null && countMap != null) {
            for (Object role : roles) {
                if (role == null) {
                    continue;
                }
                String roleName = null;
                if (role instanceof EnRole) {
                    roleName = ((EnRole) role).getRole();
                } else if (role instanceof String) {
                    roleName = (String) role;
                }
                if (roleName != null && !roleName.isEmpty()) {
                    findCount(roleName, countMap, roleCount);
                }
            }
        }
        return roleCount;
    }

    private static void findCount(String roleName, Map<String, String> countMap, HashMap<String, Integer> roleCount) {
        // Linear scan comparing lowercased keys, one pass over countMap per role; a non-numeric
        // value throws NumberFormatException.
        String countKey = "_rc_" + roleName.toLowerCase() + "_count";
        String value = null;
        for (Map.Entry<String, String> entry : countMap.entrySet()) {
            if (entry.getKey().toLowerCase().equals(countKey)) {
                value = entry.getValue();
                break;
            }
        }
        if (value != null) {
            roleCount.put(roleName, Integer.parseInt(value));
            i("key = " + roleName + ", value = " + value);
        }
    }

    public static int findTotalContactsCountByRoles(Set<String> roles, Map<String, String> countMap) {
        // Sums the counts of the given roles only; roles must be non-null because it is copied
        // into a new list.
        int total = 0;
        if (countMap != null) {
            for (Map.Entry<String, Integer> entry : getRoleCount(new ArrayList<>(roles), countMap).entrySet()) {
                total += entry.getValue();
            }
        }
        return total;
    }

    public static int findTotalContactsCount(Map<String, String> countMap) {
        // Sums every "_rc_..._count" entry regardless of role, matching prefix and suffix without
        // regard to case; a non-numeric value throws NumberFormatException.
        int total = 0;
        if (countMap != null) {
            for (Map.Entry<String, String> entry : countMap.entrySet()) {
                String key = entry.getKey();
                if (key != null && !key.isEmpty()) {
                    String lowerKey = key.toLowerCase();
                    if (lowerKey.startsWith("_rc_") && lowerKey.endsWith("_count")) {
                        total += Integer.parseInt(entry.getValue());
                    }
                }
            }
        }
        return total;
    }

    /**
     * @return {total contacts, contact recipients, group recipients}
     */
    public static int[] getRecipsCount(List<EnterpriseRecipient> enRecips) {
        // A contact adds 1 to the total and 1 to the contact count. A group adds its total contact
        // count to the total and 1 to the group count. Example: two contacts and a group of 10
        // give {12, 2, 1}; other corg values are not counted.
        int[] counts = {0, 0, 0};
        if (enRecips != null && !enRecips.isEmpty()) {
            for (EnterpriseRecipient rcp : enRecips) {
                int corg = rcp.getCorg();
                if (corg == 0) {
                    counts[0]++;
                    counts[1]++;
                } else if (corg == 1) {
                    counts[0] += rcp.getGroupDuo().getTotalContactCount();
                    counts[2]++;
                }
            }
        }
        return counts;
    }

    public static void postToastMessage(final Context context, final String text, final int duration) {
        // Dropped silently for null, non-activity or finishing contexts and when the app is not in
        // the foreground.
        if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()
                || !isAppOnForeground(context)) {
            return;
        }
        // Posted to the main looper, so callers on any thread may use it; the toast uses the
        // application context.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, duration).show();
            }
        });
    }

    public static void copyToClipboard(Context context, String text) {
        // Before API 11 only the text-only clipboard service exists; the toast is attempted in
        // both cases.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            d("Old android api OnLongClick copied to clipboard: " + text);
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            copyToClipBoardHigherVersion(context, text);
        }
        postToastMessage(context, "Text copied", Toast.LENGTH_SHORT);
    }

    @TargetApi(11)
    private static void copyToClipBoardHigherVersion(Context context, String text) {
        d("New android api OnLongClick copied to clipboard: " + text);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Stored as a plain-text clip labelled "Copied Text".
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", text));
    }

    public static void hideSoftKeyboard(final Activity activity) {
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, normally the UI thread. Focus is checked when the 100 ms delay ends, not
        // at call time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        }, 100);
    }

    public static void receiveMyRequestNoti(Context context, String dialogMsg) {
        TalkSGPref_ pref = new TalkSGPref_(context);
        // The counter is read and written back incremented by one.
        int notifiedCount = pref.myReqNotiCount().getOr(0);
        ((TalkSGPref_.TalkSGPrefEditor_)pref.edit().myReqNotiCount().put(notifiedCount+1)).apply();
        NotiToken token = new NotiToken();
        token.setType(NotiToken.NOTI_TYPE.OUT_SUB_REQUEST);
        // The token reaches EventBus subscribers whether or not the app is in the foreground.
        EventBus.getDefault().post(token);
        // The dialog uses the context saved by appLoadToForeground, not the caller's context.
        if (TalkSGCommonConstants.isAppOnForeground && TalkSGCommonConstants.cContext != null) {
            EnReqNotiUpdateTask_.getInstance_(context).execute();
            showMyRequestDialog(TalkSGCommonConstants.cContext, dialogMsg);
        }
    }

    public static void clearNoti(Context context) {
	    // Removes the launcher badge count and the two stored notification values.
	    ShortcutBadger.removeCount(context);
        TalkSGPref_ pref = new TalkSGPref_(context);
        pref.pendingNoti().remove();
        pref.badgeCount().remove();
    }

    public static void doGC() {
        // Only a request to the VM; a collection is not guaranteed.
        System.gc();
    }

    public static String getFileNameForKey(String key) {
        String toReturn = key.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
        return toReturn;
    }

    /**
     * Makes file name valid by replacing some characters
     * @param mediaPath Path to save
     * @param key Key to use for modifying name
     * @return Returns the file to save to
     */
    public static File getFileForKey(String mediaPath, String key) {
        // The file is only named, not created. Any exception, such as a null key, is printed and
        // turns into null.
        try {
            String lsFileName = getFileNameForKey(key);
            File lsaveFile = new File(mediaPath + "/" + lsFileName);
            return lsaveFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getMaxAttachPicCount(Context context) {
        // Picks the attachment limit from one of two integer resources, split at API 12.
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return context.getResources().getInteger(R.integer.max_images_count);
        } else {
            return context.getResources().getInteger(R.integer.max_images_count_low_api);
        }
    }

    public static UpdateDeviceMessage getUpdateDeviceMsg(Context context, String gcmRegistrationId, boolean justChecking) {
        // OS is written as "release(sdk)", e.g. "10(29)". With justChecking true and both OS and
        // model equal to the stored values, null signals that nothing changed; the manufacturer is
        // not compared. Otherwise a message with all four fields is returned.
        String deviceModel = android.os.Build.MODEL;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        String deviceOS = android.os.Build.VERSION.RELEASE + "(" + sdkVersion + ")";
        String deviceManu = android.os.Build.MANUFACTURER;

        TalkSGPref_ pref = new TalkSGPref_(context);
        // if device infos same, just return;
        if (justChecking
                && deviceOS.equals(pref.deviceType().getOr(null))
                && deviceModel.equals(pref.model().getOr(null))) {
            d("Device info not change.");
            return null;
        } else {
            d("Device info changed or forceUpdate=" + !justChecking);
        }

        UpdateDeviceMessage message = new UpdateDeviceMessage();
        message.setDeviceType(deviceOS);
        message.setModel(deviceModel);
        message.setDeviceToken(gcmRegistrationId);
        message.setManu(deviceManu);
        return message;
    }

    public static void updateDeviceInfoPref(Context context, String deviceOS, String deviceModel, String gcmRegistrationId, long nowTs) {
            // Each argument is saved only when given: a non-null string, or a nowTs above 0. A new
            // registration id also clears newGcmRegistrationId. lastDeviceInfoCheck is always set
            // to now, and updateDeviceDaily compares against it.
            TalkSGPref_ pref = new TalkSGPref_(context);
            if (deviceOS != null) {
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().deviceType().put(deviceOS)).apply();
            }
            if (deviceModel != null) {
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().model().put(deviceModel)).apply();
            }
            if (gcmRegistrationId != null) {
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().gcmRegistrationId().put(gcmRegistrationId)).apply();
                pref.newGcmRegistrationId().remove();
            }
            if (nowTs > 0) {
                ((TalkSGPref_.TalkSGPrefEditor_)pref.edit().lastGcmRegistration().put(nowTs)).apply();
            }
            ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().lastDeviceInfoCheck().put(System.currentTimeMillis())).apply();
    }

    public static LinearLayout getSeperator(Context context, int height) {
        // An empty layout whose minimum height, in pixels, forms the gap.
        LinearLayout ll = new LinearLayout(context);
        ll.setMinimumHeight(height);
        return ll;
    }

    public static String getEnContactName(EnContact enContact, EnGCLink enContactGcLink) {
        // The link's label wins when it is non-empty, and otherwise the contact name is used;
        // enContactGcLink must be non-null.
        String contactName = null;
        if (enContactGcLink.getLname() == null || enContactGcLink.getLname().isEmpty()) {
            contactName = enContact.getName();
        } else {
            contactName = enContactGcLink.getLname();
        }
        return contactName;
    }

    public static void alignDialogTitleCenter(final Context context, final AlertDialog alertDialog) {
        // The platform title view is found by its resource name. findViewById finds it only once
        // the dialog's content exists, so showCustomViewDialog calls this after showing; a missing
        // view is skipped.
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView dialogTitle = (TextView) alertDialog.findViewById(titleId);
        if (dialogTitle != null) {
            dialogTitle.setTextColor(Color.BLACK);
            dialogTitle.setTypeface(null, Typeface.BOLD);
            dialogTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public static void scrollToTop(final ScrollView scrollView) {
        // Runs 50 ms later on the calling thread's looper, then scrolls to the top with both
        // fullScroll and pageScroll.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                scrollView.pageScroll(ScrollView.FOCUS_UP);
            }
        }, 50);
    }
    
    public static void showMyRequestDialog(final Context context, String notifMsg) {
        // Ignored unless the context is a live activity.
        if (context == null || ! (context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(notifMsg);
        // The neutral button opens the requests screen with type 1, and OK only dismisses.
        builder.setNeutralButton(context.getString(R.string.lbl_view_my_requests), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = EnMyRequestsActivity_
                        .intent(context)
                        .type(1)
                        .get();
                context.startActivity(intent);
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    public static void showCustomViewDialog(Context context, final AlertDialog aDialog, String title, View customView,
                                            String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // ""+title turns a null title into the text "null".
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(""+title);
        builder.setView(customView);
        // A button is added only when its text is given; a missing listener falls back to a plain
        // dismiss.
        if (positiveText != null) {
            if (positiveListener == null) {
                positiveListener = getDialogOnClickDefaultHandler();
            }
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            if (negativeListener == null) {
                negativeListener = getDialogOnClickDefaultHandler();
            }
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // Just in case
        TalkSGUtil.dismissAlertDialog(aDialog);
        // The given dialog is dismissed first; the new one is shown and then has its title
        // centred.
        android.app.AlertDialog pendingAlertDialog = builder.create();
        TalkSGUtil.showDialog(context, pendingAlertDialog);
        TalkSGUtil.alignDialogTitleCenter(context, pendingAlertDialog);
    }

    private static android.content.DialogInterface.OnClickListener getDialogOnClickDefaultHandler() {
        // Used by both optional buttons when no listener is supplied.
        return new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
    }

    public static LinearLayout getInnerComponent(Context context, String groupName, String convoName, int maxLines, boolean hasUnread) {
        // Builds a bold summary line for groupName beside convoName. convoName is red when there
        // are unread messages and blue otherwise, and both lines ellipsize after maxLines.
        LinearLayout subLayout = new LinearLayout(context);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        String title = TokTokPropMgr.getMessage(context, R.string.lbl_new_msg_summary, new String[]{groupName});
        TextView bullet = new TextView(context);
        bullet.setText(title);
        bullet.setTypeface(null, Typeface.BOLD);
        bullet.setPadding(5, 5, 5, 5);
        bullet.setEllipsize(TextUtils.TruncateAt.END);
        bullet.setMaxLines(maxLines);
        bullet.setGravity(Gravity.CENTER_HORIZONTAL);

        subLayout.addView(bullet);
        TextView content = new TextView(context);
        content.setPadding(5, 5, 5, 5);
        content.setEllipsize(TextUtils.TruncateAt.END);
        content.setMaxLines(maxLines);
        int color = context.getResources().getColor(R.color.toktok_blue);
        if (hasUnread) {
            color = context.getResources().getColor(R.color.red);
        }
        content.setTextColor(color);
        content.setText(convoName);
        subLayout.addView(content);
        return subLayout;
    }

    public static TextView getInnerTextView(Context context, String message) {
        // Centred message text with horizontal padding.
        TextView tmpTV = new TextView(context);
        tmpTV.setPadding(10, 5, 10, 5);
        tmpTV.setGravity(Gravity.CENTER_HORIZONTAL);
        tmpTV.setText(message);
        return tmpTV;
    }

    public static android.app.AlertDialog showReplyModeDialog(
            final Context context,
            final Activity caller,
            android.app.AlertDialog aDialog,
            final EnSelectOptionItemAdapter replyModeAdaptor
            ) {

        // Just in case
        if (aDialog != null) {
            aDialog = (android.app.AlertDialog) dismissAlertDialog(aDialog);
        }

        // The parameter is reassigned locally, so callers must keep the returned dialog; the
        // previous one is only dismissed.
        aDialog = new android.app.AlertDialog.Builder(context)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        arg0.dismiss();
                    }
                })
                .create();
        // The adapter gets the caller activity, the reply-mode picker type and the en_reply_modes
        // items before the ListView is attached.
        replyModeAdaptor.setActivity(caller);
        replyModeAdaptor.setType(AbstractPickerAdapter.PICKER_TYPE.REPLY_MODE_PICKER);
        replyModeAdaptor.setData(Arrays.asList(context.getResources().getStringArray(R.array.en_reply_modes)));

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setPadding(5, 10, 5, 10);
        TextView tmpTV = new TextView(context);
        tmpTV.setText(context.getResources().getString(R.string.reply_mode_title));
        tmpTV.setTextColor(context.getResources().getColor(R.color.dark_grey));
        tmpTV.setPadding(0, 10, 0, 10);
        tmpTV.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(tmpTV);
        ListView listView = new ListView(context);
        listView.setAdapter(replyModeAdaptor);
        replyModeAdaptor.notifyDataSetChanged();
        ll.addView(listView);
        aDialog.setView(ll);
        aDialog.setCanceledOnTouchOutside(true);
        aDialog.show();
        return aDialog;
    }
    
    public static android.app.AlertDialog showDefaultReplyModeDialog(
            final Context context,
            final Activity caller,
            android.app.AlertDialog aDialog,
            final EnSelectOptionItemAdapter replyModeAdaptor
            ) {

        // Just in case
        if (aDialog != null) {
            aDialog = (android.app.AlertDialog) dismissAlertDialog(aDialog);
        }
        // Marks the adapter as choosing the default reply mode before it is filled. Unlike
        // showReplyModeDialog, this dialog cannot be cancelled by back key or outside touch.
        replyModeAdaptor.setDefaultReplyModePref(true);

        aDialog = new android.app.AlertDialog.Builder(context)
                .setCancelable(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        arg0.dismiss();
                    }
                })
                .setTitle(R.string.lbl_default_reply_mode)
                .create();
        replyModeAdaptor.setActivity(caller);
        replyModeAdaptor.setType(AbstractPickerAdapter.PICKER_TYPE.REPLY_MODE_PICKER);
        replyModeAdaptor.setData(Arrays.asList(context.getResources().getStringArray(R.array.en_reply_modes)));

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setPadding(5, 10, 5, 10);
        TextView tmpTV = new TextView(context);
        tmpTV.setText(context.getResources().getString(R.string.default_reply_mode_title));
        tmpTV.setTextColor(context.getResources().getColor(R.color.dark_grey));
        tmpTV.setPadding(0, 10, 0, 10);
        tmpTV.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(tmpTV);
        ListView listView = new ListView(context);
        listView.setAdapter(replyModeAdaptor);
        replyModeAdaptor.notifyDataSetChanged();
        ll.addView(listView);
        aDialog.setView(ll);
        aDialog.setCanceledOnTouchOutside(false);
        aDialog.show();
        return aDialog;
    }

    public static String getReplyModeItemLabel(Context context, int mode) {
        // Each en_reply_modes item has the form "id:...:label"; field 0 is parsed as an int and
        // field 2 is the label. Example: "2:x:Reply all" with mode 2 gives "Reply all", and
        // unknown modes give "". Unlike getReplyModeInfoById, the split has no limit, so a label
        // containing ':' is cut at its first colon.
        String label = "";
        String[] modeItems = context.getResources().getStringArray(R.array.en_reply_modes);
        for (String modeItem : modeItems) {
            String[] modeItemValues = modeItem.split(":");
            int itemId = Integer.parseInt(modeItemValues[0]);
            if (mode == itemId) {
                label = modeItemValues[2];
                break;
            }
        }
        return label;
    }

    public static boolean isOne2OneChat(Context context, String eid, List<EnterpriseRecipient> thRecips, String me, String other) {
        // Every recipient must be a contact, and those other than me must all share one id, with
        // at least one present. So [me, X, X] is true, while [me, X, Y] and [me, me] are false. A
        // given other fixes that id in advance, and any group returns false at once.
        if (thRecips != null && thRecips.size()>0) {
            int meMatch = 0;
            int othMatch = 0;
            for (EnterpriseRecipient enterpriseRecipient : thRecips) {
                if (enterpriseRecipient.getCorg() != 0) {
                    return false;
                }
                if (me.equals(enterpriseRecipient.getContactId())) {
                    meMatch++;
                } else {
                    if (other == null) {
                        other = enterpriseRecipient.getContactId();
                    } else if (!other.equals(enterpriseRecipient.getContactId())) {
                        return false;
                    }
                    othMatch++;
                }
            }
            if ((othMatch>0) && ((meMatch+othMatch) == thRecips.size())) {
                return true;
            }
        }
        return false;
    }

    public static void actionAfterAppUpgrade(Context context) {
		Log.d("LOG", "Tok-Tok! was upgraded.");
		d("Tok-Tok! was upgraded.");

		// The device token is synced only when a user is stored.
		if (UserHelper_.getInstance_(context).getUser() != null) {
			TokTokUtil_.getInstance_(context)
					.syncGCMDeviceToken(context);
		}
	}

    public static String generateUserDetail(Context context) {
        // No cached user gives "". Otherwise the text has "Name: <name>: <mobile>" and one
        // "<namespace> - <my name>" line per namespace, falling back to my id when the contact is
        // missing. It ends with OS, phone model and app version.
        User currentUser = TsCacheHelper_.getInstance_(context).getUser();
        if (currentUser == null) {
            return "";
        }

        StringBuilder infoBld = new StringBuilder();
        infoBld.append("Name");
        infoBld.append(": ");
        infoBld.append(currentUser.getName());
        infoBld.append(": ");
        infoBld.append(currentUser.getMobile());
        infoBld.append("\n");
        Map<String, EnNameSpace> enNsMap = TsCacheHelper_.getInstance_(context)
			.getEnterpriseNamespaces(false);

    	if (enNsMap != null && enNsMap.size() > 0) {
            EnContactHelper enContactHelper_ = EnContactHelper_.getInstance_(context);
    		for (EnNameSpace ens : enNsMap.values()) {
    			if (ens != null) {
    				String myId = ens.getMyId();
    				EnContact myEnc = enContactHelper_.getEnContact(ens.getNsId(), myId);
    				infoBld.append(ens.getName());
					infoBld.append(" - ");
					infoBld.append(((myEnc == null) ? myId : myEnc.getName()));
					infoBld.append("\n");
				}
    		}
    	}

        /*** deviceOS, deviceModel, appVersion ***/
        UpdateDeviceMessage msg = getUpdateDeviceMsg(context, "", false);
        // device os and model
        if (msg != null) {
            // getUpdateDeviceMsg with justChecking false never returns null, so these lines are
            // always written.
            infoBld.append("OS");
            infoBld.append(": ");
            infoBld.append(msg.getDeviceType());
            infoBld.append("\n");
            infoBld.append("Phone Model");
            infoBld.append(": ");
            infoBld.append(msg.getModel());
            infoBld.append("\n");
        }

		// App Version
        infoBld.append("App Ver");
		infoBld.append(": ");
		infoBld.append(getVersion(context));

        return infoBld.toString();
    }

    public static String getVersion(Context context) {
		// The result is VALUE_VERSION formatted with the version name.
		String version_name = context.getResources().getString(R.string.VERSION_NAME);

		String newIn = "New  in " + String.format(
				context.getResources().getString(R.string.APP_VERSION),
				version_name
		);

		return String.format(
				context.getResources().getString(R.string.VALUE_VERSION),
				version_name
		);
	}

    /**
     * Checks if date is more than one week after baseDate
     */
    public static boolean isExpired(Date date, Date baseDate) {
        // Strictly more than 604,800,000 ms, seven days of 86,400,000 ms; a date before baseDate
        // gives a negative diff and false.
        long diff = date.getTime() - baseDate.getTime();

        return (diff>(1000*60*60*24*7));
    }

    @Deprecated
    public static synchronized void doEnSync(final Context context, final String eId, String lastSyncTime_, long netOn, long netOff, int msgCount, Map<String,Object> bson) {
    }

    public static void sendScanMediaFileIntent(Context context, File targetFile) {
        // The media scanner broadcast is sent only for an existing file.
        if (targetFile != null && targetFile.exists()) {
            //相册刷新图片
            Intent scannerIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri contentUri = Uri.fromFile(targetFile);
            scannerIntent.setData(contentUri);
            context.sendBroadcast(scannerIntent);
        }
    }

    public static void deleteFile(File targetFile) {
        // Failure and success are only logged; the caller gets no result.
        if (targetFile == null || !targetFile.exists()) {
            TalkSGUtil.e("deleteFile invalid file!");
        } else if (!targetFile.delete()) {
            TalkSGUtil.e("deleteFile error!");
        } else {
            TalkSGUtil.i("deleteFile successfully: " + targetFile.getAbsolutePath());
        }
    }

    public static boolean isPersonal() {
        // No namespace, or the "Personal" namespace, counts as personal mode.
        boolean isPersonal = (TalkSGCommonConstants.enNsId == null
					|| "Personal".equals(TalkSGCommonConstants.enNsId));
        d("isPersonal: " + isPersonal);
        return isPersonal;
    }

    public static String[] getReplyModeInfoById(Context context, String modeId) {
        // split with limit 3 keeps any further colons inside the label, so the array is {id,
        // second field, label}; null when no id matches.
        String[] modeItems = context.getResources().getStringArray(R.array.en_reply_modes);
        for (String modeItem : modeItems) {
            String[] modeItemValues = modeItem.split(":", 3);
            if (modeItemValues[0].equals(String.valueOf(modeId))) {
                return modeItemValues;
            }
        }
        return null;
    }

    public static void startAlarm(Context context) {
        // The existing alarm is cancelled first so only one repeating alarm stays registered.
        cancelAlarm(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        int wakeupInterval = new TalkSGPref_(context).wakeupInterval().getOr(0);
        // interval in minutes, 15 by default
        int interval = wakeupInterval == 0 ? 15 : wakeupInterval;
        // The interval comes from preferences in minutes, and is 15 when unset or 0. The first
        // alarm fires a random 60 to interval*60 seconds after now and then repeats inexactly
        // every interval. Example: 15 minutes gives a first delay of 60 to 900 s and a 900,000 ms
        // period. An interval of 1 makes min equal max, and getRandomNumberInRange throws.
        long now = SystemClock.elapsedRealtime();
        int intervalSec = interval * 60;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                now + getRandomNumberInRange(60, intervalSec) * 1000, intervalSec * 1000, alarmIntent);
        d("Alarm Set");
    }

    public static int getRandomNumberInRange(int min, int max) {
        // Both ends are inclusive, so (60, 900) can return 60 or 900; min equal to or above max
        // throws IllegalArgumentException.
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        int number = new Random().nextInt((max - min) + 1) + min;
        d("Alarm getRandomNumberInRange " + number);
        return number;
    }

    private static void cancelAlarm(Context context) {
        // The same request code and intent identify the same PendingIntent that startAlarm
        // registered, so cancel removes it.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
        d("Alarm Canceled");
    }

    public static boolean isMobileNetworkAvailable(Context context) {
        // True only for an available mobile-data network; Wi-Fi gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    private static void sendSMS(Context context, @NonNull List<String> recipientList, String message) {
        // List.toString with its brackets cut off joins the numbers, so ["1", "2"] gives "smsto:1,
        // 2". The message goes into "sms_body", and the intent is started only if some app handles
        // it.
        if (recipientList.size() <= 0) {
            return;
        }
        String recipientsStr = recipientList.toString();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipientsStr.substring(1, recipientsStr.length() - 1)));
        intent.putExtra("sms_body", message);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            TalkSGUtil.e("No suitable system app for sending sms.");
        }
    }

    public static void sendSMSForPersonal(final Context context, final List<String> unRegNumberList, final String msg) {
        // An empty message or no numbers do nothing; otherwise sending starts 1 s later on the
        // calling thread's looper.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (unRegNumberList != null && unRegNumberList.size() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendSMS(context, unRegNumberList, msg);
                }
            }, 1000);
        }
    }

    public static void appendPrefKey(Context context, String dataKey) {
        // Appends the current time in ms to the stored comma list for the key. For the two
        // disabled keys, the latest time is also saved separately, and then both lists are
        // reported. Unknown keys read "" and write nothing, but a report is still sent.
        String currentTime = System.currentTimeMillis() + "";
        StringBuilder oldValue = new StringBuilder(getPrefValueByKey(context, dataKey));
        if (oldValue.length() == 0) {
            oldValue.append(currentTime);
        } else {
            oldValue.append(",");
            oldValue.append(currentTime);
        }

        TalkSGUtil.d(dataKey + "=" + oldValue.toString());

        applyPrefKey(context, dataKey, oldValue.toString());

        if (dataKey.equalsIgnoreCase("disabled_data")) {
            applyPrefKey(context, "disabled_data_latest", currentTime);
        }

        if (dataKey.equalsIgnoreCase("disabled_notif")) {
            applyPrefKey(context, "disabled_notif_latest", currentTime);
        }

        reportIssue(context);
    }

    public static String getPrefValueByKey(Context context, String dataKey) {
        String oldValue = "";
        TalkSGPref_ pref = new TalkSGPref_(context);

        // Only these four keys are known; any other key returns "".
        switch (dataKey) {
            case "disabled_data":
                oldValue = pref.disabledData().getOr("");
                break;
            case "disabled_data_latest":
                oldValue = pref.disabled_data_latest().getOr("");
                break;
            case "disabled_notif":
                oldValue = pref.disabledNotif().getOr("");
                break;
            case "disabled_notif_latest":
                oldValue = pref.disabled_notif_latest().getOr("");
                break;
        }

        return oldValue;
    }

    public static void applyPrefKey(Context context, String dataKey, String value) {
        TalkSGPref_ pref = new TalkSGPref_(context);

        // Unknown keys write nothing.
        switch (dataKey) {
            case "disabled_data":
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().disabledData().put(value)).apply();
                break;
            case "disabled_data_latest":
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().disabled_data_latest().put(value)).apply();
                break;
            case "disabled_notif":
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().disabledNotif().put(value)).apply();
                break;
            case "disabled_notif_latest":
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().disabled_notif_latest().put(value)).apply();
                break;
        }
    }

    public static void removeDisabledKey(Context context, String dataKey) {
        TalkSGPref_ pref = new TalkSGPref_(context);

        // Only the two history lists are removed; the *_latest values are kept.
        switch (dataKey) {
            case "disabled_data":
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().disabledData().remove()).apply();
                break;
            case "disabled_notif":
                ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().disabledNotif().remove()).apply();
                break;
        }
    }

    public static void removeAllDisabledKey(Context context) {
        // Removes both history lists and keeps the *_latest values.
        TalkSGPref_ pref = new TalkSGPref_(context);
        ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().disabledData().remove()).apply();
        ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().disabledNotif().remove()).apply();
    }

    public static void reportIssue(Context context) {
        if (context == null) return;

        // Sends the current disabled_data and disabled_notif histories through the messaging
        // engine.
        ReportIssueMessage message = new ReportIssueMessage();
        message.getIssueMap().put("disabled_data", getPrefValueByKey(context, "disabled_data"));
        message.getIssueMap().put("disabled_notif", getPrefValueByKey(context, "disabled_notif"));

        MessagingEngine_.getInstance_(context).addMessage(message, new ReportIssueHandler(context));
    }

    public static void showNotifDialog(final Context context, final String notifMsg, final String notifUrl) {
        if (TextUtils.isEmpty(notifMsg)) {
            TalkSGUtil.i("showNotifDialog notifMsg is Empty.");
            return;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(notifMsg)
                .setNegativeButton(android.R.string.cancel
                        , new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        // The "More information" button is added only for a non-empty URL and opens it in
        // SimpleWebActivity.
        if(notifUrl != null && notifUrl.length()>0) {
            builder.setPositiveButton("More information"
                    , new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = SimpleWebActivity_
                                    .intent(context)
                                    .url(notifUrl)
                                    .get();
                            context.startActivity(intent);
                        }
                    });
        }
        TalkSGUtil.showDialog(context, builder.create());
    }

    public static String safeReadRecord(Context context) {
        // Any IOException while reading the log file gives "".
        File logFile = getRecordFile(context);
        String rtnString = "";
        try {
            rtnString = readRecord(logFile);
        } catch (IOException e) {
            TalkSGUtil.e("read Record exception. " + e);
        }
        return rtnString;
    }

    public static void safeWriteRecord(Context context, String body) {
        // The whole log is read, one timestamped line appended, and only the last 9000 characters
        // kept before the file is rewritten. Example: 9050 chars after appending drop the first
        // 50, which may cut the oldest line in the middle.
        File logFile = getRecordFile(context);
        String rtnString = safeReadRecord(context);
        rtnString += generateLog(body);
        int max_byte = 9000;
        if (rtnString.length() > max_byte) {
            int len = rtnString.length();
            rtnString = rtnString.substring(len - max_byte, len);
        }
        try {
            writeRecord(rtnString, logFile);
        } catch (IOException e) {
            TalkSGUtil.e("write Record exception. " + e);
        }
    }

    private static File getRecordFile(Context context) {
        String recordFileName = "push_log";
        // Created on demand in the app's private files directory.
        File logFile = new File(context.getFilesDir(), recordFileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logFile;
    }

    private static String generateLog(String body) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
        String date = sdf.format(new Date(System.currentTimeMillis()));
        return date + "\t" + body + "\t\n";
    }

    private static void writeRecord(String record, File target) throws IOException {
        if (target == null) {
            d("Target file NullPointerException.");
            return;
        }

        if (!target.exists() && !target.createNewFile()) {
            d("create Record file error!");
        }


        // FileWriter without append replaces the whole file with record.
        FileWriter fileWriter = new FileWriter(target);
        fileWriter.write(record);
        fileWriter.flush();
        fileWriter.close();
    }

    private static String readRecord(File target) throws IOException {
        if (target == null || !target.exists()) {
            d("Target file NullPointerException.");
            return "";
        }

        StringBuilder record = new StringBuilder();

        BufferedReader fileReader = new BufferedReader(new FileReader(target));
        String readline;
        // readLine drops line terminators and each line gets "\n" back, so "\r\n" endings come
        // back as "\n".
        while ((readline = fileReader.readLine()) != null) {
            record.append(readline);
            record.append("\n");
        }
        fileReader.close();
        return record.toString();
    }

    public static void restartService(final Context context) {
        // Reloads shared resources and turns Firebase Messaging auto-init back on.
        initResources(context);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    private static void initResources(Context context) {
        d("Start TalkSGUtil.initResources(context=" + context);

        // Opens the writable database first, then sets the ResourceMap context, reloads the cache
        // and loads the audio resources.
        DatabaseHelper_.getInstance_(context).getWritableDatabase();

        ResourceMap.getInstance().setContext(context);
        TsCacheHelper_.getInstance_(context).reloadAllCache();

        // Ensure audio resources are loaded
        MediaPlayerHelper_.getInstance_(context).load();

        d("Done TalkSGUtil.initResources(context=" + context);
    }

    public static boolean isMyServiceRunning(Context context) {
        TalkSGUtil.i("TalkSGReceiverService isMyServiceRunning");

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches a running service by the generated class name; Integer.MAX_VALUE asks for every
        // running service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("hello.talksg.core.TalkSGReceiverService_".equals(service.service.getClassName())) {
                TalkSGUtil.i("TalkSGReceiverService isMyServiceRunning=true");
                return true;
            }
        }

        TalkSGUtil.i("TalkSGReceiverService isMyServiceRunning=false");
        return false;
    }

    public static void reportIssue(Context context, String issueKey, String issueValue) {
        if (context == null) return;

        ReportIssueMessage message = new ReportIssueMessage();
        // Reports a single key/value issue through the messaging engine.
        message.getIssueMap().put(issueKey, issueValue);

        MessagingEngine_.getInstance_(context).addMessage(message, new ReportIssueHandler(context));
    }

    public static void updateLastNgTime(Context context) {
        // Stored as a decimal string of ms, not as a long.
        long currentTime = System.currentTimeMillis();
        TalkSGPref_ pref = new TalkSGPref_(context);
        ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().last_ng_time().put(String.valueOf(currentTime))).apply();
    }

    public static void updateDontShowNg(Context context, boolean dontShow) {
        TalkSGPref_ pref = new TalkSGPref_(context);
        ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().dont_show_ng().put(dontShow)).apply();
    }

    public static boolean getPrefBoolValue(Context context, String dataKey) {
        TalkSGPref_ pref = new TalkSGPref_(context);

        // Only these two keys are known; others give false.
        switch (dataKey) {
            case "dont_show_ng":
                return pref.dont_show_ng().getOr(false);
            case "pending_ng":
                return pref.pending_ng().getOr(false);
            default:
                return false;
        }
    }

    public static void showMissNotifDialog(final Context context) {
        final TalkSGPref_ pref = new TalkSGPref_(context);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        // "Don't show Again" saves dont_show_ng as true and the neutral button only dismisses. The
        // positive button starts the guide check and reports the device brand.
        builder.setMessage(R.string.msg_miss_notif_prompt)
                .setNegativeButton("Don't show Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().dont_show_ng().put(true)).apply();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Remide Me Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Start the Guide", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NotifGuideHelper_.getInstance_(context).calculateSetupNeed();
                        TalkSGUtil.reportIssue(context, "msg", "notifGuide manu=" + Build.BRAND);
                        dialog.dismiss();
                    }
                });
        TalkSGUtil.showDialog(context, builder.create());
    }

    public static boolean isChinaBrand(String brand) {
        // Case-insensitive match against six fixed brand names; a null brand throws
        // NullPointerException.
        return brand.equalsIgnoreCase("xiaomi")
                || brand.equalsIgnoreCase("letv")
                || brand.equalsIgnoreCase("honor")
                || brand.equalsIgnoreCase("oppo")
                || brand.equalsIgnoreCase("vivo")
                || brand.equalsIgnoreCase("huawei");
    }

    /**
     * Shows the error message of the response, or the given default message, if err_code is not 0
     * @return true if an error dialog was shown
     */
    public static boolean shouldShowErrMsg(Context context, BSONObject respBson, int defaultMsgId) {
        // respBson must hold an Integer "err_code", since a missing one unboxes null and throws. A
        // non-zero code shows err_msg, or the defaultMsgId string when the message is null or
        // empty.
        int errCode = getIntegerValue(respBson, "err_code");
        String errMsg = getStringValue(respBson, "err_msg");
        if (errCode != 0) {
            showSecureDialog(context, (errMsg == null || errMsg.equals(""))
                    ? context.getResources().getString(defaultMsgId) : errMsg);
            return true;
        }
        return false;
    }

    private static String getContactVersion(Context context) {
        // Concatenates the VERSION column of every phone row into one string, so a change in any
        // row changes the result. No rows or no cursor give "", and a failure keeps whatever was
        // read so far.
        String[] projection = {ContactsContract.RawContacts.VERSION};
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);
        String version = "";
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        version = version.concat(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.VERSION)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                TalkSGUtil.e("getContactVersion failed!");
            } finally {
                cursor.close();
            }
        }
        return version;
    }

    public static void tryDoContactSync(final Context context, final Handler... progressNotifyHandlers) {
        // Runs on a new thread and does nothing without READ_CONTACTS, since 0 is
        // PERMISSION_GRANTED. An empty version string also skips everything.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != 0) {
                    TalkSGUtil.i("tryDoContactSync no READ_CONTACTS permission");
                    return;
                }
                TalkSGUtil.i("tryDoContactSync begin.");
                TalkSGPref_ pref = new TalkSGPref_(context);
                String newContactVersion = getContactVersion(context);
                String storedContactVersion = pref.storedContactVersion().getOr("");
                TalkSGUtil.i("newContactVersion: " + newContactVersion + "| storedContactVersion: " + storedContactVersion);
                if (newContactVersion.length() > 0) {
                    // Only a changed version saves the new version, sets isContactChanged and
                    // calls doContactSync, which then runs on this worker thread.
                    if (storedContactVersion.equals(newContactVersion)) {
                        TalkSGUtil.i("No need to update contacts.");
                    } else {
                        TalkSGUtil.i("Start to update contacts: TalkSGUtil.doContactSync(context).");
                        ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().storedContactVersion().put(newContactVersion)).apply();
                        ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().isContactChanged().put(true)).apply();
                        TalkSGUtil.doContactSync(context, progressNotifyHandlers);
                    }
                }
            }
        }).start();
    }

    public static void createNotificationChannel(Context context) {
        // From API 26, creates the "Message" channel at high importance and the "Other" channel at
        // default importance, and deletes the channels with ids "chat" and "notice".
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                TalkSGUtil.e("NotificationManager ask failed!");
                return;
            }
            notificationManager.createNotificationChannel(
                    new NotificationChannel("Message", "Message Notification", NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(
                    new NotificationChannel("Other", "Other Notification", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.deleteNotificationChannel("chat");
            notificationManager.deleteNotificationChannel("notice");
        }
    }

    public static Notification createNotificationForeground(Context context) {
        // Uses the "Other" channel, which createNotificationChannel creates on API 26 and up.
        return new NotificationCompat.Builder(context, "Other")
                .setSmallIcon(R.drawable.app_noti_icon)
                .build();
    }

    public static List<String> getUnregisterNumbers(List<Contact> contacts) {
        // Collects the canonical numbers of unregistered contacts, in list order.
        List<String> numbers = new ArrayList<>();
        for (Contact contact : contacts) {
            if (!contact.isRegistered()) {
                numbers.add(contact.getCanonicalPhone());
            }
        }
        return numbers;
    }

    public static boolean isHelloTechUser(Context context) {
        User user = TsCacheHelper_.getInstance_(context).getUser();
        // enOrgs is a ';'-separated list; any entry that starts with "3," after trimming gives
        // true, e.g. "1,a; 3,b".
        if (user != null && user.getEnOrgs() != null && !user.getEnOrgs().isEmpty()) {
            String[] enOrgs = user.getEnOrgs().split(";");
            for (String enOrg : enOrgs) {
                if (enOrg.trim().startsWith("3,")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateFaceRegisterInfo(Context context, byte[] image) {
        // The cached user must exist; its image is replaced and the user saved.
        User user = TsCacheHelper_.getInstance_(context).getUser();
        user.setImage(image);
        UserHelper_.getInstance_(context).createOrUpdateUser(user);
    }

    public static void showIncomingCallActivity(Context context, String enContactId, String enContactName, String enNsId, String roomId) {
        Log.i(TAG, "showIncomingCallActivity: ====   " + roomId + "   ==  " + enContactName);
        Intent intent = EnCallRTCActivity_.intent(context)
                .enContactId(enContactId)
                .enNsId(enNsId)
                .enContactName(enContactName)
                .room_id(roomId)
                .isIncoming(true)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .get();
        // The call screen starts directly when the app is in the foreground, or on API 28 and
        // below for every manufacturer but one. Otherwise an ongoing high-priority notification on
        // "Message" carries the call intent, and a media sound plays.
        if (isAppOnForeground(context)) {
            context.startActivity(intent);
        } else if (android.os.Build.VERSION.SDK_INT <= 28 && !android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            context.startActivity(intent);
        } else {
            // background activity starts are restricted, show a notification instead
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The fixed id 201 means a newer call notification replaces an older one. The
            // vibration pattern waits 2 s and vibrates 1 s, four times over.
            Notification notification = new NotificationCompat.Builder(context, "Message")
                    .setSmallIcon(R.drawable.app_icon)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentTitle(enContactName)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000})
                    .setContentText("Ongoing Call")
                    .build();
            NotificationManagerCompat.from(context).notify(201, notification);
            ActivityCallback.playMedia(context);
        }
    }

    private static boolean isRTCTokenReady(Context context) {
        TalkSGPref_ pref = new TalkSGPref_(context);
        // Ready means a non-empty stored RTC token.
        return pref.rtcToken().getOr("").length() > 0;
    }

    public static void notifyRTCTokenGetSuccess(Context context) {
        // A local broadcast, delivered only to receivers in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("rc_login_success"));
    }

    public static void invalidateRTCToken(Context context) {
        TalkSGPref_ pref = new TalkSGPref_(context);
        ((TalkSGPref_.TalkSGPrefEditor_)pref.edit().rtcToken().remove()).apply();
    }

    public static String getOutCallChannelId(boolean isIncomingCall, String outSubscriberId) {
        // Both sides of a call build the same id "ns,caller,callee": an incoming call puts the
        // remote subscriber first, and an outgoing one puts me first. Without a current namespace
        // the id is "".
        String channelId = "";
        if (TalkSGCommonConstants.enNs != null) {
            String myId = TalkSGCommonConstants.enNs.getMyId();
            if (isIncomingCall) {
                channelId = String.format("%s,%s,%s", TalkSGCommonConstants.enNsId, outSubscriberId, myId);

            } else {
                channelId = String.format("%s,%s,%s", TalkSGCommonConstants.enNsId, myId, outSubscriberId);
            }
            Log.i(TalkSGUtil.TAG, "getOutCallChannelId: " + channelId);
        }
        return channelId;
    }

    public static void sendRejectBroadcast(Context context, String roomId, String busy) {
        // Rejected and missed calls share the "rtc_callee_reject" action. Receivers tell them
        // apart by the extras: room_id and busy here, caller_id in sendMissCallBroadcast.
        Intent intent = new Intent();
        intent.putExtra("room_id", roomId);
        intent.putExtra("busy", busy);
        intent.setAction("rtc_callee_reject");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendMissCallBroadcast(Context context, String callerId) {
        Intent intent = new Intent();
        intent.putExtra("caller_id", callerId);
        intent.setAction("rtc_callee_reject");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void loadEnSyncPersistThreads(final Context context, final String nsId, final String myId) {
        // Waits 500 ms on the main looper, then reads the database on a new thread; an empty nsId
        // or myId stops there.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Log.i(TalkSGUtil.TAG, "run: nsId = " + nsId + "  " + "myId = " + myId);
                        if (TextUtils.isEmpty(nsId) || TextUtils.isEmpty(myId)) {
                            return;
                        }


                        EnSyncPersistThreadsMessage enSyncPersistThreadsMessage = new EnSyncPersistThreadsMessage();

                        EnConversationHelper enConvoHelper_ = EnConversationHelper_.getInstance_(context);
                        List<EnConversationThread> persistThreadList = enConvoHelper_.getAllPersistenceThreadsByEid(nsId, "id");

                        if (persistThreadList != null && !persistThreadList.isEmpty()) {
                            // Ids are joined with commas and the trailing comma cut, so threads 4
                            // and 7 give "4,7"; no threads give "".
                            StringBuilder cids_ = new StringBuilder();
                            for (EnConversationThread persistThread : persistThreadList) {
                                cids_.append(persistThread.getId()).append(",");
                            }
                            String cids = cids_.toString().substring(0, cids_.length() - 1);
                            enSyncPersistThreadsMessage.setCids(cids);
                        } else {
                            enSyncPersistThreadsMessage.setCids("");
                        }

                        enSyncPersistThreadsMessage.setEid(nsId);
                        enSyncPersistThreadsMessage.setSender(myId);
                        // The handler receives the namespace id as "eid" in its params.
                        Map<String, Object> params = new HashMap<>();
                        params.put("eid", nsId);
                        EnSyncPersistThreadsHandler handler = new EnSyncPersistThreadsHandler(context, params);
                        MessagingEngine_.getInstance_(context).addMessage(enSyncPersistThreadsMessage, handler);

                    }
                }).start();

            }
        }, 500);

    }

    public static String copyMediaFromPublic(Context context, String publicPath) {
        // Paths that are not content URIs are returned unchanged. Content is copied in 1 KB blocks
        // into the app's external files directory, named by genCacheMediaName. The copy's absolute
        // path is returned, and any failure gives null; both streams are closed in finally.
        if (!publicPath.startsWith("content:")) {
            return publicPath;
        }
        String path;
        Uri uri = Uri.parse(publicPath);

        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            // A null MIME type makes genCacheMediaName throw, which the catch turns into a null
            // result.
            String fileName = genCacheMediaName(context.getContentResolver().getType(uri));
            Log.i("talksg", "copyMediaFromPublic---->: " + fileName);
            File outFile = new File(context.getExternalFilesDir(null), fileName);
            fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            path = outFile.getAbsolutePath();
        } catch (Exception e) {
            e("saveVideoFile: ", e);
            path = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e("saveVideoFile: finally ", e);
            }
        }
        return path;
    }

    public static String getImageMimeType(String path) {
        // inJustDecodeBounds reads only the header, so no pixels are allocated; an undecodable
        // file gives "".
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        return bmOptions.outMimeType == null ? "" : bmOptions.outMimeType;
    }

    /**
     * A separate preferences file holding "Persist_Sync_Time_<nsId>" times; clearPersistTimePref
     * clears it completely.
     */
    private static final String PREF_ALL_CLEAR = "AllowClearAllPref";

    public static void checkUpdatePersistThread(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_ALL_CLEAR, Context.MODE_PRIVATE);
        Map<String, EnNameSpace> enterpriseNamespaces = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(true);
        Log.i("talksg", "checkUpdatePersistThread: " + enterpriseNamespaces);
        // Each namespace whose last recorded sync is more than seven days old, or never recorded
        // (0), is reloaded.
        if (enterpriseNamespaces != null && enterpriseNamespaces.size() != 0) {
            for (EnNameSpace ns : enterpriseNamespaces.values()) {
                long lastTime = preferences.getLong("Persist_Sync_Time_" + ns.getNsId(), 0);
                long disparity = System.currentTimeMillis() - lastTime;
                if (disparity > 1000 * 60 * 60 * 24 * 7) {
                    TalkSGUtil.loadEnSyncPersistThreads(context, ns.getNsId(), ns.getMyId());
                } else {
                    i("PersistThread no need to update lastTime = " + lastTime);
                }
            }
        }
    }

    public static void updatePersistTimeByEnId(Context context, String nsId) {
        // Records now as the namespace's last persistent-thread sync, the value
        // checkUpdatePersistThread compares.
        SharedPreferences pref_all_clear = context.getSharedPreferences(PREF_ALL_CLEAR, Context.MODE_PRIVATE);
        String key = "Persist_Sync_Time_" + nsId;
        long currentTime = System.currentTimeMillis();
        pref_all_clear.edit().putLong(key, currentTime).apply();
        i(String.format("PersistThread update %s for time %s", key, currentTime));
    }

    private static void clearPersistTimePref(Context context) {
        // Drops every key in that file.
        SharedPreferences pref_all_clear = context.getSharedPreferences(PREF_ALL_CLEAR, Context.MODE_PRIVATE);
        pref_all_clear.edit().clear().apply();
    }

    public static void updateDeviceDaily() {
        // Update device info daily.
        final Context context = TalkSGCommonConstants.cContext;

        // Uses the context saved by appLoadToForeground; without a stored registration id nothing
        // is sent.
        TalkSGPref_ pref = new TalkSGPref_(context);
        final String deviceToken = pref.gcmRegistrationId().getOr("");
        if (TextUtils.isEmpty(deviceToken)) {
            return;
        }

        d("updateDeviceDaily deviceToken = " + deviceToken);

        long lastDeviceInfoCheck_ = pref.lastDeviceInfoCheck().getOr((long) 0);
        // Acts only when the last check is older than DateUtil.getOldTime(86400000L), a 24-hour
        // span. With justChecking false the message is built with all four fields and sent on a
        // new thread.
        if (lastDeviceInfoCheck_ < DateUtil.getOldTime(86400000L)) {
            final UpdateDeviceMessage updateDeviceMessage = getUpdateDeviceMsg(context, deviceToken, false);
            if (updateDeviceMessage == null) {
                return;
            } else {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("device_type", updateDeviceMessage.getDeviceType());
                params.put("model", updateDeviceMessage.getModel());
                params.put("device_token", updateDeviceMessage.getDeviceToken());
                params.put("manu", updateDeviceMessage.getManu());
                final UpdateDeviceHandler updateDeviceHandler = new UpdateDeviceHandler(context, params);

                new Thread(() -> MessagingEngine_.getInstance_(context)
                        .addMessage(updateDeviceMessage, updateDeviceHandler)).start();
            }
        } else {
            d("Device info still not need to check.");
        }
    }

    private static void encrypt(Context context) {

        // Converts the plain talksg.db into the SQLCipher file entalksg.db only when the encrypted
        // file is missing and the plain one exists. The plain database attaches an encrypted one
        // keyed by DatabaseHelper.getKey(), exports into it and detaches. It is then closed and
        // deleted.
        File originFile = context.getDatabasePath("talksg.db");
        File encryptedPath = context.getDatabasePath("entalksg.db");
        Log.i(TAG, "===encrypt: " + encryptedPath.length() + "   origin: " + originFile.length());
        if (!encryptedPath.exists() && originFile.exists()) {
            String key = DatabaseHelper.getKey();

            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(originFile, "", null);
            if (database.isOpen()) {
                long start = System.currentTimeMillis();
                database.rawExecSQL(String.format("attach database '%s' as encrypted key '%s'", encryptedPath.getAbsolutePath(), key));
                database.rawExecSQL("select sqlcipher_export('encrypted');");
                // sqlcipher_export does not copy user_version, so it is set explicitly to keep the
                // schema version.
                database.rawExecSQL("pragma encrypted.user_version = " + database.getVersion());
                database.rawExecSQL("detach database encrypted;");
                database.close();

                Log.i(TAG, "encryptedDB: time ====== " + (System.currentTimeMillis() - start));
                Log.i(TAG, "encrypt: delete origin file : " + originFile.delete());
            }

        } else {
            Log.i(TAG, "encrypt: already encrypted_ " + encryptedPath.exists() + " -- " + originFile.exists());
            Log.i(TAG, "length: " + encryptedPath.length() + " --- " + originFile.length());
        }


    }

    public static void prepare(Context context) {

        //disable db log print
        System.setProperty("com.j256.ormlite.logger.level", "ERROR");

        // loadLibs must come before any SQLCipher database is opened, including the one encrypt
        // opens; the preference values are encrypted last.
        SQLiteDatabase.loadLibs(context);
        //encrypt db if need
        encrypt(context);

        //encrypt sym key and device id
        encryption(context);

    }

    private static void encryption(Context context) {
        // Each value moves to its encrypted key only when the encrypted form is absent and a plain
        // one exists; the encrypted value is written before the plain one is removed.
        TalkSGPref_ pref = new TalkSGPref_(context);

        String symmetricKeyEn = pref.symmetricKeyEn().getOr(null);
        String symmetricKey = pref.symmetricKey().getOr(null);
        if (symmetricKeyEn == null && symmetricKey != null) {
            // The same key literal is used by getSymmetricKey and getDeviceId to decrypt.
            String encrypted = EncryptionUtil.encryptBase64(symmetricKey, "ENCRYPTION_KEY_PLACEHOLDER");
            ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().symmetricKeyEn().put(encrypted)).apply();
            ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().symmetricKey().remove()).apply();
        }

        String deviceIdentifierEn = pref.deviceIdentifierEn().getOr(null);
        String deviceIdentifier = pref.deviceIdentifier().getOr(null);
        if (deviceIdentifierEn == null && deviceIdentifier != null) {
            String encrypted = EncryptionUtil.encryptBase64(deviceIdentifier, "ENCRYPTION_KEY_PLACEHOLDER");
            ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().deviceIdentifierEn().put(encrypted)).apply();
            ((TalkSGPref_.TalkSGPrefEditor_) pref.edit().deviceIdentifier().remove()).apply();
        }

    }

    public static String getSymmetricKey(Context context) {
        // Returns null until encryption has moved the key into symmetricKeyEn.
        TalkSGPref_ pref = new TalkSGPref_(context);
        String symmetricKeyEn = pref.symmetricKeyEn().getOr(null);
        if (symmetricKeyEn != null) {
            return EncryptionUtil.decryptBase64(symmetricKeyEn, "ENCRYPTION_KEY_PLACEHOLDER");
        } else {
            return null;
        }

    }

    public static String getDeviceId(Context context) {
        // Returns null until encryption has moved the id into deviceIdentifierEn.
        TalkSGPref_ pref = new TalkSGPref_(context);
        String deviceIdEn = pref.deviceIdentifierEn().getOr(null);
        if (deviceIdEn != null) {
            return EncryptionUtil.decryptBase64(deviceIdEn, "ENCRYPTION_KEY_PLACEHOLDER");
        } else {
            return null;
        }

    }

    public static boolean isRootSystem() {
        // True when either check finds an "su" file.
        return isRootSystem1() || isRootSystem2();
    }

    private static boolean isRootSystem1() {
        // Checks a fixed list of system directories for a file named "su"; existence alone counts.
        String[] places = {"/system/bin/", "/system/xbin/", "/system/sbin/",
                "/sbin/", "/vendor/bin/"};
        try {
            for (String place : places) {
                File file = new File(place + "su");
                if (file.exists()) {
                    Log.i(TalkSGUtil.TAG, "su exists in: " + file.getAbsolutePath() + " executable ? " + file.canExecute());
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isRootSystem2() {
        // The first loop joins entry and "su" without a separator, so "/system/bin" gives
        // "/system/binsu" while "/sbin/" gives "/sbin/su". The second loop builds "<entry>/su" and
        // also requires it to be executable.
        List<String> places = getPath();
        Log.i(TAG, "isRootSystem2: " + places);
        try {
            for (String place : places) {
                File executable = new File(place + "su");
                if (executable.exists()) {
                    return true;
                }
            }
            for (int i = 0; i < places.size(); i++) {
                File executable = new File(places.get(i), "su");
                Log.i(TAG, "isRootSystem2: " + executable.getAbsolutePath());
                if (executable.exists() && executable.canExecute()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private static List<String> getPath() {
        // Splits PATH on ':'; the returned list is fixed-size.
        String[] array = System.getenv("PATH").split(":");
        return Arrays.asList(array);
    }

    public static void clearInvalidRecips(Context context, String invalidIds) {
        // An empty string does nothing; a comma list deletes each id, and a single id deletes one.
        if (invalidIds.length() > 0) {
            EnContactHelper enContactHelper_ = EnContactHelper_.getInstance_(context);
            if (invalidIds.indexOf(',') != -1) {
                enContactHelper_.deleteEnFavouriteRecipientByExtId(invalidIds.split(","));
            } else {
                enContactHelper_.deleteEnFavouriteRecipientByExtId(new String[]{invalidIds});
            }
        }
    }

    public static File getSavedMediaPath(Context context) {
        // App-specific external files directory; null when external storage is unavailable.
        return context.getExternalFilesDir(null);
    }

    public static String saveImage(Bitmap bitmap, Context context) {
        // Before API 29 the file is written into the public folder directly; from API 29 it goes
        // through MediaStore.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return saveImageOld(bitmap, context);
        }
        return saveImageOnSDK29(bitmap, context);
    }

    public static String saveVideo(File video, Context context, boolean isGif) {
        // Same split for videos; isGif matters only from API 29.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return saveVideoOld(video, context);
        }
        return saveVideoOnSDK29(video, context, isGif);
    }

    public static String saveImageOld(Bitmap bitmap, Context context) {

        Log.i("talksg", "saveImageOld: exists: ");
        // A null bitmap gives null.
        if (bitmap == null) return null;

        String dirFileName = IMAGE_DIR_NAME;

        File dirFile = null;
        File saveFile = null;
        File rtnFile = null;
        File mediaFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirFileName);

        if (!mediaFileDir.exists()) {
            mediaFileDir.mkdirs();
        }

        dirFile = mediaFileDir;

        saveFile = new File(dirFile, genCacheMediaName("image/*"));
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(saveFile);
            // Compressed at quality 100; any failure clears saveFile, so null is returned and no
            // scan is sent.
            ImageUtil.compressImage(bitmap, outputStream, 100, false);
            outputStream.flush();
        } catch (Exception e) {
            saveFile = null;
            TalkSGUtil.e("saveImage error: ", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    TalkSGUtil.e("saveImage: finally ", e);
                }
            }
        }

        // Only a saved file is announced to the media scanner, and its absolute path is returned.
        if (saveFile != null) {
            sendScanMediaFileIntent(context, saveFile);
            rtnFile = saveFile;
        }

        if (rtnFile != null) {
            return rtnFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    private static String saveVideoOld(File video, Context context) {
        Log.i(TAG, "saveVideoOld: exists: " + video);
        // A null or missing source gives null. The copy goes to the public Movies folder's app
        // subfolder as "VID-<timestamp>.mp4", in 1 KB blocks.
        if (null == video || !video.exists()) {
            return null;
        }
        File rtnFile = null;
        String dirFileName = VIDEO_DIR_NAME;
        File dirFile = null;
        File mediaFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), dirFileName);
        if (!mediaFileDir.exists()) {
            mediaFileDir.mkdirs();
        }
        dirFile = mediaFileDir;
        File saveFile = new File(dirFile, genCacheMediaName("video/*"));
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(video);
            fos = new FileOutputStream(saveFile);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            saveFile = null;
            e("saveVideo error: ", e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e("saveVideoFile: finally ", e);
            }
        }
        if (saveFile != null) {
            sendScanMediaFileIntent(context, saveFile);
            rtnFile = saveFile;
        }
        if (rtnFile != null) {
            return rtnFile.getAbsolutePath();
        } else {
            return null;
        }
    }


    /**
     * Both media types use the same subfolder name under different public directories.
     */
    private static final String IMAGE_DIR_NAME = "Tok-Tok!";
    private static final String VIDEO_DIR_NAME = "Tok-Tok!";

    public static String saveImageOnSDK29(Bitmap bitmap, Context context) {
        // Inserts a JPEG row into the images table with a relative path under Pictures and streams
        // the bitmap into it. The return value is that relative path, not a file path, and a
        // failed insert or write gives null. The Video.Media column constants name the shared
        // MediaColumns fields, so they are valid for the images table.
        Log.i(TAG, "saveImagesOnSDK29: " + bitmap.getByteCount());
        final String path = String.format("%s%s%s", Environment.DIRECTORY_PICTURES, File.separator, "Tok-Tok!");
        String fileName = CameraUtil.createImageFileName();
        try {

            if (android.os.Build.VERSION.SDK_INT >= 29) {

                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, path);
                Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                // try-with-resources closes the stream even if compress throws.
                try (OutputStream fos = contentResolver.openOutputStream(imageUri)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }

                return path;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "saveImagesOnSDK29 error: ", e);
            return null;
        }
    }

    public static String saveVideoOnSDK29(File file, Context context, boolean isGif) {
        // GIFs go into Pictures through the images table, and other files into Movies through the
        // video table. The bytes are streamed with Guava's Files.copy, and the relative path is
        // returned, or null on any failure.
        Log.i(TAG, "saveVideoOnSDK29: exists: " + file.exists());

        String path;
        if (isGif) {
            path = String.format("%s%s%s", Environment.DIRECTORY_PICTURES, File.separator, "Tok-Tok!");
        } else {
            path = String.format("%s%s%s", Environment.DIRECTORY_MOVIES, File.separator, "Tok-Tok!");
        }

        String fileName = genCacheMediaName(isGif ? "image/gif" : "video/*");

        try {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, path);
                Uri contentUri;
                if (isGif) {
                    contentUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                } else {
                    contentUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                }

                try (OutputStream os = contentResolver.openOutputStream(contentUri)) {
                    Files.copy(file, os);
                }
                return path;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "saveVideoOnSDK29: ", e);
            return null;
        }
    }

    public static String genCacheMediaName(String mime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        String timestamp = formatter.format(new Date());
        if (mime.equalsIgnoreCase("image/gif")) {
            return "GIF-" + timestamp + ".gif";
        } else if (mime.startsWith("image/")) {
            return "IMG-" + timestamp + ".jpg";
        } else {
            return "VID-" + timestamp + ".mp4";
        }
    }

    public static String getAudioCallStatus(int state) {
        // 1010 gives "ok" and 1012 gives "fail"; 1011 and every other state give "miss".
        String status = "miss";
        switch (state) {
            case 1010:
                status = "ok";
                break;
            case 1012:
                status = "fail";
                break;
            case 1011:
                status = "miss";
                break;
        }
        return status;
    }

    public static String getMediaText(int bMediaType, String objContent) {
        // Known media codes replace the text with a label; any other code keeps objContent.
        String textContent = objContent;
        switch (bMediaType) {
            case 1001:
                textContent = "Image";
                break;
            case 1004:
                textContent = "Animated";
                break;
            case 1003:
                textContent = "Video";
                break;
            case 1002:
                textContent = "Pdf";
                break;
        }
        return textContent;
    }

    public static String getMediaText(int bMediaType) {
        // Unknown codes give "".
        String textContent = "";
        switch (bMediaType) {
            case 1001:
                textContent = "Image";
                break;
            case 1004:
                textContent = "Animated";
                break;
            case 1003:
                textContent = "Video";
                break;
            case 1002:
                textContent = "Pdf";
                break;
        }
        return textContent;
    }

    public static String getPluralString(final int i) {
        // Only counts above 1 get "s", so 0 and 1 give "".
        return (i > 1) ? "s" : "";
    }

    public static String getStringFromBool(boolean currentMode) {
        // Inverse of getBoolFromString.
        return currentMode ? "Y" : "N";
    }

    public static boolean isMandantory(int recipsLen) {
        // Exclusive bounds: 9901 to 9999 count.
        return (recipsLen > 9900 && recipsLen < 10000);
    }

    public static boolean isOptional(int recipsLen) {
        // Exclusive bounds: 9001 to 9099 count.
        return (recipsLen > 9000 && recipsLen < 9100);
    }

    /**
     * Replaces line breaks in the input with spaces
     */
    public static class NoLinkBreakFilter implements InputFilter {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // The builder is created only at the first replaced char, copying the unchanged prefix
            // once. Chars that are whitespace but not space characters, such as '\n', '\r' and
            // '\t', become ' ', so "a\r\nb" turns into "a  b". Returning null tells the
            // InputFilter caller to keep the input as it is.
            StringBuilder newbaseText = null;

            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                boolean isSpaceChar = Character.isSpaceChar(c);
                boolean isWhiteSpace = Character.isWhitespace(c);
                if (!isSpaceChar && isWhiteSpace) {
                    // got line break
                    if (newbaseText == null) {
                        newbaseText = new StringBuilder();
                        if (i > start) {
                            CharSequence headBaseText = source.subSequence(start, i);
                            newbaseText.append(headBaseText);
                        }
                        newbaseText.append(" ");
                    } else {
                        newbaseText.append(" ");
                    }
                } else {
                    if (newbaseText != null) {
                        newbaseText.append(c);
                    }
                }
            }
            return (newbaseText != null) ? newbaseText.toString() : null;
        }
    }
}
