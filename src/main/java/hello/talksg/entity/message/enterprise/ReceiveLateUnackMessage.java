/*
 * Builds the recv_late_unack request, which pairs the late refs with the device's OS, model and
 * manufacturer. Unlike the enterprise requests beside it, it extends TalkSGMessage rather than
 * EnTalkSGMessage.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Reports unack items that arrived late; msgRef is the comma list of their refs.
 */
public class ReceiveLateUnackMessage extends TalkSGMessage {

    private String msgRef;
    private String os;
    private String model;
    private String manufacturer;

    public ReceiveLateUnackMessage() {
        setCommand("recv_late_unack");
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        // The key is msgRef as written, unlike the snake_case keys the enterprise requests use.
        // All four values go out unchecked, null included.
        list.add(new Pair("msgRef", msgRef));
        list.add(new Pair("os", os));
        list.add(new Pair("model", model));
        list.add(new Pair("manufacturer", manufacturer));
        return list;
    }
}
