/*
 * Request for the init command. The setters collect the device public key, push token, device type
 * and model, and getPairList appends them as four pairs after the inherited ones.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Key exchange on first start. Always sent in clear text (see MessagingEngineWorker); the reply
 * carries skey, di and urls.
 */
public class InitMessage extends TalkSGMessage {
    /**
     * Public constant holding the same value that the constructor passes to setCommand.
     */
    public static final String INIT_CMD = "init";

    private String devicePubKey;
    private String deviceToken;
    private String deviceType;
    private String model;

    public InitMessage() {
        setCommand(INIT_CMD);
    }

    public void setDevicePubKey(String devicePubKey) {
        this.devicePubKey = devicePubKey;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        // No field is checked before it is added, unlike the optional pairs in GetUnackMessage.
        list.add(new Pair("dev_pub_key", devicePubKey));
        list.add(new Pair("device_token", deviceToken));
        list.add(new Pair("device_type", deviceType));
        list.add(new Pair("model", model));
        return list;
    }
}
