/*
 * Request for add_recip_poll. The setters collect the poll reference, thread, creator, subject and
 * recipient lists, and getPairList appends them as form pairs after the inherited ones. Both int
 * fields go out as decimal strings, so leaving type or cType unset sends "0".
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Adds people to a personal poll. recip is the list before the change, addrecip the numbers
 * added.
 */
public class AddRecipPollMessage extends TalkSGMessage {

    private String refId;
    private String cid;
    private String creator;
    private String subject;
    private int type;
    private String recip;
    private String addRecip;
    private String contactId;
    private int cType;

    public AddRecipPollMessage() {
        setCommand("add_recip_poll");
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Poll type, 0 for a personal poll.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public void setAddRecip(String addRecip) {
        this.addRecip = addRecip;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }

    @Override
    public List<Pair> getPairList() {
        // Runs first because the appends below go onto the inherited list that this call prepares.
        super.getPairList();
        list.add(new Pair("ref_id", refId));
        list.add(new Pair("cid", cid));
        list.add(new Pair("p_creator", creator));
        list.add(new Pair("sub", subject));
        // type travels as p_type and the creator as p_creator, while contactId is a separate pair
        // filled by its own setter.
        list.add(new Pair("p_type", String.valueOf(type)));
        list.add(new Pair("recip", recip));
        list.add(new Pair("addrecip", addRecip));
        list.add(new Pair("contactId", contactId));
        list.add(new Pair("c_type", String.valueOf(cType)));
        return list;
    }
}
