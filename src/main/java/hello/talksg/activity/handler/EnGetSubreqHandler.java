/*
 * Turns a paged server reply of subscription requests into EnSubRequest objects, saves them in one
 * batch, and returns paging data to the caller through params. The "requests" BSON maps each
 * request id to its fields. Each entry is copied field by field, with two name fallbacks: a
 * contact lookup for type-2 requests and the stored user name when the name is blank. The caller
 * reads more, page and the list from params once this returns.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnSubHelper_;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnSubRequest;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;

public class EnGetSubreqHandler extends AbstractHandler{
	
	public EnGetSubreqHandler(Context context,
			Map<String, Object> params) {
		super(context, params);
	}

	@Override
	public void myHandleMessage(Message msg) {
		TalkSGUtil.d("bsonObj for reg = " + getBsonObj());
		
		String more = TalkSGUtil.getStringValue(getBsonObj(), "more");
		String pageStr = TalkSGUtil.getStringValue(getBsonObj(), "page");
		int page;
		if(pageStr == null) {
			page = 0;
		} else {
			// A non-numeric page string throws NumberFormatException here, before any request is
			// parsed.
			page = Integer.parseInt(pageStr);
		}
		
		List<EnSubRequest> requests;
		EnSubRequest n;
		BSONObject reqBson = (BSONObject) getBsonObj().get("requests");
		requests = new ArrayList<EnSubRequest>();
		if(reqBson != null) {
		// Each key is the request id as a decimal string, so "1024" becomes reqId 1024 below. A
		// non-numeric key throws.
		for(String s : reqBson.keySet()) {
			BSONObject temp_req = (BSONObject) reqBson.get(s);
			// Entries with a null value are skipped and add no row.
			if(temp_req == null) continue;
			long req_id = Long.parseLong(s);
			String fullname = TalkSGUtil.getStringValue(temp_req, "name");
			String gname = TalkSGUtil.getStringValue(temp_req, "gdname");
			String grpname = TalkSGUtil.getStringValue(temp_req, "grp_name");
			String role = TalkSGUtil.getStringValue(temp_req, "role");
			String remark = TalkSGUtil.getStringValue(temp_req, "remark");
			String etpname = TalkSGUtil.getStringValue(temp_req, "etp_name");
			String eid = TalkSGUtil.getStringValue(temp_req, "eid");
			String gid = TalkSGUtil.getStringValue(temp_req, "grp_id");
			String reason = TalkSGUtil.getStringValue(temp_req, "reason");
			String extIds = TalkSGUtil.getStringValue(temp_req, "ext_ids");
			int type = TalkSGUtil.getIntegerValue(temp_req, "type");
			// For type 2, the group display name is replaced by the name of the enterprise contact
			// matched by eid and ext_ids. The server's gdname is kept if ext_ids is absent or no
			// contact matches.
			if(type == 2) {
				if(extIds != null) {
					EnContact con = EnContactHelper_.getInstance_(context).getEnContact(eid, extIds);
					if(con != null) {
						gname = con.getName();
					}
				}
				
			}
			
			String _state_str = TalkSGUtil.getStringValue(temp_req, "state");
			int state;
			if(_state_str == null) {
				// Missing state or date fields default to 0, not to the current time.
				state = 0;
			} else {
				state = Integer.parseInt(_state_str);
			}
			
			String _ct_str = TalkSGUtil.getStringValue(temp_req, "date");
			long ct;
			if(_ct_str == null) {
				ct = 0;
			} else {
				ct = Long.parseLong(_ct_str);
			}
			
			n = new EnSubRequest();
			n.setReqId(req_id);
			// A null or empty name falls back to the stored user name, or "" if none is stored.
			if((fullname == null) || (fullname.isEmpty())) {
				fullname = new TalkSGPref_(context).userName().getOr("");
			}
			n.setFullname(fullname);
			n.setGdName(gname);
			n.setNsName(etpname);
			n.setGpName(grpname);
			n.setRole(role);
			n.setRemark(remark);
			n.setReqType(type);
			n.setExtIds(extIds);
			n.setCreateTime(ct);
			// The server date serves as both creation and last-updated time.
			n.setLastUpdated(ct);
			n.setState(state);
			n.setReason(reason);
			n.setEid(eid);
			n.setGpId(gid);
			
			TalkSGUtil.d(n.toString());
			
			requests.add(n);
		}
		
		// The database is not touched when the list is empty.
		if(!requests.isEmpty()) {
			EnSubHelper_.getInstance_(context).createOrUpdateEnSubRequests(requests);
		}
		
		}
		
		// These are written even when "requests" was absent, so the caller always receives a list,
		// possibly empty.
		this.params.put("more", more);
		this.params.put("page", page);
		this.params.put("requests", requests);
	}

}
