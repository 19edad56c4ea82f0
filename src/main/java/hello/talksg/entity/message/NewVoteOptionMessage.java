/*
 * Builds the request that adds an option to a personal poll and, in the same request, restates the
 * caller's current choices. Callers fill the fields through the setters, and getPairList then
 * appends the pairs in a fixed order to the inherited list. Nothing is checked here, so string
 * fields left unset go out as null values and cType goes out as "0".
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

/**
 * Adds an option to a personal poll with the same "poll_ans" command as an answer, like
 * EnNewVoteOptionMessage: "new_option" names the id and a pair keyed by that id holds the text.
 */
public class NewVoteOptionMessage extends TalkSGMessage {

    private String refId;
    private String updateId;
    private String creator;
    private String newOptionId;
    private String newOptionText;
    private List<String> selectedOptionIDs;
    private String contactId;
    private int cType;

    public NewVoteOptionMessage() {
        setCommand("poll_ans");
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

    public void setNewOptionID(String newOptionId) {
        this.newOptionId = newOptionId;
    }

    public void setNewOptionText(String newOptionText) {
        this.newOptionText = newOptionText;
    }

    public void setSelectedOptionIDs(List<String> selectedOptionIDs) {
        this.selectedOptionIDs = selectedOptionIDs;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }

    @Override
    public List<Pair> getPairList() {
        // Called first so that any pairs the base class adds come before this message's own. Its
        // return value is not needed because the same inherited list is filled.
        super.getPairList();

        list.add(new Pair("ref_id", refId));
        list.add(new Pair("updateID", updateId));
        list.add(new Pair("new_option", newOptionId));
        // The key is the option id itself. An id of "o3" with the text "Maybe" gives the pair
        // ("o3", "Maybe"), right after ("new_option", "o3").
        list.add(new Pair(newOptionId, newOptionText));
        // My current choices, left out when there are none.
        if ((selectedOptionIDs != null) && (selectedOptionIDs.size() > 0)) {
            // Starts as null, so TalkSGUtil.appendString gets no earlier value for the first id;
            // each later id is added in list order.
            String optionString = null;
            for (String selectedOptionId : selectedOptionIDs) {
                optionString = TalkSGUtil.appendString(optionString, selectedOptionId);
            }
            list.add(new Pair("option", optionString));
        }
        list.add(new Pair("p_creator", creator));
        list.add(new Pair("contactId", contactId));
        list.add(new Pair("c_type", String.valueOf(cType)));
        return list;
    }
}
