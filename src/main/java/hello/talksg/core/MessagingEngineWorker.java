/*
 * Sends one queued message to the server on a background thread and reports the outcome to the
 * handler as an Android Message. It builds the POST parameters from device id, user id and app
 * version. It encrypts the message's own pairs whenever a symmetric key exists, except for init
 * and image-upload messages. It then posts to the configured server URLs, decodes the Base64 BSON
 * reply and decrypts an "encdata" field if one is present. GetUnackMessage runs hold a permit on a
 * shared semaphore, which this class releases only on the null-device-id, decryption-failure and
 * reconfig paths. A reconfig reply stores new server URLs and re-queues the same message.
 */
package hello.talksg.core;

import android.content.Context;
import android.os.Message;
import android.os.Process;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Pair;

import hello.talksg.R;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.HttpClientHelper;
import hello.talksg.core.helper.PostStatus;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.MessageStatus;
import hello.talksg.entity.TalkSGMessage;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.message.GetUnackMessage;
import hello.talksg.entity.message.InitMessage;
import hello.talksg.entity.message.enterprise.UploadImageMessage;
import hello.talksg.util.EncryptionUtil;
import hello.talksg.util.OsMessageFactory;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.UniqueTimeGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.BSON;
import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;

/**
 * The constructor sets neither pref nor hcHelper, yet run dereferences both, so they must be set
 * before the worker runs, as MessagingEngineWorkerFactory.createWorker does.
 */
public class MessagingEngineWorker implements Runnable {

    private TalkSGMessage message;
    private AbstractHandler handler;

    TalkSGPref_ pref;
    HttpClientHelper hcHelper;

    private FlightRecorder fr;
    public MessagingEngineWorker(TalkSGMessage message,
            AbstractHandler handler) {
        this.message = message;
        this.handler = handler;
        // The handler must be non-null here, because its context is needed to obtain the flight
        // recorder.
        this.fr = FlightRecorder_.getInstance_(handler.getContext());
    }

    private boolean hasError;

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public TalkSGMessage getMessage() {
        return message;
    }

    public void setMessage(TalkSGMessage message) {
        this.message = message;
    }

    public AbstractHandler getHandler() {
        return handler;
    }

    public void setHandler(AbstractHandler handler) {
        this.handler = handler;
    }

    public TalkSGPref_ getPref() {
        return pref;
    }

    public void setPref(TalkSGPref_ pref) {
        this.pref = pref;
    }

    public HttpClientHelper getHcHelper() {
        return hcHelper;
    }

    public void setHcHelper(HttpClientHelper hcHelper) {
        this.hcHelper = hcHelper;
    }
    @Override
    public void run() {
        TalkSGUtil.d("MessagingEngineWorker start!!!! message added to engine message="+message+",this="+this);
        // This lowers the priority of whichever thread runs the worker, so a pooled thread keeps
        // the lower priority after run returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        long start = System.currentTimeMillis();
        // Even with nothing to send, error() still delivers an empty Message, so the handler
        // always gets some reply.
        if (message == null) {
            error();
            return;
        }
        message.setMsgStatus(MessageStatus.Processing);
        Context context = handler.getContext();

        // Get-unack requests are serialized through this semaphore; the call blocks until a permit
        // is free and ignores interrupts while waiting.
        if ((message instanceof GetUnackMessage)) {
            TalkSGUtil.i("trying to acquire getUnackLock $$$!!!!!$$$ permitLimit="+TalkSGUtil.getUnackLock.availablePermits()+", "+TalkSGUtil.getUnackLock);
            TalkSGUtil.getUnackLock.acquireUninterruptibly();
            TalkSGUtil.i("acquired getUnackLock !!!!!");

        }

        // paramList becomes the request body. tempList holds the identity parameters, which are
        // appended after the message parameters and so stay unencrypted even when the message
        // pairs are encrypted.
        List paramList = new ArrayList<>();
        List tempList = new ArrayList<>();
        String di = TalkSGUtil.getDeviceId(context);
        tempList.add(new Pair<>("di", di));
        User dao = TsCacheHelper_.getInstance_(context).getUser();
        String userId = "";
        if (dao != null) {
            userId = dao.getUserId();
        }
        // A blank or missing user id drops user_id from the request. For a get_unack command it
        // aborts the request instead, before anything is sent.
        if (userId != null && !userId.trim().isEmpty()) {
            tempList.add(new Pair<>("user_id", userId));
        }
        else{

            if(message.getCommand().equals("get_unack")){
                error();
                return;
            }
       }
        tempList.add(new Pair<>("ver", TalkSGUtil.getVersion(context)));
        String secretKey = TalkSGUtil.getSymmetricKey(context);
        // With no key, all pairs go in clear. With a key, init and upload messages still go in
        // clear, and every other message is sent as a single Base64 "encdata" parameter.
        if (secretKey == null) {
            paramList.addAll(message.getPairList());
        } else {
            if(message instanceof InitMessage)
                paramList.addAll(message.getPairList());
            else if(message instanceof UploadImageMessage)
                paramList.addAll(message.getPairList());
            else{
                // A null device id aborts the request. For a get-unack message the permit is
                // released first, so later get-unack workers are not left blocked.
                if(di==null){
                    TalkSGUtil.w("DI is null for non-init message!");
                    if((message instanceof GetUnackMessage)){
                        TalkSGUtil.releaseLock(TalkSGUtil.getUnackLock, "unack");
                    }
                    error();
                    return;
                }else{
                    try {
                        String queryStr = HttpClientHelper.getQueryStr(message.getPairList());
                        TalkSGUtil.d("before encrypt queryString = " + queryStr);
                        // The log text is cut only at 151 characters or more. A 200-character
                        // query logs its first 150 characters, while a 150-character one is logged
                        // whole.
                        fr.log("before encrypt queryString = " + (queryStr != null && queryStr.length() >= 151 ? queryStr.substring(0, 150) : queryStr), "gateway");
                        // Both the key and the query string are turned into bytes with the
                        // platform default charset. NO_WRAP keeps the Base64 output on one line,
                        // without line breaks.
                        byte[] encData = EncryptionUtil.encryptAES(secretKey.getBytes(), queryStr.getBytes());
                        String encDataStr = new String(Base64.encode(encData, Base64.NO_WRAP), "UTF-8");
                        paramList.add(new Pair<>("encdata", encDataStr));
                    } catch (Exception e) {
                        TalkSGUtil.e("Exception while encrypt data", e);
                        error();
                        return;
                    }
                }
            }
        }
        // The identity parameters always go last, after either the plain pairs or the single
        // encdata pair.
        paramList.addAll(tempList);
        String serverUrlString =null;
        // Uploads use the stored upload URL, and an empty or missing preference falls back to the
        // built-in image URL resource.
        if(message instanceof UploadImageMessage){
            serverUrlString = pref.url_upload().getOr("");
            if (serverUrlString.length() == 0) {
                serverUrlString = context.getResources().getString(
                        R.string.TALKSG_SERVER_IMG_URL_STRING);
            }
            TalkSGUtil.d("url_upload = "+serverUrlString);
        }else {
            // updateVersionFirstReq is a one-shot flag. It forces the built-in URL for one request
            // and is then removed, so the next request uses the stored serverUrls that a reconfig
            // reply writes.
            if (pref.updateVersionFirstReq().getOr(false)) {
                serverUrlString = context.getResources().getString(
                        R.string.TALKSG_SERVER_URL_STRING);
                pref.updateVersionFirstReq().remove();
            } else {
                serverUrlString = pref.serverUrls().getOr(context.getResources().getString(R.string.TALKSG_SERVER_URL_STRING));
            }
        }
        TalkSGUtil.d("MessaginEngineWorker call serverUrlString = "+serverUrlString);
        // The setting is a comma-separated list. For example, "a,b" yields two URLs, and the whole
        // array goes to the HTTP helper.
        String[] serverUrls = serverUrlString
                .split(",");
        TalkSGUtil.d("MessaginEngineWorker call doPostOnce cmd = "+message.getCommand());

        PostStatus status = null;
        if(message instanceof UploadImageMessage){
            status = hcHelper.doPostImage(paramList, serverUrls);
            TalkSGUtil.i("MessaginEngineWorker after doPostOnce. status= "+status);
        }else
            status = hcHelper.doPostOnce(paramList, serverUrls);
        TalkSGUtil.i("MessaginEngineWorker after doPostOnce="+(System.currentTimeMillis() - start));
        Message msg;
        // A negative code sends a message carrying only that code. A code of 99 sends nothing to
        // the handler. Any other code leads to decoding the body.
        if (status.getCode() < 0) {
            msg = OsMessageFactory.createMessage(status.getCode());
            handler.sendMessage(msg);
        } else if (status.getCode() != 99){
            BSONObject cmdSet = null;
            //# get BSON object
            long contentLength = status.getContentLength();
            TalkSGUtil.d("cmd = "+message.getCommand()+", status.getContentLength()="+contentLength);
            // Bodies over 1,048,576 bytes are Base64-decoded while being streamed into a cache-dir
            // temp file, and BSON is then read back from that file. The finally block deletes the
            // file even when the IOException branch returns.
            if(contentLength>1024*1024){
                // large responses are decoded through a temporary file
                String fileName = String.valueOf(UniqueTimeGenerator.currentTimeMillis());
                ByteArrayInputStream bios = null;
                Base64InputStream primeBios = null;
                File tmpFile = null;
                FileInputStream finput = null;
                try{
                    bios = new ByteArrayInputStream(status.getBody());
                    primeBios = new Base64InputStream(bios, Base64.NO_WRAP);
                    tmpFile = File.createTempFile(fileName, null, context.getCacheDir());
                    FileUtils.copyInputStreamToFile(primeBios, tmpFile);
                    TalkSGUtil.i("Time elapsed by MessaginEngineWorker File Written="+(System.currentTimeMillis() - start));
                    finput = new FileInputStream(tmpFile);
                    cmdSet = new BasicBSONDecoder().readObject(finput);
                    TalkSGUtil.i("Time elapsed by MessaginEngineWorker decode="+(System.currentTimeMillis() - start));
                }catch(IOException e){
                    TalkSGUtil.e("Exception while handling large data", e);
                    cmdSet = null;
                    error();
                    return;
                }finally{
                    try{
                        if(bios!=null)
                            bios.close();
                        if(primeBios!=null)
                            primeBios.close();
                        if(finput!=null)
                            finput.close();
                    }catch(IOException e){
                        TalkSGUtil.e("Exception while close input stream and output stream.", e);
                    }
                    if(tmpFile!=null)
                        tmpFile.delete();
                }
            }else{
                // Only upload replies at or under the threshold skip BSON and are sent as the raw
                // body string. Larger upload replies go through the file path and the BSON
                // handling below.
                if(message instanceof UploadImageMessage)
                {
                    sendMessageHandler(status.getCode(), status.getBodyStr(), null);
                    return;
                }
                // Small bodies are decoded entirely in memory: first Base64 to bytes, then the
                // bytes to BSON.
                cmdSet = BSON.decode(Base64.decode(status.getBody(), Base64.NO_WRAP));
            }

            if (cmdSet != null) {
                // The key is read again rather than reusing secretKey, so whether a key exists now
                // decides decryption. A reply without an encdata field is used as it stands.
                String decSecretKey = TalkSGUtil.getSymmetricKey(context);
                if (decSecretKey != null) {
                    String encResponse = (String) cmdSet.get("encdata");
                    if (encResponse != null) {
                        try {
                            byte[] encData = Base64.decode(encResponse, Base64.NO_WRAP);
                            byte[] decData = EncryptionUtil.decryptAES(decSecretKey.getBytes(), encData);
                            // The decrypted bytes are themselves a BSON document, and it replaces
                            // the outer one for everything that follows.
                            cmdSet = BSON.decode(decData);
                        } catch (Exception e) {
                            TalkSGUtil.e("AES Decryption Error", e);
                            if ((message instanceof GetUnackMessage)) {
                                TalkSGUtil.releaseLock(TalkSGUtil.getUnackLock, "unack");
                            }
                            error();
                            return;
                        }
                    }
                }

                if(contentLength>1024*1024){
                    TalkSGUtil.i("Time elapsed by MessaginEngineWorker BSON Decode="+(System.currentTimeMillis() - start));
                }

                // A cmd_set string that merely contains "reconfig" triggers this path. The
                // "reconfig" value is saved as the new comma-separated serverUrls and the handler
                // is not notified.
                String reconfig = (String)cmdSet.get("cmd_set");
                if(reconfig!=null && reconfig.contains("reconfig")){
                    reconfig = (String)cmdSet.get("reconfig");
                    pref.edit().serverUrls().put(reconfig).apply();
                    if ((message instanceof GetUnackMessage)) {
                        TalkSGUtil.d("MessagingEngineWorker.run(reconfig) releaseLock");
                        TalkSGUtil.releaseLock(TalkSGUtil.getUnackLock, "unack");
                        TalkSGUtil.i("released getUnackLock by reconfig *****");
                    }

                    // Passing null relies on the engine singleton already existing; on a first
                    // call, getInstance_ would throw NullPointerException when it dereferences the
                    // context.
                    MessagingEngine_ me = MessagingEngine_
                            .getInstance_(null);
                    me.addMessage(message,handler);
                    return;
                }
                if(contentLength>1024*1024){
                    TalkSGUtil.i("Time elapsed by MessaginEngineWorker CmdSet="+(System.currentTimeMillis() - start));
                }
                // The "result" string becomes responseData, and the full command set travels along
                // as re-encoded BSON bytes.
                String response = (String) cmdSet.get("result");
                //# send out to handler
                TalkSGUtil.i("Before encoding into Message!!!");
                sendMessageHandler(status.getCode(), response,cmdSet);
                TalkSGUtil.i("Finished MessagingEngineWorker");
                if(contentLength>1024*1024){
                    TalkSGUtil.i("Time elapsed by MessaginEngineWorker BSON Encode="+(System.currentTimeMillis() - start));
                }
            }
        }
        TalkSGUtil.i("message added to engine Time elapsed="+(System.currentTimeMillis() - start)+", message="+message);

    }

    /**
     * The receiver gets the status code through the factory-built message, plus "responseData" and
     * "bsonData" in its data Bundle. bsonData is null when no BSON was decoded, as with small
     * upload replies.
     */
    private void sendMessageHandler(int statusCode,String result, BSONObject cmdSet){
        Message msg = OsMessageFactory.createMessage(statusCode);
        msg.getData().putString("responseData", result);
        byte[] encodeData = cmdSet==null?null:BSON.encode(cmdSet);
        msg.getData().putByteArray("bsonData", encodeData);
        handler.sendMessage(msg);
    }

    /**
     * A new Message has what 0 and no data, which distinguishes this failure signal from
     * sendMessageHandler replies.
     */
    private void error(){
        TalkSGUtil.d("*****Incomplete data to request to server!!!!******");
        Message msg = new Message();
        handler.sendMessage(msg);
    }

}
