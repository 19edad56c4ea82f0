/*
 * Fills {pN} placeholders in a message with parameters by position, from either a raw string or a
 * string resource. getReplyModeDesciption finds a reply mode's label in a resource array of
 * colon-separated entries.
 */
package hello.talksg.util;

import android.content.Context;

import hello.talksg.R;

import java.util.Arrays;

/**
 * Message Manager, use the placeholders to replace the real string.
 * {p0},{p1} will be replaced with the params.
 */
public class TokTokPropMgr {

    /**
     * Each parameter i replaces every occurrence of {pi} with String.valueOf of the value.
     * Example: Step {p0} of {p1} with 2 and 3 gives Step 2 of 3. Placeholders with no matching
     * parameter stay as they are, and a null message is returned as null.
     */
    public static <T> String getMessage(String msg, T... params) {
        if (msg != null && msg.contains("{p") && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                String paramStr = String.valueOf(params[i]);
                msg = msg.replace("{p" + i + "}", paramStr);
            }
        }
        return msg;
    }

    /**
     * Same substitution as the string overload, applied to the text of the resource id.
     */
    public static <T> String getMessage(Context c, int id, T... params) {
        String msg = c.getResources().getString(id);
        if (msg != null && msg.contains("{p") && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                String paramStr = String.valueOf(params[i]);
                msg = msg.replace("{p" + i + "}", paramStr);
            }
        }
        return msg;
    }

    /**
     * Each array entry is split on colons. The first entry whose first field parses to replyMode
     * returns its third field, so an entry a:b:c with a equal to 1 yields c for replyMode 1. A bad
     * number or a short entry throws, which stops the search, is logged, and returns the empty
     * string, the same as when no entry matches.
     */
    public static String getReplyModeDesciption(Context c, int replyMode) {
        try {
            String[] strArray = c.getResources().getStringArray(R.array.en_reply_modes);
            String[] replyModes;
            for (String replyModeStr : Arrays.asList(strArray)) {
                replyModes = replyModeStr.split(":");
                if (Integer.parseInt(replyModes[0]) == replyMode) {
                    return replyModes[2];
                }
            }
        } catch (Exception e) {
            TalkSGUtil.e(e.getMessage());
        }
        return "";
    }

}
