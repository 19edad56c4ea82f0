/*
 * Describes an item awaiting acknowledgement: a main category, a set of sub-categories, a
 * reference id, its own unack id, a time and a free-form parameter map. Each category code keeps
 * the hundreds digit of its CHAT, VOTE or INVITE base; talksg codes add 1 to 3 and enterprise
 * codes add 51 to 53, with the last digit 1 for the item itself, 2 for participant and 3 for chat.
 */
package hello.talksg.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnackToken {
    /**
     * These are Integer objects, so compare them with equals; == on boxed values above 127, such
     * as 200, is not guaranteed to match.
     */
    public static final Integer CHAT = 100;
    public static final Integer VOTE = 200;
    public static final Integer INVITE = 300;

    public static final Integer TALKSG_CHAT = 101;
    public static final Integer TALKSG_CHAT_PARTICIPANT = 102;
    public static final Integer TALKSG_VOTE = 201;
    public static final Integer TALKSG_VOTE_PARTICIPANT = 202;
    public static final Integer TALKSG_VOTE_CHAT = 203;
    public static final Integer TALKSG_INVITE = 301;
    public static final Integer TALKSG_INVITE_PARTICIPANT = 302;
    public static final Integer TALKSG_INVITE_CHAT = 303;

    public static final Integer ENTERPRISE_CHAT = 151;
    public static final Integer ENTERPRISE_VOTE = 251;
    public static final Integer ENTERPRISE_VOTE_CHAT = 253;
    public static final Integer ENTERPRISE_INVITE = 351;
    public static final Integer ENTERPRISE_INVITE_CHAT = 353;

    private Integer main;

    private Set<Integer> sub;

    private String refId;

    private String unackId;

    private long time;

    /**
     * Starts as an empty HashMap, so getParams returns null only after setParams(null).
     */
    private Map<String, Object> params = new HashMap<>();

    /**
     * Leaves main, sub, refId and unackId null and time at 0.
     */
    public UnackToken() {

    }

    /**
     * The given set is kept by reference, so later changes to it show through getSub; time stays 0
     * and params empty.
     */
    public UnackToken(Integer main, Set<Integer> sub, String refId, String unackId) {
        this.main = main;
        this.sub = sub;
        this.refId = refId;
        this.unackId = unackId;
    }

    public Integer getMain() {
        return main;
    }

    public void setMain(Integer main) {
        this.main = main;
    }

    public Set<Integer> getSub() {
        return sub;
    }

    public void setSub(Set<Integer> sub) {
        this.sub = sub;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getUnackId() {
        return unackId;
    }

    public void setUnackId(String unackId) {
        this.unackId = unackId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Wraps this token in a new single-element ArrayList so one token can be passed where a list
     * is expected.
     */
    public List<UnackToken> toList() {
        List<UnackToken> list = new ArrayList<>();
        list.add(this);
        return list;
    }
}
