/*
 * Runs enterprise group alias operations off the UI thread. The no-argument doInBackground
 * performs the operation chosen by task, using enAliasDuo or enAliasId as input, and sends the
 * outcome to handler in a Bundle under the key "result". The callback overload only loads groups
 * and passes a list to showResult on the UI thread. Callers set task and the inputs, and also
 * handler for the first form, before starting.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class EnMyGroupsLoadingTask extends BaseTask<List<EnterpriseAliasDuo>, String> {

    @Bean
    protected EnContactHelper enContactHelper;

    /**
     * Chooses the operation; it must be non-null before doProcess switches on it.
     */
    private Task task;

    private EnterpriseAliasDuo enAliasDuo;

    private String enAliasId;

    private Context context;

    private Handler handler;

    public EnMyGroupsLoadingTask(Context context){
        this.context = context;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public EnterpriseAliasDuo getEnAliasDuo() {
        return enAliasDuo;
    }

    public void setEnAliasDuo(EnterpriseAliasDuo enAliasDuo) {
        this.enAliasDuo = enAliasDuo;
    }

    public String getEnAliasId() {
        return enAliasId;
    }

    public void setEnAliasId(String enAliasId) {
        this.enAliasId = enAliasId;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Stores the result by type: a single alias (LOAD_BY_ID, UPDATE_MEMBER) as a Parcelable, a
     * list (LOAD) copied into an ArrayList, and the outcome of create, update or delete as a
     * boolean. Example: a successful DELETE stores true. A null result, such as an unknown id,
     * leaves the bundle empty.
     */
    @Background
    @Override
    public void doInBackground() {
        TalkSGUtil.d("...EnMyGroupsLoadingTask started...");
        super.doInBackground();

        Object result =  doProcess();
        Bundle bundle = new Bundle();
        if(result instanceof EnterpriseAliasDuo){
            bundle.putParcelable("result", (EnterpriseAliasDuo)result);
        }else if(result instanceof List){
            bundle.putParcelableArrayList("result", new ArrayList<EnterpriseAliasDuo>((List<EnterpriseAliasDuo>)result));
        }else if(result != null){
            bundle.putBoolean("result", (Boolean)result);
        }

        Message msg = new Message();
        msg.setData(bundle);
        // handler must be set; the message is sent even when the bundle is empty.
        handler.sendMessage(msg);
    }

    /**
     * Only LOAD_BY_ID is treated separately: its alias is wrapped in a one-element list, and the
     * result stays null if none is found. Every other task value loads the full list.
     */
    @Background
    @Override
    public void doInBackground(UiCallBack<List<EnterpriseAliasDuo>> uiCallBack) {
        TalkSGUtil.d("...EnMyGroupsLoadingTask started...");
        super.doInBackground(uiCallBack);

        List<EnterpriseAliasDuo> result = null;
        if(task == Task.LOAD_BY_ID){
            EnterpriseAliasDuo duo = loadEnAliasDuoById();
            if(duo != null){
                result = new ArrayList<>(1);
                result.add(duo);
            }
        }else{
            result =  loadEnAliasDuos();
        }

        showResult(result);
    }

    /**
     * Returns an EnterpriseAliasDuo, a List, a Boolean or null, which are the types the
     * no-argument doInBackground checks for.
     */
    private Object doProcess(){
        switch (task){
            case CREATE:
                return createEnterpriseAlias();
            case CREATE_FROM_CONVERSATION:
                return createEnAliasFromConversation();
            case UPDATE:
                return updateEnterpriseAlias();
            case UPDATE_MEMBER:
                return updateEnterpriseAliasMember();
            case DELETE:
                return deleteEnterpriseAlias();
            case LOAD:
                return loadEnAliasDuos();
            case LOAD_BY_ID:
                return loadEnAliasDuoById();


        }
        return null;
    }


    private EnterpriseAliasDuo loadEnAliasDuoById(){
       return enContactHelper.getEnAliasDuoById(this.enAliasId);
    }

    /**
     * Loads the groups of the namespace that TsCacheHelper reports as current.
     */
    private List<EnterpriseAliasDuo> loadEnAliasDuos(){
       return enContactHelper.getEnAliasDuos(TsCacheHelper_.getInstance_(context).getCurrentNs(false).getNsId());
    }

    private boolean createEnterpriseAlias(){
        return enContactHelper.createEnterpriseAlias(this.enAliasDuo);
    }

    /**
     * Creates the group only when enAliasDuo has at least one member; with no members it returns
     * false and does not call the helper.
     */
    private boolean createEnAliasFromConversation(){
        enAliasDuo.getEnNsId();
        new ArrayList<>(enAliasDuo.getEnMembers());
        TalkSGUtil.i("createEnAliasFromConversation-->>: "+enAliasDuo.getEnMembers());

        if(enAliasDuo.getEnMembers().size()>0)return createEnterpriseAlias();
        return false;
    }

    private boolean updateEnterpriseAlias(){
        return enContactHelper.updateEnterpriseAlias(this.enAliasDuo);
    }

    private EnterpriseAliasDuo updateEnterpriseAliasMember(){
        return enContactHelper.updateEnterpriseAliasMember(this.enAliasDuo);
    }

    /**
     * Converts the alias id with Long.valueOf before deleting.
     */
    private boolean deleteEnterpriseAlias(){
        return enContactHelper.deleteEnterpriseAlias(Long.valueOf(this.enAliasDuo.getId()));
    }

    /**
     * Marked for the UI thread; the subclass posts it there.
     */
    @UiThread
    @Override
    public void showResult(List<EnterpriseAliasDuo> result) {
        super.showResult(result);
    }

    /**
     * The operations doProcess can run; doInBackground(UiCallBack) distinguishes only LOAD_BY_ID
     * from the rest.
     */
    public static enum Task{
        LOAD_BY_ID,
        LOAD,
        CREATE,
        CREATE_FROM_CONVERSATION,
        UPDATE,
        UPDATE_MEMBER,
        DELETE,
    }
}
