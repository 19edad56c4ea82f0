/*
 * Builds the "update_device" request carrying the device type, model, push token and manufacturer.
 * Each field has a getter as well as a setter, so the values can be read back after they are set.
 * getPairList appends all four pairs after the base class's pairs, in a fixed order, and sends
 * unset fields as null values.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Device facts and push token. The same key names are kept in UpdateDeviceHandler's params.
 */
public class UpdateDeviceMessage extends TalkSGMessage {

    private String deviceType;
    private String model;
    private String deviceToken;
    private String manu;

    public UpdateDeviceMessage() {
        setCommand("update_device");
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getManu() {
        return manu;
    }

    public void setManu(String manu) {
        this.manu = manu;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("device_type", deviceType));
        list.add(new Pair("model", model));
        list.add(new Pair("device_token", deviceToken));
        list.add(new Pair("manu", manu));
        return list;
    }
}
