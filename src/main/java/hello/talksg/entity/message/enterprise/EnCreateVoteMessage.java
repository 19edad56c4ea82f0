/*
 * Builds the "en_create_poll" request that creates a poll in a conversation. Callers set the
 * question, creator, options and settings through setters. getPairList then writes each option as
 * its own pair keyed by option ID, plus an "option" pair listing all IDs joined with
 * TalkSGUtil.appendString. Booleans are converted with TalkSGUtil.getStringFromBool and numbers
 * with String.valueOf, and the command ID is sent only when it has been set to zero or more.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class EnCreateVoteMessage extends EnTalkSGMessage {

    private String question;  // sub
    private String creator;
    private String recip;
    private String cid;
    private String refId;
    private long durationInMinutes; //remain
    /**
     * Must be non-null when getPairList runs, since it is iterated directly. An empty list sends
     * no option pairs and a null "option" value.
     */
    private List<EnVoteOption> voteOptions;
    private String reply;
    private boolean addOptionsAllowed;  //addopt
    private boolean browseRecipAllowed;
    private int maxSelection;
    /**
     * Kept as an int rather than a boolean and sent as its decimal string.
     */
    private int hideResults;
    /**
     * -1 marks the value as not set, and getPairList omits the cmdid pair while the value is
     * negative.
     */
    private long cmdId = -1;

    public EnCreateVoteMessage() {
        setCommand("en_create_poll");
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getRecip() {
        return recip;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public long getDurationInMinutes() {
        return durationInMinutes;
    }

    public void setDurationInMinutes(long durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    public List<EnVoteOption> getVoteOptions() {
        return voteOptions;
    }

    public void setVoteOptions(List<EnVoteOption> voteOptions) {
        this.voteOptions = voteOptions;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public boolean isAddOptionsAllowed() {
        return addOptionsAllowed;
    }

    public void setAddOptionsAllowed(boolean addOptionsAllowed) {
        this.addOptionsAllowed = addOptionsAllowed;
    }

    public boolean isBrowseRecipAllowed() {
        return browseRecipAllowed;
    }

    public void setBrowseRecipAllowed(boolean browseRecipAllowed) {
        this.browseRecipAllowed = browseRecipAllowed;
    }

    public int getMaxSelection() {
        return maxSelection;
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    public int getHideResults() {
        return hideResults;
    }

    public void setHideResults(int hideResults) {
        this.hideResults = hideResults;
    }

    public long getCmdId() {
        return cmdId;
    }

    public void setCmdId(long cmdId) {
        this.cmdId = cmdId;
    }

    /**
     * Appends to the inherited list after super.getPairList(). The poll type is always sent as
     * "0", and creator is sent twice, as "p_creator" and as "sender".
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("sub", question));
        list.add(new Pair("p_type", "0"));
        list.add(new Pair("p_creator", creator));

        // Accumulates option IDs in list order. With options A and B, the pairs (A, text of A) and
        // (B, text of B) are added, then option = appendString(appendString(null, A), B).
        String optionString = null;
        for (EnVoteOption voteOption : voteOptions) {
            String optionId = voteOption.getOptionId();
            String optionText = voteOption.getText();
            list.add(new Pair(optionId, optionText));
            optionString = TalkSGUtil.appendString(optionString, optionId);
        }

        list.add(new Pair("option", optionString));
        list.add(new Pair("recip", recip));
        // cid and refId must be non-null, since toString() is called on each.
        list.add(new Pair("cid", cid.toString()));
        list.add(new Pair("ref_id", refId.toString()));
        // A duration of 90 goes out as "90".
        list.add(new Pair("remain", String.valueOf(durationInMinutes)));
        list.add(new Pair("reply", reply));
        list.add(new Pair("addopt", TalkSGUtil.getStringFromBool(addOptionsAllowed)));
        list.add(new Pair("browse_recip", TalkSGUtil.getStringFromBool(browseRecipAllowed)));
        list.add(new Pair("sender", creator));
        list.add(new Pair("max_selection", String.valueOf(maxSelection)));
        list.add(new Pair("hide_results", String.valueOf(hideResults)));

        // A cmdId of 0 is sent; only negative values, including the default -1, leave it out.
        if (getCmdId() >= 0)
            list.add(new Pair("cmdid", String.valueOf(cmdId)));

        return list;
    }


}
