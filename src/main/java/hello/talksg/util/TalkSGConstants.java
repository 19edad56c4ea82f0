/*
 * Holds the shared literal values the app reads by name: field keys for BSON request and reply
 * documents, preference keys, bundle and intent extra keys, activity request and result codes,
 * message view type ids, display strings, date patterns and time spans. The class declares no
 * methods, and every value is set when the class is first loaded. The one computed value, the
 * all-conversations UUID string, is built once at that point. Most fields are final. The UAT
 * switch, the long vibration pattern, the call-notification regex pair and the six image width and
 * height ints can be reassigned, and those writes are shared by all code in the process.
 */
package hello.talksg.util;

import java.util.UUID;

/**
 * Application-wide constants.
 */
public class TalkSGConstants {

    /**
     * Declared as the boxed Boolean rather than boolean, so it is not a constant expression.
     * Classes that read it look the field up at run time instead of holding a copied literal, and
     * each read unboxes the value.
     */
    public static final Boolean DEBUG_FLAG = false;
    /**
     * Neither final nor volatile, so any code can flip it at run time. It starts false, and a
     * write made on one thread is not guaranteed to be seen promptly by another.
     */
    public static boolean isUAT = false;
    /**
     * In Java, static final String and primitive fields with literal initializers are constant
     * expressions, so their values are copied into each class that uses them. A change here takes
     * effect in a using class only once that class is rebuilt too.
     */
    public static final String TAG = "talksg";
    public static final String APP_NAME = "Tok-Tok!";
    public static final String APP_PACKAGE = "hello.talksg";
    public static final String APP_SUPPORT_EMAIL = "support@messenger.example";
    public static final String[] APP_VERSION_UPDATE_SUMMARY = null;

    /**
     * Pattern letters follow the standard Java date-format syntax. dd and MM are the zero-padded
     * day and month and yy is the last two digits of the year, so the ninth of a month prints its
     * day as 09.
     */
    public static final String DATE_ONLY_FORMAT = "dd/MM/yy";
    /**
     * hh is the 12-hour clock and a is the AM/PM marker, so 14:07 formats as 02:07 PM. The 24-hour
     * clock uses the letters HH instead.
     */
    public static final String TODAY_DATE_FORMAT = "hh:mm a";
    /**
     * A single d drops the day's leading zero, MMM gives the abbreviated month name in the
     * formatter's locale, and yyyy the full year. These are followed by the same 12-hour time as
     * the today format.
     */
    public static final String FULL_DATE_FORMAT = "d MMM yyyy hh:mm a";

    public static final long BSON_DATA_LIMIT_1M = 1048576L; // 1024 x 1024
    /**
     * Every HSM_ command string below, whether message, poll or RSVP, begins with this prefix. A
     * startsWith check against it therefore recognises any of them, while telling them apart needs
     * a full equals against the specific constant.
     */
    public static final String HSM_INTERNAL_COMMANDS = "HSM-INTERNAL-";
    /**
     * The plain message commands carry no category segment after the prefix, unlike the poll and
     * RSVP ones. So ADDME here and POLL-ADDME below are distinct strings, and neither is a prefix
     * of the other.
     */
    public static final String HSM_MESSAGE_NEWRECIP = "HSM-INTERNAL-ADDME";
    public static final String HSM_MESSAGE_NEWSUB = "HSM-INTERNAL-NEWSUB";
    public static final String HSM_MESSAGE_UNSUB = "HSM-INTERNAL-UNSUBME";
    public static final String HSM_MESSAGE_NEWREPLYMODE = "HSM-INTERNAL-NEWREPLYMODE";
    public static final String HSM_MESSAGE_NEWPERSISTEXPIRE = "HSM-INTERNAL-NEWPERSISTEXPIRE";
    public static final String HSM_MESSAGE_OTHER_STATUS_MSG = "HSM-INTERNAL-OTHER-STATUS-MSG";

    /**
     * Poll commands share the segment POLL- after the common prefix. Each is compared as a whole
     * string, so CREATE, ADDME, UNSUBME, UPDATE and END must stay distinct.
     */
    public static final String HSM_POLL_CREATE = "HSM-INTERNAL-POLL-CREATE";
    public static final String HSM_POLL_ADDME = "HSM-INTERNAL-POLL-ADDME";
    public static final String HSM_POLL_UNSUBME = "HSM-INTERNAL-POLL-UNSUBME";
    public static final String HSM_POLL_UPDATE = "HSM-INTERNAL-POLL-UPDATE";
    public static final String HSM_POLL_END = "HSM-INTERNAL-POLL-END";

    /**
     * RSVP commands mirror the poll set one for one, with RSVP- in place of POLL- and the same
     * five actions in the same order.
     */
    public static final String HSM_RSVP_CREATE = "HSM-INTERNAL-RSVP-CREATE";
    public static final String HSM_RSVP_ADDME = "HSM-INTERNAL-RSVP-ADDME";
    public static final String HSM_RSVP_UNSUBME = "HSM-INTERNAL-RSVP-UNSUBME";
    public static final String HSM_RSVP_UPDATE = "HSM-INTERNAL-RSVP-UPDATE";
    public static final String HSM_RSVP_END = "HSM-INTERNAL-RSVP-END";

    public static final String SLASH = "/";
    public static final String SINGLE_QUOTE = "'";
    public static final String COMMA_DELIMITER = ",";
    /**
     * A String.format template that joins three values with commas: formatting it with a, b and c
     * yields a,b,c. A value that itself contains a comma makes the result ambiguous when split on
     * COMMA_DELIMITER.
     */
    public static final String CHANNEL_ID_PATTERN = "%s,%s,%s";
    /**
     * The square brackets are regular-expression metacharacters. Passing OPEN_SB alone to
     * String.split or replaceAll throws PatternSyntaxException, so such calls need Pattern.quote
     * or escaping.
     */
    public static final String OPEN_SB = "[";
    public static final String CLOSE_SB = "]";
    public static final String FULL_COLON_DELIMITER = ":";
    /**
     * Differs from FULL_COLON_DELIMITER only by the trailing space, so text built with one does
     * not split cleanly on the other. Splitting a: b on the bare colon leaves a leading space in
     * the second part.
     */
    public static final String FULL_COLON_DELIMITER_WITH_BLANK = ": ";
    public static final String SEMI_COLON_DELIMITER = ";";
    /**
     * The HTML line break and the plain newline are separate values. Which one fits depends on
     * whether the text it goes into renders markup.
     */
    public static final String BR_BREAK = "<br>";
    public static final String LINE_BREAK = "\n";
    public static final int SMALL_FONT_SIZE = 12;
    public static final int NORMAL_FONT_SIZE = 16;
    public static final int BIG_FONT_SIZE = 50;

    /**
     * Includes the parentheses and the equals sign, so a substring test must match the whole
     * token. Used as a regular expression, the parentheses would form a capture group instead of
     * matching literal brackets.
     */
    public static final String SVR_ERR_CODE_UNREG = "(code=1448)";

    /**
     * Poll and invite use the same ints, 0 and 1, as ENRECIP_TYPE_CONTACT and ENRECIP_TYPE_GROUP.
     * An int alone therefore does not tell which of the two sets it belongs to.
     */
    public static final int TYPE_POLL = 0;
    public static final int TYPE_INVITE = 1;

    public static final String DEL_UNACK_HANDLER = "delUnackHandler";
    public static final String ON_POST_UNACK_HANDLER = "onPostUnackHandler";
    public static final String CHECK_LATE_ARRIVAL = "checkLateArrival";

    /**
     * The cap is 100 while the label reads 99+. Whether a count of exactly 100 shows as a number
     * or as the label depends on whether callers compare with greater-than or greater-or-equal.
     */
    public static final int THREAD_UNREAD_MAX = 100;
    public static final String THREAD_UNREAD_MAX_STATUS = "99+";
    /**
     * Holds the same values as the thread cap and label but in separate constants, so changing one
     * pair does not change the other.
     */
    public static final int CHAT_UNREAD_MAX = 100;
    public static final String CHAT_UNREAD_MAX_STATUS = "99+";
    public static final int RECOMMANDED_MIN_WIDTH = 140;
    /**
     * The two ratios bound a range from 0.4 to 0.8, minimum below maximum. As float literals, 0.4f
     * and 0.8f are the nearest binary values, not exact decimals.
     */
    public static final float RECOMMANDED_MIN_RATIO = 0.4f;
    public static final float RECOMMANDED_MAX_RATIO = 0.8f;

    // Contact
    public final static String CONTACT_ENTRY_KEY_COUNTRY_CODE = "contact.entry.country.code";
    /**
     * The contact entry keys use a contact.entry. namespace, separate from the talksg. keys below,
     * and no key in one group equals a key in the other.
     */
    public final static String CONTACT_ENTRY_KEY_MOBILE = "contact.entry.mobile";

    // Remember Me Options
    public static final String PREFS_NAME = "TalkSGPref";
    /**
     * A value stored under one of these keys is found again only by the exact same string.
     * Renaming a key string leaves earlier data under the old name. All the keys in this group
     * share the talksg. prefix.
     */
    public static final String KEY_TALKSG_SERVER_URL = "talksg.server.url";
    public static final String KEY_TALKSG_USERNAME = "talksg.username";
    public static final String KEY_TALKSG_PRIVATE_KEY = "talksg.private.key";
    public static final String KEY_TALKSG_PUBLIC_KEY = "talksg.public.key";
    public static final String KEY_TALKSG_AES_KEY = "talksg.aes.key";
    public static final String KEY_TALKSG_IS_DEREG = "talksg.is.dereg";
    public static final String KEY_TALKSG_MOBILE = "talksg.mobile";
    public static final String KEY_TALKSG_EMAIL = "talksg.email";
    public static final String KEY_TALKSG_COUNTRY_CODE = "talksg.countrycode";

    // Enterprise related
    public static final String KEY_TALKSG_EN_NAME_SPACE = "talksg.en.namespace";
    public static final String KEY_TALKSG_EN_SHOW_INFO = "talksg.en.show_info";

    // Contact Properties
    public static final String KEY_TALKSG_LAST_CONTACT_SYNC = "talksg.last.contact_sync";
    public static final String KEY_TALKSG_CONTACT_CHANGED = "talksg.contact_changed";

    // Preferences
    public static final String KEY_TALKSG_PREF_SOUNDS = "talksg.sounds";
    /**
     * These preference keys drop the pref segment that their constant names carry:
     * KEY_TALKSG_PREF_SOUNDS is stored as talksg.sounds.
     */
    public static final String KEY_TALKSG_PREF_VIBRATE = "talksg.vibrate";
    public static final String KEY_TALKSG_PREF_TONE = "talksg.tone";
    public static final String KEY_TALKSG_PREF_TOOLTIPS = "talksg.tooltips";
    public static final String KEY_TALKSG_PREF_NON_USER_PROMPT = "talksg.non_user_prompt";

    // Vibration patterns
    public static final long[] SHORT_VIBRATE_PATTERN = {1000L, 1000L};
    /**
     * Unlike the short pattern this field is not final, so the array reference itself can be
     * replaced. The final short pattern still has elements any code can overwrite, since final
     * fixes only the reference. The long pattern holds five pairs of 2000 then 1000, summing to
     * 15000, against 2000 for the short one.
     */
    public static long[] LONG_VIBRATE_PATTEREN = {2000L, 1000L, 2000L, 1000L, 2000L, 1000L, 2000L, 1000L, 2000L, 1000L};

    public static final String KEY_TALKSG_IS_CONTACT_LOADING = "isContactLoading";

    /**
     * The five parts together hold 1 year and zero in every smaller unit, from month down to
     * minute.
     */
    public static final int PERSISTENT_DEFAULT_YEAR = 1;
    public static final int PERSISTENT_DEFAULT_MONTH = 0;
    public static final int PERSISTENT_DEFAULT_DAY = 0;
    public static final int PERSISTENT_DEFAULT_HOUR = 0;
    public static final int PERSISTENT_DEFAULT_MINUTE = 0;
    /**
     * A String.format template with one slot: formatting it with 7 yields Persist_Sync_Time_7, one
     * distinct key per formatted value.
     */
    public static final String PERSIST_KEY_FORMAT = "Persist_Sync_Time_%s";

    // C2S BSON keys
    public static final String BSON_KEY_CONFIG_SET = "config_set";
    /**
     * These are wire names for BSON documents, and each must match the other side's field name
     * exactly, case included. So hasMore keeps its camelCase while the other keys here are lower
     * case with underscores.
     */
    public static final String BSON_KEY_VERSION = "ver";
    public static final String BSON_KEY_EID = "eid";
    public static final String BSON_KEY_DEVICE_TOKEN = "device_token";
    public static final String BSON_KEY_DEVICE_TOKEN_OBJ = "device_token_obj";
    public static final String BSON_KEY_UPDATE_DEVICE = "update_device";
    public static final String BSON_KEY_MOBILE = "mobile";
    public static final String BSON_KEY_EMAIL = "email";
    public static final String BSON_KEY_WAKEUP_INTERVAL = "wakeup_interval";
    public static final String BSON_KEY_CMD_SET = "cmd_set";
    public static final String BSON_KEY_CMD_ID = "cmd_id";
    public static final String BSON_KEY_DATE = "date";
    public static final String BSON_KEY_HAS_MORE = "hasMore";
    public static final String BSON_KEY_COUNT = "count";

    // C2S BSON Result Value
    public static final String BSON_VALUE_SUCCESS = "SUCCESS";
    /**
     * Result values are compared as exact upper-case strings. The lower-case SUCCESS constant
     * further down is a different string and is not equal to BSON_VALUE_SUCCESS.
     */
    public static final String BSON_VALUE_FAIL = "FAIL";
    public static final String BSON_VALUE_ERROR = "ERROR";
    public static final String BSON_VALUE_UNREG = "UNREG";
    /**
     * ENT_UNREG ends with UNREG, so an endsWith or contains test for UNREG also matches it. Only
     * equals tells the two apart.
     */
    public static final String BSON_VALUE_ENT_UNREG = "ENT_UNREG";
    public static final String BSON_VALUE_NO_MORE = "NO_MORE";
    public static final String BSON_VALUE_UPDATE = "UPDATE";
    
    // Enterprise key
    // Enterprise Register command
    // Request
    public static final String BSON_KEY_CID = "cid";
    public static final String BSON_KEY_SINFO = "sinfo";
    public static final String BSON_KEY_EN_ORGS = "en_orgs";
    public static final String BSON_KEY_EN_REGISTER = "en_register";
    public static final String BSON_KEY_NAME = "name";
    public static final String BSON_KEY_ETP_NAME = "etp_name";

    // Response
    public static final String BSON_KEY_RESULT = "result";
    public static final String BSON_KEY_ERR_CODE = "err_code";
    public static final String BSON_KEY_ERR_MSG = "err_msg";
    public static final String BSON_KEY_RECONFIG = "reconfig";
    public static final String BSON_KEY_CONFIG_SVR = "config_svr";
    public static final String BSON_KEY_URLS = "urls";
    public static final String BSON_KEY_URL_FEATURE = "url_feature";
    public static final String BSON_KEY_URL_TERMS = "url_terms";
    public static final String BSON_KEY_URL_FAQ = "url_faq";
    public static final String BSON_KEY_URL_INVITE = "url_invite";
    public static final String BSON_KEY_URL_ADMIN_HELP = "url_admin_help";
    public static final String BSON_KEY_URL_UPLOAD = "url_upload";
    public static final String BSON_KEY_URL_NOTI_SUPPORT = "url_noti_support";
    public static final String BSON_KEY_FLIGHT_RECORD = "flight_record";

    public static final String BSON_KEY_EN_CHK_REG_RECIP = "en_chk_reg_recip";
    public static final String BSON_KEY_REG = "reg";
    public static final String BSON_KEY_NRECIP = "nrecip";
    public static final String BSON_KEY_MSG_TYPE = "msg_type";
    public static final String BSON_KEY_MSG = "msg";
    public static final String BSON_KEY_CHK_REG_RECIP = "chk_reg_recip";

    // CMD Command in CMD_Set
    public static final String BSON_KEY_EN_SYNC_REFRESH = "en_sync_refresh";
    public static final String BSON_KEY_TYPE = "type";
    public static final String BSON_KEY_ENCDATA = "encdata";
    public static final String BSON_KEY_EN_PROFILE = "en_profile";
    public static final String BSON_KEY_STATUS = "status";
    public static final String BSON_KEY_STATE = "state";
    public static final String BSON_KEY_USER_ID = "user_id";
    public static final String BSON_KEY_EXT_ID = "ext_id";
    public static final String BSON_KEY_USER_SIG = "user_sig";
    public static final String BSON_KEY_ALLOW_VIDEO = "allow_video";
    public static final String BSON_KEY_ALLOW_GIF = "allow_gif";
    public static final String BSON_KEY_SIMILAR = "similar";

    public static final String BSON_KEY_REQ_ID = "req_id";
    public static final String BSON_KEY_EN_GET_PERSIST_MSGS = "en_get_persist_msgs";
    public static final String BSON_KEY_MORE = "more";
    public static final String BSON_KEY_REF = "ref";
    public static final String BSON_KEY_REF_ID = "ref_id";
    public static final String BSON_KEY_GET_UNACK = "get_unack";
    public static final String BSON_KEY_GDNAME = "gdname";
    public static final String BSON_KEY_EXT_IDS = "ext_ids";
    public static final String BSON_KEY_PINS = "pins";
    public static final String BSON_KEY_REQUESTS = "requests";
    public static final String BSON_KEY_GROUPS = "groups";
    public static final String BSON_KEY_MEMBERS = "members";
    public static final String BSON_KEY_ROLE = "role";
    public static final String BSON_KEY_GRP_NAME = "grp_name";
    public static final String BSON_KEY_GRP_ID = "grp_id";
    public static final String BSON_KEY_REASON = "reason";
    public static final String BSON_KEY_REMARK = "remark";

    //Sync refresh
    public static final String BSON_KEY_SUBREQ_PIN = "subreq_pin";
    /**
     * Both sync-refresh keys start with BSON_KEY_SUBREQ: subreq_ plus pin gives subreq_pin, and
     * subreq_ plus admin gives subreq_admin. The admin count key shares the same prefix, so a
     * startsWith test on subreq_ matches all three.
     */
    public static final String BSON_KEY_SUBREQ_ADMIN = "subreq_admin";

    //Sub Req
    public static final String BSON_KEY_SUBREQ = "subreq_";
    public static final String BSON_KEY_SUBREQ_ADMIN_COUNT = "subreq_admin_count";

    public static final String EN_BSON_KEY_ORGANIZATION_ID = "orgid";
    public static final String EN_BSON_KEY_ACTION = "action";
    /**
     * The value timestamp also appears as BSON_KEY_TIMESTAMP near the end of the class; the two
     * are separate constants with the same string.
     */
    public static final String EN_BSON_KEY_TIMESTAMP = "timestamp";

    // Enterprise contacts
     // JSON KEY
    public static final String EN_BSON_KEY_FILTERS = "filters";
    public static final String EN_BSON_KEY_CONTACTS = "contacts";
    /**
     * Repeats the value of BSON_KEY_GROUPS and KEY_GROUPS. They are separate constants, so
     * changing one leaves the others at groups.
     */
    public static final String EN_BSON_KEY_GROUPS = "groups";
    public static final String EN_BSON_KEY_GGLINKS = "gglinks";
    public static final String EN_BSON_KEY_GCLINKS = "gclinks";
    public static final String EN_BSON_KEY_CHECKSUM = "checksum";
    public static final String EN_BSON_KEY_TOP_LEVEL = "toplevel";
    public static final String EN_BSON_KEY_METAINFO = "metainfo";

    // Filters
    public static final String EN_BSON_KEY_FILTER_ID = "id";
    public static final String EN_BSON_KEY_FILTER_NAME = "name";
    public static final String EN_BSON_KEY_FILTER_DESCRIPTION  = "description";

    // Contacts
    public static final String EN_BSON_KEY_CONTACT_ID = "id";
    /**
     * Filter, contact, group and link objects all name their identifier id, and most name their
     * label name. The constant chosen shows which object is being read, not a different string.
     */
    public static final String EN_BSON_KEY_CONTACT_NAME = "name";
    public static final String EN_BSON_KEY_CONTACT_ATTRIBUTES = "attributes";
    /**
     * Same string as EN_BSON_KEY_LINKED_CONTACTS, so contacts and groups use one field name for
     * their linked entries.
     */
    public static final String EN_BSON_KEY_CONTACT_LINKED_CONTACT = "linkedcontacts";

    // Groups
    public static final String EN_BSON_KEY_GROUP_ID = "id";
    public static final String EN_BSON_KEY_GROUP_ATTRIBUTES = "attributes";
    public static final String EN_BSON_KEY_GROUP_NAME = "name";
    public static final String EN_BSON_KEY_GROUP_REMOVED = "removed";
    public static final String EN_BSON_KEY_LINKED_CONTACTS = "linkedcontacts";

    // Linked Contacts/linked groups
    public static final String EN_BSON_KEY_LINKED_CONTACT_ID = "id";
    public static final String EN_BSON_KEY_LINKED_CONTACT_NAME = "name";
    /**
     * The value label also appears in EN_BSON_KEY_LINK_LABEL and EXTRA_KEY_LABEL.
     */
    public static final String EN_BSON_KEY_LINKED_CONTACT_LABEL = "label";

    // Group contact links
    public static final String EN_BSON_KEY_GC_LINK_ID = "id";
    public static final String EN_BSON_KEY_GC_LINK_GROUP = "group";
    public static final String EN_BSON_KEY_GC_LINK_CONTACT = "contact";

    // Group group links
    public static final String EN_BSON_KEY_GG_LINK_ID = "id";
    public static final String EN_BSON_KEY_GG_LINK_PARENT = "parent";
    public static final String EN_BSON_KEY_GG_LINK_CHILD = "child";

    // Link role
    public static final String EN_BSON_KEY_ROLES = "roles";
    public static final String EN_BSON_KEY_LINK_ROLE = "role";
    /**
     * The link name uses lname rather than name, so it stays distinct from the plain name keys
     * above.
     */
    public static final String EN_BSON_KEY_LINK_NAME = "lname";
    public static final String EN_BSON_KEY_LINK_LABEL = "label";

    // Rong Cloud
    public static final String BSON_KEY_ROOM_ID = "room_id";
    public static final String BSON_KEY_PAGE = "page";

    // Rong Cloud Meta Data
    public static final String META_KEY_RC_PREFIX = "_rc_";
    public static final String META_KEY_RC_SURFIX = "_count";

    // Incoming call notification text; group 1 is the caller
    public static String CALL_NOTI_PATTERN = "(.*)( is calling...$)";
    /**
     * CALL_NOTI_PATTERN is a regular expression whose group 1 greedily takes everything before the
     * text is calling at the end. This $1 is the replacement reference to that group, so
     * replaceAll on X is calling... with the two gives X. The three dots are unescaped and match
     * any three characters. Neither field is final.
     */
    public static String CALL_NOTI_USER_INDEX = "$1";

    // Bundle extra
    public static final String EXTRA_KEY_TYPE = "type";

    public static final String EXTRA_KEY_PAGE = "page";
    public static final String EXTRA_KEY_THREAD_ID = "thread_id";
    /**
     * Holds the same thread_id string as EXTRA_KEY_THREAD_ID. In one Bundle or Intent both
     * constants address a single entry, and a later put under either replaces the earlier value.
     */
    public static final String EXTRA_KEY_EN_THREAD_ID = "thread_id";
    public static final String EXTRA_KEY_THREAD_TYPE = "thread_type";
    public static final String EXTRA_KEY_IS_INCOMING = "isIncoming";
    public static final String EXTRA_KEY_IS_SILENT = "isSilent";
    public static final String EXTRA_KEY_CONTACT_PHONE = "contact_phone";
    public static final String EXTRA_KEY_CONTACT_ID = "contact_id";
    public static final String EXTRA_KEY_ADD_PHONE_NUMBER = "add_phone_number";
    public static final String EXTRA_KEY_ADD_PRIMARY = "add_primary";
    public static final String EXTRA_KEY_NEW_THREAD_BY_MYSELF = "isNewThreadByMyself";
    public static final String EXTRA_KEY_FAVOURITE_MODE_ON = "fav_mode_on";
    /**
     * The two favourite-mode keys are different strings, fav_mode_on and favourite_mode_on, so a
     * value put under one is not found under the other.
     */
    public static final String EXTRA_KEY_FAVAOURITE_MODE_ON = "favourite_mode_on";
    public static final String EXTRA_KEY_TAB_INDEX = "tab_index";
    public static final String EXTRA_KEY_TAB_TAG = "tab_tag";
    public static final String EXTRA_KEY_SELECTED_CONTACT = "selected_contact";
    public static final String EXTRA_KEY_SELECTED_CONTACTS = "selected_contacts";
    public static final String EXTRA_KEY_SELECTED_TIME = "selected_time";
    public static final String EXTRA_KEY_HANDLER = "handler";
    public static final String EXTRA_KEY_EXT_ID = "ext_id";
    public static final String EXTRA_KEY_IMAGE_URI = "image_uri";
    public static final String EXTRA_KEY_SHARED_TEXT = "shared_text";
    public static final String EXTRA_KEY_TEXT = "text";
    public static final String EXTRA_KEY_EXTRA = "extra";
    public static final String EXTRA_KEY_LABEL = "label";
    public static final String EXTRA_KEY_FROM_TALKSG_ACTIVITY = "isFromTalkSGActivity";
    public static final String EXTRA_KEY_MSG_TYPE = "msg_type";
    public static final String EXTRA_KEY_MSG_REF = "msg_ref";
    public static final String EXTRA_KEY_MSG_COUNT = "msg_count";
    public static final String EXTRA_KEY_UNREAD_MSG_COUNT = "unread_msg_count";
    public static final String EXTRA_KEY_MORE = "more";
    public static final String EXTRA_KEY_DEFAULT_REPLY_MODE = "default_reply_mode";
    public static final String EXTRA_KEY_UPDATE_REPLY_MODE = "update_reply_mode";
    public static final String EXTRA_KEY_EDIT_MODE = "edit_mode";
    public static final String EXTRA_KEY_IS_SEARCH ="is_search";
    public static final String EXTRA_KEY_IS_ENABLED = "is_enabled";
    public static final String EXTRA_KEY_SEARCHED_TEXT ="searchedText";
    public static final String EXTRA_KEY_SEARCHED_CONV_MSGID ="searchedCovMsgId";
    public static final String EXTRA_KEY_MESSAGE_BODY = "message_body";
    public static final String EXTRA_KEY_IS_DELETE = "isDelete";
    public static final String EXTRA_KEY_ACK_CHECKED = "ack_checked";
    public static final String EXTRA_KEY_SELECTED_PATHS = "selected_paths";
    public static final String EXTRA_KEY_ACTION = "action";
    public static final String EXTRA_KEY_CALL_ID = "callId";
    public static final String EXTRA_KEY_RONGCLOUD_CALL = "callSession";
    public static final String EXTRA_KEY_ROOM_ID = "room_id";
    public static final String EXTRA_KEY_PARENT_ID = "parent_id";
    public static final String EXTRA_KEY_RECIPIENTS = "recipients";
    public static final String EXTRA_KEY_RECIPIENTS_WITH_LINK_LABELS = "recipients_with_link_labels";
    public static final String EXTRA_KEY_NS_NAME = "ns_name";

    /**
     * The stored key is is_en_selected despite the constant's name. EXTRA_KEY_IS_SELECTED further
     * down is is_selected, a separate entry.
     */
    public static final String EXTRA_KEY_IS_RECIP_SELECTED = "is_en_selected";
    public static final String EXTRA_KEY_EN_CUR_GROUP_ID = "en_cur_group_id";
    public static final String EXTRA_KEY_EN_PARENT_GROUP_ID = "en_parent_group_id";
    public static final String EXTRA_KEY_EN_ALIAS_ID = "en_alias_id";
    public static final String EXTRA_KEY_EN_CUR_EN_ALIAS_ID = "en_cur_alias_id";
    public static final String EXTRA_KEY_EN_CUR_EN_FAV_ID = "en_cur_fav_id";
    public static final String EXTRA_KEY_GROUP_ID = "group_id";
    public static final String EXTRA_KEY_PARENT_NAME = "parent_name";
    public static final String EXTRA_KEY_GROUP_NAME = "group_name";
    public static final String EXTRA_KEY_NAME = "name";

    // extra key for passcode lock
    public static final String LOCK_APP ="lock_app";
    /**
     * The three lock type values are distinct lower-case tags, and en_sync contains an underscore
     * the others lack; they are compared as exact strings.
     */
    public static final String LOCK_TYPE_GCM ="gcm";
    public static final String LOCK_TYPE_UNACK ="unack";
    public static final String LOCK_TYPE_EN_SYNC ="en_sync";
    public static final String EXTRA_KEY_FROM = "from";
    public static final String EXTRA_KEY_EN_CONTACT_HANDLER = "en_contact_handler";

    // Message view types
    public static final int INC_TEXT_MSG = 1;
    /**
     * The view-type ids are listed out of numeric order but together use each value from 1 to 20
     * once, plus 98 and 99 for unknown types. A new type needs a value not yet taken, and 21 is
     * the lowest free one. Video pairs at 16 and 17 and GIF at 19 and 20.
     */
    public static final int INC_PIC_MSG = 2;
    public static final int INC_VIDEO_MSG = 16;
    public static final int INC_PDF_MSG = 6;
    public static final int OUT_TEXT_MSG = 3;
    public static final int OUT_PIC_MSG = 4;
    public static final int OUT_VIDEO_MSG = 17;
    /**
     * Audio call entries run from 10 to 15: incoming first, then outgoing, each as plain, missed
     * and failed in that order.
     */
    public static final int INC_AUDIO_CALL = 10;
    public static final int INC_AUDIO_CALL_MISS = 11;
    public static final int INC_AUDIO_CALL_FAIL = 12;
    public static final int OUT_AUDIO_CALL = 13;
    public static final int OUT_AUDIO_CALL_MISS = 14;
    public static final int OUT_AUDIO_CALL_FAIL = 15;
    public static final int INC_OWN_PIC_MSG = 7;
    public static final int INC_OWN_VIDEO_MSG = 18;
    public static final int INC_GIF_MSG = 19;
    public static final int OUT_GIF_MSG = 20;
    public static final int INC_OWN_PDF_MSG = 8;
    public static final int STATUS_MSG = 5;
    public static final int SEPERATOR_BAR_MSG = 9;
    public static final int INC_UNKNOWN = 98;
    public static final int OUT_UNKNOWN = 99;
    public static final String MESSAGE_KEY_BSON_DATA = "bsonData";
    public static final String MESSAGE_KEY_RESPONSE_DATA = "responseData";
    public static final String MESSAGE_KEY_DELIVERY_STATUS = "deliverStatus";

    //broadcast receiver action
    public static final String ACTION_RC_LOGIN_SUCCESS = "rc_login_success";
    public static final String ACTION_RTC_CALLEE_REJECT = "rtc_callee_reject";

    // Bundle Extra
    public static final String EXTRA_KEY_IS_REGISTER = "is_register";

    // App history entry keys
    public static final String APP_VER = "App Ver";
    public static final String OS = "OS";
    public static final String PHONE_MODEL = "Phone Model";

    // Push registration
    public static final String KEY_C2DM_REG_ID = "c2dm_registration_id";
    public static final String KEY_NEW_C2DM_REG_ID = "new_c2dm_registration_id";
    public static final String KEY_LAST_C2DM_REG_LONG =   "c2dm_last_registration_millis";
    public static final String C2DM_EMAIL = "push@messenger.example";
    public static final long GCM_HB_CHECKER_INTERVAL = 10000L;
    /**
     * A boxed Long, so comparing two Long objects with == tests identity rather than value;
     * unboxing or equals compares the number. Its 86400000 equals ONE_DAY_IN_MILLIS.
     */
    public static final Long GCM_REG_INTERVAL = 86400000L;
    public static final int REG_MAX_NO_OF_IDS = 12;

    // Enterprise
    public static final int ENRECIP_TYPE_CONTACT = 0;
    public static final int ENRECIP_TYPE_GROUP = 1;

    // Intent extra name
    public static final String EXTRA_KEY_IS_ADD_MODE_ONLY = "is_add_mode";
    public static final String EXTRA_KEY_EN_MUTE_UNTIL = "en_mute_until";
    public static final String EXTRA_KEY_ADD_ENTERPRISE = "add_enterprise";
    public static final String EXTRA_KEY_IS_UPDATE = "isUpdate";
    public static final String EXTRA_KEY_TS_MODE_ONLY = "is_ts_mode";

    // Activity request codes
    public static final int REQUEST_CODE_TAKE_PHOTO = 10001;
    /**
     * Activity request codes fall into blocks by leading digit: 10001 to 10008, then the 2000x,
     * 3000x, 4000x, 5000x, 6000x blocks and 70001. Every code in the class differs from the
     * others, so one result handler can tell the requests apart. 10002 and 20006 are not taken.
     */
    public static final int REQUEST_CODE_CUSTOM_GALLERY = 10003;
    public static final int REQUEST_CODE_SHOW_CONV_DETAIL = 10004;
    public static final int REQUEST_CODE_ADVANCE_SETTING = 10005;
    public static final int REQUEST_CODE_ADDI_INFO = 10006;
    public static final int REQUEST_CODE_ADD_CAPTION = 10007;
    public static final int REQUEST_CODE_FROM_NEW_GALLERY = 10008;

    public static final String EXTRA_KEY_MAX_COUNT = "max_count";
    public static final String EXTRA_KEY_REMARK = "remark";
    public static final String EXTRA_KEY_PICKER_MODE = "en_picker_mode";
    public static final String EXTRA_KEY_IS_PICKER_MODE = "is_picker_mode";
    public static final String EXTRA_KEY_ID_FOR_OPTION = "id_for_option";
    public static final String EXTRA_KEY_NEXT_ACTIVITY = "next_activity";
    public static final String EXTRA_KEY_IS_ACK = "is_ack";
    public static final String EXTRA_KEY_NS_AUTH_NEEDED = "nsAuthNeeded";

    /**
     * Holds the same value as IMAGE_WIDTH_HEIGHT_RATIO, since 0.70f and 0.7f are the same float
     * literal.
     */
    public static final float IMAGE_RATIO = 0.70f;
    public static final float IMAGE_WIDTH_HEIGHT_RATIO = 0.7f;//base on width to get a balance

    //allow add caption flag
    public static final String EXTRA_ALLOW_ADD_CAPTION = "allowAddCaption";

    // whether the item can be saved
    public static final String EXTRA_KEY_SAVEABLE = "saveable";

    // Navigation keys
    public static final String EXTRA_KEY_EN_CUR_GROUP_NAME = "en_cur_group_name";
    public static final String EXTRA_KEY_EN_CUR_IS_ADMIN_GROUP = "en_cur_is_admin_group";
    public static final String EXTRA_KEY_EN_CUR_EN_ALIAS = "en_cur_alias";
    public static final String EXTRA_KEY_EN_CUR_EN_FAV = "en_cur_fav";

    // enterprise keys
    public static final String EXTRA_KEY_EN_NS_ID = "en_ns_id";
    public static final String EXTRA_KEY_EN_CONTACT_ID = "en_contact_id";
    public static final String EXTRA_KEY_EN_CONTACT_NAME = "en_contact_name";

    // Enterprise MsgMode
    public static final String EN_ADD_RECIP_TYPE = "en_add_recip";
    public static final String EN_DEL_RECIP_TYPE = "en_del_recip";
    //add for en_edit_msg
    public static final String EN_EDIT_TYPE = "en_edit";
    /**
     * Unlike the other mode strings here, the value msg_edit has no en_ prefix.
     */
    public static final String EN_EDIT_MSG_EDIT = "msg_edit";

    public static final String EN_SEND_MESSAGE_TYPE = "en_msg";

    /**
     * Poll and RSVP mode strings are en_, then the kind, then create, update or end. These match
     * three of the five actions in the HSM poll and RSVP sets, which also have ADDME and UNSUBME.
     */
    public static final String EN_POLL_CREATE_TYPE = "en_poll_create";
    public static final String EN_POLL_UPDATE_TYPE = "en_poll_update";
    public static final String EN_POLL_END_TYPE = "en_poll_end";

    public static final String EN_RSVP_CREATE_TYPE = "en_rsvp_create";
    public static final String EN_RSVP_UPDATE_TYPE = "en_rsvp_update";
    public static final String EN_RSVP_END_TYPE = "en_rsvp_end";

    public static final String EXTRA_KEY_LOAD_EARLIER_TIMES = "load_earlier_times";
    public static final String EXTRA_KEY_LOAD_TIMES = "load_times";

    public static final String EXTRA_KEY_SELECTED_EN_RECIPS = "selected_en_recips";
    public static final String EXTRA_KEY_SELECTED_EN_CONTACT = "selected_en_contact";
    public static final String EXTRA_KEY_SELECTED_EN_GROUP = "selected_en_group";
    public static final String EXTRA_KEY_SELECTED_EN_FAV_RECIP = "selected_en_fav_recip";
    public static final String EXTRA_KEY_SELECTED_EN_GC_ID = "selected_en_gc_id";
    public static final String EXTRA_KEY_SELECTED_EN_GC_NAME = "selected_en_gc_name";
    public static final String EXTRA_KEY_SELECTED_EN_ALIAS = "selected_en_alias";

    public static final String KEY_MSG_MODE = "msgMode";
    public static final String KEY_REPLY_MODE = "replyMode";
    public static final String KEY_SMS_REMINDER = "smsReminder";
    public static final String KEY_STICKY_EXPIRE = "stickyExpire";
    public static final String KEY_SUBJECT = "subject";

    public static final String KEY_DONT_SHOW_NG = "dont_show_ng";
    public static final String KEY_LAST_NG_TIME = "last_ng_time";
    public static final String KEY_PENDING_NG = "pending_ng";

    /**
     * The wait time and SYNC_TOLERANCE are both 60000, a tenth of SYNC_INTERVAL's 600000, which
     * equals TEN_MINUTE_IN_MILLIS. Both SYNC_ values are boxed Long, unlike this primitive long.
     */
    public static final long EN_SYNC_MAX_WAITING_TIME = 60000L;
    public static final Long SYNC_INTERVAL = 600000L;
    public static final Long SYNC_TOLERANCE = 60000L;

    public static final String ALL_CONTACT = "ALL CONTACT";

    // Answered Yes/No
    public static final String YES = "Yes";
    public static final String NO = "No";
    public static final String CANCEL = "CANCEL";
    /**
     * CANCEL and Cancel differ only in case. equals keeps them apart, but equalsIgnoreCase treats
     * them as the same.
     */
    public static final String Cancel = "Cancel";
    public static final String QUIT = "Quit";
    public static final String EVERYONE = "Everybody within the Group";
    public static final String ALLOW_CLEAR_ALL_PREF = "AllowClearAllPref";
    public static final String ASK_AGAIN = "Ask Again";

    // Action answered by user Pending, Rejected, Cancelled, Processed
    public static final String PENDING = "Pending";
    /**
     * The value is Declined although the constant is named REJECTED, so any text compared or shown
     * through it reads Declined.
     */
    public static final String REJECTED = "Declined";
    public static final String APPROVED = "Approved";
    public static final String CANCELLED = "Cancelled";
    public static final String PROCESSED = "Processed";

    public static final String OK = "OK";
    public static final String Update = "Update";
    public static final String UNDERSCORE = "_";

    public static final int REQUEST_CODE_ADDRESS_BOOK = 20001;

    public static final int REQUEST_CODE_ADDRESS_BOOK_TS = 20002;

    public static final int REQUEST_CODE_ADD_RECIPIENT = 20003;
    /**
     * Result codes sit in the 9000x block, and none equals a request code in this class.
     */
    public static final int RESULT_ADD_RECIPIENT_OK = 90001;
    public static final int RESULT_CHECKED_RECIPIENT_OK = 90002;
    public static final int RESULT_SPIN_OFF_CREATED = 90003;

    public static final int REQUEST_CODE_PICK_FAVOURITE = 20004;

    public static final int REQUEST_CODE_PICK_ALIAS_MEMBER = 20005;

    public static final int REQUEST_CODE_ADD_ALIAS = 20007;
    public static final int REQUEST_CODE_ALIAS_DETAIL = 20008;
    public static final int REQUEST_CODE_CREATE_ADMIN_GRP = 20009;

    public static final int REQUEST_CODE_START_DATE_PICKER = 30001;
    public static final int REQUEST_CODE_END_DATE_PICKER = 30002;
    public static final int REQUEST_CODE_VOTE_DURATION = 30003;

    public static final int REQUEST_CODE_NEW_MESSAGE_OPTION = 40001;
    public static final int REQUEST_CODE_OPTION_STICKY_DURATION = 40002;
    public static final int REQUEST_CODE_OPTION_PERSISTENT_DURATION = 40003;

    public static final int REQUEST_CODE_REQ_EDIT = 60001;
    public static final int REQUEST_CODE_REQ_APPROVAL = 60002;

    public static final int REQUEST_CODE_PIN_DETAIL = 70001;
    /**
     * The values 0 and 1 also appear as TYPE_POLL and TYPE_INVITE, so they mean new or existing
     * only alongside the key they are passed under.
     */
    public static final int EXTRA_PIN_REQUEST_NEW = 0;
    public static final int EXTRA_PIN_REQUEST_EXISTED = 1;

    public static final String EXTRA_KEY_PATHS = "paths";

    public static final String EXTRA_KEY_OPTION_TEXT = "option_text";
    public static final String EXTRA_KEY_STICKY_DURATION = "sticky_duration";
    public static final String EXTRA_KEY_STICKY_DURATION_LABEL = "sticky_duration_label";
    public static final String EXTRA_KEY_PERSISTENT_DURATION = "persistent_duration";

    public static final String EXTRA_KEY_BUCKET_NAME = "bucket_name";

    public static final String CALL = "Call";

    public static final String CONFIRM_SEND = "Confirm & Send";

    public static final String EXTRA_KEY_IS_COMPOSE_NEW = "isComposeNew";

    /**
     * Both vote-option limits are 20 but are separate constants, so one can change without the
     * other.
     */
    public static final int MAX_EN_VOTE_OPTIONS = 20;
    public static final int MAX_VOTE_OPTIONS = 20;

    public static final String EXTRA_KEY_VOTE_ID = "vote_id";
    public static final String EXTRA_KEY_VOTE_TYPE = "vote_type";

    public static final String SUCCESS = "success";

    /**
     * A file name built from prefix, stem and suffix reads like IMG_123.jpg. The GIF and MP4
     * suffixes include their dot the same way.
     */
    public static final String JPEG_FILE_PREFIX = "IMG_";
    public static final String JPEG_FILE_SUFFIX = ".jpg";
    public static final String GIF_FILE_SUFFIX = ".gif";
    public static final String MP4_FILE_SUFFIX = ".mp4";
    /**
     * 20 * 1024 * 1024 is evaluated in int arithmetic to 20971520 and then widened to long. This
     * fits, but a product above 2147483647, such as 3072 * 1024 * 1024, overflows before widening
     * unless one factor is written as a long, like 1024L.
     */
    public static final long MAX_VIDEO_FILE_SIZE = 20 * 1024 * 1024; // 20 MB

    public static final String NAME = "Name";
    /**
     * Each label ends with a colon and two spaces, so the value that follows sits two spaces after
     * the colon.
     */
    public static final String LABEL_NAME = "Name:  ";
    public static final String LABEL_MOBILE = "Mobile:  ";
    public static final String LABEL_EMAIL = "Email:  ";
    public static final String LABEL_ORGANIZATION = "Organization:  ";
    public static final String LABEL_PASSCODELOCK = "Passcode Lock:  ";
    public static final String LABEL_ACCOUNT = "Account";

    public static final String OPPO = "oppo";
    public static final String HUAWEI = "huawei";
    public static final String LENOVO = "letv";
    public static final String XIAOMI = "xiaomi";
    public static final String VIVO = "vivo";
    public static final String HONOR = "honor";

    public static final String ZERO = "0";
    public static final String ETY = "";

    /**
     * 9000 is also MIN_OPTIONAL_REQUEST_CODE_ASK_PERMISSIONS. Whether this code counts as inside
     * the optional permission range depends on whether that range's lower bound is checked
     * inclusively.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String NOTI_SETUP_INTRO = "noti_setup_intro";
    public static final String NOTI_SETUP_REVIEW = "noti_setup_review";
    public static final String ONE = "1";
    public static final String FAIL = "fail";
    /**
     * FAIL and FAIL_STATUS hold the same string, so equals cannot tell which constant produced a
     * value.
     */
    public static final String MISS_STATUS = "miss";
    public static final String OK_STATUS = "ok";
    public static final String FAIL_STATUS = "fail";

    /**
     * cid, eid, similar, req_id, role, gdname, requests, state and reason here each equal a
     * BSON_KEY_ value. error_code differs from BSON_KEY_ERR_CODE's err_code, and pin differs from
     * BSON_KEY_PINS's pins.
     */
    public static final String EXTRA_KEY_CID = "cid";
    public static final String EXTRA_KEY_EID = "eid";
    public static final String EXTRA_KEY_SIMILAR = "similar";
    public static final String EXTRA_KEY_REQ_ID = "req_id";
    public static final String EXTRA_KEY_ERROR = "error";
    public static final String EXTRA_KEY_ROLE = "role";
    public static final String EXTRA_KEY_GDNAME = "gdname";
    public static final String EXTRA_KEY_PIN = "pin";
    public static final String EXTRA_KEY_REQUESTS= "requests";
    public static final String EXTRA_KEY_ADDED_CONTACTS = "added_contacts";
    public static final String EXTRA_KEY_STATE = "state";
    public static final String EXTRA_KEY_ERROR_CODE = "error_code";
    public static final String EXTRA_KEY_REASON = "reason";
    public static final String EXTRA_KEY_PROCESS = "process";
    public static final String EXTRA_KEY_SMS_REMINDER_CHECKED = "sms_reminder_checked";
    public static final String EXTRA_KEY_PERSISTENT_CHECKED = "persistent_checked";
    public static final String EXTRA_KEY_CHECK_ENABLED = "en_check_enabled";
    public static final String EXTRA_KEY_CHECKED_LIST = "en_checked_list";
    public static final String EXTRA_KEY_ACKED_STATUS = "acked_status";
    public static final String EXTRA_KEY_ACKED_STATUS_COUNT = "acked_status_count";
    public static final String EXTRA_KEY_CREATE_TIME  = "create_time";
    public static final String EXTRA_KEY_IS_SELECTED = "is_selected";
    public static final String EXTRA_KEY_IS_PARENT_SELECTED = "is_parent_selected";
    public static final String EXTRA_KEY_PARENT_TYPE= "parent_type";
    public static final String EXTRA_KEY_GROUP_STRING= "group_string";
    public static final String EXTRA_KEY_REQUEST_FOR_ROLES= "request_for_roles";
    public static final String EXTRA_KEY_MY_ID = "my_id";
    public static final String EXTRA_KEY_MY_GROUP_ID = "my_group_id";

    public static final String EXTRA_KEY_LIST_STREAM = "list_stream";

    public static final String SENDER = "sender";

    /**
     * Starts with a caret. Passed to a regex method, the caret anchors the match at the start of
     * the text; in plain string comparisons it is a literal character.
     */
    public static final String GROUP_ADMIN_ATTR = "^group_admin";

    public static final String EXTRA_KEY_PARENT_CREATOR = "parent_creator";

    public static final String PERSON_MYSELF = "You";

    public static final String FLIGHT_RECORDER_GATEWAY = "gateway";

    public static final String EXTRA_KEY_IMAGE_URL = "image_url";
    public static final String EXTRA_KEY_PDF_URL = "pdf_url";
    public static final String EXTRA_KEY_STREAM = "stream";
    /**
     * EMPTY holds the five letters of the word empty, so isEmpty on it returns false.
     */
    public static final String EMPTY = "empty";
    public static final String EXTRA_KEY_ADMIN_MODE_ON = "admin_mode_on";
    public static final String EXTRA_KEY_ALIAS_MODE_ON = "alias_mode_on";
    public static final String EXTRA_KEY_ADDITIONAL_INFO = "additional_info";
    public static final String EXTRA_KEY_IMAGE_MESSAGES = "img_messages";
    public static final String EXTRA_KEY_CAPTIONS = "captions";
    public static final String EXTRA_KEY_GROUP_IS_ADMIN_GROUP = "group_is_admin_group";
    public static final int REQUEST_CODE_CHANGE_MUTE = 50001;
    public static final int REQUEST_CODE_MUTE_DURATION = 50002;

    /**
     * The app name and download text are written out literally rather than built from APP_NAME, so
     * changing APP_NAME leaves this message unchanged. Each pair of newlines puts a blank line
     * between paragraphs.
     */
    public static final String TALKSG_INVITE_MESSAGE = "I'm now using Tok-Tok! Communicator for messaging. It allows me to organize events, do polls and chat with friends for FREE!\n\nDownload it at:\n\nhttp://www.messenger.example/getIt";


    /**
     * Built once at class load from fixed bits, so it is the same string on every run. High bits
     * 0x7fffffffffffffff and low bits 0x8000000000000000 print as
     * 7fffffff-ffff-ffff-8000-000000000000. As a method result it is not a constant expression and
     * is read at run time.
     */
    public static final String UUID_ALL_CONVERSATIONS = new UUID(Long.MAX_VALUE, Long.MIN_VALUE).toString();
    public static final String IS_CALLING_ACTIVITY_ADDRESSBOOK = "isCallingActivityAddressBook";
    public static final String IS_CALLING_ACTIVITY_ENADDCONTACT = "isCallingActivityEnAddContact";
    public static final String IS_CALLING_ACTIVITY_ENMYGROUTCREATE = "isCallingActivityEnMyGroupCreate";
    public static final String IS_CALLING_ACTIVITY_CONVERSATIONINFO="isCallingActivityConversationInfoActivity";
    public static final String IS_CALLING_ACTIVITY_ENCONVERSATIONINFOGROUPDETAIL="isCallingActivityEnConversationInfoGroupDetail";
    public static final String IS_CALLING_ACTIVITY_ENCOMPOSENEWMESSAGE="isCallingActivityEnComposeNewMessage";
    public static final String IS_CALLING_ACTIVITY_ENCOMPOSENEWVOTE="isCallingActivityEnComposeNewVote";

    public static final String KEY_DISABLED_DATA = "disabled_data";
    public static final String KEY_DISABLED_DATA_LATEST = "disabled_data_latest";
    public static final String KEY_DISABLED_NOTIF = "disabled_notif";
    public static final String KEY_DISABLED_NOTIF_LATEST = "disabled_notif_latest";
    public static final String KEY_TOTAL = "total";
    public static final String BACKGROUND_TASK_SETTING = "background_task_setting";
    public static final String AUTO_STARTUP_SETTING = "auto_startup_setting";

    public final static int REQUEST_CODE_ASK_RW_CONTACTS_PERMISSIONS_OPTIONAL = 9001;
    public final static int REQUEST_CODE_ASK_CAMERA_PERMISSIONS_OPTIONAL = 9002;
    public final static int REQUEST_CODE_ASK_GALLERY_PERMISSIONS_OPTIONAL = 9003;
    public final static int REQUEST_CODE_ASK_READ_ES_PERMISSIONS_OPTIONAL = 9004;
    public final static int REQUEST_CODE_ASK_WRITE_ES_PERMISSIONS_OPTIONAL = 9005;
    public final static int REQUEST_CODE_ASK_RW_ES_PERMISSIONS_OPTIONAL = 9006;
    public final static int REQUEST_CODE_ASK_CALL_PHONE_PERMISSIONS_OPTIONAL = 9007;
    public final static int REQUEST_CODE_ASK_SEND_SMS_PERMISSIONS_OPTIONAL = 9008;
    public final static int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS_OPTIONAL = 9009;
    /**
     * Optional permission codes 9001 to 9009 lie between this minimum of 9000 and the maximum of
     * 9100. The mandatory code 9901 lies between 9900 and 10000. A new optional code must stay in
     * the first range and a new mandatory one in the second. The photo request code 10001 sits
     * just past the mandatory maximum.
     */
    public final static int MIN_OPTIONAL_REQUEST_CODE_ASK_PERMISSIONS = 9000;
    public final static int MAX_OPTIONAL_REQUEST_CODE_ASK_PERMISSIONS = 9100;

    public final static int REQUEST_CODE_ASK_PERMISSIONS_MANDATORY = 9901;
    public final static int MIN_MANDATORY_REQUEST_CODE_ASK_PERMISSIONS = 9900;
    public final static int MAX_MANDATORY_REQUEST_CODE_ASK_PERMISSIONS = 10000;
    public final static String DUMMY_GCM_ID = "0000000000";

    /**
     * 86400000 is 24 times 60 times 60 times 1000 and fits an int literal, being below 2147483647,
     * so it needs no L suffix before widening to long. The hour and ten-minute values, 3600000 and
     * 600000, are built the same way.
     */
    public static final long ONE_DAY_IN_MILLIS = 86400000;
    public static final long TEN_MINUTE_IN_MILLIS = 600000;
    public static final long LAST_LOGIN_DURATION_MS = 1000L;
    public static final String HANDLER_KEY_PROGRESS_DIALOG = "pd";
    public static final String HANDLER_KEY_IS_CHECKED = "is_checked";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final long REG_RESEND_BUTTON_DELAY = 30000; //30000ms -> 30seconds
    public static final String REG_EXP_EMOJIS = "/[\u2190-\u21ff]|[\u2600-\u26ff]|[\u2700-\u27bf]|[\u3000-\u303f]|[\\x{1F300}-\\x{1F64F}]|[\\x{1F680}-\\x{1F6FF}]/g";
    public static final int POSITION_ZERO = 0;
    public static final int PX_NORMAL_EMOJI_SIZE = 80;
    public static final int PX_BIG_EMOJI_SIZE = 150;

    public static final String MESSAGE_KEY_REQ_MSG = "reqMsg";
    public static final String PARAM_KEY_BITMAP = "bitmap";
    public static final String PARAM_KEY_WIDTH = "width";
    public static final String PARAM_KEY_HEIGHT = "height";
    public static final String PARAM_KEY_NO_ENCRPT = "no_encrypt";
    public static final String THUMBNAIL_URL_POSTFIX = "_t";
    public static final String PARAM_KEY_ERROR_DRAWABLE = "error_drawable";
    public static final String PARAM_KEY_RL_PIC = "rl_pic";
    public static final String PARAM_KEY_IV_PIC = "iv_pic";
    public static final String PARAM_KEY_RL_BUBBLE = "rl_bubble";
    public static final String PARAM_KEY_PHOTO_PATHS = "photoPaths";
    public static final String PARAM_KEY_VIDEO_PATHS = "videoPaths";
    public static final String EXTRA_KEY_SUB_REQ_MODE = "sub_req_mode";

    public static final int DEFAULT_POLL_INTERVAL = 30; //default polling interval
    /**
     * These six ints are non-final and start at 0, so any read before code assigns them sees 0.
     */
    public static int MIN_WIDTH_PIXEL;
    public static int MAX_WIDTH_PIXEL;
    public static int MIN_WIDTH;
    public static int MAX_WIDTH;
    public static int IMAGE_HEIGHT;
    public static int IMAGE_WIDTH;
    public static final int MAX_REPORT_SIZE = 9000;

    public static final long MAX_MESSAGE_PER_VIEW = 30L;

    public static final String KEY_GROUPS = "groups";
    public static final String KEY_INDIVIDUALS = "individuals";

    public static final String KEY_GALLERY_PICKEDLIST = "pickedList";
    /**
     * Channel ids mix case (notice, Message, Other, chat), and string ids are case-sensitive, so
     * each must be reused with its exact casing.
     */
    public static final String CHANNEL_NOTICE_ID = "notice";
    public static final String CHANNEL_NOTICE_NAME = "Notification";
    public static final String CHANNEL_MSG_ID = "Message";
    public static final String CHANNEL_MSG_NAME = "Message Notification";
    public static final String CHANNEL_OTHER_ID = "Other";
    public static final String CHANNEL_OTHER_NAME = "Other Notification";
    public static final String CHANNEL_CHAT_ID = "chat";
    public static final String CHANNEL_CHAT_NAME = "Chat Message";
    public static final long ONE_HOUR_IN_MILLIS = 3600000;
    /**
     * The asterisk is a regex quantifier, so split or replaceAll on it needs Pattern.quote. In
     * plain string comparisons it is a literal asterisk.
     */
    public static final String WILDCARD_SYMBOL = "*";
    public static final String BSON_KEY_TIME = "time";
    public static final String BSON_KEY_TIMESTAMP = "timestamp";
    /**
     * count0, count1 and count2 are BSON_KEY_COUNT with a digit appended. Each is its own field
     * name, not an index into count.
     */
    public static final String BSON_KEY_COUNT0 = "count0";
    public static final String BSON_KEY_COUNT1 = "count1";
    public static final String BSON_KEY_COUNT2 = "count2";
}
