/*
 * Builds the "en_get_grp_pins" request. Its only pair of its own is the group id under "grp_id",
 * appended after the base class's pairs and sent as a null value if setGrpId was not called.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Fetches the invitation PIN of every role of a group.
 */
public class EnGetGrpPinsMessage extends EnTalkSGMessage {

    private String grpId;

    public EnGetGrpPinsMessage() {
        setCommand("en_get_grp_pins");
    }

    public void setGrpId(String grpId) {
        this.grpId = grpId;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("grp_id", grpId));
        return list;
    }
}
