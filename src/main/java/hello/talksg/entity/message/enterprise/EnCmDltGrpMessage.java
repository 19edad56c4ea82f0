/*
 * Builds the "en_cm_dlt_grp" request. The group id is its only field and is sent under "grp_id"
 * after the base class's pairs, as a null value if it was never set.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Asks to delete a group.
 */
public class EnCmDltGrpMessage extends EnTalkSGMessage {

    private String grpId;

    public EnCmDltGrpMessage() {
        setCommand("en_cm_dlt_grp");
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
