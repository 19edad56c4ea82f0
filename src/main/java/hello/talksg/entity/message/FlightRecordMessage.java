package hello.talksg.entity.message;

import android.util.Base64;
import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Zipped flight log, sent after a crash or when a reply's cmd_set asks for "flight_record". The
 * zip goes out Base64 encoded.
 */
public class FlightRecordMessage extends TalkSGMessage {

    private byte[] zipData;

    public FlightRecordMessage() {
        setCommand("flight_record");
    }

    public void setZipData(byte[] zipData) {
        this.zipData = zipData;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("zip_data", Base64.encodeToString(zipData, Base64.NO_WRAP)));
        return list;
    }
}
