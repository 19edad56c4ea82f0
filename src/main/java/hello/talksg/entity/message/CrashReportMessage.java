package hello.talksg.entity.message;

import android.util.Base64;
import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Zipped crash report. The form body cannot carry bytes, so the zip goes out Base64 encoded.
 */
public class CrashReportMessage extends TalkSGMessage {

    private byte[] zipData;

    public CrashReportMessage() {
        setCommand("crash_report");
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
