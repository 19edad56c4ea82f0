package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Diagnostic report. Every entry of the issue map goes out as its own pair, e.g. "message",
 * "disabled_data", "disabled_notif"; entries with a null value are left out of the body.
 */
public class ReportIssueMessage extends TalkSGMessage {

    private Map<String, String> issueMap = new LinkedHashMap<String, String>();

    public ReportIssueMessage() {
        setCommand("report_issue");
    }

    public Map<String, String> getIssueMap() {
        return issueMap;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        for (Map.Entry<String, String> e : issueMap.entrySet()) {
            if (e.getValue() != null) {
                list.add(new Pair(e.getKey(), e.getValue()));
            }
        }
        return list;
    }
}
