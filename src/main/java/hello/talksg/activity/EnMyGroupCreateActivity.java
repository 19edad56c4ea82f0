/*
 * Screen for creating an enterprise group, built on AbstractEnMyGroupActivity; it calls init(true)
 * after injection and the parent's view setup after the layout. The footer has buttons to add
 * members and to save. Saving checks that there is a name and at least one member, then passes an
 * EnterpriseAliasDuo to EnMyGroupsLoadingTask_ in CREATE mode; that task's handler closes the
 * screen with RESULT_OK. Members picked elsewhere come back through request code 20005 and are
 * merged into the list, and deleting a favourite recipient removes it from the adapter.
 */
package hello.talksg.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import hello.talksg.R;
import hello.talksg.activity.task.EnMyGroupsLoadingTask;
import hello.talksg.activity.task.EnMyGroupsLoadingTask_;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Enterprise group creation screen
 */
@EActivity(R.layout.en_my_group_main_layout)
public class EnMyGroupCreateActivity
        extends AbstractEnMyGroupActivity {

    @AfterInject
    void afterInject() {
        TalkSGUtil.d("EnMyGroupCreateActivity, afterInject()");
        super.init(true);
    }

    @AfterViews
    void afterViews() {
        super.initViews();
    }

    View initFooterView() {
        View footerView = inflater.inflate(R.layout.en_my_group_create_footer_layout,
                llFooterLayout, false);
        Button addMembersButton = ((Button) footerView.findViewById(R.id.btn_en_my_group_add_member));
        // The add-member listener comes from the parent class; its picks come back in
        // onActivityResult.
        addMembersButton.setOnClickListener(getAddMemberHandler());

        // Setup Save button
        final Button saveButton = ((Button) footerView.findViewById(R.id.btn_en_my_group_save));
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Problems are collected first, so a missing name and an empty member list are
                // reported together in one dialog.
                List<String> message = new ArrayList<String>();
                if (tvName.getText() == null
                        || tvName.getText().toString().isEmpty()) {
                    message.add("Please add an group name.");
                }

                if (enMyGroupMemberAdapter.getCount() == 0) {
                    message.add("Please add at least one member.");
                }

                if (message.size() > 0) {
                    alertDialog = TalkSGUtil.showMessageDialog(context,
                            "Cannot Save Group", message.toArray(new String[2]));
                    return;
                }

                // The group is built from the name text, enNsId and the adapter's current member
                // list.
                EnterpriseAliasDuo enAlias = new EnterpriseAliasDuo(tvName.getText().toString(), enNsId, enMyGroupMemberAdapter.getData());
                EnMyGroupsLoadingTask_ saveTask = EnMyGroupsLoadingTask_.getInstance_(context);
                saveTask.setTask(EnMyGroupsLoadingTask.Task.CREATE);
                // The handler ignores the message contents: any message sets RESULT_OK with an
                // empty Intent and finishes the screen.
                saveTask.setHandler(new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        // Update return data
                        Intent data = new Intent();
                        activity.setResult(RESULT_OK, data);
                        activity.finish();
                    }
                });
                saveTask.setEnAliasDuo(enAlias);
                saveTask.doInBackground();
            }
        });
        return footerView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 20005 is handled. On RESULT_OK the member list is updated and redrawn;
        // on any other result the shared selection in EnRecipientCollectionSingleton is cleared.
        if (requestCode == 20005) {
            if (resultCode == RESULT_OK) {
                // Adding members
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The steps run in order: the list is extended first, role counts are
                        // computed from it, the adapter then gets the same list, and the list view
                        // height is recomputed after notifyDataSetChanged so it matches the new
                        // row count.
                        TalkSGUtil.addEnMyGroupMember(enMyGroupMemberList);
                        updateRoleCountInfo(enMyGroupMemberList);
                        llMemberSection.setVisibility(View.VISIBLE);
                        enMyGroupMemberAdapter.setData(enMyGroupMemberList);
                        enMyGroupMemberAdapter.notifyDataSetChanged();
                        ScrollDisabledListView.updateListViewHeight(lvMembers);
                    }
                });
            } else {
                TalkSGUtil.i("EnRecipientCollectionSingleton.getInstance().clear()");
                EnRecipientCollectionSingleton.getInstance().clear();
            }
        }
    }

    @Override
    Handler createEnFavRecipDeleteHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removal works only if the parcelled recipient equals an entry in the
                        // adapter's list; if nothing matches, the list stays the same but is still
                        // refreshed and resized.
                        EnterpriseFavouriteRecipientDuo selectedEnFavRecip = msg.getData().getParcelable(
                                "selected_en_fav_recip");
                        enMyGroupMemberAdapter.getData().remove(selectedEnFavRecip);
                        enMyGroupMemberAdapter.notifyDataSetChanged();
                        ScrollDisabledListView.updateListViewHeight(lvMembers);
                    }
                });
            }
        };
    }
}
