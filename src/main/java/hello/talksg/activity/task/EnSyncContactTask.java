/*
 * Applies one message of an enterprise directory sync, delivered as a BSON object, to the local
 * database on a background thread. The work runs under the shared TalkSGUtil.enSyncLock semaphore
 * and branches on the "action" field. "no_action" marks the namespace as synced. "purge" removes
 * the namespace and its data. "rebuild" writes roles, filters, top-level groups and linked
 * contacts, groups, group-to-group links, contacts and contact-to-group links through
 * EnContactHelper. A multi-part rebuild clears old data on part 1 and requests each following part
 * through TalkSGUtil.doEnSync. The last part sends the sync-delete message, schedules the
 * persistence-thread message, and queues a registered-recipient check. Every action ends by
 * releasing the lock, dropping the namespace id from enSyncRebuildNsId and reloading the namespace
 * cache.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.EnChkRegRecipHandler;
import hello.talksg.activity.handler.EnSyncPersistThreadsHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnFilter;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGGLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.dao.enterprise.EnTopGroup;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContact;
import hello.talksg.entity.message.enterprise.EnCheckRegRecipMessage;
import hello.talksg.entity.message.enterprise.EnSyncDeleteMessage;
import hello.talksg.entity.message.enterprise.EnSyncPersistThreadsMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokPropMgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;

/**
 * execute expects three arguments in this order: a BSONObject, the total part count as an Integer,
 * and the 1-based part number as an Integer. The result is 0 or -1 from the branches below, or
 * null when no contact helper could be obtained.
 */
public class EnSyncContactTask extends AsyncTask<Object, Void, Integer> {
    private static Map<String, Long> lastSyncMap = new HashMap();
    /**
     * Static, so it is shared by every instance of the task. Part 1 sets it, and the instance that
     * handles the last part reads it to log the whole sync duration in seconds.
     */
    public static long SYNC_START;
    /**
     * Used only as the initial capacity of the batch lists, not as a limit. A part with 2500
     * contacts still goes into one list and one batch call.
     */
    public static final int trunkSize = 1000;
    /**
     * An action that matches none of these three constants, including a null action, does no work
     * and returns status 0.
     */
    public static final String ACTION_NO_ACTION = "no_action";
    public static final String ACTION_PURGE = "purge";
    public static final String ACTION_REBUILD = "rebuild";
    private Context context;
    private EnContactHelper enContactHelper;
    private MessagingEngine engine;
    /**
     * May be null. When it is set, its "cmd_id" parameter decides whether the next part is
     * requested, and it receives the replies to the sync-delete message.
     */
    private AbstractHandler aHandler;
    /**
     * Set by rebuild from the stored namespace. decodeGroup uses it for the admin check, and the
     * request for the next part sends it.
     */
    private String myId;

    /**
     * Both helpers come from the generated getInstance_ accessors bound to the given context, so
     * every task instance works with the same helper objects.
     */
    public EnSyncContactTask(Context context, AbstractHandler aHandler) {
        this.context = context;
        this.aHandler = aHandler;
        this.enContactHelper = EnContactHelper_.getInstance_(context);
        this.engine = MessagingEngine_.getInstance_(context);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        TalkSGUtil.d("...EnSyncContactTask started... param = " + params);
        TalkSGUtil.i("Start EnSyncContactTask");
        // This check runs before the lock is taken, so returning here needs no release.
        if (enContactHelper == null) {
            return null;
        }
        String enNsId = null;
        Integer status = 0;

        // Blocks until a permit is free and ignores interrupts. The finally block below releases
        // the permit on every exit path, including the early no_action and purge returns and any
        // exception thrown while reading params or writing data.
        TalkSGUtil.enSyncLock.acquireUninterruptibly();
        try {
            // The casts need params of length 3 with these types. partSize and partSeq may be null
            // for no_action and purge, but rebuild unboxes them into ints, so a null there throws
            // inside the try block.
            BSONObject bsonObj = (BSONObject) params[0];
            Integer partSize = (Integer) params[1];
            Integer partSeq = (Integer) params[2];
            enNsId = (String) bsonObj.get("orgid");
            Long timestamp = (Long) bsonObj.get("timestamp");
            String action = (String) bsonObj.get("action");
            String checksum = (String) bsonObj.get("checksum");
            TalkSGUtil.i("EnSyncContactTask enNsId = " + enNsId + ", timestamp =" + timestamp + ", action = " + action);

            // Only the stored timestamp and syncing flag change. The sender is the empty string
            // when the namespace is not stored locally.
            if (ACTION_NO_ACTION.equals(action)) {
                EnNameSpace enNs = this.enContactHelper.getEnterpriseNameSpace(enNsId);
                doEnSyncDelete(enNsId, enNs != null ? enNs.getMyId() : "", timestamp);
                return status;
            }

            if (ACTION_PURGE.equals(action)) {
                // The sender is read before purge runs because purge removes the namespace record.
                // After that, doEnSyncDelete finds no namespace and only logs before sending its
                // message.
                EnNameSpace enNs = this.enContactHelper.getEnterpriseNameSpace(enNsId);
                String sender = "";
                if (enNs != null) {
                    sender = enNs.getMyId();
                }
                status = purge(enNsId);
                doEnSyncDelete(enNsId, sender, timestamp);
                return status;
            }

            if (ACTION_REBUILD.equals(action)) {
                long myStartT = System.currentTimeMillis();

                TalkSGUtil.i("EnterpriseSyncContactTask rebuild start enNsId="
                                + enNsId + ", startDate = " + new Date()
                );
                // Returns -1 when the namespace is unknown or contacts failed to save. In every
                // other case it returns 0, even when the rebuild itself stops after requesting a
                // later part.
                status = rebuild(enNsId, timestamp, bsonObj, partSize, partSeq, checksum);

                TalkSGUtil.i("EnterpriseSyncContactTask rebuild enSyncLock end enNsId="
                                + enNsId + ", status=" + status + ", long=" + (System.currentTimeMillis() - myStartT)
                );
            }
            // Reached for rebuild and for any unrecognised action. An unrecognised action leaves
            // status at its initial 0.
            return status;
        } finally {
            TalkSGUtil.releaseLock(TalkSGUtil.enSyncLock, "en_sync");
            // enNsId is still null here if reading params failed before it was assigned.
            if (TalkSGUtil.enSyncRebuildNsId != null) {
                TalkSGUtil.enSyncRebuildNsId.remove(enNsId);
            }
            TalkSGUtil.d("EnSyncContactTask rebuild end enNsId=" + enNsId + " is removed from enSyncRebuildNsId");
            // Runs after every action, whether it succeeded or failed, so the cached namespace
            // list is reloaded from the database each time.
            TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(true);
            TalkSGUtil.d("EnSyncContactTask refresh TsCacheHelper.");
        }
    }

    /**
     * Marks the sync as finished. It stores the server timestamp, clears the syncing flag, and
     * sends an EnSyncDeleteMessage whose replies go to aHandler. It then schedules the
     * persistence-thread message. The namespace is read again here, so any change made earlier in
     * the same run is seen.
     */
    private void doEnSyncDelete(String enNsId, String sender, Long timestamp) {
        EnNameSpace namespace = enContactHelper.getEnterpriseNameSpace(enNsId);
        if (namespace != null) {
            TalkSGUtil.i("EnSyncContactTask doEnSyncDelete eid=" + namespace.getNsId() + ", syncStart=" + namespace.getSyncStart()
                            + ", syncing=" + namespace.isSyncing()
            );
            namespace.setTimestamp(timestamp);
            namespace.setSyncing(false);
            enContactHelper.updateEnterpriseNameSpace(namespace);
        } else {
            TalkSGUtil.i("EnSyncContactTask doEnSyncDelete enNs is null nsId=" + enNsId);
        }

        EnSyncDeleteMessage msg = new EnSyncDeleteMessage();
        msg.setEid(enNsId);
        msg.setSender(sender);
        // Queued with addPriorityMessage, unlike the persistence-thread and registered-recipient
        // messages, which use addMessage.
        engine.addPriorityMessage(msg, aHandler);
        // Runs even when the namespace is not stored, using the sender the caller passed in.
        loadEnSyncPersistThreads(enNsId, sender);
    }

    /**
     * Returns -1 when the namespace is unknown or its contacts could not be saved, and 0 otherwise,
     * whatever the other steps did. partSeq is 1-based and partSize is the total; partSeq == partSize marks the last
     * part.
     */
    private synchronized Integer rebuild(final String enNsId, long timestamp, BSONObject bsonObj, int partSize, int partSeq, String checksum) {
        EnNameSpace namespace = enContactHelper.getEnterpriseNameSpace(enNsId);
        if (namespace != null) {
            // Posts a progress notice on the default EventBus before any writes. The text is built
            // from imsg_loading_ns with the namespace name, the part number and the total, for
            // example part 2 of 5.
            NotiToken nt = new NotiToken();
            nt.setType(NotiToken.NOTI_TYPE.ADDR_BOOK_UPDATING);
            nt.setMessage(TokTokPropMgr.getMessage(context, R.string.imsg_loading_ns, new Serializable[]{
                    namespace.getName(), Integer.valueOf(partSeq), Integer.valueOf(partSize)}));
            nt.setEid(enNsId);
            EventBus.getDefault().post(nt);

            TalkSGUtil.i("EnSyncContactTask updateEnterpriseNameSpace eid=" + enNsId + ", syncStart=" + namespace.getSyncStart()
                            + ", syncing=" + namespace.isSyncing()
            );
            myId = namespace.getMyId();
            context.getSharedPreferences("TalkSGPref", Context.MODE_PRIVATE);
            // The first part clears the namespace data before it is rebuilt
            if (partSeq == 1) {
                // Set only on part 1. A chain that starts from a later part leaves the previous
                // value in place, and the duration logged at the end is measured from that value.
                SYNC_START = System.currentTimeMillis();
                TalkSGUtil.d("EnSyncContactTalk clearNamespaceData partSize=" + partSize
                                + ", partSeq=" + partSeq
                );
                // Old data is cleared only once, on the first part. Later parts add to what
                // earlier parts wrote, so the parts must arrive in sequence starting at 1.
                enContactHelper.clearNamespaceData(enNsId);
                TalkSGUtil.i("EnSyncContactTask rebuild Done purge from DB");
            }
            BasicBSONList roleList = (BasicBSONList) bsonObj.get("roles");
            TalkSGUtil.d("EnSyncContactTalk rebuild partSize=" + partSize
                            + ", partSeq=" + partSeq
                            + ", roleList=" + roleList
                            + ", bsonObj=" + bsonObj
            );
            int counter = 0;
            if (roleList != null) {
                for (Object obj : roleList) {
                    EnRole enRole = new EnRole();
                    // The order is the element's index within this part's role list, so roles
                    // ["a","b"] get orders 0 and 1. The counter restarts at 0 in every part.
                    enRole.setOrder(counter);
                    enRole.setRole((String) obj);
                    enRole.setEnNsId(enNsId);
                    enContactHelper.createEnterpriseRole(enRole);
                    counter++;
                }
            }
            TalkSGUtil.i("EnSyncContactTask Processed roles " + counter);
            // Step 2 - Filters
            BasicBSONList filterList = (BasicBSONList) bsonObj.get("filters");
            if (filterList != null) {
                counter = 0;
                for (Object obj : filterList) {
                    // The counter is incremented before the save, so it counts the entries read
                    // rather than the rows confirmed.
                    counter++;
                    EnFilter enFilter = new EnFilter();
                    enFilter.setEnNsId(enNsId);
                    enFilter.setFilterId((String) ((BSONObject) obj).get("id"));
                    enFilter.setName((String) ((BSONObject) obj).get("name"));
                    enFilter.setDescription((String) ((BSONObject) obj).get("description"));
                    enContactHelper.createEnterpriseFilter(enFilter);
                }
            } else {
                counter = 0;
            }
            TalkSGUtil.i("EnSyncContactTask Processed filters " + counter);
            // Step 3 - Top Level Groups and Linked Contacts
            BSONObject topLevelBSON = (BSONObject) bsonObj.get("toplevel");
            if (topLevelBSON != null) {
                BasicBSONList gList = (BasicBSONList) topLevelBSON.get("groups");
                if (gList != null) {
                    counter = 0;
                    for (Object obj : gList) {
                        // decodeGroup returns null only for a null element, so null entries are
                        // skipped and not counted.
                        EnGroup enGroup = this.decodeGroup(enNsId, myId, (BSONObject) obj);
                        if (enGroup != null) {
                            enContactHelper.createEnterpriseGroup(enGroup);
                            // Save to EnTopGroup
                            EnTopGroup topGroup = new EnTopGroup();
                            topGroup.setEnNsId(enNsId);
                            topGroup.setGroupId(enGroup.getGroupId());
                            enContactHelper.createEnterpriseTopGroup(topGroup);
                            counter++;
                        }
                    }
                } else {
                    counter = 0;
                }
                TalkSGUtil.i("EnSyncContactTask Processed top groups " + counter);

                BasicBSONList lcList = (BasicBSONList) topLevelBSON.get("linkedcontacts");
                if (lcList != null) {
                    counter = 0;
                    for (Object obj : lcList) {
                        EnterpriseLinkedContact linkedContact = decodeLinkedContact(enNsId, (BSONObject) obj);
                        if (linkedContact != null) {
                            // Type 1 is set only on top-level linked contacts. The linked contacts
                            // nested in each contact by decodeContact keep whatever type the
                            // entity sets by default.
                            linkedContact.setType(1);
                            enContactHelper.createEnterpriseLinkedContact(linkedContact);
                            counter++;
                        }
                    }
                } else {
                    counter = 0;
                }
                TalkSGUtil.i("EnSyncContactTask Processed top linked contacts " + counter);
            }
            // Step 4 - Groups
            BasicBSONList gList = (BasicBSONList) bsonObj.get("groups");
            if (gList != null) {
                counter = 0;
                final ArrayList<EnGroup> fGroupList = new ArrayList<>(trunkSize);
                for (Object obj : gList) {
                    EnGroup enGroup = this.decodeGroup(enNsId, myId, (BSONObject) obj);
                    if (enGroup != null) {
                        // Save to EnGroup, batched when the sync comes in several parts
                        if (partSize > 1) {
                            fGroupList.add(enGroup);
                        } else {
                            enContactHelper.createEnterpriseGroup(enGroup);
                        }
                        counter++;
                    }
                }
                if (fGroupList.size() > 0) {
                    Dao<EnGroup, Long> enGroupDao = enContactHelper.getEnGroupDao();
                    try {
                        // ORMLite's callBatchTasks runs the callable as one batch on the DAO's
                        // connection. Each insert inside it still goes through the helper's create
                        // method.
                        enGroupDao.callBatchTasks(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Iterator<EnGroup> itr = fGroupList.iterator();
                                    while (itr.hasNext()) {
                                        EnGroup enGroup = itr.next();
                                        enContactHelper.createEnterpriseGroup(enGroup);
                                    }
                                    return null;
                                }
                            });
                    } catch (Exception e) {
                        // A failed group batch is only logged. The rebuild goes on with the next
                        // steps, and this part can still return 0.
                        TalkSGUtil.e("EnSyncContactTask Exception while saving enGroup.", e);
                    }
                }
            } else counter = 0;
            TalkSGUtil.i("EnSyncContactTask Processed groups " + counter);

            // Step 5 - Group to Group Relations
            BasicBSONList gglList = (BasicBSONList) bsonObj.get("gglinks");
            // Group-to-group links are always collected and written in one batch, whatever the
            // part count. Each element supplies "parent" and "child" group ids as Strings.
            if (gglList != null) {
                counter = 0;
                final ArrayList<EnGGLink> fLinkList = new ArrayList<EnGGLink>(trunkSize);
                for (Object obj : gglList) {
                    counter++;
                    EnGGLink enGGLink = new EnGGLink();
                    enGGLink.setEnNsId(enNsId);
                    enGGLink.setParent((String) ((BSONObject) obj).get("parent"));
                    enGGLink.setChild((String) ((BSONObject) obj).get("child"));
                    fLinkList.add(enGGLink);
                }
                if (fLinkList.size() > 0) {
                    Dao<EnGGLink, Long> enGGLinkDao = enContactHelper.getEnGGLinkDao();
                    try {
                        enGGLinkDao.callBatchTasks(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Iterator<EnGGLink> itr = fLinkList.iterator();
                                    while (itr.hasNext()) {
                                        EnGGLink link = itr.next();
                                        enContactHelper.createEnterpriseGGLink(link);
                                    }
                                    return null;
                                }
                            });
                    } catch (Exception e) {
                        TalkSGUtil.e("EnSyncContactTask Exception while saving enGGLink.", e);
                    }
                }
            } else counter = 0;
            TalkSGUtil.i("EnSyncContactTask Processed gg_links " + counter);

            // Step 6 - Contacts
            TalkSGUtil.d("EnSyncContactTask rebuild enNsId=" + enNsId);
            BasicBSONList cList = (BasicBSONList) bsonObj.get("contacts");
            if (cList != null) {
                TalkSGUtil.d("EnSyncContactTask rebuild no of contacts=" + cList.size());
                counter = 0;
                final ArrayList<EnContact> fContactList = new ArrayList<EnContact>(trunkSize);
                for (Object obj : cList) {
                    EnContact enContact = this.decodeContact(enNsId, (BSONObject) obj);
                    if (enContact != null) {
                        counter++;
                        fContactList.add(enContact);
                    }
                }
                // Contacts are always written in one batch. A contact's nested linked contacts
                // travel inside the EnContact object, so any saving of them happens in
                // createEnterpriseContact.
                if (fContactList.size() > 0) {
                    Dao<EnContact, Long> enContactDao = enContactHelper.getEnContactDao();
                    try {
                        enContactDao.callBatchTasks(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Iterator<EnContact> itr = fContactList.iterator();
                                    while (itr.hasNext()) {
                                        EnContact con = itr.next();
                                        enContactHelper.createEnterpriseContact(con);
                                    }
                                    return null;
                                }
                            });
                    } catch (Exception e) {
                        TalkSGUtil.e("EnSyncContactTask Exception while saving enContact.", e);
                        // Contact save failure is the only batch error that ends the rebuild. It
                        // returns -1 before the contact-group links are written, before the next
                        // part is requested, and before the sync is finished.
                        return -1;
                    }
                }
            } else {
                counter = 0;
            }
            TalkSGUtil.i("EnSyncContactTask Processing contacts " + counter);

            // Step 7 - contact to group relations
            BasicBSONList cglList = (BasicBSONList) bsonObj.get("gclinks");
            // Each contact-to-group link carries group and contact ids plus a role, label and
            // lname, all read as Strings, and all links are saved in one batch.
            if (cglList != null) {
                TalkSGUtil.d("EnSyncContactTask rebuild no of gcLinks=" + cglList.size());
                counter = 0;
                final ArrayList<EnGCLink> fLinkList = new ArrayList<>(trunkSize);
                for (Object obj : cglList) {
                    counter++;
                    EnGCLink enGCLink = new EnGCLink();
                    enGCLink.setEnNsId(enNsId);
                    enGCLink.setGroup((String) ((BSONObject) obj).get("group"));
                    enGCLink.setContact((String) ((BSONObject) obj).get("contact"));
                    enGCLink.setRole((String) ((BSONObject) obj).get("role"));
                    enGCLink.setLabel((String) ((BSONObject) obj).get("label"));
                    enGCLink.setLname((String) ((BSONObject) obj).get("lname"));
                    fLinkList.add(enGCLink);
                }
                if (fLinkList.size() > 0) {
                    Dao<EnGCLink, Long> enGCLinkDao = enContactHelper.getEnGCLinkDao();
                    try {
                        enGCLinkDao.callBatchTasks(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Iterator<EnGCLink> itr = fLinkList.iterator();
                                    while (itr.hasNext()) {
                                        EnGCLink link = itr.next();
                                        enContactHelper.createEnterpriseGCLink(link);
                                    }
                                    return null;
                                }
                            });
                    } catch (Exception e) {
                        // Like a group failure, a failed link batch is only logged, and the part
                        // still goes on to request the next part or finish the sync.
                        TalkSGUtil.e("EnSyncContactTask Exception while saving enGCLink.", e);
                    }
                }
            } else counter = 0;
            TalkSGUtil.i("EnSyncContactTask Processed gc_links " + counter);
            TalkSGUtil.i("EnSyncContactTask Processed EnterpriseContactsSync " + partSeq + "/" + partSize);

            // Requests part partSeq + 1 while parts remain. For example, partSeq 2 with partSize 5
            // asks for part 3. When the last part arrives, partSeq equals partSize and the sync is
            // finished instead.
            if (partSeq < partSize) {
                Map extParams = null;
                if (aHandler != null) {
                    // The handler's params must contain "cmd_id". If it is missing, equals is
                    // called on null, which throws, and the finally block still releases the lock.
                    // The next part is requested only when the id matches
                    // TalkSGCommonConstants.latest_ensync_cmd_id; otherwise this chain stops here.
                    String currCmdId = (String)
                            aHandler.getParams().get("cmd_id");
                    if (currCmdId.equals(String.valueOf(
                            TalkSGCommonConstants.latest_ensync_cmd_id))) {
                        TalkSGUtil.doEnSync(context, // Context
                                enNsId, // String
                                myId, // String
                                0L, // Long
                                0L, // Long
                                partSeq + 1, // Integer
                                (aHandler != null ? aHandler.getParams() : extParams
                                ));
                    }
                } else {
                    // With no handler there is no command id to compare, so the next part is
                    // always requested and null is passed as the parameter map.
                    TalkSGUtil.doEnSync(context, // Context
                            enNsId, // String
                            myId, // String
                            0L, // Long
                            0L, // Long
                            partSeq + 1, // Integer
                            (aHandler != null ? aHandler.getParams() : extParams
                            ));
                }
                TalkSGUtil.i("EnSyncContactTask request for enSync " + (partSeq + 1) + "/" + partSize);
            } else {
                // Runs only for the final part. The namespace here is the copy read at the start
                // of rebuild, and its myId becomes the sender.
                doEnSyncDelete(enNsId, namespace.getMyId(), timestamp);
                TalkSGUtil.i("EnSyncContactTask Processing EnterpriseContacts done in "
                                + ((System.currentTimeMillis() - SYNC_START) / 1000) + " seconds"
                );
                // We're done with enSync. Let's do enChkRegRecip
                TalkSGUtil.i("EnSyncContactTask Do en_chk_reg_recip next.");
                // Queued after the sync-delete message has been added to the engine.
                doEnChkRegRecip(enNsId, namespace);
            }

            return 0; // success
        }
        return -1;
    }

    // load sync persistence threads
    private void loadEnSyncPersistThreads(final String nsId, final String myId) {
        // Waits 500 ms on the main looper and then runs two nested AsyncTasks. The outer one reads
        // this namespace's persistence threads and builds the message. The inner one creates the
        // EnSyncPersistThreadsHandler and queues the message on the engine. The caller returns at
        // once and never sees the result.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            final EnSyncPersistThreadsMessage enSyncThreadsMsg = new EnSyncPersistThreadsMessage();
                            List<EnConversationThread> persistenceThreads = EnConversationHelper_.getInstance_(context)
                                    .getAllPersistenceThreadsByEid(nsId, "id");
                            if (persistenceThreads != null && !persistenceThreads.isEmpty()) {
                                StringBuilder tidSB = new StringBuilder("");
                                for (EnConversationThread t : persistenceThreads
                                     ) {
                                    tidSB.append(t.getId()).append(",");
                                }
                                // Joins the thread ids with commas and drops the trailing comma.
                                // Ids 7 and 9 give "7,9," and then "7,9". This branch is reached
                                // only with at least one thread, so the substring end is never
                                // negative.
                                enSyncThreadsMsg.setCids(tidSB.toString().substring(0, tidSB.length() - 1));
                            } else {
                                // A null or empty thread list still sends the message, with an
                                // empty id string.
                                enSyncThreadsMsg.setCids("");
                            }
                            enSyncThreadsMsg.setEid(nsId);
                            enSyncThreadsMsg.setSender(myId);

                            // The handler receives only the namespace id under "eid".
                            final Map enSyncPersistThreadsParam = new HashMap();
                            enSyncPersistThreadsParam.put("eid", nsId);
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    AbstractHandler handler = new EnSyncPersistThreadsHandler(context, enSyncPersistThreadsParam);
                                    MessagingEngine_ engine = MessagingEngine_.getInstance_(context);
                                    engine.addMessage(enSyncThreadsMsg, handler);
                                    return null;
                                }
                            }.execute();
                            return null;
                        }
                    }.execute();
                }
            }, 500);
    }

    /**
     * Queues a registered-recipient check for the namespace. The message's sender is the
     * namespace's myId, and the handler is bound to the main looper and gets "my_id" and
     * "en_ns_id" in its params. It is called only after the final part of a rebuild.
     */
    private void doEnChkRegRecip(final String enNsId, EnNameSpace namespace) {
        EnCheckRegRecipMessage chkMsg = new EnCheckRegRecipMessage();
        chkMsg.setEid(enNsId);
        chkMsg.setSender(namespace.getMyId());

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("my_id", namespace.getMyId());
        params.put("en_ns_id", namespace.getNsId());

        AbstractHandler handler = new EnChkRegRecipHandler(Looper.getMainLooper(), context, params);
        engine.addMessage(chkMsg, handler);
    }

    /**
     * Removes the namespace record first and then the rest of its data. It always returns 0 when
     * both calls return normally; an exception from either call propagates to doInBackground.
     */
    private Integer purge(String enNsId) {
        enContactHelper.removeEnterpriseNameSpace(enNsId);
        TalkSGUtil.i("removed enterprise " + enNsId);
        enContactHelper.purge(enNsId);
        TalkSGUtil.i("Done purge from DB");
        return 0;
    }

    /**
     * Returns null only when the element is null. Every attribute and metainfo value is cast to
     * String, so a value of any other type throws ClassCastException. The myGroup flag is set only
     * when metainfo is present; without metainfo it keeps the entity's default.
     */
    private EnGroup decodeGroup(String enNsId, String myId, BSONObject bObj) {
        if (bObj == null) {
            return null;
        }
        EnGroup enGroup = new EnGroup();
        enGroup.setEnNsId(enNsId);
        enGroup.setGroupId((String) bObj.get("id"));
        enGroup.setName((String) bObj.get("name"));
        // process attributes
        BSONObject attr = (BSONObject) bObj.get("attributes");
        if (attr != null) {
            Set<String> attrKeys = attr.keySet();
            HashMap<String, String> attrMap = new HashMap<String, String>();
            for (String key : attrKeys) {
                String value = (String) attr.get(key);
                attrMap.put(key, value);
            }
            enGroup.setAttributes(attrMap);
        }
        // process metainfo
        BSONObject meta = (BSONObject) bObj.get("metainfo");
        if (meta != null) {
            Set<String> metaKeys = meta.keySet();
            HashMap<String, String> metaMap = new HashMap<String, String>();
            for (String key : metaKeys) {
                String value = (String) meta.get(key);
                metaMap.put(key, value);
            }
            enGroup.setMeta(metaMap);
            // the group is mine when one of its admins starts with "<myId>:"
            String grouAdmin = metaMap.get("^group_admin");
            if (grouAdmin != null && !grouAdmin.isEmpty()) {
                String[] arr = grouAdmin.split(",");
                boolean isGroupAdmin = (arr != null) & (arr.length > 0);
                if (isGroupAdmin) {
                    isGroupAdmin = false;
                    for (String aid : arr) {
                        if (aid != null && aid.startsWith(myId + ":")) {
                            isGroupAdmin = true;
                            break;
                        }
                    }
                }
                enGroup.setMyGroup(isGroupAdmin);
            } else {
                // A missing or empty ^group_admin entry makes the group not mine.
                enGroup.setMyGroup(false);
            }
        }
        return enGroup;
    }

    /**
     * Copies only the id, label and name. The caller sets the type.
     */
    private EnterpriseLinkedContact decodeLinkedContact(String enNsId, BSONObject bObj) {
        if (bObj == null) {
            return null;
        }
        EnterpriseLinkedContact enLinkedContact = new EnterpriseLinkedContact();
        enLinkedContact.setEnNsId(enNsId);
        enLinkedContact.setContactId((String) bObj.get("id"));
        enLinkedContact.setLabel((String) bObj.get("label"));
        enLinkedContact.setName((String) bObj.get("name"));
        return enLinkedContact;
    }

    /**
     * Like decodeGroup, but with no admin check. It also attaches the contact's nested
     * "linkedcontacts" list. Each element of that list must be a BSONObject with String label, id
     * and name values, and these linked contacts get no type here.
     */
    private EnContact decodeContact(String enNsId, BSONObject bObj) {
        if (bObj == null) {
            return null;
        }
        EnContact enContact = new EnContact();
        enContact.setEnNsId(enNsId);
        enContact.setContactId((String) bObj.get("id"));
        enContact.setName((String) bObj.get("name"));
        // process attributes
        BSONObject attr = (BSONObject) bObj.get("attributes");
        if (attr != null) {
            Set<String> attrKeys = attr.keySet();
            HashMap<String, String> attrMap = new HashMap<String, String>();
            for (String key : attrKeys) {
                String value = (String) attr.get(key);
                attrMap.put(key, value);
            }
            enContact.setAttributes(attrMap);
        }
        // process metainfo
        BSONObject meta = (BSONObject) bObj.get("metainfo");
        if (meta != null) {
            Set<String> metaKeys = meta.keySet();
            HashMap<String, String> metaMap = new HashMap<String, String>();
            for (String key : metaKeys) {
                String value = (String) meta.get(key);
                metaMap.put(key, value);
            }
            enContact.setMeta(metaMap);
        }
        // process linked contacts
        BasicBSONList lcList = (BasicBSONList) bObj.get("linkedcontacts");
        // When the key is absent, setLinkedContactList is not called, so the contact keeps its
        // default list. An empty BSON list sets an empty ArrayList.
        if (lcList != null) {
            ArrayList<EnterpriseLinkedContact> enLCList = new ArrayList<EnterpriseLinkedContact>();
            for (Object obj : lcList) {
                EnterpriseLinkedContact lc = new EnterpriseLinkedContact();
                lc.setEnNsId(enNsId);
                lc.setLabel((String) ((BSONObject) obj).get("label"));
                lc.setContactId((String) ((BSONObject) obj).get("id"));
                lc.setName((String) ((BSONObject) obj).get("name"));
                enLCList.add(lc);
            }
            enContact.setLinkedContactList(enLCList);
        }
        return enContact;
    }
}
