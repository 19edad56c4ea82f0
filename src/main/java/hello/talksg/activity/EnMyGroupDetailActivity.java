/*
 * Shows one saved group: loads it by alias id, shows its name and members, and lets the user send
 * to, rename, delete or add members to it. Each action runs EnMyGroupsLoadingTask_ with a Task
 * value, and replies come back through a UiCallBack or a Handler. enAliasDuo holds the loaded
 * group and stays null until the first load returns, so every action that needs it checks for null
 * first. Member display uses enMyGroupMemberList, the adapter and lvMembers from the parent class.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import hello.talksg.R;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.task.EnMyGroupsLoadingTask;
import hello.talksg.activity.task.EnMyGroupsLoadingTask_;
import hello.talksg.activity.task.FavouriteContactsLoadingTask;
import hello.talksg.activity.task.FavouriteContactsLoadingTask_;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.en_my_group_main_layout)
public class EnMyGroupDetailActivity extends AbstractEnMyGroupActivity{

    /**
     * Group currently shown; null until the load callback reaches updateUI, and replaced when a
     * member update succeeds.
     */
    private EnterpriseAliasDuo enAliasDuo;

    @AfterInject
    void afterInject(){
        TalkSGUtil.d("EnMyGroupDetailActivity, afterInject()");
        super.init(false);
    }

    @AfterViews
    void afterViews() {
        super.initViews();
        // Loading starts only after the views are bound, since the result is written straight into
        // tvName and lvMembers.
        loadEnMyGroupData();
        llMemberSection.setVisibility(View.VISIBLE);
    }

    private void loadEnMyGroupData(){
        EnMyGroupsLoadingTask_ task = EnMyGroupsLoadingTask_.getInstance_(context);
        task.setTask(EnMyGroupsLoadingTask.Task.LOAD_BY_ID);
        // enAliasId comes from the launch extras; enAliasDuo is null on the first load and is the
        // current group on reloads after a member deletion.
        task.setEnAliasId(enAliasId);
        task.setEnAliasDuo(enAliasDuo);
        task.doInBackground(new UiCallBack<List<EnterpriseAliasDuo>>(){
            @Override
            public void runOnUiThread(List<EnterpriseAliasDuo> resultList){
                // A null result leaves the screen unchanged; otherwise only the first element is
                // used, so the task is expected to return at least one group for the id.
                if (resultList == null)
                    return;

                EnterpriseAliasDuo enAliasDuo = resultList.get(0);
                updateUI(enAliasDuo);
            }
        });
    }

    @UiThread
    protected void updateUI(EnterpriseAliasDuo enAliasDuo){
        this.enAliasDuo = enAliasDuo;
        // Later actions such as sending and adding members read this group and its member list.
        enMyGroupMemberList = enAliasDuo.getEnMembers();

        tvName.setText(enAliasDuo.getName());
        enMyGroupMemberAdapter.setData(enMyGroupMemberList);
        enMyGroupMemberAdapter.notifyDataSetChanged();
        // Height is recomputed after the adapter is notified, so it follows the new member count.
        ScrollDisabledListView.updateListViewHeight(lvMembers);
    }

    @Override
    View initFooterView(){
        // Passing llFooterLayout with attachToRoot false gives the footer layout params from that
        // parent without adding it; the caller places the returned view.
        View footerView = inflater.inflate(R.layout.en_my_group_edit_footer_layout, llFooterLayout, false);
        Button btnAdd = (Button) footerView.findViewById(R.id.btn_en_my_group_add_member);
        btnAdd.setOnClickListener(getAddMemberHandler());

        Button btnSend = (Button) footerView.findViewById(R.id.btn_en_my_group_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the first load finishes do nothing.
                if (enAliasDuo == null)
                    return;
                // Recipients are collected in member order; the list is final so the dialog
                // listener below can reuse it.
                final ArrayList enRecipList = new ArrayList();
                List<EnterpriseFavouriteRecipientDuo> members = enAliasDuo.getEnMembers();
                for (EnterpriseFavouriteRecipientDuo member : members) {
                    enRecipList.add(member.getEnRecipient());
                }

                // With no pending shared text or image the compose screen opens at once; otherwise
                // the user first confirms sharing with this group, and Cancel only closes the
                // dialog.
                if(TalkSGCommonConstants.sharedText == null && TalkSGCommonConstants.sharedImage == null) {

                    Intent intent = EnComposeNewMessageActivity_.intent(context).selectedEnRecips(enRecipList).get();
                    context.startActivity(intent);
                } else{
                    alertDialog = new AlertDialog.Builder(context)
                            .setMessage("Share with " + "\"" + enAliasDuo.getName() + "\" ?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = EnComposeNewMessageActivity_.intent(context).selectedEnRecips(enRecipList).get();
                                    context.startActivity(intent);
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                }
            }
        });

        Button btnDelete = (Button) footerView.findViewById(R.id.btn_en_my_group_delete);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (enAliasDuo == null)
                    return;
                EnMyGroupsLoadingTask_ task = EnMyGroupsLoadingTask_.getInstance_(context);
                task.setTask(EnMyGroupsLoadingTask.Task.DELETE);
                // The Handler is built on the click's thread, the UI thread, so its callback may
                // finish the activity; any reply, whatever its content, ends the screen with
                // RESULT_OK.
                task.setHandler(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                        return true;
                    }
                }));
                task.setEnAliasDuo(enAliasDuo);
                task.doInBackground();
            }
        });

        return footerView;
    }

    @Override
    Handler createEnFavRecipDeleteHandler(){
        // A static handler holding only a weak reference, so a pending delete reply does not keep
        // this activity alive.
        return new DeleteRecipientHandler(this);
    }

    public void changeMyGroupName(final String newName){
        if (enAliasDuo == null)
            return;
        // The name is changed on the group before the update runs and the old one is kept for
        // rollback; renaming "Team" to "Sales" and getting result false sets it back to "Team" and
        // leaves tvName unchanged.
        final String oldName = enAliasDuo.getName();
        enAliasDuo.setName(newName);

        EnMyGroupsLoadingTask_ task = EnMyGroupsLoadingTask_.getInstance_(context);
        task.setTask(EnMyGroupsLoadingTask.Task.UPDATE);
        task.setEnAliasDuo(enAliasDuo);
        task.setHandler(new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // getBoolean returns false when the key is missing, so a reply
                                // without "result" counts as a failure.
                                boolean isUpdated = msg.getData().getBoolean("result");
                                if (isUpdated) {
                                    tvName.setText(newName);
                                } else {
                                    enAliasDuo.setName(oldName);
                                    alertDialog = TalkSGUtil.showMessageDialog(context, "My Group Update failed", "Cannot update the my group name.");
                                }
                                return true;
                            }
                        }));
        task.doInBackground();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 20005 is handled here; other codes are ignored.
        if (requestCode == 20005){
            if(resultCode == Activity.RESULT_OK && enAliasDuo != null){
                // This copy is taken before the helper runs; the failure branch restores it into
                // the same list object, so the adapter keeps its reference while the contents go
                // back to the old members.
                final List<EnterpriseFavouriteRecipientDuo> oldMembers = new ArrayList<>(enMyGroupMemberList);
                TalkSGUtil.addEnMyGroupMember(enMyGroupMemberList);
                enAliasDuo.setEnMembers(enMyGroupMemberList);
                EnMyGroupsLoadingTask_ task = EnMyGroupsLoadingTask_.getInstance_(context);
                task.setTask(EnMyGroupsLoadingTask.Task.UPDATE_MEMBER);
                task.setEnAliasDuo(enAliasDuo);
                task.setHandler(new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        // A non-null group replaces both enAliasDuo and the member
                                        // list; null means the update failed.
                                        EnterpriseAliasDuo result = msg.getData().getParcelable("result");
                                        if (result != null) {
                                            enAliasDuo = result;
                                            enMyGroupMemberList = enAliasDuo.getEnMembers();
                                            enMyGroupMemberAdapter.setData(enMyGroupMemberList);
                                            enMyGroupMemberAdapter.notifyDataSetChanged();
                                            ScrollDisabledListView.updateListViewHeight(lvMembers);
                                        } else {
                                            enMyGroupMemberList.clear();
                                            enMyGroupMemberList.addAll(oldMembers);
                                            enMyGroupMemberAdapter.notifyDataSetChanged();
                                            alertDialog = TalkSGUtil.showMessageDialog(context, "My Group Update failed", "Cannot update the my group member list.");
                                        }
                                        return true;
                                    }
                                }));
                task.doInBackground();
            } else {
                TalkSGUtil.i("EnRecipientCollectionSingleton.getInstance().clear()");
                // A cancelled pick, or a result arriving before any group is loaded, only clears
                // the shared recipient collection.
                EnRecipientCollectionSingleton.getInstance().clear();
            }
        }
    }

    static class DeleteRecipientHandler extends Handler {
        WeakReference<EnMyGroupDetailActivity> weakReference;

        DeleteRecipientHandler(EnMyGroupDetailActivity context) {
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference is cleared once the activity is collected; a missing or finishing
            // activity makes the message a no-op.
            final EnMyGroupDetailActivity activity = weakReference.get();

            if (activity != null && !activity.isFinishing()){

                final EnterpriseFavouriteRecipientDuo selectedEnFavRecip = msg.getData().getParcelable("selected_en_fav_recip");

                FavouriteContactsLoadingTask_ task = FavouriteContactsLoadingTask_.getInstance_(activity);
                task.setTask(FavouriteContactsLoadingTask.Task.DELETE);
                task.setHandler(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // After the recipient is deleted the whole group is reloaded, so the
                        // member list comes from the task rather than being edited locally.
                        activity.loadEnMyGroupData();
                        return true;
                    }
                }));
                task.setEnFavRecipDuo(selectedEnFavRecip);
                task.doInBackground();
            }
        }
    };

}
