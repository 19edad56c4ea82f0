/*
 * Builds the "update_opts" request, which carries four alert opt-out flags. Each flag is stored as
 * a boolean and sent as "Y" or "N". Callers set the flags through the setters, and getPairList
 * then appends one pair per flag after the inherited pairs.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

public class UpdateOptsMessage extends TalkSGMessage {

    /**
     * Every flag defaults to false, so a flag that is never set is sent as "N".
     */
    private boolean chatAlertsDisabled;
    private boolean groupChatAlertsDisabled;
    private boolean voteAlertsDisabled;
    private boolean inviteAlertsDisabled;

    public UpdateOptsMessage() {
        setCommand("update_opts");
    }

    public boolean isChatAlertsDisabled() {
        return chatAlertsDisabled;
    }

    public void setChatAlertsDisabled(boolean chatAlertsDisabled) {
        this.chatAlertsDisabled = chatAlertsDisabled;
    }

    public boolean isGroupChatAlertsDisabled() {
        return groupChatAlertsDisabled;
    }

    public void setGroupChatAlertsDisabled(boolean groupChatAlertsDisabled) {
        this.groupChatAlertsDisabled = groupChatAlertsDisabled;
    }

    public boolean isVoteAlertsDisabled() {
        return voteAlertsDisabled;
    }

    public void setVoteAlertsDisabled(boolean voteAlertsDisabled) {
        this.voteAlertsDisabled = voteAlertsDisabled;
    }

    public boolean isInviteAlertsDisabled() {
        return inviteAlertsDisabled;
    }

    public void setInviteAlertsDisabled(boolean inviteAlertsDisabled) {
        this.inviteAlertsDisabled = inviteAlertsDisabled;
    }

    /**
     * Calls the superclass first, then appends the four flags to the inherited list in a fixed
     * order. The returned list is that same inherited list object.
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("do_not_alert_1_to_1_chat",getStringValue(chatAlertsDisabled)));
        list.add(new Pair("do_not_alert_group_chat", getStringValue(groupChatAlertsDisabled)));
        list.add(new Pair("do_not_alert_vote", getStringValue(voteAlertsDisabled)));
        list.add(new Pair("do_not_alert_invite", getStringValue(inviteAlertsDisabled)));

        return list;
    }

    /**
     * Maps true to "Y" and false to "N"; for example, setVoteAlertsDisabled(true) yields the pair
     * do_not_alert_vote=Y.
     */
    private String getStringValue(boolean value) {
        return value? "Y" : "N";
    }
}
