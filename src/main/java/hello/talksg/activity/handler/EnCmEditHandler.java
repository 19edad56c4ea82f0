/*
 * Handles the reply to an enterprise contact-management edit. For group edits (type 1) it stores a
 * pending process, with name and parent extras when adding, and asks for a refreshed subrequest
 * count. For every edit it then posts a SENT_MY_REQUEST notification whose text describes the
 * action. Both process and type must be present in params as Integers.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.dao.enterprise.EnPendingProcess;
import hello.talksg.entity.message.enterprise.EnPendingProcessExtraInfo;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokPropMgr;
import hello.talksg.util.TokTokUtil_;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnCmEditHandler extends AbstractHandler {

    /**
     * Fetched once in the constructor and reused for every message.
     */
    private EnContactHelper enContactHelper;

    public EnCmEditHandler(Context context, Map<String, Object> params) {
        super(context, params);
        enContactHelper = EnContactHelper_.getInstance_(context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.d("bsonObj for reg = " + getBsonObj() + ", params = " + params);
        // The unboxing casts fail if "process" or "type" is missing from params or is not an
        // Integer.
        int process = (int) params.get("process");
        int type = (int) params.get("type");
        // type 1: group, type 0: members
        if ( type == 1) {
            EnPendingProcess pendingProcess = new EnPendingProcess();
            pendingProcess.setEnNsId(TalkSGUtil.getStringValue(params, "en_ns_id"));
            pendingProcess.setTargetId(TalkSGUtil.getStringValue(params, "group_id"));
            pendingProcess.setParentId(TalkSGUtil.getStringValue(params, "en_parent_group_id"));
            pendingProcess.setProcess(process);
            pendingProcess.setType(type);
            List<EnPendingProcessExtraInfo> extraInfos = null;
            // process 100: add
            if (process == 100) {
                extraInfos = new ArrayList<>();
                // The parent_id extra takes the group_id param, while the process's own parent id
                // comes from en_parent_group_id.
                extraInfos.add(new EnPendingProcessExtraInfo("parent_id", (String) params.get("group_id")));
                extraInfos.add(new EnPendingProcessExtraInfo("name", (String) params.get("name")));
            }
            // extraInfos stays null for any process other than 100.
            enContactHelper.createProcess(pendingProcess, extraInfos);

            TokTokUtil_ tokTokUtil = TokTokUtil_.getInstance_(context);
            tokTokUtil.callEnGetSubreqCnt(context);
        }

        String message = "";
        // Any process other than 100 counts as a removal. Example: process 100 with type 1 gives
        // "creating your new group"; process 200 with type 0 gives "removing the contacts from
        // your group".
        if (process == 100) {
            if (type == 0) {
                message = "adding members to your group";
            } else {
                message = "creating your new group";
            }
        } else {
            if (type == 0) {
                message = "removing the contacts from your group";
            } else {
                message = "removing your group";
            }
        }

        TalkSGUtil.d(NotiToken.NOTI_TYPE.SENT_MY_REQUEST + " Add message =" + message);

        NotiToken token = new NotiToken();
        token.setType(NotiToken.NOTI_TYPE.SENT_MY_REQUEST);
        token.setMessage(TokTokPropMgr.getMessage(context, R.string.imsg_request_processing, new String[]{message}));

        EventBus.getDefault().post(token);
    }

}
