/*
 * Builds the "en_get_contact_info" request. After the base class's pairs it sends the requester
 * under "sender" and the contact under "ext_id". Neither value is checked, so unset values go out
 * as null.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Fetches the details of one contact.
 */
public class EnGetContactInfoMessage extends EnTalkSGMessage {

    private String sender;
    private String ext_id;

    public EnGetContactInfoMessage() {
        setCommand("en_get_contact_info");
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setExt_id(String ext_id) {
        this.ext_id = ext_id;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("sender", sender));
        list.add(new Pair("ext_id", ext_id));
        return list;
    }
}
