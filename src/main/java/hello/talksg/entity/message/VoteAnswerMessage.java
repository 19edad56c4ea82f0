/*
 * Builds the "poll_ans" request that submits a poll answer. Fields are filled through setters, and
 * getPairList turns them into name/value pairs. The selected option IDs are joined into one
 * "option" value with TalkSGUtil.appendString.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class VoteAnswerMessage extends TalkSGMessage {

    private String updateId;
    private String refId;
    private String creator;
    /**
     * May be null or empty; in either case no "option" pair is sent.
     */
    private List<String> selectedOptionIDs;
    private String contactId;
    private int cType;

    public VoteAnswerMessage() {
        setCommand("poll_ans");
    }

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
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

    public List<String> getSelectedOptionIDs() {
        return selectedOptionIDs;
    }

    public void setSelectedOptionIDs(List<String> selectedOptionIDs) {
        this.selectedOptionIDs = selectedOptionIDs;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getcType() {
        return cType;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }

    /**
     * Appends to the inherited list after super.getPairList(). refId and updateId must be
     * non-null, because toString() is called on them and would throw NullPointerException. creator
     * and contactId are passed through as they are.
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("ref_id", refId.toString()));
        list.add(new Pair("updateID", updateId.toString()));

        if ((selectedOptionIDs != null) && (selectedOptionIDs.size() > 0)) {
            // Starts at null, so the first appendString call receives null as the accumulated
            // string; with IDs ["1","2"] the result is appendString(appendString(null,"1"),"2").
            String optionString = null;
            for (String selectedOptionId : selectedOptionIDs) {
                optionString = TalkSGUtil.appendString(optionString, selectedOptionId);
            }
            list.add(new Pair("option", optionString));
        }
        list.add(new Pair("p_creator", creator));
        list.add(new Pair("contactId", contactId));
        // cType is always sent as its decimal string, so an unset value goes out as "0".
        list.add(new Pair("c_type", String.valueOf(cType)));

        return list;
    }
}
