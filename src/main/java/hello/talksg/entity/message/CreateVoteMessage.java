/*
 * Collects a personal poll's fields through setters and turns them into the form pairs of a
 * create_poll request in getPairList. The setters must run first, and voteOptions must be set
 * before getPairList iterates it.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

/**
 * Personal poll creation, laid out like EnCreateVoteMessage: each option travels as its own pair
 * keyed by its option id, and the ids are also joined under "option".
 */
public class CreateVoteMessage extends TalkSGMessage {

    private String question;  // sub
    private String creator;
    private String recip;
    private String cid;
    private String refId;
    private long durationInMinutes; //remain
    private List<VoteOption> voteOptions;
    private int cType;
    /**
     * Starts at -1, which keeps the cmdid pair out of the request until setCmdId gives a value of
     * 0 or more.
     */
    private long cmdId = -1;

    public CreateVoteMessage() {
        setCommand("create_poll");
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setDurationInMinutes(long durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    public void setVoteOptions(List<VoteOption> voteOptions) {
        this.voteOptions = voteOptions;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }

    public void setCmdId(long cmdId) {
        this.cmdId = cmdId;
    }

    @Override
    public List<Pair> getPairList() {
        // Runs first so the pairs below are appended to the inherited list that the superclass
        // fills, and that same list is returned.
        super.getPairList();

        list.add(new Pair("sub", question));
        list.add(new Pair("p_type", "0"));
        list.add(new Pair("p_creator", creator));
        // Stays null when the option list is empty, since nothing is appended.
        String optionString = null;
        for (VoteOption voteOption : voteOptions) {
            list.add(new Pair(voteOption.getOptionId(), voteOption.getText()));
            optionString = TalkSGUtil.appendString(optionString, voteOption.getOptionId());
        }
        list.add(new Pair("option", optionString));
        list.add(new Pair("recip", recip));
        list.add(new Pair("cid", cid));
        list.add(new Pair("ref_id", refId));
        list.add(new Pair("remain", String.valueOf(durationInMinutes)));
        // The creator is the sender of a personal poll.
        list.add(new Pair("contactId", creator));
        list.add(new Pair("c_type", String.valueOf(cType)));
        // For example, the default of -1 sends no cmdid, while setCmdId(0) sends "0".
        if (cmdId >= 0)
            list.add(new Pair("cmdid", String.valueOf(cmdId)));
        return list;
    }
}
