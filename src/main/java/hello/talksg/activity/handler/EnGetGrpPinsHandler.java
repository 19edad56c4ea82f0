/*
 * Reads the "pins" object of a successful response into a map from key to pin string. The caller
 * reads the map through getRolePinMap.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bson.BSONObject;

public class EnGetGrpPinsHandler extends AbstractHandler {
    
    private Map<String, String> rolePinMap = new HashMap<String, String>();
    
    public EnGetGrpPinsHandler(Context context) {
        super(context);
    }
    
    public Map<String, String> getRolePinMap() {
        return rolePinMap;
    }

    public void setRolePinMap(Map<String, String> rolePinMap) {
        this.rolePinMap = rolePinMap;
    }

    @Override
    public void myHandleMessage(Message msg) {
        // An error response leaves the map unchanged.
        if (getErrCode() == 0 ) {
            BSONObject pinsBSON = (BSONObject)getBsonObj().get("pins");
            if (pinsBSON != null) {
                Iterator<String> keys = pinsBSON.keySet().iterator();
                while(keys.hasNext()) {
                    String key = keys.next();
                    String pin = (String) pinsBSON.get(key);
                    // Entries are merged into the existing map, so a repeated key keeps the newer
                    // pin.
                    rolePinMap.put(key, pin);
                }
            }
        }
    }
}
