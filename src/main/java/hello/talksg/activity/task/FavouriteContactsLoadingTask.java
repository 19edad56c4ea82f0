/*
 * Runs one create, update, delete or load operation on enterprise favourite recipients through
 * enContactHelper away from the UI thread. A caller sets task, handler and the inputs that task
 * reads (both recipient sets for CREATE, enFavRecipDuo for UPDATE and DELETE) and then calls
 * doInBackground(). That method dispatches through doProcess and sends the outcome to the handler
 * in a Bundle. The overload taking a UiCallBack ignores task, loads the favourites for the current
 * namespace and hands the list to showResult.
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
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class FavouriteContactsLoadingTask extends BaseTask<List<EnterpriseFavouriteRecipientDuo>, String> {

    /**
     * Kept for looking up the current namespace in loadEnFavouriteRecipients.
     */
    private Context context;

    public FavouriteContactsLoadingTask(Context context) {
        this.context = context;
    }

    /**
     * Selects the branch doProcess runs; only doInBackground() without a callback reads it.
     */
    public enum Task {
        LOAD,
        CREATE,
        UPDATE,
        DELETE
    }

    @Bean
    protected EnContactHelper enContactHelper;

    private Task task;
    private EnterpriseFavouriteRecipientDuo enFavRecipDuo;
    private Handler handler;
    private Set<EnterpriseContactDuo> enContactSets;
    private Set<EnterpriseGroupDuo> enGroupSets;

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public EnterpriseFavouriteRecipientDuo getEnFavRecipDuo() {
        return enFavRecipDuo;
    }

    public void setEnFavRecipDuo(EnterpriseFavouriteRecipientDuo enFavRecipDuo) {
        this.enFavRecipDuo = enFavRecipDuo;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Set<EnterpriseContactDuo> getEnContactSets() {
        return enContactSets;
    }

    public void setEnContactSets(Set<EnterpriseContactDuo> enContactSets) {
        this.enContactSets = enContactSets;
    }

    public Set<EnterpriseGroupDuo> getEnGroupSets() {
        return enGroupSets;
    }

    public void setEnGroupSets(Set<EnterpriseGroupDuo> enGroupSets) {
        this.enGroupSets = enGroupSets;
    }

    @Override
    @Background
    public void doInBackground() {
        TalkSGUtil.d("...FavouriteContactsLoadingTask started...");
        super.doInBackground();
        Object obj = doProcess();
        // A CREATE result carries the names that failed to be created; a Boolean result is a success flag
        Bundle bundle = new Bundle();
        // The cast holds because createEnFavouriteRecipient returns an ArrayList; a LOAD result is
        // a List, not a Boolean, so it adds nothing and the message carries an empty bundle.
        if (task == Task.CREATE) {
            bundle.putStringArrayList("failList", (ArrayList<String>) obj);
        } else if (obj instanceof Boolean) {
            bundle.putBoolean("result", (Boolean) obj);
        }
        Message msg = new Message();
        msg.setData(bundle);

        // handler must be set before this runs, otherwise the send throws NullPointerException on
        // the worker thread.
        handler.sendMessage(msg);
    }

    @Override
    @Background
    public void doInBackground(UiCallBack<List<EnterpriseFavouriteRecipientDuo>> uiCallBack) {
        super.doInBackground(uiCallBack);
        // Always loads, whatever task holds.
        showResult(loadEnFavouriteRecipients());
    }

    private Object doProcess() {

        // A null task makes this switch throw NullPointerException, so setTask must be called
        // first.
        switch (task) {
            case CREATE:
                return createEnFavouriteRecipient();
            case UPDATE:
                return updateEnFavouriteRecipient();
            case DELETE:
                return deleteEnFavouriteRecipient();
            case LOAD:
                return loadEnFavouriteRecipients();
            default:
                break;

        }

        return null;
    }

    private List<EnterpriseFavouriteRecipientDuo> loadEnFavouriteRecipients() {
        // The namespace id comes from the cached current namespace, so the list belongs to
        // whichever namespace is current when this runs.
        return enContactHelper.getEnFavouriteRecipientDuos(null, TsCacheHelper_.getInstance_(context).getCurrentNs(false).getNsId());
    }

    private List<String> createEnFavouriteRecipient() {
        // Capacity is the worst case where every entry fails, e.g. 3 contacts and 2 groups give
        // room for 5 names; both sets must be non-null or this throws.
        List<String> failRecipient = new ArrayList<String>(enContactSets.size() + enGroupSets.size());
        EnterpriseRecipient enRecipient = null;
        for (EnterpriseContactDuo enContactDuo : enContactSets) {
            // A new recipient per entry keeps each favourite wrapping its own object.
            enRecipient = new EnterpriseRecipient();
            enRecipient.setEnNsId(EnRecipientCollectionSingleton.getInstance().getEnNsId());
            enRecipient.setContactDuo(enContactDuo);
            // Contacts are marked with corg 0 and groups with 1.
            enRecipient.setCorg(0);

            // A failed create only records the name and the loop goes on, so one failure does not
            // stop the rest.
            if (!enContactHelper.createEnFavouriteRecipient(new EnterpriseFavouriteRecipientDuo(enRecipient)))
                failRecipient.add(enRecipient.getName());
        }

        for (EnterpriseGroupDuo enGroupDuo : enGroupSets) {
            enRecipient = new EnterpriseRecipient();
            enRecipient.setEnNsId(EnRecipientCollectionSingleton.getInstance().getEnNsId());
            enRecipient.setGroupDuo(enGroupDuo);
            // Group recipients also carry the roles currently held in the singleton.
            enRecipient.getRoles().addAll(EnRecipientCollectionSingleton.getInstance().getRoles());
            enRecipient.setCorg(1);

            if (!enContactHelper.createEnFavouriteRecipient(new EnterpriseFavouriteRecipientDuo(enRecipient)))
                failRecipient.add(enRecipient.getName());
        }
        TalkSGUtil.i("enContactSets.size=" +  enContactSets.size() + "enGroupSets.size=" + enGroupSets.size());
        return failRecipient;
    }

    private boolean updateEnFavouriteRecipient() {
        return enContactHelper.updateEnFavouriteRecipient(enFavRecipDuo);
    }

    private boolean deleteEnFavouriteRecipient() {
        // The stored id is a string; a non-numeric or null id throws NumberFormatException here
        // before any delete is attempted.
        return enContactHelper.deleteEnFavouriteRecipient(Long.parseLong(enFavRecipDuo.getId()));
    }

    /**
     * Overridden so the UI-thread annotation applies; the body only passes the list on.
     */
    @Override
    @UiThread
    public void showResult(List<EnterpriseFavouriteRecipientDuo> result) {
        super.showResult(result);
    }
}
