/*
 * Splits text at changes of Unicode character type, treating an uppercase letter followed by
 * lowercase letters as the start of one word. underscore joins the pieces with underscores and
 * lowercases the result, so fooBar becomes foo_bar.
 */
package hello.talksg.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    public static String underscore(String str) {
        return TextUtils.join("_", splitByCharacterTypeCamelCase(str)).toLowerCase();
    }

    public static String[] splitByCharacterTypeCamelCase(String str) {
        return splitByCharacterType(str, true);
    }


    /**
     * A null input returns null and an empty input returns an empty array. Example ASFRules: at u
     * the uppercase run ends, so ASF is emitted and R starts the next token, giving ASF and Rules.
     * Letters and digits split too, so abc123 gives abc and 123.
     */
    private static String[] splitByCharacterType(String str, boolean camelCase) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return new String[0];
        }
        char[] c = str.toCharArray();
        List<String> list = new ArrayList<String>();
        int tokenStart = 0;
        int currentType = Character.getType(c[tokenStart]);
        for (int pos = tokenStart + 1; pos < c.length; pos++) {
            int type = Character.getType(c[pos]);
            if (type == currentType) {
                continue;
            }
            if (camelCase && type == Character.LOWERCASE_LETTER && currentType == Character.UPPERCASE_LETTER) {
                int newTokenStart = pos - 1;
                // When the uppercase run is a single letter, newTokenStart equals tokenStart, so
                // no empty token is added and that letter simply joins the lowercase word that
                // follows.
                if (newTokenStart != tokenStart) {
                    list.add(new String(c, tokenStart, newTokenStart - tokenStart));
                    tokenStart = newTokenStart;
                }
            } else {
                list.add(new String(c, tokenStart, pos - tokenStart));
                tokenStart = pos;
            }
            currentType = type;
        }
        list.add(new String(c, tokenStart, c.length - tokenStart));
        return list.toArray(new String[list.size()]);
    }


}
