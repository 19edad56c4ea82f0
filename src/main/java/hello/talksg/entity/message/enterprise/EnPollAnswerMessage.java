/*
 * Builds the "en_poll_ans" request that records a change to the sender's answers on an enterprise
 * poll. Setters store the poll's ref id and creator, the update id, the sender and the full list
 * of chosen option ids. getPairList appends these after the base class's pairs, using the same
 * "updateID" key as NewVoteOptionMessage.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

/**
 * Answer to an enterprise poll: "option" holds all my choices after the change, and is left out
 * when none remain.
 */
public class EnPollAnswerMessage extends EnTalkSGMessage {

    private String refId;
    private String updateId;
    private String creator;
    private String sender;
    private List<String> selectedOptionIDs;

    public EnPollAnswerMessage() {
        setCommand("en_poll_ans");
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSelectedOptionIDs(List<String> selectedOptionIDs) {
        this.selectedOptionIDs = selectedOptionIDs;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("ref_id", refId));
        list.add(new Pair("updateID", updateId));
        if ((selectedOptionIDs != null) && (selectedOptionIDs.size() > 0)) {
            // Starts as null, so the first id reaches TalkSGUtil.appendString with no earlier
            // value, and each later id is appended in list order. A null or empty list skips this
            // block entirely.
            String optionString = null;
            for (String selectedOptionId : selectedOptionIDs) {
                optionString = TalkSGUtil.appendString(optionString, selectedOptionId);
            }
            list.add(new Pair("option", optionString));
        }
        list.add(new Pair("p_creator", creator));
        list.add(new Pair("sender", sender));
        return list;
    }
}
