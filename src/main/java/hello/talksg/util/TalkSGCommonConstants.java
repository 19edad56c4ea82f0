/*
 * Holds fixed tab, menu and limit values, plus mutable static fields that components read and
 * write as process-wide state: the current tab and thread, the enterprise namespace, shared media
 * and user flags. Two lookup methods convert between tab tags and tab indices.
 */
package hello.talksg.util;

import android.content.Context;
import android.net.Uri;

import hello.talksg.entity.MediaInfo;
import hello.talksg.entity.dao.enterprise.EnNameSpace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * TalkSG common constants.
 * <p/>
 */
public class TalkSGCommonConstants {

    public static final int REPLY_MODE_EVERYONE = 1;

    /**
     * Each tag pairs with one TAB_INDEX value below; getTabIndexByTagId and getTagIdByTabIndex
     * convert between them.
     */
    public static final String TAG_CHAT = "chat", TAG_CONTACTS = "contact",
            TAG_VOTE = "vote", TAG_SETTING = "setting";

    public static final int
            TAB_INDEX_CHAT = 0,
            TAB_INDEX_VOTE = 1,
            TAB_INDEX_CONTACTS = 2,
            TAB_INDEX_SETTING = 3;

    public static final String
            TAB_CHAT_TITLE = "Chat",
            TAB_CONTACTS_TITLE = "Directory",
            TAB_VOTE_TITLE = "Vote",
            TAB_SETTING_TITLE = "Setting",
            ORGANIZATIONS = "ORGANIZATIONS",
            PERSONAL = "Personal",
            CONTACTS = "Contacts";

    public static final int MAX_RECIP_SIZE = 30;

    public static final int MAX_WARN_RECIP_COUNT = 50;
    public static final int MAX_ERROR_RECIP_COUNT = 500, MINIMUM_TAB_WIDTH = 90;

    public static final String MAX_THREAD_UNREAD_COUNT_STATUS = "99+";

    public static final String
            MY_REQUESTS = "My Requests",
            JOIN_NEW_ORG = "Enter PIN",
            RATE_THE_APP = "Rate, Feedback or Report",
            ORGANIZATION_FEATURES = "Organization Features",
            TOP_GROUP_ID = "TOP",
            CANCEL = "Cancel";

    /**
     * The fields from here on are mutable statics shared by every caller in the process and reset
     * only when the process restarts.
     */
    public static List<String> orgMenuList;
    public static Context cContext;
    /**
     * Both start at -1, which is outside the tab index range 0 to 3.
     */
    public static int currenTab = -1, threadType = -1;
    public static String currenThreadId = null, enNsId, cid, tabIndex;
    public static boolean isContactLoading, isAppOnForeground, isInitializing;
    public static Uri sharedImage;
    public static File sharedImageFile;
    public static String sharedText;
    public static EnNameSpace enNs;
    public static Map<String, Long[]> unreadCountMap;

    /**
     * 10 is only the initial capacity of the list, not a limit on how many items can be picked.
     */
    public static ArrayList<MediaInfo> pickedList = new ArrayList<>(10);

    public static boolean enterpriseUser = false, personalUser = false, passCodeOn = false,
            isFromPush = false;

    public static boolean shouldAutoEnSync = true;

    public static int latest_ensync_cmd_id = 0;

    /**
     * An unknown tag falls back to the chat tab index; a null tag throws NullPointerException
     * because equals is called on it.
     */
    public static int getTabIndexByTagId(String tagId) {
        if (tagId.equals(TAG_CHAT)) {
            return TAB_INDEX_CHAT;
        } else if (tagId.equals(TAG_VOTE)) {
            return TAB_INDEX_VOTE;
        } else if (tagId.equals(TAG_CONTACTS)) {
            return TAB_INDEX_CONTACTS;
        } else if (tagId.equals(TAG_SETTING)) {
            return TAB_INDEX_SETTING;
        }
        return TAB_INDEX_CHAT;
    }

    /**
     * Unlike the reverse lookup, an unknown index returns null rather than the chat tag.
     */
    public static String getTagIdByTabIndex(int tabIndex) {
        switch (tabIndex) {
            case TAB_INDEX_CHAT:
                return TAG_CHAT;
            case TAB_INDEX_VOTE:
                return TAG_VOTE;
            case TAB_INDEX_CONTACTS:
                return TAG_CONTACTS;
            case TAB_INDEX_SETTING:
                return TAG_SETTING;
            default:
                return null;
        }
    }

    public static int SDKAPPID = 0;
    public static String SECRETKEY = "YOUR_SECRET_KEY";
    public static boolean enLinkedContactLoading;
}
