/*
 * Adds nothing to EnGetGrpPinsHandler except its own type and a constructor that passes the
 * context through.
 */
package hello.talksg.activity.handler;

import android.content.Context;

public class EnResetSubPinHandler extends EnGetGrpPinsHandler{
    public EnResetSubPinHandler(Context context) {
        super(context);
    }
}
