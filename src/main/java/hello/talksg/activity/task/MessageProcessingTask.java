/*
 * Runs one messaging action off the main thread, for both ordinary conversations and enterprise
 * (En-prefixed) ones: composing, replying, resending, changing a subject, reply mode, persistence
 * or mute setting, adding or removing recipients, and creating, drafting, answering or ending
 * votes. doInBackground reads the Integer under KEY_TASK_TYPE and passes the same map to one
 * private method. Most of those methods first write a local record through the helper singletons,
 * then build a wire message and queue it on the messaging engine with a caller-supplied handler,
 * putting ids and objects into that handler's params for its callback. Media takes two steps: an
 * upload message is queued first, and an UploadImageHandler carries the real send message and the
 * original handler. The map is also scratch space, since several methods write keys such as
 * threadId, subject or contacts into it before calling another method that reads them.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import hello.talksg.R;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.EnMuteSettingHandler;
import hello.talksg.activity.handler.EnNewMessageHandler;
import hello.talksg.activity.handler.EnNewVoteHandler;
import hello.talksg.activity.handler.EnVoteEndHandler;
import hello.talksg.activity.handler.EnVoteVoteHandler;
import hello.talksg.activity.handler.NewMessageHandler;
import hello.talksg.activity.handler.NewVoteHandler;
import hello.talksg.activity.handler.NewVoteOptionHandler;
import hello.talksg.activity.handler.UploadImageHandler;
import hello.talksg.activity.handler.VoteVoteHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.common.camera.CameraUtil;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.NewAsyncTask;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ContactEntryHelper;
import hello.talksg.core.helper.ContactEntryHelper_;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.DeviceUuidHelper;
import hello.talksg.core.helper.DeviceUuidHelper_;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.core.helper.TsCacheHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.BaseConversationThread;
import hello.talksg.entity.Contact;
import hello.talksg.entity.MediaInfo;
import hello.talksg.entity.TalkSGMessage;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnFilter;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnSpinOffChatMapping;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.dao.enterprise.EnterpriseResponder;
import hello.talksg.entity.message.AddRecipMessage;
import hello.talksg.entity.message.AddRecipPollMessage;
import hello.talksg.entity.message.ChangeSubjectMessage;
import hello.talksg.entity.message.CreateVoteMessage;
import hello.talksg.entity.message.DelRecipMessage;
import hello.talksg.entity.message.DelRecipPollMessage;
import hello.talksg.entity.message.NewVoteOptionMessage;
import hello.talksg.entity.message.SendMessage;
import hello.talksg.entity.message.VoteAnswerMessage;
import hello.talksg.entity.message.enterprise.EnAddRecipMessage;
import hello.talksg.entity.message.enterprise.EnChangeMuteMessage;
import hello.talksg.entity.message.enterprise.EnChangePersistentDurationMessage;
import hello.talksg.entity.message.enterprise.EnChangeSubjectMessage;
import hello.talksg.entity.message.enterprise.EnCreateVoteMessage;
import hello.talksg.entity.message.enterprise.EnDelRecipMessage;
import hello.talksg.entity.message.enterprise.EnEndVoteMessage;
import hello.talksg.entity.message.enterprise.EnNewVoteOptionMessage;
import hello.talksg.entity.message.enterprise.EnPollAnswerMessage;
import hello.talksg.entity.message.enterprise.EnSendMessage;
import hello.talksg.entity.message.enterprise.EnUpdateChatMessage;
import hello.talksg.entity.message.enterprise.UploadImageMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Background task whose single input is a String-to-Object map that carries the task type, the
 * data for the action, and the callback handlers. The result type depends on the branch taken: a
 * conversation thread, a map holding a message count and recent messages, a vote id, a contact
 * list, or null when a lookup fails or the action's outcome arrives through its handler.
 */
public class MessageProcessingTask extends NewAsyncTask<Map<String, Object>, Void, Object> {

    /**
     * Key for the Integer task code in the parameter map; doInBackground unboxes it, so a missing
     * entry throws a NullPointerException before any branch runs.
     */
    public static final String KEY_TASK_TYPE = "task_type";
    public static final String KEY_CONVERSATION_THREAD = "conversation_thread";

    public static final String KEY_CONVERSATION_MESSAGE_LIST = "conversation_message_list";

    /**
     * Task codes dispatched by doInBackground; ordinary actions use 1 to 6, 151 to 156 and 301,
     * enterprise actions use 51 to 56, 251 to 258 and 302. Codes 1010 to 1012 are matched as bare
     * literals for audio calls.
     */
    public static final int TYPE_CREATE_NEW_MESSAGE = 1;
    public static final int TYPE_REPLY_MESSAGE = 2;
    public static final int TYPE_CHANGE_SUBJECT = 3;
    public static final int TYPE_ADD_CONVERSATION_RECIP = 4;
    public static final int TYPE_UNSUB_CONVERSATION = 5;
    public static final int TYPE_RESEND_MESSAGE = 6;
    public static final int TYPE_CREATE_NEW_VOTE = 151;
    public static final int TYPE_VOTE_FOR_VOTE = 152;
    public static final int TYPE_CREATE_VOTE_DRAFT = 301;
    public static final int TYPE_UNSUB_VOTE = 155;
    public static final int TYPE_ADD_VOTE_RECIP = 154;
    public static final int TYPE_NEW_VOTE_OPTION = 156;

    public static final int TYPE_EN_CREATE_NEW_MESSAGE = 51;
    public static final int TYPE_EN_REPLY_MESSAGE = 52;
    public static final int TYPE_EN_ADD_CONVERSATION_RECIP = 53;
    public static final int TYPE_EN_DEL_CONVERSATION_RECIP = 54;
    public static final int TYPE_EN_CLEAR_CONVERSATION = 55;
    public static final int TYPE_EN_DELETE_CONVERSATION = 56;
    public static final int TYPE_EN_CREATE_NEW_VOTE = 251;
    public static final int TYPE_EN_CREATE_VOTE_DRAFT = 302;
    public static final int TYPE_EN_VOTE_FOR_VOTE = 252;
    public static final int TYPE_EN_NEW_VOTE_OPTION = 253;
    public static final int TYPE_EN_CHANGE_SUBJECT = 254;
    public static final int TYPE_EN_CHANGE_MUTE = 255;
    public static final int TYPE_EN_END_VOTE = 256;
    public static final int TYPE_EN_CHANGE_PERSIST = 257;
    public static final int TYPE_EN_CHANGE_REPLYMODE = 258;

    /**
     * Collaborators filled once by the constructor and shared by every task method; the helpers
     * come from getInstance_ calls with the same context, while the preference wrapper is created
     * fresh for each task object.
     */
    Context context;
    DeviceUuidHelper uuidHelper;
    ContactHelper contactHelper;
    ConversationHelper conversationHelper;
    VoteHelper voteHelper;
    EnContactHelper enContactHelper;
    EnConversationHelper enConversationHelper;
    EnVoteHelper enVoteHelper;
    MessagingEngine messagingEngine;
    ContactEntryHelper contactEntryHelper;
    TsCacheHelper cacheHelper;
    SingleHandlerThread shThread;
    TalkSGPref_ mPref;
    PhotoHelper photoHelper;

    public static final Long RESULT_OK = 200L;

    /**
     * Resolves every helper eagerly, so a task object is ready for any task type as soon as it is
     * built, whichever branch doInBackground later picks.
     */
    public MessageProcessingTask(Context context){
        this.context = context;
        this.uuidHelper = DeviceUuidHelper_.getInstance_(context);
        this.contactHelper = ContactHelper_.getInstance_(context);
        this.conversationHelper = ConversationHelper_.getInstance_(context);
        this.voteHelper = VoteHelper_.getInstance_(context);
        this.enContactHelper = EnContactHelper_.getInstance_(context);
        this.enConversationHelper = EnConversationHelper_.getInstance_(context);
        this.enVoteHelper = EnVoteHelper_.getInstance_(context);
        this.messagingEngine = MessagingEngine_.getInstance_(context);
        this.contactEntryHelper = ContactEntryHelper_.getInstance_(context);
        this.cacheHelper = TsCacheHelper_.getInstance_(context);
        this.shThread = SingleHandlerThread_.getInstance_(context);
        this.mPref = new TalkSGPref_(context);
        this.photoHelper = PhotoHelper_.getInstance_(context);
    }

    @Override
    protected Object doInBackground(Map<String, Object>... params) {
        TalkSGUtil.d("...MessageProcessingTask started...");
        Map<String, Object> map = params[0];
        int task_type = (Integer) map.get(KEY_TASK_TYPE);
        switch (task_type){
            case TYPE_CREATE_NEW_MESSAGE:{
                return composeNewMessage(map);
            }
            case TYPE_REPLY_MESSAGE: {
               return replyMessage(map);
            }
            case TYPE_CHANGE_SUBJECT: {
                return changeSubject(map);
            }
            case TYPE_ADD_CONVERSATION_RECIP: {
                return addRecip(map);
            }
            case TYPE_UNSUB_CONVERSATION: {
                return unsubMeFromConversation(map);
            }
            case TYPE_RESEND_MESSAGE: {
                return reSendMessage(map);
            }
            case TYPE_CREATE_NEW_VOTE:{
                return composeNewVote(map);
            }
            case TYPE_CREATE_VOTE_DRAFT:{
                return createVoteDraft(map);
            }
            case TYPE_EN_CREATE_VOTE_DRAFT:{
                return enCreateVoteDraft(map);
            }
            case TYPE_VOTE_FOR_VOTE:{
                return voteForVote(map);
            }
            case TYPE_UNSUB_VOTE:{
                return unsubMeFromVote(map);
            }
            case TYPE_ADD_VOTE_RECIP: {
            	return addRecipForVote(map);
            }
            case TYPE_NEW_VOTE_OPTION: {
            	return newVoteOption(map);
            }
            case TYPE_EN_ADD_CONVERSATION_RECIP: {
                return enAddRecip(map);
            }
            case TYPE_EN_DEL_CONVERSATION_RECIP: {
                return enDelRecip(map);
            }
            case TYPE_EN_CREATE_NEW_MESSAGE:{
                return enComposeNewMessage(map);
            }
            case TYPE_EN_CLEAR_CONVERSATION: {
                return enClearConversation(map);
            }
            case TYPE_EN_DELETE_CONVERSATION: {
                return enDeleteConversation(map);
            }
            case TYPE_EN_REPLY_MESSAGE: {
                return enReplyMessage(map);
            }
            case TYPE_EN_CREATE_NEW_VOTE:{
                return enComposeNewVote(map);
            }
            case TYPE_EN_VOTE_FOR_VOTE:{
                return enVoteForVote(map);
            }
            
            case TYPE_EN_NEW_VOTE_OPTION: {
            	return enNewVoteOption(map);
            }
            case TYPE_EN_CHANGE_SUBJECT: {
                return enChangeSubject(map);
            }
            case TYPE_EN_CHANGE_MUTE: {
                return enChangeMute(map);
            }
            case TYPE_EN_END_VOTE: {
            	return enEndVote(map);
            }
            // Audio call codes share one method, and the code itself is passed on as the type of
            // the locally stored call message, so 1010, 1011 and 1012 each give a different
            // preview.
            case 1010:
            case 1011:
            case 1012: {
                return enAudioCall(map);
            }
            case TYPE_EN_CHANGE_PERSIST: {
                return enChangePersistent(map);
            }
            case TYPE_EN_CHANGE_REPLYMODE: {
                return enChangeReplyMode(map);
            }
            
            default:
                break;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private ConversationThread composeNewMessage(final Map<String, Object> map){

        String subject = (String) map.get("subject");
        String messageText = (String) map.get("message");
        List<Contact> contacts = (ArrayList<Contact>) map.get("contacts");
        ArrayList<MediaInfo> photoPathList = (ArrayList<MediaInfo>) map.get("photoPaths");
        List<NewMessageHandler> imageHandlerList = (List<NewMessageHandler>) map.get("imageHandlers");
        String photoPath = (String) map.get("photoPath");
        NewMessageHandler textHandler = (NewMessageHandler) map.get("textHandler");

        String myContactId = cacheHelper.getUserMobile();
        Date date = DateUtil.getCurrentDate();
        // With no subject, an existing empty-subject thread for these contacts is reused: threadId
        // is written into the map and replyMessage does the sending. The returned object is the
        // one loaded here, while replyMessage loads, updates and saves its own copy, so fields
        // such as the preview on the returned object can lag behind what is stored.
        if(subject.isEmpty()) {
            ConversationThread oldEmptySubThread = conversationHelper.getOldEmptySubjectThread(contacts, myContactId);
            if(oldEmptySubThread != null){
                map.put("threadId", oldEmptySubThread.getId());
                replyMessage(map);
                return oldEmptySubThread;
            }
        }
        // A new thread gets a fresh unique id and an empty previous subject; its last-updated time
        // is the same date later stamped on each message created below.
        ConversationThread thread = new ConversationThread();
        String threadId = uuidHelper.getUniqueId().toString();
        thread.setId(threadId);
        thread.setSubject(subject);
        thread.setPrevSubject(null);
        thread.setLastUpdated(date);


        // translateContactsToRecip returns a two-element list read by position: index 0 is the
        // comma-separated recipient string sent to the server, index 1 is the group ids stored on
        // the thread.
        List<String> groupRecipList = contactHelper.translateContactsToRecip(contacts);
        String recip = groupRecipList.get(0);
        thread.setGroupIds(groupRecipList.get(1));

        // The stored recipient list must include the sender. Example: recip "111,222" with own
        // number "333" gives "111,222,333"; an empty recip gives "333" with no leading comma.
        // Containment is tested as a substring of the raw string, not per entry.
        StringBuilder builder = new StringBuilder(recip);

        if(!recip.contains(myContactId)){
            if(builder.length() > 0)
                builder.append(",");
            builder.append(myContactId);
        }
        // The thread keeps the list with the sender added, while the outgoing messages below use
        // recip, which may lack the sender.
        thread.setRecipients(builder.toString());
        // The thread is saved before any message is created so the messages refer to a stored
        // thread; it is saved again at the end to keep the preview set by the last item.
        conversationHelper.createOrUpdateThread(thread);

        // A text message is made only for non-empty text, so a photo-only compose produces no text
        // message. The local copy is written with delivery status 1 before the wire message is
        // queued.
        if(messageText.length() > 0){
            ConversationMessage message = new ConversationMessage();
            message.setType(1000);
            message.setMyself(true);
            message.setText(messageText);
            message.setThreadId(threadId);
            message.setFrom(myContactId);
            message.setTimestamp(date);
            message.setDeliveryStatus(1);
            thread.setPreview("You: "+messageText);
            String uniqueMsgId = uuidHelper.getUniqueId().toString();
            message.setId(uniqueMsgId);
            conversationHelper.createMessage(message);

            SendMessage sendMessage = new SendMessage();
            sendMessage.setMessage(messageText);
            sendMessage.setSubject(subject);
            sendMessage.setRecip(recip);
            sendMessage.setThreadId(threadId);
            sendMessage.setType("msg");
            sendMessage.setMessageId(uniqueMsgId);
            sendMessage.setContactId(myContactId);
            sendMessage.setcType(0);
            sendMessage.setCmdId(getCmdId());
            sendMessage.setMsgType(1000);
            // The handler learns the generated message id through its params so its callback can
            // find the stored message that matches the server reply.
            textHandler.getParams().put("msgId", uniqueMsgId);
            messagingEngine.addMessage(sendMessage, textHandler);
        }
        // Each photo is paired with the handler at the same index; imageHandlers must be at least
        // as long as photoPaths or get(i) throws.
        if(photoPathList != null && photoPathList.size() > 0){
            for(int i = 0; i < photoPathList.size(); i++){
                sendImage(map, threadId, date, thread, recip, photoPathList.get(i), imageHandlerList.get(i));
            }
        }
        // Second save: the preview now reflects the last message sent, which is the last photo if
        // any were given, otherwise the text.
        conversationHelper.createOrUpdateThread(thread);
        return thread;
    }

    /**
     * Stores one outgoing media message for a newly composed ordinary thread and queues its
     * upload; the caller saves the thread afterwards.
     */
    private void sendImage(final Map<String, Object> map, String threadId
            , Date date, ConversationThread thread, String recip, MediaInfo mediaInfo, NewMessageHandler photoHandler){

        String subject = (String) map.get("subject");
        String myContactId = cacheHelper.getUserMobile();

        //prepare parameters for photo part
        String mediaUri = mediaInfo.getData();
        String caption = mediaInfo.getCaption();
        int mediaType = mediaInfo.getType();
        // The media is copied first and all later steps, including the stored imageURL, use the
        // copy's location rather than the original URI.
        String copyImageURL = TalkSGUtil.copyMediaFromPublic(context, mediaUri);
        byte[] img = prepareMediaBytes(mediaType, copyImageURL);
        byte[] thumbnail = prepareMediaThumbnailBytes(mediaType, copyImageURL);

        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setType(mediaType);
        cMessage.setMyself(true);
        // Only type 1001 keeps the prepared full bytes on the stored message; other types store an
        // empty array, and reSendMessage re-reads 1003 and 1004 from imageURL instead.
        cMessage.setFullImage((mediaType == 1001)? img: new byte[0]);
        cMessage.setThumbnail(thumbnail);
        cMessage.setImageURL(copyImageURL);
        if(caption != null)
            cMessage.setText(caption); // save caption to text field for photo
        cMessage.setThreadId(threadId);
        cMessage.setFrom(myContactId);
        cMessage.setTimestamp(date);
        cMessage.setDeliveryStatus(1);
        // Overwrites the thread preview each time, so with several photos the last one decides the
        // preview.
        thread.setPreview(String.format("You: [%s]", TalkSGUtil.getMediaText(mediaType)));
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);
        conversationHelper.createMessage(cMessage);

        //send image
        SendMessage sendMessage = new SendMessage();
        sendMessage.setSubject(subject);
        sendMessage.setRecip(recip);
        sendMessage.setThreadId(threadId);
        sendMessage.setType("msg");
        sendMessage.setMessageId(uniqueMsgId);
        sendMessage.setMsgType(mediaType);
        sendMessage.setContactId(myContactId);
        sendMessage.setcType(0);
        sendMessage.setCmdId(getCmdId());
        photoHandler.getParams().put("msgId", uniqueMsgId);
        // The send message is not queued directly; it travels inside the upload handler's params
        // and is sent after the upload step.
        sendImageToAWS(sendMessage, photoHandler, img, thumbnail);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> replyMessage(final Map<String, Object> map){

        String subject = (String) map.get("subject");
        String messageText = (String) map.get("message");
        String threadId = (String) map.get("threadId");
        ArrayList<MediaInfo> photoPathList = (ArrayList<MediaInfo>) map.get("photoPaths");
        String refId = (String) map.get("refId"); // for vote reply, null for ordinary reply


        ConversationThread thread = conversationHelper.getThreadById(threadId);
        if(thread == null){
            return null;
        }

        String recipients = thread.getRecipients();
        if(recipients == null){
            return null;
        }
        String myContactId = cacheHelper.getUserMobile();

        ConversationMessage msgObject = null;
        // The local message is created first and the stored object is put into the handler params
        // as msgObject, so the callback works with what was saved.
        if(messageText.length() > 0){
            ConversationMessage message = new ConversationMessage();
            message.setType(1000);
            message.setMyself(true);
            message.setText(messageText);
            message.setThreadId(threadId);
            message.setFrom(myContactId);
            message.setTimestamp(DateUtil.getCurrentDate());
            message.setDeliveryStatus(1);
            thread.setPreview("You: "+messageText);
            String uniqueMsgId = uuidHelper.getUniqueId().toString();
            message.setId(uniqueMsgId);
            msgObject = conversationHelper.createMessage(message);
            SendMessage sendMessage = new SendMessage();
            sendMessage.setMessage(messageText);
            TalkSGUtil.i("msgText = "+messageText);
            sendMessage.setMsgType(1000);
            sendMessage.setSubject(subject);
            TalkSGUtil.i("recipients = "+recipients);
            // The sender is removed from the stored recipient string before sending. Example:
            // "111,222,333" with own number "333" sends to "111,222", assuming removeMyself drops
            // the matching entry.
            sendMessage.setRecip(TalkSGUtil.removeMyself(recipients, myContactId));
            sendMessage.setThreadId(threadId);
            sendMessage.setType("msg");
            sendMessage.setMessageId(uniqueMsgId);
            sendMessage.setContactId(myContactId);
            sendMessage.setcType(0);
            sendMessage.setCmdId(getCmdId());
            // For a reply made from a vote, the vote reference, its pType and its creator are
            // carried on the wire message; an ordinary reply leaves these unset.
            if(refId != null) {
                sendMessage.setRefId(refId);
                sendMessage.setpType((Integer)map.get("pType"));
                sendMessage.setCreator((String)map.get("pCreator"));
            }
            NewMessageHandler textHandler = (NewMessageHandler) map.get("textHandler");
            textHandler.getParams().put("msgId", uniqueMsgId);
            textHandler.getParams().put("msgObject", msgObject);

            messagingEngine.addMessage(sendMessage, textHandler);
        }

        if(photoPathList != null && photoPathList.size() > 0){
            // imageHandlers is read only when photos exist, and it must be index-aligned with
            // photoPaths.
            List<NewMessageHandler> imageHandlersList = (List<NewMessageHandler>) map.get("imageHandlers");
            for(int i = 0; i < photoPathList.size(); i++){
                replyImage(map, thread, imageHandlersList.get(i), photoPathList.get(i), myContactId, recipients);
            }
        }
        // One save after all parts so the stored preview is that of the last part sent.
        conversationHelper.createOrUpdateThread(thread);

        // A vote reply also bumps the vote's last-updated time; getVoteThreadById is expected to
        // find the vote, since its result is used without a null check.
        if (refId != null) {
            VoteThread voteThread = voteHelper.getVoteThreadById(refId);
            voteThread.setLastUpdated(DateUtil.getCurrentDate());
            voteHelper.createOrUpdateVoteThread(voteThread);
        }

        // The returned data is read after the new rows are written, so the caller's list already
        // contains the messages just created.
        Long msgCount = conversationHelper.getMessageCountForThreadId(threadId);
        List<ConversationMessage> msgData = conversationHelper.getMessagesByThreadId(threadId, 30L);

        Map<String, Object> output = new HashMap<>();
        output.put("msgCount", msgCount);
        output.put("msgData", TalkSGUtil.reverseList(msgData));

        return output;
    }

    /**
     * Reply counterpart of sendImage: stores the media message and queues its upload for an
     * existing ordinary thread. The thread id is taken from the map, not from the thread object.
     */
    private void replyImage(Map<String, Object> map, ConversationThread thread, NewMessageHandler photoHandler, MediaInfo mediaInfo, String myId, String recipients){

        String subject = (String) map.get("subject");
        String threadId = (String) map.get("threadId");
        String refId = (String) map.get("refId"); // for vote reply, null for ordinary reply

        //prepare parameters for photo part
        String mediaUri = mediaInfo.getData();
        String caption = mediaInfo.getCaption();
        int mediaType = mediaInfo.getType();

        // Same copy, bytes and thumbnail steps as sendImage; only type 1001 keeps full bytes on
        // the stored message.
        String copyImageURL = TalkSGUtil.copyMediaFromPublic(context, mediaUri);
        byte[] img = prepareMediaBytes(mediaType, copyImageURL);
        byte[] thumbnail =  prepareMediaThumbnailBytes(mediaType, copyImageURL);

        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setType(mediaType);
        cMessage.setMyself(true);
        cMessage.setThumbnail(thumbnail);
        cMessage.setFullImage((mediaType == 1001)?img:new byte[0]);
        cMessage.setImageURL(copyImageURL);
        if(caption != null)
            cMessage.setText(caption); // save caption to text field for photo
        cMessage.setThreadId(threadId);
        cMessage.setFrom(myId);
        cMessage.setTimestamp(DateUtil.getCurrentDate());
        cMessage.setDeliveryStatus(1);
        thread.setPreview(String.format("You: [%s]", TalkSGUtil.getMediaText(mediaType)));
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);
        ConversationMessage msgObject = conversationHelper.createMessage(cMessage);
        SendMessage sendMessage = new SendMessage();
        sendMessage.setSubject(subject);
        // Logging only; the recipient string actually sent is the recipients argument with the
        // sender removed.
        TalkSGUtil.i("index for my contactId = "+thread.getRecipients().indexOf(myId));
        TalkSGUtil.i("recipients = "+recipients);
        sendMessage.setRecip(TalkSGUtil.removeMyself(recipients, myId));
        sendMessage.setThreadId(threadId);
        sendMessage.setType("msg");
        sendMessage.setMessageId(uniqueMsgId);
        sendMessage.setMsgType(mediaType);
        sendMessage.setContactId(myId);
        sendMessage.setcType(0);
        sendMessage.setCmdId(getCmdId());
        if(refId != null) {
            sendMessage.setRefId(refId);
            sendMessage.setpType((Integer)map.get("pType"));
            sendMessage.setCreator((String)map.get("pCreator"));
        }

        // msgId and the stored msgObject go into the per-photo handler so each upload callback
        // matches its own message.
        photoHandler.getParams().put("msgId", uniqueMsgId);
        photoHandler.getParams().put("msgObject", msgObject);

        sendImageToAWS(sendMessage, photoHandler, img, thumbnail);
    }

    /**
     * Produces the bytes to upload for one media file. Types 1003 and 1004 are read from the file
     * as they are; any other type is compressed using the quality and maximum size from integer
     * resources. A null result is logged and returned unchanged.
     */
    private byte[] prepareMediaBytes(int type, String copyImageURL){
        byte[] img;
        if(type == 1003){
            img = CameraUtil.File2byte(copyImageURL, context);
        }else if(type == 1004){
            img = CameraUtil.File2byte(copyImageURL, context);
        }else {
            img = ImageUtil.compressImage(
                    context,
                    copyImageURL,
                    context.getResources().getInteger(R.integer.DEFAULT_IMAGE_QUALITY),
                    context.getResources().getInteger(R.integer.IMAGE_MAX_FILE_SIZE)
            );
        }
        if(img == null)
            TalkSGUtil.e("convert image to byte array error! " + copyImageURL);
        return img;
    }

    /**
     * Produces thumbnail bytes: type 1003 uses CameraUtil's thumbnail, types other than 1003 and
     * 1004 are compressed against the smaller TN_IMAGE_MAX_FILE_SIZE limit, and 1004 keeps the
     * initial empty array. A null from either helper is logged and returned as null.
     */
    private byte[] prepareMediaThumbnailBytes(int type, String copyImageURL){
        byte[] thumbnail = new byte[0];
        // type 1004 gets no thumbnail
        if(type == 1003){
            thumbnail = CameraUtil.getThumbnailBytes(copyImageURL, context);
        }else if(type != 1004) {
            thumbnail = ImageUtil.compressImage(
                    context,
                    copyImageURL,
                    context.getResources().getInteger(R.integer.DEFAULT_IMAGE_QUALITY),
                    context.getResources().getInteger(R.integer.TN_IMAGE_MAX_FILE_SIZE));
        }
        if(thumbnail == null){
            TalkSGUtil.e("create image thumbnail byte array error! " + copyImageURL);
        }
        return thumbnail;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> reSendMessage(Map<String, Object> map) {
        String resendMessageId = (String) map.get("msgId");

        ConversationMessage cMessage = conversationHelper.getValidMessageById(resendMessageId);
        if(cMessage == null) return null;

        String from = cMessage.getFrom();

        int tType = cMessage.getThreadType();
        String threadId = cMessage.getThreadId();
        SendMessage message = null;

        // The status reset is saved before the thread lookups, so it persists even if a later
        // lookup makes the method return null.
        cMessage.setDeliveryStatus(1);
        conversationHelper.createOrUpdateMessage(cMessage);
        String refId = (String) map.get("refId"); // for vote reply, null for ordinary reply

        if (tType == 0) {
            ConversationThread thread = conversationHelper.getThreadById(threadId);
            if (thread == null) {
                return null;
            }
            SendMessage sendMessage = new SendMessage();
            sendMessage.setSubject(thread.getSubject());
            TalkSGUtil.i("recipients = "+thread.getRecipients());
            // The original sender stored on the message, not the current user, is removed from the
            // recipient list.
            sendMessage.setRecip(TalkSGUtil.removeMyself(thread.getRecipients(), from));
            sendMessage.setThreadId(cMessage.getThreadId());
            sendMessage.setType("msg");
            sendMessage.setMessageId(cMessage.getId());
            sendMessage.setContactId(from);
            sendMessage.setcType(0);
            sendMessage.setCmdId(getCmdId());
            if(refId != null) {
                sendMessage.setRefId(refId);
                sendMessage.setpType((Integer)map.get("pType"));
                sendMessage.setCreator((String)map.get("pCreator"));
            }

            NewMessageHandler callbackHandler = (NewMessageHandler) map.get("callbackHandler");
            callbackHandler.getParams().put("msgId", cMessage.getId());
            callbackHandler.getParams().put("msgObject", cMessage);
            int type = cMessage.getType();
            // The preview is first set in media form and then replaced with the text when the type
            // is 1000, the type the compose and reply paths give to text messages.
            thread.setPreview(String.format("You: [%s]", TalkSGUtil.getMediaText(type)));
            message = sendMessage;
            message.setMsgType(type);

            if(1000 == type){
                thread.setPreview(String.format("You: %s", cMessage.getText()));
                message.setMessage(cMessage.getText());
            }
            conversationHelper.createOrUpdateThread(thread);
            // The output is built before the message is queued, so the refreshed list shows the
            // message with its reset status.
            Long msgCount = conversationHelper.getMessageCountForThreadId(threadId);
            List<ConversationMessage> msgData = conversationHelper.getMessagesByThreadId(threadId, 30L);

            Map<String, Object> output = new HashMap<>();
            output.put("msgCount", msgCount);
            output.put("msgData", TalkSGUtil.reverseList(msgData));

            // Type 1001 re-uploads the full bytes kept on the message; 1003 and 1004 re-read the
            // file at imageURL because their full bytes were not stored; any other type is queued
            // directly with its text.
            if(1001 == type) {
                sendImageToAWS(message, callbackHandler, cMessage.getFullImage(), cMessage.getThumbnail());
            } else if(1003 == type || 1004 == type) {
                sendImageToAWS(message, callbackHandler, CameraUtil.File2byte(cMessage.getImageURL(), context), cMessage.getThumbnail());
            } else {
                messagingEngine.addMessage(message, callbackHandler);
            }

            return output;
        }

        EnConversationThread thread = enConversationHelper.getThreadById(threadId);
        if(thread == null) return null;
        // The enterprise namespace id is taken from the first recipient, so the recipient list
        // must not be empty.
        String eid = ((EnterpriseRecipient)thread.getRecipients().get(0)).getEnNsId();
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        if(enNameSpace == null) return null;

        // Creator-only settings are resent only when the namespace's own id equals the thread
        // creator's contact id; a thread without a creator counts as not mine.
        boolean isCreatorMyself = false;
        if(thread.getCreator() != null)
            isCreatorMyself =  enNameSpace.getMyId().equals(thread.getCreator().getContactId());
        putConversationInfoIntoParam(thread, map, isCreatorMyself);

        int replyMode = thread.getReplyMode();
        EnterpriseRecipient eSender = cMessage.getEfrom();
        EnSendMessage sendMessage = new EnSendMessage();
        sendMessage.setSubject(thread.getSubject());
        // Recipient choice: if the original sender matches the creator ignoring names, all
        // recipients; otherwise reply mode 0 sends only to the creator and any other mode to all
        // recipients. Example: a non-creator resending in mode 0 reaches the creator alone.
        String groupInReplyMode = thread.getCreator().equalsIgnoreName(eSender)?enContactHelper.translateEnRecipToString(thread.getRecipients())
                        :(replyMode == 0)?enContactHelper.translateEnRecipToString(thread.getCreator())
                        :enContactHelper.translateEnRecipToString(thread.getRecipients());
        sendMessage.setRecip(groupInReplyMode);
        sendMessage.setThreadId(cMessage.getThreadId());
        sendMessage.setType("en_msg");
        sendMessage.setMessageId(cMessage.getId());
        sendMessage.setEid(eSender.getEnNsId());
        sendMessage.setMyid(eSender.getContactDuo().getContactId());
        sendMessage.setCreator(thread.getCreator().getContactId());
        sendMessage.setReply(EnConversationThread.getReplyModeStr(replyMode));
        sendMessage.setCmdId(getCmdId());
        // On a vote reply setCreator is called again with pCreator, replacing the thread creator
        // set above.
        if(refId != null) {
            sendMessage.setRefId(refId);
            sendMessage.setpType((Integer)map.get("pType"));
            sendMessage.setCreator((String)map.get("pCreator"));
        }
        int type = cMessage.getType();
        thread.setPreview(generatePreview(thread, cMessage));
        sendMessage.setMsgType(type);
        if(1000 == type) {
            thread.setPreview(generatePreview(thread, cMessage));
            sendMessage.setMessage(cMessage.getText());

        }
        // Only threads without a parent id carry their settings again; vote-linked threads get
        // their parent id when the vote is created.
        if(thread.getPid() == null) {
            setConversationThreadInfo(sendMessage, map, isCreatorMyself);
        }

        EnNewMessageHandler callbackHandler = (EnNewMessageHandler) map.get("callbackHandler");
        callbackHandler.getParams().put("msgId", cMessage.getId());
        callbackHandler.getParams().put("msgObject", cMessage);

        enConversationHelper.createOrUpdateThread(thread);
        Long msgCount = enConversationHelper.getMessageCountForThreadId(threadId);


        Map<String, Object> output = new HashMap<>();
        output.put("msgCount", msgCount);
        output.put("msgData", TalkSGUtil.reverseList(enConversationHelper.getMessagesByThreadId(threadId, 30L)));
        // replyMode and isCreatorMyself are added here, unlike the ordinary path, for the caller
        // to use.
        output.put("replyMode", thread.getReplyMode());
        output.put("isCreatorMyself", isCreatorMyself);

        if(1001 == type) {
            sendImageToAWS(sendMessage, callbackHandler, cMessage.getFullImage(), cMessage.getThumbnail());
        } else if (1003 == type || 1004 == type) {
            sendImageToAWS(sendMessage, callbackHandler, CameraUtil.File2byte(cMessage.getImageURL(), context), cMessage.getThumbnail());
        } else {
            messagingEngine.addMessage(sendMessage, callbackHandler);
        }

        return output;
    }

    /**
     * Copies the thread's creator-only settings into the map so setConversationThreadInfo can put
     * them on the outgoing message. Nothing is copied unless the user is the creator. Expiry
     * values are copied only when positive and the modes only when non-null, while replyMode,
     * creator and contacts are always written, replacing any contacts entry already in the map.
     */
    private void putConversationInfoIntoParam(EnConversationThread thread, Map<String, Object> map, boolean isCreatorMyself) {
        if(!isCreatorMyself) return;
        if(thread.getPersistentExpire() > 0) {
            map.put("persistentExpire", thread.getPersistentExpire());
        }
        if(thread.getStickyExpire() > 0) {
            map.put("stickyExpire", thread.getStickyExpire());
            map.put("sticky", thread.getSticky());
        }
        if(thread.getMsgMode() != null) {
            map.put("msgMode", thread.getMsgMode());
        }
        if(thread.getSmsReminder() != null) {
            map.put("smsReminder", thread.getSmsReminder());
        }
        map.put("replyMode", thread.getReplyMode());
        map.put("creator", thread.getCreator());
        map.put("contacts", thread.getRecipients());
    }

    @SuppressWarnings("unchecked")
    private void setConversationThreadInfo(EnSendMessage sendMessage, Map<String, Object> map, boolean isCreatorMyself) {
        if(!isCreatorMyself) return;
        if(map.containsKey("persistentExpire")) {
            sendMessage.setPersistentExpire((Long) map.get("persistentExpire"));
        }
        if(map.containsKey("stickyExpire")) {
            sendMessage.setStickyExpire((Long) map.get("stickyExpire"));
            sendMessage.setSticky((Integer) map.get("sticky"));
        }
        if(map.containsKey("msgMode")) {
            sendMessage.setMsgMode((String) map.get("msgMode"));
        }
        if(map.containsKey("smsReminder")) {
            sendMessage.setSmsReminder((String) map.get("smsReminder"));
        }
        if(map.containsKey("replyMode")) {
            sendMessage.setReply(EnConversationThread.getReplyModeStr((Integer) map.get("replyMode")));
        }
        if(map.containsKey("contacts")) {
            sendMessage.setRecip(enContactHelper.translateEnRecipToString((List) map.get("contacts")));
        }
    }

    /**
     * Changes an ordinary thread's subject. A local message of type 1050 is built and the thread's
     * subject and previous subject are updated in memory, but neither is saved here; both are
     * passed in the handler params for the callback. Returns null, or null early when the thread
     * is missing.
     */
    private Map<String, Object> changeSubject(final Map<String, Object> map){
        String newSub = (String) map.get("newSub");
        String threadId = (String) map.get("threadId");
        ConversationThread cThread = conversationHelper.getThreadById(threadId);
        if(cThread == null) return null;

        String myContactId = cacheHelper.getUserMobile();

        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setThreadType(0);
        cMessage.setType(1050);
        cMessage.setMyself(true);
        cMessage.setThreadId(threadId);
        cMessage.setFrom(myContactId);
        cMessage.setDeliveryStatus(1);
        cMessage.setText(String.format("You changed subject to \"%s\"", newSub));
        cThread.setPreview(cMessage.getText());
        // The old subject must be copied into prevSubject before setSubject replaces it, or it is
        // lost.
        cThread.setPrevSubject(cThread.getSubject());
        cThread.setSubject(newSub);
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);

        String recipients = cThread.getRecipients();

        ChangeSubjectMessage cSubMessage = new ChangeSubjectMessage();
        cSubMessage.setThreadId(threadId);
        //send to everyone except myself
        cSubMessage.setRecip(TalkSGUtil.removeMyself(recipients, myContactId));
        cSubMessage.setNewSubject(newSub);
        cSubMessage.setContactId(myContactId);
        cSubMessage.setcType(0);
        AbstractHandler changeSubHandler = (AbstractHandler) map.get("changeSubHandler");
        changeSubHandler.getParams().put("msgId", uniqueMsgId);
        changeSubHandler.getParams().put("cMessage", cMessage);
        changeSubHandler.getParams().put("cThread", cThread);
        messagingEngine.addMessage(cSubMessage, changeSubHandler);
        return null;
    }

    /**
     * Adds contacts to an ordinary thread and returns the combined contact list from
     * shrinkGroupAndRecipients. The local notice message and the merged thread are saved before
     * anything is sent.
     */
    private List<Contact> addRecip(final Map<String, Object> map){
        String threadId = (String) map.get("threadId");
        @SuppressWarnings("unchecked")
        List<Contact> addedRecip = (List<Contact>) map.get("addedRecip");
        ConversationThread cThread = conversationHelper.getThreadById(threadId);
        if(cThread == null) return null;
        String myContactId = cacheHelper.getUserMobile();
        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setType(1052);
        cMessage.setMyself(true);
        cMessage.setThreadId(threadId);
        cMessage.setFrom(myContactId);
        cMessage.setDeliveryStatus(1);
        cMessage.setTimestamp(DateUtil.getCurrentDate());
        String text = null;
        // Notice text by count: one or two names are spelled out; the default case covers three or
        // more and names only the first. An empty list also reaches the default case, where get(0)
        // throws.
        switch(addedRecip.size()){
            case 1:
                text = "%s joined this conversation";
                text = String.format(text, addedRecip.get(0).getDisplayName());
                break;
            case 2:
                text = "%s and %s joined this conversation";
                text = String.format(text, addedRecip.get(0).getDisplayName(), addedRecip.get(1).getDisplayName());
                break;
            default:
                text = "%s and others joined this conversation";
                text = String.format(text, addedRecip.get(0).getDisplayName());
                break;
        }
        cMessage.setText(text);
        cThread.setPreview(cMessage.getText());
        // The merge result is read by key: id holds the new group ids, recip the full recipient
        // string, addRecip only the numbers that were newly added.
        Map<String, String> addRecipInfo = addRecip(cThread.getGroupIds(),cThread.getRecipients(),addedRecip);
        String groupIds = addRecipInfo.get("id");
        String recip = addRecipInfo.get("recip");
        String addRecip = addRecipInfo.get("addRecip");
        cThread.setGroupIds(groupIds);
        cThread.setRecipients(recip);
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);
        conversationHelper.createMessage(cMessage);
        conversationHelper.createOrUpdateThread(cThread);
        myContactId = cacheHelper.getUserMobile();
        // The contact list is built from the stored, merged values and is both returned and handed
        // to the handler.
        List<Contact> allContacts = contactHelper
                .shrinkGroupAndRecipients(cThread.getGroupIds(),
                        cThread.getRecipients(), myContactId);
        // The server is told only when at least one new number resulted; if every added contact
        // was already present, only the local notice is written.
        if(addRecip.length() > 0) {
            AddRecipMessage addRecipMessage = new AddRecipMessage();
            addRecipMessage.setThreadId(threadId);
            addRecipMessage.setRecip(TalkSGUtil.removeMyself(recip, myContactId));
            addRecipMessage.setAddRecip(addRecip);
            addRecipMessage.setSubject(cThread.getSubject());
            addRecipMessage.setContactId(myContactId);
            addRecipMessage.setcType(0);
            AbstractHandler addRecipHandler = (AbstractHandler) map.get("addRecipHandler");
            addRecipHandler.getParams().put("allContacts", allContacts);
            messagingEngine.addMessage(addRecipMessage, addRecipHandler);
        }
        return allContacts;
    }
    /**
     * Leaves an ordinary conversation. The thread gets status -1 in memory and a DelRecipMessage
     * is queued with a wrapper handler that runs on the shared handler thread's looper and then
     * delegates to the caller's delRecipHandler. Returns null.
     */
    private Object unsubMeFromConversation(final Map<String, Object> map){
    	
    	String threadId = (String) map.get("threadId");

    	
    	ConversationThread cThread = conversationHelper.getThreadById(threadId);
        if(cThread == null) return null;
        cThread.setStatus(-1);
        final String recipients = cThread.getRecipients();
        
        final String myContactId = cacheHelper.getUserMobile();
        // The message goes to everyone except the user, and the user's number is sent as the
        // unsubscribed id.
        final String myRecipients = TalkSGUtil.removeMyself(recipients, myContactId);
    	DelRecipMessage delRecipMessage = new DelRecipMessage();
        delRecipMessage.setThreadId(threadId);
        delRecipMessage.setSubject(cThread.getSubject());
        delRecipMessage.setRecip(myRecipients);
        delRecipMessage.setUnsubIds(myContactId);
        final AbstractHandler delRecipHandler = (AbstractHandler) map.get("delRecipHandler");
        messagingEngine.addMessage(delRecipMessage, new AbstractHandler(shThread.getHandlerThread().getLooper(), delRecipHandler.getContext(), null) {
        	/*
        	 -update conversation thread
        	 -delete messages for the thread
        	 */
        	@Override
        	public void myHandleMessage(Message msg) {
        		
        		// On success the thread keeps only the other members and is saved, together with
        		// the -1 status set earlier, after which its stored messages are removed and the
        		// caller's handler runs.
        		cThread.setRecipients(myRecipients);
        		cThread.setLastUpdated(DateUtil.getCurrentDate());
        		
        		conversationHelper.createOrUpdateThread(cThread);
        		conversationHelper.removeMessagesByThreadId(threadId);
        		delRecipHandler.myHandleMessage(msg);
        	}
        	@Override
        	public void myHandleFailMessage(Message msg, boolean forPost) {
        		// On failure the status goes back to 0 on the in-memory object only; nothing is
        		// written.
        		cThread.setStatus(0);
            	delRecipHandler.myHandleFailMessage(msg, forPost);
        	}
        	@Override
        	public void onPostExecute() {
        		delRecipHandler.onPostExecute();
        	}
        	
        });
        return null;
    }

    /**
     * Merges added contacts into comma-separated group and recipient strings. A contact of type 1
     * is a group: its id is appended and each member phone not already found as a substring is
     * added. A type 0 contact's phone is appended without a duplicate check. Other types are
     * skipped. Example: recipients "111,222", type 0 phone 333 and a type 1 group of 222 and 444
     * give recip "111,222,333,444" and addRecip "333,444".
     */
    private Map<String, String> addRecip(String originalGroupIds, String originalRecipients, List<Contact> addRecipList){
        // A null group string is treated as empty so the first id gets no leading comma; a null
        // originalRecipients is not handled the same way.
        if(originalGroupIds == null) originalGroupIds = "";
        StringBuffer recipientsBuffer = new StringBuffer(originalRecipients);
        StringBuffer groupIdsBuffer = new StringBuffer(originalGroupIds);
        StringBuffer addRecipBuffer = new StringBuffer();
        for(Contact c: addRecipList){
            if(c.getType() == 1) {
                if (groupIdsBuffer.length() > 0)
                    groupIdsBuffer.append(",");
                groupIdsBuffer.append(c.getId());
                List<Contact> groupContacts = contactHelper.getGroupContactsById(c.getId());
                if(groupContacts != null) {
                    for (Contact obj : groupContacts) {
                        if(recipientsBuffer.indexOf(obj.getCanonicalPhone()) < 0){
                            if(recipientsBuffer.length() > 0)
                                recipientsBuffer.append(",");
                            recipientsBuffer.append(obj.getCanonicalPhone());
                            addRecipBuffer.append(",");
                            addRecipBuffer.append(obj.getCanonicalPhone());
                        }
                    }
                }
            } else if(c.getType() == 0){
                if(recipientsBuffer.length() > 0)
                    recipientsBuffer.append(",");
                recipientsBuffer.append(c.getCanonicalPhone());
                addRecipBuffer.append(",");
                addRecipBuffer.append(c.getCanonicalPhone());
            }
        }

        Map<String, String> recipForDate = new HashMap<>();

        recipForDate.put("id", groupIdsBuffer.toString());
        recipForDate.put("recip", recipientsBuffer.toString());
        // Every addition writes a leading comma into addRecipBuffer, so substring(1) strips it;
        // with no additions the value is an empty string.
        recipForDate.put("addRecip", (addRecipBuffer.length() > 0)
                ? addRecipBuffer.substring(1): "");

        return recipForDate;
    }
    /**
     * Deletes an enterprise thread and its messages locally without any server message. Returns
     * the input map with isPersistent, true while the persistent expiry is later than now, and the
     * thread's eid added, or null when the thread is not found.
     */
    private Object enClearConversation(final Map<String, Object> map){
        String threadId = (String) map.get("threadId");
        EnConversationThread enConversationThread = enConversationHelper.getThreadById(threadId);
        if(enConversationThread == null) return null;
        int nDeletedMessages = enConversationHelper.deleteMessagesByThreadId(threadId);
        int nDeletedThreads = enConversationHelper.deleteThreadById(threadId);

        TalkSGUtil.i("deleted " + nDeletedThreads + " enConversation with "+nDeletedMessages+" messages.");
        map.put("isPersistent", enConversationThread.getPersistentExpire() > DateUtil.getCurrentTime());
        map.put("eid", enConversationThread.getEid());
        return map;
    }

    /**
     * Asks the server to remove every recipient of an enterprise thread; nothing is deleted
     * locally here. del_chat is passed through to the message and the handler, and a thread with
     * no recipient list sends the translation of an empty list. Returns null.
     */
    private Object enDeleteConversation(final Map<String, Object> map) {
        String threadId = (String) map.get("threadId");
        String del_chat = (String) map.get("del_chat");

        EnConversationThread enConversationThread = enConversationHelper.getThreadById(threadId);
        if(enConversationThread == null) return null;
        List<EnterpriseRecipient> delRecip =
                enConversationThread.getRecipients() == null ? new ArrayList<EnterpriseRecipient>():enConversationThread.getRecipients();
        String recipients = enContactHelper.translateEnRecipToString(delRecip);
        String eid = enConversationThread.getEid();
        // Without a cached namespace for the thread's eid the request is dropped and null is
        // returned.
        EnNameSpace enNameSpace = cacheHelper.getEnterpriseNamespaces(false).get(eid);
        if(enNameSpace == null) return null;

        EnDelRecipMessage delRecipMessage = new EnDelRecipMessage();
        delRecipMessage.setCid(threadId);
        delRecipMessage.setDelrecip(recipients);
        delRecipMessage.setEid(eid);
        delRecipMessage.setSender(enNameSpace.getMyId());
        delRecipMessage.setDelChat(del_chat);

        AbstractHandler delRecipHandler = (AbstractHandler) map.get("delRecipHandler");
        delRecipHandler.getParams().put("delRecip", delRecip);
        delRecipHandler.getParams().put("threadId", threadId);
        delRecipHandler.getParams().put("del_chat", del_chat);
        messagingEngine.addMessage(delRecipMessage, delRecipHandler);
        return null;
    }
    @SuppressWarnings("unchecked")
    private Map<String, Object> enReplyMessage(final Map<String, Object> map){

        Map<String, Object> output = new HashMap<>();

        String subject = (String) map.get("subject");
        String messageText = (String) map.get("message");
        String threadId = (String) map.get("threadId");
        ArrayList<MediaInfo> photoPathList = (ArrayList<MediaInfo>) map.get("photoPaths");
        String refId = (String) map.get("refId"); // for vote reply, null for ordinary reply

        EnConversationThread thread = enConversationHelper.getThreadById(threadId);
        if(thread == null) return null;

        // The namespace id comes from the first recipient, so the thread must have at least one
        // recipient.
        String eid = ((EnterpriseRecipient)thread.getRecipients().get(0)).getEnNsId();
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        if(enNameSpace == null) return null;

        // The creator must be set here, since getContactId is called on it without a null check.
        boolean isCreatorMyself = enNameSpace.getMyId().equals(thread.getCreator().getContactId());
        EnterpriseRecipient myself = enContactHelper.getSelfEnterpriseRecipient(eid);
        if(myself == null) return null;
        int replyMode = thread.getReplyMode();

        // The thread's creator settings are copied into the map before any redirect, so they are
        // present for setConversationThreadInfo later.
        putConversationInfoIntoParam(thread, map, isCreatorMyself);

        // private reply from a non-creator goes to a peer-to-peer chat with the creator
        if(replyMode == 0 && !isCreatorMyself){
            output.put("isSpinOffChat", true);
            map.put("parent_cid", threadId);
            if(messageText != null && messageText.length() > 0) {
                // The text is prefixed with the original subject so the creator sees its context.
                // Example: subject "Lunch" and text "yes" become "(Reply to 'Lunch') yes".
                messageText = String.format("(Reply to '%s') %s", subject, messageText);
                map.put("message", messageText);
            }

            // createP2PChat returns a new thread when it had to compose one; the prefixed text was
            // already sent by that compose, so the method returns at once with bcThread. A null
            // result means the chat already exists and its id is now in the map, so the reply
            // continues there.
            BaseConversationThread cThread = createP2PChat(map, thread, myself);

            if(cThread != null) {
                output.put("bcThread", cThread);
                return output;
            }
            // From here the reply targets the two-person chat: subject and reply mode come from
            // it, and the vote reference is dropped. eid, namespace and isCreatorMyself still come
            // from the original thread until recomputed below.
            threadId = (String) map.get("threadId");
            thread = enConversationHelper.getThreadById(threadId);
            subject = thread.getSubject();
            replyMode = thread.getReplyMode();
            refId = null;
            map.put("subject", subject);
            map.remove("refId");
        } else output.put("isSpinOffChat", false);

        ConversationMessage cMessage = null;
        // The enterprise text message is created with thread type 1 so resend later takes the
        // enterprise path.
        if(messageText.length() > 0) {
            cMessage = new ConversationMessage();
            cMessage.setType(1000);
            cMessage.setThreadType(1);
            cMessage.setMyself(true);
            cMessage.setText(messageText);
            cMessage.setThreadId(threadId);
            cMessage.setEfrom(myself);
            cMessage.setTimestamp(DateUtil.getCurrentDate());
            cMessage.setDeliveryStatus(1);
            thread.setPreview(generatePreview(thread, cMessage));
            String uniqueMsgId = uuidHelper.getUniqueId().toString();

            cMessage.setId(uniqueMsgId);
            cMessage = conversationHelper.createMessage(cMessage);
            EnSendMessage sendMessage = new EnSendMessage();
            sendMessage.setMessage(messageText);
            EnterpriseRecipient creator = thread.getCreator();

            sendMessage.setThreadId(threadId);
            sendMessage.setType("en_msg");
            sendMessage.setMessageId(uniqueMsgId);
            sendMessage.setEid(eid);
            sendMessage.setMyid(enNameSpace.getMyId());
            sendMessage.setMsgType(1000);
            // Subject, reply mode and vote fields are sent only when the lowest bit of the
            // thread's legacy value is set. Example: legacy 3 gives 3 & 1 = 1 and sends them;
            // legacy 2 gives 0 and leaves them unset.
            if((thread.getLegacy() & 1) > 0) {
                sendMessage.setSubject(subject);
                sendMessage.setReply(EnConversationThread.getReplyModeStr(replyMode));
                if(refId != null) {
                    sendMessage.setRefId(refId);
                    sendMessage.setpType((Integer)map.get("pType"));
                    sendMessage.setpCreator((String)map.get("pCreator"));
                }
            }
            if(thread.getPid() == null) {
                setConversationThreadInfo(sendMessage, map, isCreatorMyself);
            }

            EnNewMessageHandler callbackHandler = (EnNewMessageHandler) map.get("textHandler");
            callbackHandler.getParams().put("eid", eid);
            callbackHandler.getParams().put("msgId", uniqueMsgId);
            callbackHandler.getParams().put("msgObject", cMessage);
            // The handler is told whether the reply was redirected so its callback can treat a
            // spin-off reply differently.
            callbackHandler.getParams().put("isSpinOffChat", output.get("isSpinOffChat"));

            messagingEngine.addMessage(sendMessage, callbackHandler);
        }
        if(photoPathList != null && photoPathList.size() > 0){
            List<EnNewMessageHandler> imageHandlersList = (List<EnNewMessageHandler>) map.get("imageHandlers");
            for(int i = 0; i < photoPathList.size(); i++){
                // Each image handler gets the same isSpinOffChat flag before its upload is queued.
                imageHandlersList.get(i).getParams().put("isSpinOffChat", output.get("isSpinOffChat"));
                replyEnImage(map, thread, enNameSpace, myself, imageHandlersList.get(i), eid, photoPathList.get(i),replyMode,isCreatorMyself);
            }
        }
        // Saved after text and images so the stored preview is the last part's.
        enConversationHelper.createOrUpdateThread(thread);

        if (refId != null) {
            EnVoteThread voteThread = enVoteHelper.getVoteThreadById(refId);
            voteThread.setLastUpdated(DateUtil.getCurrentDate());
            enVoteHelper.createOrUpdateVoteThread(voteThread);
        }

        Long msgCount = conversationHelper.getMessageCountForThreadId(threadId);

        output.put("msgCount", msgCount);
        output.put("msgData", TalkSGUtil.reverseList(conversationHelper.getMessagesByThreadId(threadId, 30L)));
        output.put("replyMode", thread.getReplyMode());
        // Recomputed because the thread may now be the two-person chat, whose creator can differ
        // from the original thread's.
        if(thread.getCreator() != null)
            isCreatorMyself =  enNameSpace.getMyId().equals(thread.getCreator().getContactId());
        else
            isCreatorMyself = false;
        output.put("isCreatorMyself", isCreatorMyself);
        // In force_ack mode the creator also gets the id of the first outgoing text message, or
        // null if there is none.
        if("force_ack".equals(thread.getMsgMode()) && isCreatorMyself) {
        	cMessage = getFirstOutgoingTextMsg(threadId);
        	String msgId = cMessage == null?null:cMessage.getId();
        	output.put("firstTextMsgId", msgId);
        }
        return output;
    }

    /**
     * Records and sends an audio call notice between the user and one contact. Without a threadId
     * the thread is found through getEnThreadForCall; createCallMessage stores the local message
     * and creates the thread if none was found. The output map is always empty.
     */
    private Map<String, Object> enAudioCall(final Map<String, Object> map) {
        HashMap<String, Object> output = new HashMap<>();

        String threadId = (String) map.get("threadId");
        String eid = (String) map.get("eid");
        String myid = (String) map.get("myId");
        String contactId = (String) map.get("recipId");
        int taskType = (Integer) map.get(KEY_TASK_TYPE);
        String msgType = (String) map.get("audioCall");
        String message = (String) map.get("message");

        EnConversationThread cThread = null;

        if(threadId == null) {
        	cThread = enConversationHelper.getEnThreadForCall(this.context, eid, myid, contactId);
        } else cThread = enConversationHelper.getThreadById(threadId);

        cThread = createCallMessage(cThread, eid, contactId, taskType, message);

        String uniqueMsgId = uuidHelper.getUniqueId().toString();

        EnSendMessage sendMessage = new EnSendMessage();
        // The call message goes to the contact and the user, given as one comma-joined string.
        sendMessage.setRecip(contactId + "," + myid);
        sendMessage.setThreadId(cThread.getId());
        sendMessage.setType("en_msg");
        sendMessage.setMessageId(uniqueMsgId);
        sendMessage.setMessage(message);
        sendMessage.setEid(eid);
        sendMessage.setMyid(myid);
        sendMessage.setCreator(cThread.getCreator().getContactId());
        sendMessage.setReply(EnConversationThread.getReplyModeStr(1));
        sendMessage.setCmdId(getCmdId());
        sendMessage.setAudioCall(msgType);

        // Task type 1010 sends message type 1010; both 1011 and 1012 send 1011, while the locally
        // stored message keeps the task type.
        if(taskType == 1010)
            sendMessage.setMsgType(1010);
        else sendMessage.setMsgType(1011);

        EnNewMessageHandler callbackHandler = (EnNewMessageHandler) map.get("textHandler");
        callbackHandler.getParams().put("msgId", uniqueMsgId);
        callbackHandler.getParams().put("eid", eid);

        messagingEngine.addMessage(sendMessage, callbackHandler);
        TalkSGUtil.i(sendMessage.toString());

        return output;
    }
    
    /**
     * Stores a local call message and, if needed, a new thread for it, then returns the saved
     * thread. A null eid falls back to the current namespace id. The mediaType parameter is the
     * task type and becomes the stored message type; the message is saved with delivery status 0.
     */
    private EnConversationThread createCallMessage(EnConversationThread cThread, String eid, String contactId, int mediaType, String text){
        Date now = DateUtil.getCurrentDate();
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);
        if(eid == null) {
            eid = cacheHelper.getCurrentNs(false).getNsId();
        }
        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        EnterpriseRecipient myself = enContactHelper.getSelfEnterpriseRecipient(eid);

        EnContact enCleint = new EnContact();
        enCleint.setEnNsId(eid);
        enCleint.setContactId(contactId);

        // Builds the contact as an enterprise recipient, copying the filter id from the shared
        // recipient collection when a filter is set, else null.
        EnterpriseRecipient cleintRecip = new EnterpriseRecipient();

        cleintRecip.setEnNsId(eid);
        cleintRecip.setContactDuo(new EnterpriseContactDuo(enCleint.getContactId(), enCleint.getName()));

        EnFilter filter = EnRecipientCollectionSingleton.getInstance().getFilter();
        cleintRecip.setFilterId((filter == null)? null: filter.getFilterId());
        cleintRecip.setCorg(0);

        ArrayList<EnterpriseRecipient> enCleintConvRecip = new ArrayList<>();
        enCleintConvRecip.add(cleintRecip);

        // A new call thread uses reply mode 1, the user as creator, and only the contact as
        // recipient.
        if(cThread == null) {
            cThread = new EnConversationThread();
            cThread.setId(uuidHelper.getUniqueId().toString());
            cThread.setReplyMode(1);
            cThread.setEid(eid);
            cThread.setCreator(myself);
            cThread.setRecipients(enCleintConvRecip);
        }
        String mediaText = null;

        EnterpriseRecipient myRecip = new EnterpriseRecipient();

        myRecip.setEnNsId(eid);
        myRecip.setCorg(0);
        // The sender shown on the stored message is named "You" with the namespace's own id;
        // enNameSpace must exist for this eid.
        myRecip.setContactDuo(new EnterpriseContactDuo(enNameSpace.getMyId(), "You"));
        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setType(mediaType);
        cMessage.setThreadType(1);
        cMessage.setMyself(true);
        cMessage.setThreadId(cThread.getId());
        cMessage.setEfrom(myRecip);
        cMessage.setText(text);
        cMessage.setTimestamp(now);
        cMessage.setDeliveryStatus(0);
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);
        conversationHelper.createMessage(cMessage);

        // Preview text by type: 1011 and 1012 get fixed texts, any other type shows the supplied
        // message text.
        if(mediaType == 1011)
            mediaText = "Call, no answer";
        else if (mediaType == 1012)
            mediaText = "Call failed";
        else mediaText = text;

        cThread.setPreview(mediaText);
        enConversationHelper.createOrUpdateThread(cThread);

        return cThread;
    }

    @SuppressWarnings("unchecked")
    private Object enAddRecip(final Map<String, Object> map){
        String threadId = (String) map.get("threadId");
        List<EnterpriseRecipient> addedRecip = (List<EnterpriseRecipient>) map.get("addRecip");
        String contacts = enContactHelper.translateEnRecipToString(addedRecip);

        String eid = addedRecip.get(0).getEnNsId();
        EnConversationThread cThread = enConversationHelper.getThreadById(threadId);
        if(cThread == null) return null;
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        if(enNameSpace == null) return null;

        EnAddRecipMessage addRecipMessage = new EnAddRecipMessage();
        addRecipMessage.setCid(threadId);
        addRecipMessage.setAddrecip(contacts);
        addRecipMessage.setEid(eid);
        addRecipMessage.setSender(enNameSpace.getMyId());

        AbstractHandler addRecipHandler = (AbstractHandler) map.get("addRecipHandler");
        addRecipHandler.getParams().put("addRecip", addedRecip);
        messagingEngine.addMessage(addRecipMessage, addRecipHandler);
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object enDelRecip(final Map<String, Object> map){
        String threadId = (String) map.get("threadId");
        List<EnterpriseRecipient> delRecip = (List<EnterpriseRecipient>) map.get("delRecip");
        String recipients = enContactHelper.translateEnRecipToString(delRecip);
        String eid = delRecip.get(0).getEnNsId();

        EnConversationThread enConversationThread = enConversationHelper.getThreadById(threadId);
        if(enConversationThread == null) return null;
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        if(enNameSpace == null) return null;

        EnDelRecipMessage delRecipMessage = new EnDelRecipMessage();
        delRecipMessage.setCid(threadId);
        delRecipMessage.setDelrecip(recipients);
        delRecipMessage.setEid(eid);
        delRecipMessage.setSender(enNameSpace.getMyId());

        AbstractHandler delRecipHandler = (AbstractHandler) map.get("delRecipHandler");
        delRecipHandler.getParams().put("delRecip", delRecip);
        messagingEngine.addMessage(delRecipMessage, delRecipHandler);
        return null;
    }

    /**
     * Creates and sends an ordinary vote, reusing an existing vote record when voteId names one,
     * and returns the vote id. The vote and its linked conversation thread are saved before the
     * CreateVoteMessage is queued.
     */
    private String composeNewVote(final Map<String, Object> map){
    	String question = (String) map.get("question");
        List<Contact> contacts = (ArrayList<Contact>) map.get("contacts");
        @SuppressWarnings("unchecked")
    	ArrayList<String> options = (ArrayList<String>) map.get("options");
        String voteId = (String) map.get("voteId");
        int duration = (Integer) map.get("duration");
        final NewVoteHandler handler = (NewVoteHandler) map.get("handler");
    	
		String myContactId = cacheHelper.getUserMobile();
		List<String> groupRecipList = contactHelper.translateContactsToRecip(contacts);
		StringBuilder builder = new StringBuilder(groupRecipList.get(0));
        // The user is added to the vote's recipients unless their number already occurs in the
        // string, tested by substring.
        if (builder.indexOf(myContactId) < 0) {
            if (builder.length() > 0)
                builder.append(",");
            builder.append(myContactId);
        }
        Date currentDate = DateUtil.getCurrentDate();
		VoteThread vThread = null;
		// voteId null makes a new vote; a known voteId replaces that vote's options; an unknown
		// voteId also makes a new vote with a fresh id.
		if (voteId == null) {
			vThread = new VoteThread();
			vThread.setId(uuidHelper.getUniqueId().toString());
			vThread.setCreatedDate(currentDate);
		}
		else {
			vThread = voteHelper.getVoteThreadById(voteId);
			if (vThread != null) {
				voteHelper.deleteVoteOptionsByVoteThreadId(vThread.getId());
			}
			else {
				vThread = new VoteThread();
				vThread.setId(uuidHelper.getUniqueId().toString());
				vThread.setCreatedDate(currentDate);
			}
		}
		
		vThread.setQuestion(question);
		vThread.setRecipients(builder.toString());
		vThread.setDuration(duration);
		vThread.setGroupIds(groupRecipList.get(1));
		vThread.setLastUpdated(currentDate);
		vThread.setInviter(myContactId);
		vThread.setMyself(true);
		vThread.setStarter(myContactId);
		// Status -2 with delivered false marks a vote that has been sent but not yet confirmed;
		// drafts use -4.
		vThread.setStatus(-2);
        vThread.setDelivered(false);
        
        ConversationThread cThread;
        // The vote's conversation thread, whose parent id is the vote id, is created when the vote
        // has no thread id or its stored thread is gone; otherwise the stored thread is reused.
        if (vThread.getCid() == null) {
            cThread = new ConversationThread();
            cThread.setId(uuidHelper.getUniqueId().toString());
            cThread.setPid(vThread.getId());
            cThread.setGroupIds(vThread.getGroupIds());
            cThread.setRecipients(vThread.getRecipients());
            vThread.setCid(cThread.getId());
        }
        else {
            cThread = conversationHelper.getThreadById(vThread.getCid());
            if (cThread == null) {
                cThread = new ConversationThread();
                cThread.setId(uuidHelper.getUniqueId().toString());
                cThread.setPid(vThread.getId());
                cThread.setGroupIds(vThread.getGroupIds());
                cThread.setRecipients(vThread.getRecipients());
                vThread.setCid(cThread.getId());
            }
        }
        cThread.setLastUpdated(currentDate);
        cThread.setSubject(question);
        cThread.setStatus(0);
        conversationHelper.createOrUpdateThread(cThread);

		voteHelper.createOrUpdateVoteThread(vThread);
		// Options are created after the vote is saved, and the returned list with its ids is what
		// the message sends.
		List<VoteOption> voteOptions = voteHelper.createVoteOptions(vThread.getId(), options);
		
		CreateVoteMessage message = new CreateVoteMessage();
		message.setRefId(vThread.getId());
        message.setCid(cThread.getId());
		message.setCreator(myContactId);
		message.setDurationInMinutes(duration);
		message.setRecip(vThread.getRecipients());
		message.setVoteOptions(voteOptions);
		message.setQuestion(question);
        message.setcType(0);
        message.setCmdId(getCmdId());
		// The handler gets the vote and thread ids for its callback.
		handler.getParams().put("voteId", vThread.getId());
        handler.getParams().put("cid", vThread.getCid());
		messagingEngine.addMessage(message, handler);
		return vThread.getId();
    }
    
    /**
     * Sends a changed answer for an ordinary vote. A message with pd set to true is posted to
     * pdHandler first. The local vote is not changed here; only the new selection is sent. Returns
     * null.
     */
    private Object voteForVote(final Map<String, Object> map) {
    	VoteThread vThread = (VoteThread) map.get("vote");
    	VoteOption option = (VoteOption) map.get("option");
    	Handler pdHandler = (Handler) map.get("pdHandler");
    	VoteVoteHandler callbackHandler = (VoteVoteHandler) map.get("vvHandler");

        Message msg = new Message();
        Bundle b = new Bundle();
        b.putBoolean("pd", true);
        msg.setData(b);
        pdHandler.sendMessage(msg);

    	String uniqueMsgId = uuidHelper.getUniqueId().toString();
    	// Works on a copy of the stored choices and toggles the tapped option. Example: choices
    	// [A, B] with option B become [A]; with option C they become [A, B, C]. A null choice list
    	// starts empty.
    	ArrayList<String> selectedCodes = new ArrayList<>();
    	if (vThread.getMyChoices() != null)
			for (String choice: vThread.getMyChoices()) {
				selectedCodes.add(choice);
			}
    	if (selectedCodes.contains(option.getOptionId()))
    		selectedCodes.remove(option.getOptionId());
    	else
    		selectedCodes.add(option.getOptionId());
    	
		String myContactId = cacheHelper.getUserMobile();
		VoteAnswerMessage answerMessage = new VoteAnswerMessage();
		answerMessage.setCreator(vThread.getStarter());
		answerMessage.setRefId(vThread.getId());
		answerMessage.setSelectedOptionIDs(selectedCodes);
		answerMessage.setUpdateId(uniqueMsgId);
		answerMessage.setContactId(myContactId);
        answerMessage.setcType(0);

		messagingEngine.addMessage(answerMessage, callbackHandler);
    	return null;
    }
    
    /**
     * Sends a new option for an ordinary vote together with the user's current, unchanged choices,
     * after posting pd true to pdHandler. The vote is loaded by voteId and used without a null
     * check.
     */
    private Object newVoteOption(final Map<String, Object> map) {
    	String voteId = (String) map.get("voteId");
    	VoteThread vThread = voteHelper.getVoteThreadById(voteId);
    	VoteOption option = (VoteOption) map.get("option");
    	Handler pdHandler = (Handler) map.get("pdHandler");
    	NewVoteOptionHandler callbackHandler = (NewVoteOptionHandler) map.get("nvoHandler");

        Message msg = new Message();
        Bundle b = new Bundle();
        b.putBoolean("pd", true);
        msg.setData(b);
        pdHandler.sendMessage(msg);

    	String uniqueMsgId = uuidHelper.getUniqueId().toString();
    	String myContactId = cacheHelper.getUserMobile();
    	
    	NewVoteOptionMessage newVoteOptionMessage = new NewVoteOptionMessage();
		newVoteOptionMessage.setCreator(vThread.getStarter());
		newVoteOptionMessage.setRefId(vThread.getId());
		newVoteOptionMessage.setNewOptionID(option.getOptionId());
		newVoteOptionMessage.setNewOptionText(option.getText());
		newVoteOptionMessage.setUpdateId(uniqueMsgId);
		newVoteOptionMessage.setSelectedOptionIDs(vThread.getMyChoices());
		newVoteOptionMessage.setContactId(myContactId);
        newVoteOptionMessage.setcType(0);

		messagingEngine.addMessage(newVoteOptionMessage, callbackHandler);
    	return null;
    }
    
    /**
     * Leaves an ordinary vote. Status -1 is saved immediately, then a DelRecipPollMessage is
     * queued with a wrapper handler on the shared handler thread's looper that delegates to the
     * caller's delRecipHandler. Returns null, or null at once when the vote is not found.
     */
    private Object unsubMeFromVote(final Map<String, Object> map) {
		String voteId = (String) map.get("voteId");
		
		final AbstractHandler delRecipHandler = (AbstractHandler) map.get("delRecipHandler");
		final VoteThread vThread = voteHelper.getVoteThreadById(voteId);
		if (vThread == null) return null;
		
		vThread.setStatus(-1);
        vThread.setLastUpdated(DateUtil.getCurrentDate());
        voteHelper.createOrUpdateVoteThread(vThread);
        
        final String recipients = vThread.getRecipients();
        
        final String unsubIds = cacheHelper.getUserMobile();
        // The message goes to the remaining recipients and names the user as the one leaving.
        final String myRecipients = TalkSGUtil.removeMyself(recipients, unsubIds);
        
        DelRecipPollMessage message = new DelRecipPollMessage();
		message.setRefId(voteId);
		message.setCid(vThread.getCid());
		message.setCreator(vThread.getStarter());
		message.setSubject(vThread.getQuestion());
		message.setType(0);
		message.setRecip(myRecipients);
        message.setUnsubIds(unsubIds);
        messagingEngine.addMessage(message, new AbstractHandler(shThread.getHandlerThread().getLooper(), delRecipHandler.getContext(), null) {
        	
            @Override
        	public void myHandleMessage(Message msg) {
            	// On success the linked conversation thread drops the user and is saved, then the
            	// vote, its options and the thread's messages are removed locally before the
            	// caller's handler runs. The conversation thread is expected to exist.
            	vThread.setRecipients(myRecipients);
            	vThread.setMyChoices(null);
            	
            	String cid = vThread.getCid();
            	ConversationThread cThread = conversationHelper.getThreadById(cid);
            	cThread.setRecipients(TalkSGUtil.removeMyself(cThread.getRecipients(), unsubIds));
            	cThread.setLastUpdated(DateUtil.getCurrentDate());
            	conversationHelper.createOrUpdateThread(cThread);
            	voteHelper.removeVoteAndOptionsById(vThread.getId());
                conversationHelper.removeMessagesByThreadId(cid);
        		delRecipHandler.myHandleMessage(msg);
            	
        	}
        	// The vote returns to status 0 and is stored again with its choices kept.
        	@Override
        	public void myHandleFailMessage(Message msg, boolean forPost) {
        		vThread.setStatus(0);
        		voteHelper.createOrUpdateVoteThread(vThread);
            	delRecipHandler.myHandleFailMessage(msg, forPost);
        	}
        	@Override
        	public void onPostExecute() {
        		delRecipHandler.onPostExecute();
        	}
        	
        });
    	return null;
    }
    /**
     * Adds contacts to an ordinary vote. The merged recipient string is saved on the vote before
     * sending, while the message itself carries the recipient list from before the merge plus the
     * newly added numbers. Returns null.
     */
    private Object addRecipForVote(final Map<String, Object> map) {
    	String voteId = (String) map.get("voteId");
    	@SuppressWarnings("unchecked")
    	List<Contact> addedRecip = (List<Contact>) map.get("addedRecip");
    	AbstractHandler addRecipHandler = (AbstractHandler) map.get("addRecipHandler");
    	
    	VoteThread vThread = voteHelper.getVoteThreadById(voteId);
    	if (vThread == null) return null;
    	Map<String, String> addRecipInfo = addRecip(vThread.getGroupIds(),vThread.getRecipients(), addedRecip);
        String groupIds = addRecipInfo.get("id");
        String recip = addRecipInfo.get("recip");
        String addRecip = addRecipInfo.get("addRecip");
        
        String myContactId = cacheHelper.getUserMobile();
        
    	AddRecipPollMessage addRecipMessage = new AddRecipPollMessage();
		addRecipMessage.setRefId(voteId);
		addRecipMessage.setCid(vThread.getCid());
		addRecipMessage.setCreator(vThread.getStarter());
		addRecipMessage.setSubject(vThread.getQuestion());
		addRecipMessage.setType(0);
		// getRecipients is read before setRecipients below, so this is the old list.
		addRecipMessage.setRecip(vThread.getRecipients());
		addRecipMessage.setAddRecip(addRecip);
        addRecipMessage.setContactId(myContactId);
        addRecipMessage.setcType(0);
        vThread.setRecipients(recip);
        vThread.setLastUpdated(DateUtil.getCurrentDate());
        voteHelper.createOrUpdateVoteThread(vThread);

        messagingEngine.addMessage(addRecipMessage, addRecipHandler);
    	return null;
    }

    @SuppressWarnings("unchecked")
    private String enComposeNewVote(final Map<String, Object> map){
        String question = (String) map.get("question");
        ArrayList<EnterpriseRecipient> enRecipients = (ArrayList<EnterpriseRecipient>) map.get("contacts");
        ArrayList<String> options = (ArrayList<String>) map.get("options");
        int duration = (Integer) map.get("duration");
        final EnNewVoteHandler handler = (EnNewVoteHandler) map.get("handler");
        String voteId = (String) map.get("voteId");
        Integer replyMode = (Integer) map.get("replyMode");
        Integer maxSelec = (Integer) map.get("maxSelection");
        Integer hideResults = (Integer) map.get("hideResults");

        String enNsId = enRecipients.get(0).getEnNsId();
        EnterpriseRecipient myself = enContactHelper.getSelfEnterpriseRecipient(enNsId);
        // The user is added if no recipient has their contact id. The list is cloned first so the
        // caller's list is not modified.
        boolean isSelfContained = false;
        for(EnterpriseRecipient entity: enRecipients)
            if(entity.getContactId().equals(myself.getContactId())) {
                isSelfContained = true;
                break;
            }
        if(!isSelfContained) {
            enRecipients = (ArrayList<EnterpriseRecipient>) enRecipients.clone();
            enRecipients.add(myself);
        }
        // The vote record and the sent recipient string use responder objects made from the
        // recipients, while the conversation thread keeps the recipient objects themselves.
        ArrayList tmpList = new ArrayList<>(EnterpriseResponder.respondersFromRecipients(enRecipients));

        String recipients = enContactHelper.translateEnRecipToString(tmpList);
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(enNsId);
        // The namespace for the first recipient's id must be cached, since getMyId is called on it
        // directly.
        String myId = enNameSpace.getMyId();

        Date currentDate = DateUtil.getCurrentDate();
        EnVoteThread vThread = null;
        // Same reuse rules as the ordinary vote: a null or unknown voteId makes a new vote in this
        // namespace, a known one has its options deleted and is reused.
        if (voteId == null) {
            vThread = new EnVoteThread();
            vThread.setId(uuidHelper.getUniqueId().toString());
            vThread.setCreatedDate(currentDate);
            vThread.setEid(enNsId);
        }
        else {
            vThread = enVoteHelper.getVoteThreadById(voteId);
            if (vThread != null) {
                enVoteHelper.deleteVoteOptions(voteId);
            }
            else {
                vThread = new EnVoteThread();
                vThread.setId(uuidHelper.getUniqueId().toString());
                vThread.setCreatedDate(currentDate);
                vThread.setEid(enNsId);
            }
        }

        vThread.setQuestion(question);
        vThread.setRecipients(tmpList);
        vThread.setDuration(duration);
        vThread.setLastUpdated(currentDate);
        vThread.setLastRead(currentDate);
        vThread.setInviter(myself);
        vThread.setMyself(true);
        vThread.setCreator(myself);
        vThread.setStatus(-2);
        vThread.setDelivered(false);
        vThread.setMaxSelec(maxSelec);
        vThread.setHideResults(hideResults);

        EnConversationThread enCThread;
        // A vote without a linked thread, or whose stored thread is gone, gets a new enterprise
        // thread with the vote id as parent id.
        if (vThread.getCid() == null) {
            enCThread = new EnConversationThread();
            enCThread.setId(uuidHelper.getUniqueId().toString());
            enCThread.setEid(enNsId);
            enCThread.setPid(vThread.getId());
            vThread.setCid(enCThread.getId());
        }
        else {
            enCThread = enConversationHelper.getThreadById(vThread.getCid());
            if (enCThread == null) {
                enCThread = new EnConversationThread();
                enCThread.setId(uuidHelper.getUniqueId().toString());
                enCThread.setEid(enNsId);
                enCThread.setPid(vThread.getId());
                vThread.setCid(enCThread.getId());
            }
        }
        enCThread.setSubject(question);
        enCThread.setRecipients(enRecipients);
        enCThread.setStatus(0);
        enCThread.setLastUpdated(currentDate);
        enCThread.setReplyMode(replyMode);
        enCThread.setCreator(myself);
        enConversationHelper.createOrUpdateThread(enCThread);

        enVoteHelper.createOrUpdateVoteThread(vThread);
        List<EnVoteOption> voteOptions = enVoteHelper.createVoteOptions(vThread.getId(), options);

        EnCreateVoteMessage createVoteMessage = new EnCreateVoteMessage();
        createVoteMessage.setRefId(vThread.getId());
        createVoteMessage.setEid(enNsId);
        createVoteMessage.setCid(enCThread.getId());
        createVoteMessage.setCreator(myId);
        createVoteMessage.setDurationInMinutes(duration);
        createVoteMessage.setRecip(recipients);
        createVoteMessage.setVoteOptions(voteOptions);
        createVoteMessage.setQuestion(question);
        createVoteMessage.setReply(EnConversationThread.getReplyModeStr(replyMode));

        // Adding options and browsing recipients are switched off on every enterprise vote sent
        // from here.
        createVoteMessage.setAddOptionsAllowed(false);
        createVoteMessage.setBrowseRecipAllowed(false);
        createVoteMessage.setCmdId(getCmdId());
        
        createVoteMessage.setMaxSelection(maxSelec);
        createVoteMessage.setHideResults(hideResults);
        
        handler.getParams().put("voteId", vThread.getId());
        handler.getParams().put("cid", vThread.getCid());
        messagingEngine.addMessage(createVoteMessage, handler);
        return vThread.getId();
    }

    /**
     * Sends a changed answer for an enterprise vote using the same toggle as voteForVote, after
     * posting pd true to pdHandler. The sender id comes from the vote's namespace; the local vote
     * is not changed. Returns null.
     */
    private Object enVoteForVote(final Map<String, Object> map) {
        EnVoteThread vThread = (EnVoteThread) map.get("vote");
        EnVoteOption option = (EnVoteOption) map.get("option");
        Handler pdHandler = (Handler) map.get("pdHandler");
        EnVoteVoteHandler callbackHandler = (EnVoteVoteHandler) map.get("vvHandler");

        Message msg = new Message();
        Bundle b = new Bundle();
        b.putBoolean("pd", true);
        msg.setData(b);
        pdHandler.sendMessage(msg);

        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        ArrayList<String> selectedCodes = new ArrayList<>();
        if (vThread.getMyChoices() != null)
            for (String choice: vThread.getMyChoices()) {
                selectedCodes.add(choice);
            }
        if (selectedCodes.contains(option.getOptionId()))
            selectedCodes.remove(option.getOptionId());
        else
            selectedCodes.add(option.getOptionId());

        EnNameSpace enNameSpace = enContactHelper.getEnterpriseNameSpace(vThread.getEid());
        EnPollAnswerMessage answerMessage = new EnPollAnswerMessage();
        answerMessage.setCreator(vThread.getCreator().getContactId());
        answerMessage.setRefId(vThread.getId());
        answerMessage.setSelectedOptionIDs(selectedCodes);
        answerMessage.setUpdateId(uniqueMsgId);

        answerMessage.setEid(vThread.getEid());
        answerMessage.setSender(enNameSpace.getMyId());
        messagingEngine.addMessage(answerMessage, callbackHandler);
        return null;
    }

    /**
     * Sends a new option for an enterprise vote with the user's current choices, after posting pd
     * true to pdHandler. The vote is loaded by voteId and used without a null check. Returns null.
     */
    private Object enNewVoteOption(final Map<String, Object> map) {
        String voteId = (String) map.get("voteId");
        EnVoteThread vThread = enVoteHelper.getVoteThreadById(voteId);
        EnVoteOption option = (EnVoteOption) map.get("option");
        Handler pdHandler = (Handler) map.get("pdHandler");
        EnVoteVoteHandler callbackHandler = (EnVoteVoteHandler) map.get("envoHandler");
        EnNameSpace enNameSpace = enContactHelper.getEnterpriseNameSpace(vThread.getEid());
        
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putBoolean("pd", true);
        msg.setData(b);
        pdHandler.sendMessage(msg);

        String uniqueMsgId = uuidHelper.getUniqueId().toString();

        EnNewVoteOptionMessage newVoteOptionMessage = new EnNewVoteOptionMessage();
        newVoteOptionMessage.setCreator(vThread.getCreator().getContactId());
        newVoteOptionMessage.setRefId(vThread.getId());
        newVoteOptionMessage.setSelectedOptionIDs(vThread.getMyChoices());
        newVoteOptionMessage.setUpdateId(uniqueMsgId);

        newVoteOptionMessage.setEid(vThread.getEid());
        newVoteOptionMessage.setSender(enNameSpace.getMyId());
        newVoteOptionMessage.setNewOptionId(option.getOptionId());
        newVoteOptionMessage.setNewOptionText(option.getText());
        messagingEngine.addMessage(newVoteOptionMessage, callbackHandler);
        return null;
    }
    
    /**
     * Asks the server to end an enterprise vote, naming its creator and the user's id in the
     * vote's namespace, after posting pd true to pdHandler. Returns null.
     */
    private Object enEndVote(final Map<String, Object> map) {
    	String voteId = (String) map.get("voteId");
    	EnVoteThread vThread = enVoteHelper.getVoteThreadById(voteId);
    	
    	EnVoteEndHandler callbackHandler = (EnVoteEndHandler) map.get("envoHandler");
    	Handler pdHandler = (Handler) map.get("pdHandler");
    	EnNameSpace enNameSpace = enContactHelper.getEnterpriseNameSpace(vThread.getEid());

        Message msg = new Message();
        Bundle b = new Bundle();
        b.putBoolean("pd", true);
        msg.setData(b);
        pdHandler.sendMessage(msg);
    	
    	EnEndVoteMessage endVoteMessage = new EnEndVoteMessage();
    	endVoteMessage.setCreator(vThread.getCreator().getContactId());
    	endVoteMessage.setRefId(vThread.getId());
    	
    	endVoteMessage.setEid(vThread.getEid());
        endVoteMessage.setSender(enNameSpace.getMyId());
        
        messagingEngine.addMessage(endVoteMessage, callbackHandler);
    	return null;
    }

    /**
     * Enterprise counterpart of changeSubject: a type 1050 local message and the updated thread
     * are built in memory and handed to the handler with the eid and message id, not saved here.
     * The message goes to the thread's full recipient string. Returns null.
     */
    private Map<String, Object> enChangeSubject(final Map<String, Object> map){
        String threadId = (String) map.get("threadId");
        String newSub = (String) map.get("newSub");


        EnConversationThread enThread = enConversationHelper.getThreadById(threadId);
        if(enThread == null) return null;
        String eid = ((EnterpriseRecipient)enThread.getRecipients().get(0)).getEnNsId();
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        if(enNameSpace == null) return null;

        DateUtil.getCurrentDate();

        EnterpriseRecipient myself = enContactHelper.getSelfEnterpriseRecipient(eid);
        if(myself == null) return null;

        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setThreadType(1);
        cMessage.setType(1050);
        cMessage.setMyself(true);
        cMessage.setThreadId(threadId);
        cMessage.setEfrom(myself);
        cMessage.setDeliveryStatus(1);
        cMessage.setText(String.format("You changed subject to \"%s\"", newSub));

        enThread.setPreview(cMessage.getText());
        // The old subject is kept in prevSubject before being replaced.
        enThread.setPrevSubject(enThread.getSubject());
        enThread.setSubject(newSub);
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);

        String recip = enContactHelper.translateEnRecipToString(enThread.getRecipients());

        EnChangeSubjectMessage cSubjectMessage = new EnChangeSubjectMessage();
        cSubjectMessage.setEid(eid);
        cSubjectMessage.setMyid(enNameSpace.getMyId());
        cSubjectMessage.setThreadId(threadId);
        cSubjectMessage.setRecip(recip);
        cSubjectMessage.setNewSubject(newSub);
        cSubjectMessage.setContactId(myself.getContactId());
        cSubjectMessage.setcType(0);
        AbstractHandler changeSubHandler = (AbstractHandler) map.get("changeSubHandler");

        changeSubHandler.getParams().put("eid", eid);
        changeSubHandler.getParams().put("msgId", uniqueMsgId);
        changeSubHandler.getParams().put("cMessage", cMessage);
        changeSubHandler.getParams().put("enThread", enThread);

        messagingEngine.addMessage(cSubjectMessage, changeSubHandler);
        return null;

    }

    /**
     * Changes an enterprise thread's reply mode. A type 1051 local message, whose text uses the
     * caller's label, and the thread with its new mode are built in memory and passed to the
     * handler; an EnUpdateChatMessage carries the mode string. Returns null.
     */
    private Map<String, Object> enChangeReplyMode(final Map<String, Object> map){
        String threadId = (String) map.get("threadId");
        int newReplyMode = (Integer) map.get("newReplyMode");
        String newReplyModeLabel = (String) map.get("newReplyModeLabel");

        EnConversationThread enThread = enConversationHelper.getThreadById(threadId);
        if(enThread == null) return null;
        String eid = ((EnterpriseRecipient)enThread.getRecipients().get(0)).getEnNsId();
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        if(enNameSpace == null) return null;

        DateUtil.getCurrentDate();

        EnterpriseRecipient myself = enContactHelper.getSelfEnterpriseRecipient(eid);
        if(myself == null) return null;

        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setThreadType(1);
        cMessage.setType(1051);
        cMessage.setMyself(true);
        cMessage.setThreadId(threadId);
        cMessage.setEfrom(myself);
        cMessage.setDeliveryStatus(1);
        cMessage.setText(String.format("You changed reply mode to \"%s\"", newReplyModeLabel));

        enThread.setPreview(cMessage.getText());
        enThread.setReplyMode(newReplyMode);
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);

        String recip = enContactHelper.translateEnRecipToString(enThread.getRecipients());

        EnUpdateChatMessage updateChatMessage = new EnUpdateChatMessage();
        updateChatMessage.setEid(eid);
        updateChatMessage.setThreadId(threadId);
        updateChatMessage.setRecip(recip);
        updateChatMessage.setReply(EnConversationThread.getReplyModeStr(newReplyMode));

        AbstractHandler enUpdateChatHandler = (AbstractHandler) map.get("enUpdateChatHandler");

        enUpdateChatHandler.getParams().put("eid", eid);
        enUpdateChatHandler.getParams().put("msgId", uniqueMsgId);
        enUpdateChatHandler.getParams().put("cMessage", cMessage);
        enUpdateChatHandler.getParams().put("enThread", enThread);

        messagingEngine.addMessage(updateChatMessage, enUpdateChatHandler);
        return null;

    }

    /**
     * Changes an enterprise thread's persistent expiry. A type 902 local message shows the new
     * expiry formatted as day, month, year and 12-hour time in the default locale and time zone.
     * The thread and message are passed to the handler unsaved. Returns null.
     */
    private Map<String, Object> enChangePersistent(final Map<String, Object> map){
        String threadId = (String) map.get("threadId");
        // The map value must be a Long, since it is cast and unboxed; the same millisecond value
        // is stored on the thread and sent.
        long newPersistentExpire = (Long) map.get("newPersistentExpire");

        EnConversationThread enThread = enConversationHelper.getThreadById(threadId);
        if(enThread == null) return null;
        String eid = ((EnterpriseRecipient)enThread.getRecipients().get(0)).getEnNsId();
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        if(enNameSpace == null) return null;

        DateUtil.getCurrentDate();

        EnterpriseRecipient myself = enContactHelper.getSelfEnterpriseRecipient(eid);
        if(myself == null) return null;
        String newPersistentDurationLabel = new SimpleDateFormat("dd MMM yyyy hh:mm a").format(new Date(newPersistentExpire));
        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setThreadType(1);
        cMessage.setType(902);
        cMessage.setMyself(true);
        cMessage.setThreadId(threadId);
        cMessage.setEfrom(myself);
        cMessage.setDeliveryStatus(1);
        cMessage.setText(String.format("You changed persistent duration to \"%s\"", newPersistentDurationLabel));

        enThread.setPreview(cMessage.getText());
        enThread.setPersistentExpire(newPersistentExpire);
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);

        String recip = enContactHelper.translateEnRecipToString(enThread.getRecipients());

        EnChangePersistentDurationMessage cPersistenceDurationMessage = new EnChangePersistentDurationMessage();
        cPersistenceDurationMessage.setEid(eid);
        cPersistenceDurationMessage.setMyid(enNameSpace.getMyId());
        cPersistenceDurationMessage.setThreadId(threadId);
        cPersistenceDurationMessage.setRecip(recip);
        cPersistenceDurationMessage.setNewPersistentDuration(newPersistentExpire);
        cPersistenceDurationMessage.setContactId(myself.getContactId());
        cPersistenceDurationMessage.setcType(0);
        AbstractHandler changePersistentHandler = (AbstractHandler) map.get("changePersistentHandler");

        changePersistentHandler.getParams().put("eid", eid);
        changePersistentHandler.getParams().put("msgId", uniqueMsgId);
        changePersistentHandler.getParams().put("cMessage", cMessage);
        changePersistentHandler.getParams().put("enThread", enThread);

        messagingEngine.addMessage(cPersistenceDurationMessage, changePersistentHandler);
        return null;

    }

    /**
     * Sends a new mute-until time for an enterprise thread. No local message is made and the
     * thread is not changed here; the handler receives threadId and muteUntil. Returns null.
     */
    private Map<String, Object> enChangeMute(final Map<String, Object> map){
        String threadId = (String) map.get("threadId");
        long muteUntil = (Long) map.get("muteUntil");
        EnConversationThread enThread = enConversationHelper.getThreadById(threadId);
        if(enThread == null) return null;
        String eid = ((EnterpriseRecipient)enThread.getRecipients().get(0)).getEnNsId();
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);
        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        if(enNameSpace == null) return null;

        EnChangeMuteMessage changeMuteMessage = new EnChangeMuteMessage();
        changeMuteMessage.setEid(eid);
        changeMuteMessage.setMyid(enNameSpace.getMyId());
        changeMuteMessage.setThreadId(threadId);
        changeMuteMessage.setMuteUntil(muteUntil);
        EnMuteSettingHandler changeMuteHandler = (EnMuteSettingHandler) map.get("changeMuteHandler");
        changeMuteHandler.getParams().put("threadId", threadId);
        changeMuteHandler.getParams().put("muteUntil", muteUntil);
        messagingEngine.addMessage(changeMuteMessage, changeMuteHandler);
        return null;
    }

    @SuppressWarnings("unchecked")
    private String createVoteDraft(final Map<String, Object> map){
        String question = (String) map.get("question");
        List<Contact> contacts = (ArrayList<Contact>) map.get("contacts");
        ArrayList<String> options = (ArrayList<String>) map.get("options");
        String voteId = (String) map.get("voteId");
        int duration = (Integer) map.get("duration");

        String myId = cacheHelper.getUserMobile();
        List<String> groupRecipList = null;
        StringBuilder builder = null;
        if((contacts != null) && (contacts.size() > 0)) {
            groupRecipList = contactHelper.translateContactsToRecip(contacts);
            builder = new StringBuilder(groupRecipList.get(0));
        }
        Date currentDate = DateUtil.getCurrentDate();
        VoteThread vThread = null;
        if (voteId == null) {
            vThread = new VoteThread();
            vThread.setId(uuidHelper.getUniqueId().toString());
            vThread.setCreatedDate(currentDate);
        }
        else {
            vThread = voteHelper.getVoteThreadById(voteId);
            if (vThread != null) {
                voteHelper.deleteVoteOptionsByVoteThreadId(vThread.getId());
            }
            else {
                vThread = new VoteThread();
                vThread.setId(uuidHelper.getUniqueId().toString());
                vThread.setCreatedDate(currentDate);
            }
        }

        vThread.setQuestion(question);
        // Both fields depend on builder, so group ids are read only when contacts were given.
        vThread.setRecipients((builder == null)? null: builder.toString());
        vThread.setGroupIds((builder != null)? groupRecipList.get(1): null);
        vThread.setDuration(duration);
        vThread.setLastUpdated(currentDate);
        vThread.setLastRead(currentDate);
        vThread.setInviter(myId);
        vThread.setMyself(true);
        vThread.setStarter(myId);
        vThread.setStatus(-4);
        vThread.setDelivered(false);

        ConversationThread cThread;
        // The linked conversation thread is created or reused by the same rule as in
        // composeNewVote, copying the draft's possibly null recipients.
        if (vThread.getCid() == null) {
            cThread = new ConversationThread();
            cThread.setId(uuidHelper.getUniqueId().toString());
            cThread.setPid(vThread.getId());
            cThread.setGroupIds(vThread.getGroupIds());
            cThread.setRecipients(vThread.getRecipients());
            vThread.setCid(cThread.getId());
        }
        else {
            cThread = conversationHelper.getThreadById(vThread.getCid());
            if (cThread == null) {
                cThread = new ConversationThread();
                cThread.setId(uuidHelper.getUniqueId().toString());
                cThread.setPid(vThread.getId());
                cThread.setGroupIds(vThread.getGroupIds());
                cThread.setRecipients(vThread.getRecipients());
                vThread.setCid(cThread.getId());
            }
        }
        cThread.setLastUpdated(currentDate);
        cThread.setLastRead(currentDate);
        cThread.setSubject(question);
        cThread.setStatus(0);
        conversationHelper.createOrUpdateThread(cThread);

        voteHelper.createOrUpdateVoteThread(vThread);
        if (options != null)
            voteHelper.createVoteOptions(vThread.getId(), options);
        return vThread.getId();
    }
    @SuppressWarnings("unchecked")
    private String enCreateVoteDraft(final Map<String, Object> map){
        String question = (String) map.get("question");
        ArrayList<EnterpriseRecipient> enRecipients = (ArrayList<EnterpriseRecipient>) map.get("contacts");
        ArrayList<String> options = (ArrayList<String>) map.get("options");
        int duration = (Integer) map.get("duration");
        String voteId = (String) map.get("voteId");
        Integer replyMode = (Integer) map.get("replyMode");
        Integer maxSelec = (Integer) map.get("maxSelection");
        Integer hideResults = (Integer) map.get("hideResults");

        String enNsId = TalkSGCommonConstants.enNsId; //Assign a constant NS ID for draft
        EnterpriseRecipient myself = enContactHelper.getSelfEnterpriseRecipient(enNsId);

        // Responder objects are made only for a non-empty recipient list; otherwise the vote's
        // recipients are stored as null.
        ArrayList tmpList =
                (enRecipients != null && enRecipients.size() > 0)? new ArrayList<>(EnterpriseResponder.respondersFromRecipients(enRecipients)):null;
        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);

        EnNameSpace enNameSpace = enterpriseNamespaces.get(enNsId);

        Date currentDate = DateUtil.getCurrentDate();
        EnVoteThread vThread = null;
        if (voteId == null) {
            vThread = new EnVoteThread();
            vThread.setId(uuidHelper.getUniqueId().toString());
            vThread.setCreatedDate(currentDate);
            vThread.setEid(enNsId);
        }
        else {
            vThread = enVoteHelper.getVoteThreadById(voteId);
            if (vThread != null) {
                enVoteHelper.deleteVoteOptions(voteId);
            }
            else {
                vThread = new EnVoteThread();
                vThread.setId(uuidHelper.getUniqueId().toString());
                vThread.setCreatedDate(currentDate);
                vThread.setEid(enNsId);
            }
        }

        vThread.setQuestion(question);
        vThread.setRecipients(tmpList);
        vThread.setDuration(duration);
        vThread.setLastUpdated(currentDate);
        vThread.setLastRead(currentDate);
        vThread.setInviter(myself);
        vThread.setMyself(true);
        vThread.setCreator(myself);
        vThread.setStatus(-4);
        vThread.setDelivered(false);
        vThread.setMaxSelec(maxSelec);
        vThread.setHideResults(hideResults);

        EnConversationThread enCThread;
        // Thread creation follows the same rule as in enComposeNewVote, under the fixed draft
        // namespace id.
        if (vThread.getCid() == null) {
            enCThread = new EnConversationThread();
            enCThread.setId(uuidHelper.getUniqueId().toString());
            enCThread.setEid(enNsId);
            enCThread.setPid(vThread.getId());
            vThread.setCid(enCThread.getId());
        }
        else {
            enCThread = enConversationHelper.getThreadById(vThread.getCid());
            if (enCThread == null) {
                enCThread = new EnConversationThread();
                enCThread.setId(uuidHelper.getUniqueId().toString());
                enCThread.setEid(enNsId);
                enCThread.setPid(vThread.getId());
                vThread.setCid(enCThread.getId());
            }
        }
        enCThread.setSubject(question);
        enCThread.setRecipients((enRecipients == null)?null: enRecipients);
        enCThread.setStatus(0);
        enCThread.setLastUpdated(currentDate);
        enCThread.setLastRead(currentDate);
        enCThread.setReplyMode(replyMode);
        enCThread.setCreator(myself);
        enConversationHelper.createOrUpdateThread(enCThread);

        enVoteHelper.createOrUpdateVoteThread(vThread);
        if(options != null)
            enVoteHelper.createVoteOptions(vThread.getId(), options);

        return vThread.getId();
    }

    /**
     * Returns the next command id from preferences and stores the value after it. Example: stored
     * 41 returns 41 and stores 42. With no stored value, read as -1, it starts from a random value
     * between 0 and 99.
     */
    private long getCmdId() {
        long cmdId = mPref.cmdId().getOr((long) -1);
        if(cmdId < 0)
            cmdId = new Random().nextInt(100);
        mPref.cmdId().put(cmdId+1);
        return cmdId;
    }

    /**
     * Picks the preview text for an enterprise message: a thread with no subject and at most two
     * recipients shows the text or media label alone, any other thread prefixes "You: ". Example:
     * a text "hi" in a subjectless two-person chat gives "hi"; in a group it gives "You: hi". Type
     * 1000 shows the text, other types show their media label in brackets.
     */
    private String generatePreview(EnConversationThread thread, ConversationMessage cMessage){
        if(cMessage.getType() == 1000) {
            if(TextUtils.isEmpty(thread.getSubject()) && thread.getRecipientsCount() <= 2)
                return String.format("%s", cMessage.getText());
            else return String.format("You: %s", cMessage.getText());
        } else {
            if(TextUtils.isEmpty(thread.getSubject()) && thread.getRecipientsCount() <= 2)
                return String.format("[%s]", TalkSGUtil.getMediaText(cMessage.getType()));
            else return String.format("You: [%s]", TalkSGUtil.getMediaText(cMessage.getType()));
        }
    }

    /**
     * Delegates to the enterprise helper; null when the thread has no outgoing text message.
     */
    private ConversationMessage getFirstOutgoingTextMsg(final String cid) {
    	ConversationMessage cMessage = enConversationHelper.getFirstOutgoingTextMessage(cid);
		return cMessage;
	}
    
    @SuppressWarnings("unchecked")
    private BaseConversationThread enComposeNewMessage(final Map<String, Object> map, EnterpriseRecipient... extra){

        String subject = (String) map.get("subject");
        String messageText = (String) map.get("message");
        ArrayList<EnterpriseRecipient> enRecipients = (ArrayList<EnterpriseRecipient>) map.get("contacts");
        String eid = enRecipients.get(0).getEnNsId();
        ArrayList<MediaInfo> photoPathList = (ArrayList<MediaInfo>) map.get("photoPaths");
        List<EnNewMessageHandler> imageHandlerList = (List<EnNewMessageHandler>) map.get("imageHandlers");
        Integer replyMode = (Integer) map.get("replyMode");
        Long persistentExpire = (Long) map.get("persistentExpire");
        Long stickyExpire = (Long) map.get("stickyExpire");
        String msgMode = (String) map.get("msgMode");
        TalkSGUtil.i("msgMode before send = "+msgMode);
        String smsReminder = (String) map.get("smsReminder");
        String p2p_cid = (String) map.get("p2pThreadId");

        Date date = DateUtil.getCurrentDate();

        // The user is added to the caller's contacts list in place when it is not already
        // contained, so the map's list changes too.
        EnterpriseRecipient myself = enContactHelper.getSelfEnterpriseRecipient(eid);
        if(!enRecipients.contains(myself))
            enRecipients.add(myself);
        // A plain message, meaning no subject, reply mode 1, no persistence, no sticky time and no
        // msgMode, continues an older empty-subject thread with the same recipients through
        // enReplyMessage, and that older thread is returned.
        if(subject.isEmpty() 
        		&& replyMode == 1 
        		&& persistentExpire == 0 
        		&& stickyExpire == 0
        		&& msgMode == null) {
            EnConversationThread oldEmptySubEnThread = enConversationHelper.getOldEmptySubjectEnThread(eid, enRecipients);
            if(oldEmptySubEnThread != null){
                map.put("threadId", oldEmptySubEnThread.getId());
                enReplyMessage(map);
                return oldEmptySubEnThread;
            }
        }

        EnConversationThread enConv = new EnConversationThread();
        String threadId = uuidHelper.getUniqueId().toString();
        // A supplied p2pThreadId replaces the generated id, so a two-person chat gets its fixed
        // id.
        if(p2p_cid != null && p2p_cid.length() > 0)
            threadId = p2p_cid;
        enConv.setId(threadId);
        enConv.setSubject(subject);
        enConv.setPrevSubject(null);
        enConv.setLastUpdated(date);
        enConv.setReplyMode(replyMode);
        enConv.setEid(eid);
        enConv.setPersistentExpire(persistentExpire);
        // Sticky is set to -1 when a sticky expiry is given and 0 otherwise; mute is cleared with
        // 0.
        enConv.setSticky(stickyExpire > 0?-1:0);
        enConv.setStickyExpire(stickyExpire);
        if(smsReminder != null)
            enConv.setSmsReminder(smsReminder);
        enConv.setMuteUntil(0L);
        if(msgMode != null) {
        	enConv.setMsgMode(msgMode);
        }
        
        boolean isSpinOffChat = extra.length > 0?true:false;

        // The recipient string is built after the user was added, so the user is included in what
        // is sent.
        String recipients = enContactHelper.translateEnRecipToString(enRecipients);

        Map<String, EnNameSpace> enterpriseNamespaces = cacheHelper.getEnterpriseNamespaces(false);
        EnNameSpace enNameSpace = enterpriseNamespaces.get(eid);
        enConv.setCreator(isSpinOffChat?extra[0]:myself);

        enConv.setRecipients(enRecipients);
        
        enConv.setSpinOffChat(isSpinOffChat);

        // The local sender is named "You" with the namespace's own id; the namespace for this eid
        // must be cached.
        EnterpriseRecipient myRecip = new EnterpriseRecipient();

        myRecip.setEnNsId(eid);
        myRecip.setCorg(0);
        myRecip.setContactDuo(new EnterpriseContactDuo(enNameSpace.getMyId(), "You"));


        if(messageText.length() > 0) {
            ConversationMessage cMessage = new ConversationMessage();
            cMessage.setType(1000);
            cMessage.setThreadType(1);
            cMessage.setMyself(true);
            cMessage.setText(messageText);
            cMessage.setThreadId(threadId);
            cMessage.setEfrom(myRecip);
            cMessage.setTimestamp(date);
            cMessage.setDeliveryStatus(1);
            enConv.setPreview(generatePreview(enConv, cMessage));
            String uniqueMsgId = uuidHelper.getUniqueId().toString();

            cMessage.setId(uniqueMsgId);
            conversationHelper.createMessage(cMessage);
            EnSendMessage sendMessage = new EnSendMessage();
            sendMessage.setMessage(messageText);
            sendMessage.setMsgType(1000);

            sendMessage.setSubject(subject);
            sendMessage.setRecip(recipients);
            sendMessage.setThreadId(threadId);
            sendMessage.setType("en_msg");
            sendMessage.setMessageId(uniqueMsgId);
            sendMessage.setEid(eid);
            sendMessage.setMyid(enNameSpace.getMyId());
            // A spin-off chat sends the extra recipient's id as creator, so the server sees that
            // person as the chat's owner.
            sendMessage.setCreator(isSpinOffChat?extra[0].getContactId():enNameSpace.getMyId());
            sendMessage.setReply(EnConversationThread.getReplyModeStr(replyMode));
            sendMessage.setCmdId(getCmdId());
            // Optional settings are sent only when set: positive expiry values, a non-null msgMode
            // or smsReminder.
            if(persistentExpire > 0)
            	sendMessage.setPersistentExpire(persistentExpire);
            if(stickyExpire > 0) {
            	sendMessage.setSticky(-1);
            	sendMessage.setStickyExpire(stickyExpire);
            }
            if(msgMode != null) {
            	sendMessage.setMsgMode(msgMode);
            }
            if(smsReminder != null)
                sendMessage.setSmsReminder(smsReminder);
            EnNewMessageHandler textHandler = (EnNewMessageHandler) map.get("textHandler");
            textHandler.getParams().put("msgId", uniqueMsgId);
            textHandler.getParams().put("eid", eid);
            textHandler.getParams().put("isSpinOffChat", isSpinOffChat);
            messagingEngine.addMessage(sendMessage, textHandler);

            TalkSGUtil.i(sendMessage.toString());
        }
        if(photoPathList != null && photoPathList.size() > 0){
            for(int i = 0; i < photoPathList.size(); i++){
                // Each image handler is marked with the spin-off flag and paired by index with its
                // photo.
                EnNewMessageHandler handler = imageHandlerList.get(i);
                handler.getParams().put("isSpinOffChat", isSpinOffChat);
                sendEnImage(map, threadId, myRecip, date, enConv, recipients, enNameSpace.getMyId(), photoPathList.get(i), imageHandlerList.get(i), isSpinOffChat?extra[0].getContactId():enNameSpace.getMyId());
            }
        }
        // Saved once at the end so the preview is the last part sent.
        enConversationHelper.createOrUpdateThread(enConv);
        return enConv;
    }

    @SuppressWarnings("unchecked")
    private void sendEnImage(final Map<String, Object> map, String threadId
            , EnterpriseRecipient myRecip
            , Date date, EnConversationThread enConv,String recipients, String myId
            , MediaInfo mediaInfo, EnNewMessageHandler photoHandler, String creator) {

        String subject = (String) map.get("subject");
        List<EnterpriseRecipient> enRecipients = (ArrayList<EnterpriseRecipient>) map.get("contacts");
        String eid = enRecipients.get(0).getEnNsId();
        Integer replyMode = (Integer) map.get("replyMode");
        Long persistentExpire = (Long) map.get("persistentExpire");
        Long stickyExpire = (Long) map.get("stickyExpire");
        String msgMode = (String) map.get("msgMode");
        String smsReminder = (String) map.get("smsReminder");

        //prepare parameters for photo part
        String mediaUri = mediaInfo.getData();
        String caption = mediaInfo.getCaption();
        int mediaType = mediaInfo.getType();
        String copyImageURL = TalkSGUtil.copyMediaFromPublic(context, mediaUri);
        byte[] img = prepareMediaBytes(mediaType, copyImageURL);
        byte[] thumbnail = prepareMediaThumbnailBytes(mediaType, copyImageURL);

        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setType(mediaType);
        cMessage.setThreadType(1);
        cMessage.setMyself(true);
        // As in the ordinary path, only type 1001 keeps full bytes on the stored message.
        cMessage.setFullImage((mediaType == 1001)?img:new byte[0]);
        cMessage.setThumbnail(thumbnail);
        cMessage.setImageURL(copyImageURL);
        if(caption != null)
            cMessage.setText(caption); // save caption to text field for photo
        cMessage.setThreadId(threadId);
        cMessage.setEfrom(myRecip);
        cMessage.setTimestamp(date);
        cMessage.setDeliveryStatus(1);
        enConv.setPreview(generatePreview(enConv, cMessage));
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);
        conversationHelper.createMessage(cMessage);

        EnSendMessage sendMessage = new EnSendMessage();
        sendMessage.setSubject(subject);
        sendMessage.setRecip(recipients);
        sendMessage.setThreadId(threadId);
        sendMessage.setType("en_msg");
        sendMessage.setMessageId(uniqueMsgId);
        sendMessage.setMsgType(mediaType);
        sendMessage.setEid(eid);
        sendMessage.setMyid(myId);
        sendMessage.setCreator(creator);
        sendMessage.setReply(EnConversationThread.getReplyModeStr(replyMode));
        sendMessage.setCmdId(getCmdId());
        // The same optional settings as the text part are repeated, so each media message carries
        // them too.
        if(persistentExpire > 0)
        	sendMessage.setPersistentExpire(persistentExpire);
        if(stickyExpire > 0) {
        	sendMessage.setSticky(-1);
        	sendMessage.setStickyExpire(stickyExpire);
        }
        if(msgMode != null) {
        	sendMessage.setMsgMode(msgMode);
        }
        if(smsReminder != null)
            sendMessage.setSmsReminder(smsReminder);
        photoHandler.getParams().put("msgId", uniqueMsgId);
        photoHandler.getParams().put("eid", eid);
        sendImageToAWS(sendMessage, photoHandler, img, thumbnail, myId);
    }
    /**
     * Wraps a prepared send message in an upload step: an UploadImageMessage with the full and
     * thumbnail bytes is queued, and an UploadImageHandler receives the send message and the
     * original handler under msg and handler. An optional creator becomes the upload's contact id;
     * ordinary paths pass none.
     */
    private void sendImageToAWS(TalkSGMessage sendMessage, AbstractHandler callbackHandler, byte[] img, byte[] thumbnail, String... creator){
        UploadImageMessage message = new UploadImageMessage();
        message.setImage(img);
        message.setThumbnail(thumbnail);
        if(creator.length > 0)
            message.setContactId(creator[0]);

        Map<String, Object> params = new HashMap<>();
        params.put("msg", sendMessage);
        params.put("handler", callbackHandler);
        TalkSGUtil.d("Send message uploadImage");
        UploadImageHandler uploadHandler = new UploadImageHandler(callbackHandler.getContext(), params);
    	messagingEngine.addMessage(message, uploadHandler);
    }
    /**
     * Reply counterpart of sendEnImage: stores the media message in an existing enterprise thread
     * and queues its upload, using the thread creator's id as the upload contact id.
     */
    private void replyEnImage(Map<String, Object> map
            , EnConversationThread enConv, EnNameSpace enNameSpace
            , EnterpriseRecipient myRecip, EnNewMessageHandler photoHandler, String eid, MediaInfo mediaInfo, int replyMode, boolean isCreatorMyself){
        String subject = (String) map.get("subject");
        String threadId = (String) map.get("threadId");
        String refId = (String) map.get("refId"); // for vote reply, null for ordinary reply

        //prepare parameters for photo part
        String mediaUri = mediaInfo.getData();
        String caption = mediaInfo.getCaption();
        int mediaType = mediaInfo.getType();
        String copyImageURL = TalkSGUtil.copyMediaFromPublic(context, mediaUri);
        byte[] img = prepareMediaBytes(mediaType, copyImageURL);
        byte[] thumbnail = prepareMediaThumbnailBytes(mediaType, copyImageURL);

        ConversationMessage cMessage = new ConversationMessage();
        cMessage.setType(mediaType);
        cMessage.setThreadType(1);
        cMessage.setMyself(true);
        cMessage.setThumbnail(thumbnail);
        cMessage.setFullImage((mediaType == 1001)?img:new byte[0]);
        cMessage.setImageURL(copyImageURL);
        if(caption != null)
            cMessage.setText(caption); // save caption to text field for photo
        cMessage.setThreadId(threadId);
        cMessage.setEfrom(myRecip);
        cMessage.setTimestamp(DateUtil.getCurrentDate());
        cMessage.setDeliveryStatus(1);
        enConv.setPreview(generatePreview(enConv, cMessage));
        String uniqueMsgId = uuidHelper.getUniqueId().toString();
        cMessage.setId(uniqueMsgId);
        cMessage = conversationHelper.createMessage(cMessage);
        EnSendMessage sendMessage = new EnSendMessage();

        // Recipient choice as in reSendMessage: the creator replying goes to all recipients;
        // others go only to the creator in reply mode 0, else to all.
        String recip = enConv.getCreator().equalsIgnoreName(myRecip)?enContactHelper.translateEnRecipToString(enConv.getRecipients())
                :(replyMode == 0)?enContactHelper.translateEnRecipToString(enConv.getCreator())
                :enContactHelper.translateEnRecipToString(enConv.getRecipients());
        sendMessage.setThreadId(threadId);
        sendMessage.setType("en_msg");
        sendMessage.setMessageId(uniqueMsgId);
        sendMessage.setMsgType(mediaType);
        sendMessage.setEid(eid);
        sendMessage.setMyid(enNameSpace.getMyId());
        // Subject, recipients, reply mode and vote fields are set only when the legacy value's
        // lowest bit is set; otherwise recipients come only from setConversationThreadInfo for the
        // creator.
        if((enConv.getLegacy() & 1) > 0) {
            sendMessage.setSubject(subject);
            sendMessage.setRecip(recip);
            sendMessage.setReply(EnConversationThread.getReplyModeStr(replyMode));
            if(refId != null) {
                sendMessage.setRefId(refId);
                sendMessage.setpType((Integer)map.get("pType"));
                sendMessage.setpCreator((String)map.get("pCreator"));
            }
        }
        if(enConv.getPid() == null) {
            setConversationThreadInfo(sendMessage, map, isCreatorMyself);
        }

        photoHandler.getParams().put("eid", eid);
        photoHandler.getParams().put("msgId", uniqueMsgId);
        photoHandler.getParams().put("msgObject", cMessage);

        sendImageToAWS(sendMessage, photoHandler, img, thumbnail, enConv.getCreator().getContactId());
    }

	/**
	 * Finds or makes a spin-off chat between the user and a thread's creator. With a stored
	 * mapping whose child thread has exactly these two recipients and the subject "Re: " plus the
	 * parent subject, the child id is written into the map as threadId and null is returned. A
	 * missing child, a mismatch, or no mapping at all makes a new chat, which is returned.
	 */
	private BaseConversationThread createSpinOffChat(Map<String, Object> map,
			EnConversationThread cThread, EnterpriseRecipient myRecip) {
		List<EnterpriseRecipient> enRecipients = new ArrayList<>();
		enRecipients.add(myRecip);
		EnterpriseRecipient creator = (EnterpriseRecipient) cThread.getCreator();
		enRecipients.add(creator);
		String subject = "Re: " + cThread.getSubject();
		EnSpinOffChatMapping spinOffChatMapping = enConversationHelper.getSpinOffChatThreadByParentId(cThread.getId());
		BaseConversationThread bcThread;
		if(spinOffChatMapping != null) {
			EnConversationThread enConv = enConversationHelper.getThreadById(spinOffChatMapping.getChildId());
			if(enConv == null) {
				bcThread =  createSpinOffChat(map, enRecipients, spinOffChatMapping.getChildId(), cThread.getId(), subject);
				return bcThread;
			}
			// containsAll depends on how EnterpriseRecipient defines equality; both the size and
			// the subject must match for the old chat to be kept.
			boolean isRecipientMath = enConv.getRecipients().size() == 2 && enConv.getRecipients().containsAll(enRecipients);
			if(!isRecipientMath || !enConv.getSubject().equals(subject)) {
				bcThread = createSpinOffChat(map, enRecipients, spinOffChatMapping.getChildId(), cThread.getId(), subject);
				return bcThread;
			}
			map.put("threadId", spinOffChatMapping.getChildId());
			return null;
		} else {
			bcThread = createSpinOffChat(map, enRecipients, null, cThread.getId(), subject);
			return bcThread;
		}
	}

	/**
	 * Composes a new spin-off chat by overwriting map keys with fixed settings: reply mode 1, no
	 * sticky or persistent expiry, and the two recipients. A replaced chat's old entry is deleted
	 * first, and the new thread is linked to its parent once it is created.
	 */
	private BaseConversationThread createSpinOffChat(Map<String, Object> map, 
			List<EnterpriseRecipient> enRecipients, String oldId, String parentId, String subject) {
		if(oldId != null)
			enConversationHelper.deleteSpinOffChatThreadById(oldId);
		
		map.put("msgId", uuidHelper.getUniqueId().toString());
		map.put("eid", enRecipients.get(0).getEnNsId());
		map.put("subject", subject);
		map.put("replyMode", 1);
		map.put("stickyExpire", 0L);
        map.put("persistentExpire", 0L);
		map.put("contacts", enRecipients);
		
		// The second recipient, the parent's creator, is passed as the extra argument and so
		// becomes the new chat's creator.
		BaseConversationThread bcThread = enComposeNewMessage(map, enRecipients.get(1));
		if(bcThread != null) {
			enConversationHelper.createSpinOffChatThread(bcThread.getId(), parentId);
		}
		return bcThread;
	}

	/**
	 * Finds or makes the two-person chat between the user and a thread's creator, using an id
	 * derived from both. An existing chat's id goes into the map as threadId and null is returned;
	 * otherwise the derived id is passed as p2pThreadId and the newly composed thread is returned.
	 */
	private BaseConversationThread createP2PChat(Map<String, Object> map, EnConversationThread cThread, 
			EnterpriseRecipient myRecip) {
		List<EnterpriseRecipient> enRecipients = new ArrayList<>();
		enRecipients.add(myRecip);
		EnterpriseRecipient creator = (EnterpriseRecipient) cThread.getCreator();
		enRecipients.add(creator);
		String p2p_cid = getP2PThreadId(cThread.getEid(),cThread.getCreator().getContactId(),myRecip.getContactId());
		EnConversationThread p2pCThread = enConversationHelper.getThreadById(p2p_cid);
		BaseConversationThread cThread1;
		if(p2pCThread != null) {
			map.put("threadId", p2pCThread.getId());
			return null;
		}
		else {
			map.put("p2pThreadId", p2p_cid);
			cThread1 =  createP2PChat(map, enRecipients);
		}
		return cThread1;
	}

	/**
	 * Composes the two-person chat with an empty subject and plain settings. With these values
	 * enComposeNewMessage may instead reply into an older empty-subject thread with the same
	 * recipients, when the map has no msgMode, and return that thread.
	 */
	private BaseConversationThread createP2PChat(Map<String, Object> map, List<EnterpriseRecipient> enRecipients) {
		map.put("msgId", uuidHelper.getUniqueId().toString());
		map.put("eid", enRecipients.get(0).getEnNsId());
		map.put("subject", "");
		map.put("replyMode", 1);
		map.put("stickyExpire", 0L);
        map.put("persistentExpire", 0L);
		map.put("contacts", enRecipients);
		
		BaseConversationThread bcThread = enComposeNewMessage(map, enRecipients.get(1));
		return bcThread ;
	}
    /**
     * Builds the same id whichever user starts, by ordering the two ids case-insensitively.
     * Example: eid "e1" with ids "u2" and "u1" gives "e1_u1_u2" in either argument order.
     */
    private static String getP2PThreadId(String eid, String requestId, String respondId) {
		String threadId;
		if(requestId.compareToIgnoreCase(respondId) < 0)
			threadId = String.format("%s_%s_%s", eid, requestId, respondId);
		else 
			threadId =  String.format("%s_%s_%s", eid, respondId, requestId);
		return threadId;
	}
}
