/*
 * Turns a contact detail response into an EnContact and hands it to the registered listener. An
 * error code, a parse exception or a failed request is reported through onUpdateFailed. The
 * namespace id is taken from a shared constant.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;

/**
 * Handler for fetching enterprise contact info.
 * 
 */
public class EnGetContactInfoHandler extends AbstractHandler {
    public EnGetContactInfoHandler(Context context) {
        super(context);
    }
    
    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.i("myHandleMessage: " + getBsonObj());
        // A non-zero error code passes the server's message to the listener.
        if(getErrCode() != 0) {
            String message = getErrMsg();
            if(mListener != null) {
                mListener.onUpdateFailed(message);
            }
        }
        
        try {
            String name = (String) getBsonObj().get("name");
            String role = (String) getBsonObj().get("role");
            String registered = (String) getBsonObj().get("registered");
            String extId = (String) getBsonObj().get("ext_id");
            String mobile = (String) getBsonObj().get("mobile");
            String email = (String) getBsonObj().get("email");
            
            EnContact contact = new EnContact();
            contact.setName(name);
            contact.setRole(role);
            // Only "y" counts as registered. A missing value throws, and the catch below reports a
            // failure with a null message.
            contact.setRegistered(registered.equals("y") ? true : false);
            contact.setContactId(extId);
            HashMap<String, String> attributes = new HashMap<String, String>();
            // Mobile and email are stored only when non-empty, so the attributes map can be empty.
            if(!TextUtils.isEmpty(mobile))
                attributes.put("mobile", mobile);
            if(!TextUtils.isEmpty(email))
                attributes.put("email", email);
            contact.setAttributes(attributes);
            contact.setEnNsId(TalkSGCommonConstants.enNsId);
            
            if(mListener != null) {
                 mListener.onDetailUpdate(contact);
            }
            
        } catch (Exception exception) {
            // catch all errors
            TalkSGUtil.e("Extracting contact detail error: ", exception);
            if(mListener != null) {
                mListener.onUpdateFailed(null);
            }
        }
    }
    
    @Override
    public void myHandleFailMessage(Message message, boolean mod) {
        if (mListener != null) {
            mListener.onUpdateFailed(null);
        }
    }
    
    /**
     * Listener called when the detail information for a contact
     * is fetched, or fetching it failed.
     * 
     */
    public interface onUpdateListener {
        void onDetailUpdate(EnContact contact);
        void onUpdateFailed(String message);
    }
    
    /**
     * The listener is optional, and every callback checks it for null.
     */
    private onUpdateListener mListener;
    
    public void setOnUpdateListener(onUpdateListener mListener) {
        this.mListener = mListener;
    }
}
