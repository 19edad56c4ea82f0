/*
 * Builds the "en_cm_dlt_gclink" request. It has the same three fields and keys as
 * EnCmAddGclinkMessage (grp_id, ext_ids and role) and differs only in its command. Values pass
 * through unchanged, and unset fields go out as null values.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Asks to unlink contacts from a group for a role.
 */
public class EnCmDltGclinkMessage extends EnTalkSGMessage {

    private String grpId;
    private String extIds;
    private String role;

    public EnCmDltGclinkMessage() {
        setCommand("en_cm_dlt_gclink");
    }

    public void setGrpId(String grpId) {
        this.grpId = grpId;
    }

    public void setExtIds(String extIds) {
        this.extIds = extIds;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("grp_id", grpId));
        list.add(new Pair("ext_ids", extIds));
        list.add(new Pair("role", role));
        return list;
    }
}
