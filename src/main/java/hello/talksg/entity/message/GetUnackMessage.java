/*
 * Request for get_unack. The caller sets the startup flag, the per-organisation timestamps and an
 * optional debug string, and may put extra entries into the map from getDisableMap before
 * getPairList runs. getPairList always adds startup, adds the eid timestamps and debug only when
 * present, then adds one pair per disable-map entry.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pulls the pending items of this device. MessagingEngineWorker serialises these requests.
 */
public class GetUnackMessage extends TalkSGMessage {

    private boolean startup;
    private Map<String, String> eidTimestamps;
    private String debug;
    /**
     * Recorded "disabled" settings; each entry goes out as its own pair.
     */
    private Map<String, String> disableMap = new HashMap<String, String>();

    public GetUnackMessage() {
        setCommand("get_unack");
    }

    public void setStartup(boolean startup) {
        this.startup = startup;
    }

    public void setEidTimestamps(Map<String, String> eidTimestamps) {
        this.eidTimestamps = eidTimestamps;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    /**
     * Returns the live map, so any entries put into it are sent as they stand by the next
     * getPairList.
     */
    public Map<String, String> getDisableMap() {
        return disableMap;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("startup", TalkSGUtil.getStringFromBool(startup)));
        // Same layout as en_orgs in the reply: "eid,timestamp;eid,timestamp". No namespaces, no
        // pair.
        if (eidTimestamps != null && !eidTimestamps.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : eidTimestamps.entrySet()) {
                // The separator goes before every entry except the first; for example, {a=10,
                // b=20} gives "a,10;b,20", though the order follows the map's iteration.
                if (sb.length() > 0)
                    sb.append(";");
                sb.append(e.getKey()).append(",").append(e.getValue());
            }
            list.add(new Pair("eid_timestamps", sb.toString()));
        }
        if (debug != null)
            list.add(new Pair("debug", debug));
        for (Map.Entry<String, String> e : disableMap.entrySet()) {
            list.add(new Pair(e.getKey(), e.getValue()));
        }
        return list;
    }
}
