/*
 * Builds the "en_browse_recip" request from a poll's ref id and creator, the recipient group and
 * the option to list, and the sender. Each setter stores one value, and getPairList appends all
 * five after the base class's pairs in that order. None is optional, so an unset field is sent as
 * a null value.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Lists who chose an option of a poll within one recipient group.
 */
public class EnBrowseRecipMessage extends EnTalkSGMessage {

    private String refId;
    private String creator;
    private String group;
    private String option;
    private String sender;

    public EnBrowseRecipMessage() {
        setCommand("en_browse_recip");
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("ref_id", refId));
        list.add(new Pair("p_creator", creator));
        list.add(new Pair("group", group));
        list.add(new Pair("option", option));
        list.add(new Pair("sender", sender));
        return list;
    }
}
