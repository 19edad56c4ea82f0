/*
 * Builds the "en_get_subreq_cnt" request, which carries only the command and whatever pairs the
 * superclass adds.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnGetSubreqCntMessage extends EnTalkSGMessage {
    public EnGetSubreqCntMessage() {
        setCommand("en_get_subreq_cnt");
    }
    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        //no params
        return list;
    }
}
