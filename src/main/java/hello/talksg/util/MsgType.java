/*
 * Defines integer codes for message kinds and translates older numeric codes into current ones.
 * Current codes are 900 and above, except AUDIO_CALL_INCOMING (150); legacy codes run from 10 to
 * 400. getMsgType relies on this split to pass current values through unchanged and map legacy
 * ones. msgTypeList, filled once in the static block, is the set that contains checks against.
 */
package hello.talksg.util;

import java.util.ArrayList;
import java.util.List;

public class MsgType {
    public static final int TEXT = 1000;
    public static final int IMAGE = 1001;
    public static final int FILE = 1002;
    public static final int VIDEO = 1003;
    public static final int GIF = 1004;
    public static final int AUDIO_CALL_OK = 1010;
    public static final int AUDIO_CALL_MISSED = 1011;
    public static final int AUDIO_CALL_FAILED = 1012;
    public static final int AUDIO_CALL_REJECT = 1013;
    public static final int NEW_SUBJECT = 1050;
    public static final int NEW_REPLY_MODE = 1051;
    public static final int ADD_RECIP = 1052;
    public static final int DEL_RECIP = 1053;
    public static final int UNSUB = 1070;
    public static final int AUDIO_CALL_INCOMING = 150;
    public static final int EVENT_CLOSED = 1100;
    public static final int LOCAL = 1101;
    public static final int SENT_ACK = 903;
    public static final int CHANGE_PERSIST = 902;
    public static final int UNREAD_STATUS = 901;
    public static final int OTHER_STATUS = 900;
    public static final int LEGACY_NORMAL_MESSAGE = 10;
    public static final int LEGACY_PICTURE_MESSAGE = 11;
    public static final int LEGACY_PDF_MESSAGE = 12;
    public static final int LEGACY_AUDIO_CALL = 20;
    public static final int LEGACY_AUDIO_CALL_MISSED = 21;
    public static final int LEGACY_AUDIO_CALL_FAILED = 22;
    public static final int LEGACY_CHANGE_PERSIST = 102;
    public static final int LEGACY_CHANGE_REPLYMODE = 103;
    public static final int LEGACY_CHANGE_SUBJECT = 100;
    public static final int LEGACY_OTHERS_LEFT_CONVERSATION = 110;//others left
    public static final int LEGACY_OTHERS_JOIN_CONVERSATION = 111;//others joined
    public static final int LEGACY_MYSELF_LEFT_CONVERSATION = 112;//myself left
    public static final int LEGACY_OTHER_STATUS_MESSAGE = 200;
    public static final int LEGACY_SENT_ACK = 300;
    public static final int LEGACY_UNREAD_STATUS = 400;

    /**
     * Public and mutable, so anything added at runtime is also accepted by contains.
     * AUDIO_CALL_REJECT and AUDIO_CALL_INCOMING are not added, so contains returns false for them.
     */
    public static List<Integer> msgTypeList;

    static {
        msgTypeList = new ArrayList<>();
        msgTypeList.add(TEXT);
        msgTypeList.add(IMAGE);
        msgTypeList.add(FILE);
        msgTypeList.add(VIDEO);
        msgTypeList.add(GIF);
        msgTypeList.add(AUDIO_CALL_OK);
        msgTypeList.add(AUDIO_CALL_MISSED);
        msgTypeList.add(AUDIO_CALL_FAILED);
        msgTypeList.add(NEW_SUBJECT);
        msgTypeList.add(NEW_REPLY_MODE);
        msgTypeList.add(ADD_RECIP);
        msgTypeList.add(DEL_RECIP);
        msgTypeList.add(UNSUB);
        msgTypeList.add(EVENT_CLOSED);
        msgTypeList.add(LOCAL);
        msgTypeList.add(OTHER_STATUS);
        msgTypeList.add(UNREAD_STATUS);
        msgTypeList.add(CHANGE_PERSIST);
        msgTypeList.add(SENT_ACK);
    }
    /**
     * Searches the boxed list linearly. The int argument is autoboxed, so Integer.equals compares
     * values; for example, contains(1001) is true.
     */
    public static boolean contains(int msgTypeID) {
        return msgTypeList.contains(msgTypeID);
    }

    /**
     * Values of 900 or more are returned unchanged whether or not they are defined, so 1013 and
     * even 5000 come back as they are. Below 900, a legacy code maps to its current one: 11 gives
     * IMAGE (1001) and 110 gives DEL_RECIP. Anything else below 900, including AUDIO_CALL_INCOMING
     * (150), yields 0.
     */
    public static int getMsgType(int messageType) {
        if (messageType >= 900) {
            return messageType;
        }
        switch (messageType) {
            case LEGACY_CHANGE_SUBJECT:
                return NEW_SUBJECT;
            case LEGACY_NORMAL_MESSAGE:
                return TEXT;
            case LEGACY_OTHER_STATUS_MESSAGE:
                return OTHER_STATUS;
            case LEGACY_PICTURE_MESSAGE:
                return IMAGE;
            case LEGACY_PDF_MESSAGE:
                return FILE;
            case LEGACY_CHANGE_REPLYMODE:
                return NEW_REPLY_MODE;
            case LEGACY_SENT_ACK:
                return SENT_ACK;
            case LEGACY_AUDIO_CALL:
                return AUDIO_CALL_OK;
            case LEGACY_AUDIO_CALL_FAILED:
                return AUDIO_CALL_FAILED;
            case LEGACY_AUDIO_CALL_MISSED:
                return AUDIO_CALL_MISSED;
            case LEGACY_UNREAD_STATUS:
                return UNREAD_STATUS;
            case LEGACY_CHANGE_PERSIST:
                return CHANGE_PERSIST;
            case LEGACY_OTHERS_JOIN_CONVERSATION:
                return ADD_RECIP;
            case LEGACY_OTHERS_LEFT_CONVERSATION:
                return DEL_RECIP;
            case LEGACY_MYSELF_LEFT_CONVERSATION:
                return UNSUB;
        }
        return 0;
    }

}
