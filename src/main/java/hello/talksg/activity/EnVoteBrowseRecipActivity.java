/*
 * Shows the recipients tied to one vote option in a list, titled with the group name and headed by
 * the option text. Once the views are bound, it shows a loading dialog, builds a handler, and
 * passes the handler together with the option id and group string to a loading task. The handler's
 * callbacks close the dialog and, on success, push the recipient list into the adapter. The
 * refresh menu item repeats the same load with the same handler.
 */
package hello.talksg.activity;

import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnBrowseRecipItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnBrowseRecipHandler;
import hello.talksg.activity.task.EnVoteBrowseRecipLoadingTask;
import hello.talksg.activity.task.EnVoteBrowseRecipLoadingTask_;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.en_vote_browse_recip)
public class EnVoteBrowseRecipActivity
    extends BaseSherlockActivity
{

    /**
     * Extra keys the caller must use to pass the option text, option id, group string and group
     * name.
     */
    public final static String BUNDLE_KEY_OPTION_TEXT = "option_text";
    public final static String BUNDLE_KEY_ID_FOR_OPTION = "id_for_option";
    public final static String BUNDLE_KEY_GROUP_STRING = "group_string";
    public final static String BUNDLE_KEY_GROUP_NAME = "group_name";

    @ViewById(R.id.tv_en_vote_browse_recip_option)
    protected TextView tvOption;
    @ViewById(R.id.lv_en_vote_browse_recip)
    protected ListView lvBrowseRecip;

    protected EnBrowseRecipItemAdapter groupAdapter;
    @Extra(BUNDLE_KEY_OPTION_TEXT)
    protected String optionText;
    /**
     * Defaults to -1, so a launch without this extra is stopped by the check in initViews.
     */
    @Extra(BUNDLE_KEY_ID_FOR_OPTION)
    protected Long idForOption = -1L;
    @Extra(BUNDLE_KEY_GROUP_STRING)
    protected String groupString;
    @Extra(BUNDLE_KEY_GROUP_NAME)
    protected String groupName;

    private EnBrowseRecipHandler enBrowseRecipHandler;

    /**
     * A negative id skips the whole setup: no dialog, no handler and no load.
     */
    @AfterViews
    protected void initViews() {
        TalkSGUtil.i("EnVoteBrowseRecip, optionId = " + idForOption);
        if(idForOption < 0) {
            return;
        }
        initUIElements();
        initHandler();

        // The handler is set before doInBackground so the task's callbacks have a target.
        EnVoteBrowseRecipLoadingTask browseRecipLoadingTask = EnVoteBrowseRecipLoadingTask_.getInstance_(EnVoteBrowseRecipActivity.this);
        browseRecipLoadingTask.setBrowseRecipHandler(enBrowseRecipHandler);
        browseRecipLoadingTask.doInBackground(idForOption, groupString);
    }

    private void initUIElements() {
        tvOption.setText(optionText);
        getSupportActionBar().setTitle(groupName);
        TalkSGUtil.showPd(EnVoteBrowseRecipActivity.this, "", "Loading ...");
    }

    private void initHandler() {
        // Both callbacks dismiss the dialog opened in initUIElements or refresh. A failure leaves
        // the list as it was.
        enBrowseRecipHandler = new EnBrowseRecipHandler(EnVoteBrowseRecipActivity.this, new HashMap()) {
            @Override
            public void onPostExecute() {
                TalkSGUtil.dismissDialog();
                updateUI(getEnRecipList());
            }

            @Override
            public void myHandleFailMessage(Message msg, boolean toCloseActivity) {
                TalkSGUtil.dismissDialog();
            }
        };
    }

    /**
     * A null list is ignored and the old rows stay. The adapter is created once and later only
     * given new data, so a refresh reuses it.
     */
    @UiThread
    protected void updateUI(List<EnterpriseRecipient> recipList) {
        if(recipList == null)
            return;

        if(groupAdapter == null) {
            groupAdapter = new EnBrowseRecipItemAdapter(EnVoteBrowseRecipActivity.this, recipList);
        } else {
            groupAdapter.setData(recipList);
        }
        lvBrowseRecip.setAdapter(groupAdapter);
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.browse_recip_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mi_refresh:
                refresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        // The handler is null when initViews returned early for a negative option id, so refresh
        // does nothing in that case.
        if(enBrowseRecipHandler == null) {
            return;
        }
        TalkSGUtil.showPd(EnVoteBrowseRecipActivity.this, "", "Loading ...");
        EnVoteBrowseRecipLoadingTask browseRecipLoadingTask = EnVoteBrowseRecipLoadingTask_.getInstance_(EnVoteBrowseRecipActivity.this);
        browseRecipLoadingTask.setBrowseRecipHandler(enBrowseRecipHandler);
        browseRecipLoadingTask.doInBackground(idForOption, groupString);
    }
}
