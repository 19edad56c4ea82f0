/*
 * Builds the "en_cm_new_grp" request. It sends the parent group id as "grp_id" and the new name as
 * "grp_name" after the base class's pairs. Both are sent as given, with no check for an empty or
 * null name.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Asks to create a group; grpId is the parent group.
 */
public class EnCmNewGrpMessage extends EnTalkSGMessage {

    private String grpId;
    private String grpName;

    public EnCmNewGrpMessage() {
        setCommand("en_cm_new_grp");
    }

    public void setGrpId(String grpId) {
        this.grpId = grpId;
    }

    public void setGrpName(String grpName) {
        this.grpName = grpName;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("grp_id", grpId));
        list.add(new Pair("grp_name", grpName));
        return list;
    }
}
