/*
 * Request for the enter_name command; getPairList adds the set name as a single name pair after
 * the pairs from super.getPairList().
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

public class EnterNameMessage extends TalkSGMessage {

    private String name;

    public EnterNameMessage() {
        setCommand("enter_name");
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("name", name));
        return list;
    }
}
