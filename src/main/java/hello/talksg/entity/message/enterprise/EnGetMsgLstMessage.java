/*
 * Builds the "en_get_msglst" request for a conversation's messages, sending cid and msg_ids after
 * the superclass pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnGetMsgLstMessage extends EnTalkSGMessage {

    private String cid;
    /**
     * Held as one string and sent unchanged, so any joining of several IDs is left to the caller.
     */
    private String msg_ids;

    public EnGetMsgLstMessage() {
        setCommand("en_get_msglst");
    }


    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getMsg_ids() {
        return msg_ids;
    }

    public void setMsg_ids(String msg_ids) {
        this.msg_ids = msg_ids;
    }


    /**
     * Both values go out as set, null included, since neither is dereferenced.
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();


        list.add(Pair.create("cid",cid));
        list.add(Pair.create("msg_ids",msg_ids));

        return list;


    }
}
