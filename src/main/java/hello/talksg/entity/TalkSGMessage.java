/*
 * Base message carrying a command name and a status, and turning the command into key/value pairs
 * under the key "cmd".
 */
package hello.talksg.entity;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TalkSGMessage {
    private MessageStatus msgStatus;

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    protected int cmdver = 2;

    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    protected List<Pair> list;

    public List<Pair> getPairList() {
        // Each call replaces the list field with a fresh list holding just the cmd pair, so
        // anything added to the earlier list is dropped.
        list = new ArrayList<Pair>();
        list.add(new Pair<String, String>("cmd", getCommand()));
        return list;
    }
}
