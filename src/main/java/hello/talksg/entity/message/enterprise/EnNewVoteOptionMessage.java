/*
 * Builds an "en_poll_ans" request that adds a new option to an existing poll and can also carry
 * the user's selected options. getPairList sends the new option twice: its ID as the value of
 * "new_option", and a pair keyed by that ID whose value is the option text. This is the same
 * ID-as-key layout used when a poll is created. Selected IDs are joined into one "option" value
 * with TalkSGUtil.appendString.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class EnNewVoteOptionMessage extends EnTalkSGMessage {

    private String refId;
    private String updateId;
    private String sender;
    private String creator;
    private String newOptionId;
    private String newOptionText;

    /**
     * May be null or empty, in which case no "option" pair is sent.
     */
    private List<String> selectedOptionIDs;

    public EnNewVoteOptionMessage() {
        setCommand("en_poll_ans");
    }

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public List<String> getSelectedOptionIDs() {
        return selectedOptionIDs;
    }

    public void setSelectedOptionIDs(List<String> selectedOptionIDs) {
        this.selectedOptionIDs = selectedOptionIDs;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getNewOptionId() {
        return newOptionId;
    }

    public void setNewOptionId(String newOptionId) {
        this.newOptionId = newOptionId;
    }

    public String getNewOptionText() {
        return newOptionText;
    }

    public void setNewOptionText(String newOptionText) {
        this.newOptionText = newOptionText;
    }

    /**
     * Appends to the inherited list after super.getPairList(). refId and updateId must be non-null
     * because toString() is called on them, while the other fields are passed through unchecked.
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("ref_id", refId.toString()));
        list.add(new Pair("updateID", updateId.toString()));
        list.add(new Pair("new_option", newOptionId));
        // The key is the option ID itself; with ID "opt3" and text "Lunch", this adds
        // new_option=opt3 and opt3=Lunch.
        list.add(new Pair(newOptionId, newOptionText));
        list.add(new Pair("p_creator", creator));
        list.add(new Pair("sender", sender));

        if ((selectedOptionIDs != null) && (selectedOptionIDs.size() > 0)) {
            // With selected IDs ["a","b"], the value is appendString(appendString(null,"a"),"b").
            // The new option is included only if the caller put its ID in this list.
            String optionString = null;
            for (String selectedOptionId : selectedOptionIDs) {
                optionString = TalkSGUtil.appendString(optionString, selectedOptionId);
            }
            list.add(new Pair("option", optionString));
        }

        return list;
    }
}
