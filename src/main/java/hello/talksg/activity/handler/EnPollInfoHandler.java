/*
 * Merges a server reply about one enterprise poll into the stored vote thread, its options and its
 * linked conversation thread. A nonzero error code shows a dialog and stops. Otherwise the reply's
 * fields are read and per-option unique counts and per-option voter lists are built. Work
 * continues only for p_type 0, a known namespace and a stored vote whose status is not -1. Each
 * stored attribute is compared with the incoming value before it is overwritten, and any
 * difference, new option or dropped option sets needRefresh. Only then are the vote thread saved
 * and one unacknowledged-vote token posted on the default EventBus; the conversation thread is
 * saved in every case that reaches that point.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.google.common.collect.HashMultimap;

import de.greenrobot.event.EventBus;

import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.dao.enterprise.EnterpriseResponder;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.bson.BSONObject;

/**
 * Bundle information:
 *   id: reported in the log when the update fails.
 *   question: shown in the error dialog when the update fails.
 *
 */
public class EnPollInfoHandler extends AbstractHandler {

    /**
     * Both constructors look these helpers up once per handler; the vote helper reads and writes
     * vote threads and options, the conversation helper the thread named by cid, and the contact
     * helper turns voter contact ids into recipients.
     */
    private EnVoteHelper enVoteHelper;
    private EnConversationHelper enConversationHelper;
    private EnContactHelper enContactHelper;

    /**
     * Context and request params go to the base handler; params may carry "id" and "question",
     * which are read back only on the error path.
     */
    public EnPollInfoHandler(Context context, Map<String, Object> params) {
        super(context, params);
        enVoteHelper = EnVoteHelper_.getInstance_(context);
        enConversationHelper = EnConversationHelper_.getInstance_(context);
        enContactHelper = EnContactHelper_.getInstance_(context);
    }

    /**
     * Same set-up as the other constructor, but messages are handled on the given Looper.
     */
    public EnPollInfoHandler(Looper looper, Context context, Map<String, Object> params){
        super(looper, context, params);
        enVoteHelper = EnVoteHelper_.getInstance_(context);
        enConversationHelper = EnConversationHelper_.getInstance_(context);
        enContactHelper = EnContactHelper_.getInstance_(context);
    }


    /**
     * The msg argument is not read; all input comes from getBsonObj(), getErrCode() and
     * getErrMsg() on the base handler.
     */
    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.i("resultData for en_poll_info = " + getBsonObj());

        // Any nonzero error code ends processing after the dialog and log, so none of the reply's
        // poll fields are parsed or stored.
        if(getErrCode() != 0){
            // The server's message is preferred; the fixed text is used only when getErrMsg()
            // returns null.
            String msgErrorDialog = getErrMsg() != null ? getErrMsg() : "Vote information cannot update.";
            String id = null;
            String question = null;
            if(params != null){
                if(this.params.containsKey("id")){
                    id = TalkSGUtil.getStringValue(params, "id");
                }
                if(this.params.containsKey("question")){
                    question = TalkSGUtil.getStringValue(params, "question");
                }
            }
            TalkSGUtil.showMessageDialog(context,
                    "Invalid Vote", msgErrorDialog + ", question=" + question);
            TalkSGUtil.d("error en_poll_info id=" + id + ", question=" + question);
            return;
        }

        //getting general information
        Long cTime = Long.parseLong(TalkSGUtil.getStringValue(getBsonObj(), "time"));
        TalkSGUtil.d("time = " + DateUtil.getDateFromMillis(cTime));
        String question = TalkSGUtil.getStringValue(getBsonObj(), "sub");
        Long remain = Long.parseLong(TalkSGUtil.getStringValue(getBsonObj(), "remain"));
        Integer pType = (Integer) TalkSGUtil.getValue(getBsonObj(), "p_type", Integer.class, 0);
        Long curTime = TalkSGUtil.getLongValue(getBsonObj(), "cur_time");
        String refId = TalkSGUtil.getStringValue(getBsonObj(), "ref_id");
        String cid = TalkSGUtil.getStringValue(getBsonObj(), "cid");
        String eid = TalkSGUtil.getStringValue(getBsonObj(), "eid");
        String maxSelection = TalkSGUtil.getStringValue(getBsonObj(), "max_selection");
        // max_selection and hide_results default to "0" so the later Integer.parseInt comparisons
        // and setters receive a number.
        if (maxSelection == null) {
            maxSelection = "0";
        }
        String hideResult = TalkSGUtil.getStringValue(getBsonObj(), "hide_results");
        if (hideResult == null) {
            hideResult = "0";
        }

        //getting sender with his name and contact and message id.
        ArrayList<EnterpriseRecipient> senderList = TalkSGUtil.readEnRecipFromBson(
                (BSONObject)getBsonObj().get("sender"), eid);

        //if senderList is empty, we cannot continue updating this vote.
        if(senderList == null || senderList.isEmpty()){
            TalkSGUtil.d("Sender recipient is empty. Cannot refresh this vote.");
            return;
        }

        //get main sender
        EnterpriseRecipient sender = senderList.get(0);

        //getting receipt with his name and contact and message id.
        BSONObject recipObj = (BSONObject)getBsonObj().get("recip");
        // recipObj is kept because it is parsed twice: here into conversation recipients, and
        // later into vote responders by readEnResponderFromBson.
        ArrayList<EnterpriseRecipient> recipList = TalkSGUtil.readEnRecipFromBson(recipObj, eid);

        //getting options, order, reply mode
        String[] optionsList = TalkSGUtil.getStringValue(getBsonObj(), "option").split(",");
        String[] orderList = TalkSGUtil.getStringValue(getBsonObj(), "order").split(",");
        String reply = TalkSGUtil.getStringValue(getBsonObj(), "reply");
        String addOptions = TalkSGUtil.getStringValue(getBsonObj(), "addopt");
        String browseRecip = TalkSGUtil.getStringValue(getBsonObj(), "browse_recip");
        String mychoice = TalkSGUtil.getStringValue(getBsonObj(), "mychoice");

        //unique individual count = p1, p2, ...
        HashMap<String, Integer> individualCountMap = new HashMap<>();
        BSONObject pieCountObj = (BSONObject)getBsonObj().get("pie");
        for(int i = 0; i < optionsList.length; i++){
            if(pieCountObj != null){
                Integer uniqueCount = (Integer)pieCountObj.get(optionsList[i]);
                if(uniqueCount != null){
                    individualCountMap.put(optionsList[i], uniqueCount);
                } else {
                    individualCountMap.put(optionsList[i], 0);
                }
            } else {
                individualCountMap.put(optionsList[i], 0);
            }
        }

        BSONObject votesObj = (BSONObject)getBsonObj().get("votes");
        // (a - o1, 1)
        // (b - o1, 1)
        // (c-o2, 1)
        HashMultimap<String, Pair<String, Integer>> cOptVoteMap = HashMultimap.create();
        // votes maps a voter contact id to an object of option id → number, and the loop inverts
        // it to option id → (voter id, number). For example {a: {o1: 1}, c: {o2: 1}} yields
        // o1→(a,1) and o2→(c,1). Entries whose number is null are dropped, and the HashMultimap
        // keeps one copy of an identical pair.
        if(votesObj != null){
            for(String key : votesObj.keySet()){
                BSONObject optObj = (BSONObject)votesObj.get(key);
                for(String cKey : optObj.keySet()){
                    Integer number = (Integer)optObj.get(cKey);
                    if(number != null){
                        cOptVoteMap.put(cKey, new Pair<>(key, number));
                    }
                }
            }
        }

        //p_type is one of the reason to create this vote. 0 means normal scenario.
        if(pType != 0){
            // Polls with any other p_type are parsed but nothing is written.
            return;
        }

        TsCacheHelper_ tsCacheHelper = TsCacheHelper_.getInstance_(context);
        // both name space details and cloud contact are cached in memory/cache
        Map<String, EnNameSpace> enNameSpaceHashMap
                = tsCacheHelper.getEnterpriseNamespaces(false);
        // The map is keyed by enterprise id; without an entry for eid there is no myId to compare
        // with the sender, so processing stops.
        EnNameSpace enNameSpace = enNameSpaceHashMap.get(eid);
        if(enNameSpace == null){
            return;
        }

        // Only a vote already stored under ref_id is updated; an unknown refId, or one in status
        // -1, skips the rest without creating anything.
        EnVoteThread enVoteThread = enVoteHelper.getVoteThreadById(refId);
        // status -1: deleted vote
        if(enVoteThread != null && enVoteThread.getStatus() != -1){

            boolean needRefresh = false;
            //if vote thread is our of line (status -2), we start refresh, otherwise we will compare
            // its attributes.
            if(enVoteThread.getStatus() == -2){
                needRefresh = true;
            }
            // The narrowed value is both compared with getDuration() and stored as the new
            // duration.
            int remainInt = (int) remain.longValue();

            // These responders come from the same recip object as recipList, so the vote thread's
            // recipient check compares EnterpriseResponder lists rather than conversation
            // recipients.
            ArrayList<EnterpriseResponder> responderList = readEnResponderFromBson(recipObj, eid);

            // Comparisons run only while needRefresh is still false. Once any check sets it, later
            // checks are skipped, but the setters below still run regardless.
            if(!needRefresh){
                if(enVoteThread.getStatus() == -2 ||
                        !TalkSGUtil.isEqualTwoString(question, enVoteThread.getQuestion()) ||
                        enVoteThread.getDuration() != remainInt ||
                        !TalkSGUtil.isEqualTwoList(responderList, enVoteThread.getRecipients()) ||
                        Integer.parseInt(maxSelection) != enVoteThread.getMaxSelec() ||
                        Integer.parseInt(hideResult) != enVoteThread.getHideResults()){
                    needRefresh = true;
                }
            }

            enVoteThread.setQuestion(question);
            enVoteThread.setDuration(remainInt);
            enVoteThread.setRecipients(responderList);
            enVoteThread.setMaxSelec(Integer.parseInt(maxSelection));
            enVoteThread.setHideResults(Integer.parseInt(hideResult));
            enVoteThread.setCreatedDate(cTime == null ? DateUtil.getCurrentDate() : new Date(cTime));
            enVoteThread.setCid(cid);
            enVoteThread.setCreator(sender);
            //whether current user is creating this vote.
            enVoteThread.setMyself(sender.getContactId().equals(enNameSpace.getMyId()));
            enVoteThread.setEid(eid);
            // A thread in status -2 is set back to 0 after it has already forced a refresh.
            if(enVoteThread.getStatus() == -2){
                enVoteThread.setStatus(0);
            }

            // replyMode, subject, recipients
            EnConversationThread enConvThread = enConversationHelper.getThreadById(cid);
            enConvThread.setSubject(question);
            enConvThread.setRecipients(recipList);
            enConvThread.setEid(eid);
            enConvThread.setReplyMode(EnConversationThread.getReplyModeInt(reply));
            enConvThread.setCreator(sender);

            /**
             * option, order, name and url...
             */
            HashMap<String, EnterpriseRecipient> memorizeMap = new HashMap<>();
            for(int i=0; i < optionsList.length; i++){
                String optionId = optionsList[i];
                // Integer.valueOf throws on a non-numeric order entry. The option's text and image
                // url sit in the reply under the option id and under the id plus "_url", e.g. "o1"
                // and "o1_url".
                int order = Integer.valueOf(orderList[i]);
                String optionName = TalkSGUtil.getStringValue(getBsonObj(), optionId);
                Integer individualCount = individualCountMap.get(optionId);
                String url = TalkSGUtil.getStringValue(getBsonObj(), optionId + "_url");

                //quest responder name by using their contactId
                Iterator<Pair<String,Integer>> enquiries = cOptVoteMap.get(optionId).iterator();
                ArrayList<EnterpriseResponder> responderList2 = new ArrayList<>();
                while(enquiries.hasNext()){
                    Pair<String,Integer> rec = enquiries.next();
                    EnterpriseRecipient ep = null;
                    String contId = rec.first;
                    int voteSize = rec.second;
                    // A cached recipient is reused, but each responder still gets the vote number
                    // from this option's own pair.
                    if((ep = memorizeMap.get(contId)) != null) {
                        EnterpriseResponder r = EnterpriseResponder.responderFromRecipient(ep);
                        r.setVoteSize(voteSize);
                        responderList2.add(r);
                    } else {
                        // The contact id becomes a probe recipient that is matched against
                        // recipList. An individual entry (corg 0) matches only an individual probe
                        // with the same contact id; a group entry matches through
                        // equalsIgnoreName.
                        EnterpriseRecipient temp
                                = enContactHelper.translateStringToEnRecip(contId,eid);

                        //compare fakeRecip to get corresponding enterprise recipient
                        // from recipientList
                        for(EnterpriseRecipient rr : recipList){
                            if(rr.getCorg() == 0){
                                if(temp.getCorg() != 0) continue;
                                if(temp.getContactDuo().getContactId().equals(rr.getContactDuo().getContactId())){
                                    ep = rr;
                                    break;
                                }
                            } else {
                                if(rr.equalsIgnoreName(temp)){
                                    ep = rr;
                                    break;
                                }
                            }
                        }

                        // When no recipient matches, a placeholder from getFakeRecip is used so
                        // the voter is still listed for the option.
                        if(ep == null){
                            TalkSGUtil.w("EnPollInfoHandler: Associated EntepriseRecipient is NULL " +
                                    "for " + temp.getContactId());
                            ep = TalkSGUtil.getFakeRecip(eid);
                        }

                        // The matched or placeholder recipient is cached under the contact id, so
                        // later options skip the lookup.
                        memorizeMap.put(contId, ep);
                        EnterpriseResponder r = EnterpriseResponder.responderFromRecipient(ep);
                        r.setVoteSize(voteSize);
                        responderList2.add(r);
                    }
                }

                // getting option from database.
                List<EnVoteOption> lll = enVoteHelper.findVoteOptionByVoteIdAndOptionId(refId, optionId);
                EnVoteOption enVoteOption = null;
                if(lll == null || lll.size() == 0){
                    enVoteOption = new EnVoteOption();
                    enVoteOption.setOptionId(optionId);
                    enVoteOption.setVoteId(refId);
                    needRefresh = true;
                } else {
                    enVoteOption = lll.get(0);
                    // An existing option is compared on order, text, unique count, responders and
                    // url, and only while no earlier difference has been found.
                    if(!needRefresh){
                        if(!(order == enVoteOption.getOrder()) ||
                                !(TalkSGUtil.isEqualTwoString(optionName, enVoteOption.getText()))
                                || !(individualCount == enVoteOption.getUniqueIndividualCount())
                                || !TalkSGUtil.isEqualTwoList(
                                responderList2,
                                enVoteOption.getResponders())
                                || !TalkSGUtil.isEqualTwoString(url, enVoteOption.getUrl())
                                ){
                            needRefresh = true;
                        }
                    }
                }



                enVoteOption.setOrder(order);
                enVoteOption.setText(optionName);
                // A null count stores 0; every id in optionsList was given a map entry above, so
                // this is a fallback.
                enVoteOption.setUniqueIndividualCount(individualCount == null ? 0 : individualCount);
                enVoteOption.setResponders(responderList2);
                enVoteOption.setUrl(url);

                // Each incoming option is saved whether or not it changed.
                enVoteHelper.createOrUpdateVoteOption(enVoteOption);
            }

            // check whether any stored option is missing from the latest option list.
            List<EnVoteOption> enVoteOptionList = enVoteHelper.getVoteOptionsByVoteId(refId);
            // Stored options missing from the latest option list count as deleted. Deletion is by
            // this vote and the option id, and any deletion forces a refresh.
            for(int i=0; i < enVoteOptionList.size(); i++){
                String optionId = enVoteOptionList.get(i).getOptionId();
                boolean uporDel = false;
                // Linear scan of the incoming ids; uporDel becomes true when the stored id is
                // still among them.
                for(int ji = 0; ji < optionsList.length; ji++){
                    if(optionsList[ji].equals(optionId)){
                        uporDel = true;
                    }
                }

                // not found this option in latest option list -- means deleted.
                if(!uporDel){
                    enVoteHelper.deleteVoteOptionByOptionId(refId, optionId);
                    needRefresh = true;
                }
            }

            //Convert myChoices = (o2,o3) to arrayList
            if(mychoice != null){
                String[] mychoiceArray = mychoice.split(",");
                ArrayList<String> mychoiceList = new ArrayList<>();
                for(String s : mychoiceArray){
                    mychoiceList.add(s);
                }

                if(!needRefresh){
                    if(enVoteThread.getMyChoices() == null ||
                            !(mychoiceList.size() == enVoteThread.getMyChoices().size() &&
                            enVoteThread.getMyChoices().containsAll(mychoiceList))
                            ){
                        needRefresh = true;
                    }
                }

                enVoteThread.setMyChoices(mychoiceList);
            } else {
                // With no mychoice in the reply, a stored null or non-empty choice list counts as
                // a change, and the choices are reset to an empty list.
                if(!needRefresh){
                    if(enVoteThread.getMyChoices() == null ||
                            enVoteThread.getMyChoices().size() != 0){
                        needRefresh = true;
                    }
                }
                enVoteThread.setMyChoices(new ArrayList<String>());
            }

            // addopt and browse_recip become booleans through getBoolFromString and are compared
            // with the stored flags before being overwritten.
            boolean voteAddO = TalkSGUtil.getBoolFromString(addOptions);
            if(!needRefresh){
                if(enVoteThread.isAddOptionsAllowed() != voteAddO){
                    needRefresh = true;
                }
            }
            enVoteThread.setAddOptionsAllowed(voteAddO);

            boolean bBrowse = TalkSGUtil.getBoolFromString(browseRecip);
            if(!needRefresh){
                if(enVoteThread.isBrowseRecipAllowed() != bBrowse){
                    needRefresh = true;
                }
            }
            enVoteThread.setBrowseRecipAllowed(bBrowse);

            // lastUpdated takes the server's cur_time rather than the device clock. The vote
            // thread is written only on a refresh, while the conversation thread below is written
            // every time this block runs.
            if(needRefresh){
                enVoteThread.setLastUpdated(DateUtil.getDateFromMillis(curTime));
                enVoteHelper.createOrUpdateVoteThread(enVoteThread);
            }
            enConversationHelper.createOrUpdateThread(enConvThread);

            if(needRefresh){
                // Subscribers to the posted list receive a single token carrying refId, main type
                // VOTE and the single sub type ENTERPRISE_VOTE.
                List<UnackToken> list = new ArrayList<>();
                //update to un-ack token into bus
                UnackToken token = new UnackToken();
                token.setRefId(refId);
                token.setMain(UnackToken.VOTE);
                Set<Integer> subTokens = new HashSet<>();
                subTokens.add(UnackToken.ENTERPRISE_VOTE);
                token.setSub(subTokens);

                list.add(token);
                EventBus.getDefault().post(list);
            }

        }

    }

    /**
     * Builds one responder per key of recip, each tagged with namespace nsId. A key without g_role
     * is an individual (corg 0) whose key and name form the contact and whose one role is its role
     * set. A key with g_role is a group (corg 1): g_role is split on ";" so "a;b" gives {a, b},
     * and the filter id and an optional size are added. Returns null when recipObj is null.
     */
    private ArrayList<EnterpriseResponder> readEnResponderFromBson(BSONObject recipObj, String nsId){
        if(recipObj == null) return null;
        Set<String> set = recipObj.keySet();
        ArrayList<EnterpriseResponder> temp = new ArrayList<>(set.size());

        for(String key: set){
            BSONObject obj = (BSONObject)recipObj.get(key);
            String rqName = (String)obj.get("name");
            String role = (String)obj.get("role");
            String pRole = (String)obj.get("g_role");

            HashSet<String> sets = new HashSet<>();
            EnterpriseResponder er = new EnterpriseResponder();
            er.setEnNsId(nsId);

            if(pRole == null){
                er.setCorg(0);
                er.setContactDuo(new EnterpriseContactDuo(key, rqName));
                sets.add(role);
                er.setRoles(sets);
            } else {
                er.setCorg(1);
                Integer size = (Integer)obj.get("size");
                StringTokenizer sss = new StringTokenizer(pRole, ";");
                while(sss.hasMoreTokens()){
                    sets.add(sss.nextToken());
                }
                er.setRoles(sets);
                er.setFilterId((String)obj.get("filter"));
                EnterpriseGroupDuo gd = new EnterpriseGroupDuo(key, rqName);
                if(size != null) gd.setSize(size);
                er.setGroupDuo(gd);
            }
            temp.add(er);
        }
        return temp;
    }

}
