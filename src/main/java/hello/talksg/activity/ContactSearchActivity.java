/*
 * Searches the enterprise directory and lets the user tick contacts and groups as message
 * recipients. Submitting a query in the action-bar SearchView queues an EnSearchDirMessage with
 * MessagingEngine_. When its EnSearchDirHandler finishes, its result list replaces the
 * SearchAdapter's data. The adapter shows contacts and groups with two row layouts, keeps tick
 * state in its own id sets, and mirrors each change into the shared
 * EnRecipientCollectionSingleton. The Done item hands off to EnRoleSelectNewActivity_ when any
 * group is selected, and otherwise returns selectedEnRecips to the caller; an OK result from the
 * role screen is passed straight back.
 */
package hello.talksg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnSearchDirHandler;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnSearchDirMessage;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * The ContactSearchActivity_ subclass applies this layout and fills the extra and view fields
 * before afterView runs.
 */
@EActivity(R.layout.activity_contact_search)
public class ContactSearchActivity extends BaseSherlockActivity {

    private static final String TAG = "ContactSearchActivity";

    /**
     * Replaced only when the intent carries this key; otherwise doneSelectContacts returns this
     * empty list. Ticking rows changes the singleton, never this list.
     */
    @Extra("selected_en_recips")
    protected ArrayList<EnterpriseRecipient> selectedEnRecips = new ArrayList<EnterpriseRecipient>();

    @ViewById(R.id.search_list)
    RecyclerView mRecyclerView;

    @ViewById(R.id.elv)
    ExpandableListView elv;

    private SearchView searchView;
    private Context context;
    private SearchAdapter adapter;


    /**
     * Runs from onViewChanged once the views are bound, so context and adapter stay null until
     * then.
     */
    @AfterViews
    public void afterView() {
        context = ContactSearchActivity.this;
        initSearchLayout();
        initGroupLayout();
    }

    private void initSearchLayout() {
        // The adapter starts with an empty list, so the list is blank until the first search
        // completes.
        adapter = new SearchAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(adapter);
    }

    private void initGroupLayout() {

    }

    /**
     * Rows are BaseDao items, and anything that is not an EnContact is treated as an EnGroup; any
     * other BaseDao subtype would fail the EnGroup cast in onBindViewHolder.
     */
    class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public  static final int TYPE_CONTACT=0;
        public  static final int TYPE_GROUP=1;

        private List<BaseDao> data;
        /**
         * Tick state is kept by id instead of in the views, because recycled rows would otherwise
         * show another item's tick. These sets are not cleared when a new search replaces the
         * data, so an id ticked earlier shows as ticked again in later results.
         */
        private final Set<Object> checkedContactIds = new HashSet<>();
        private final Set<Object> checkedGroupIds = new HashSet<>();

        public SearchAdapter() {
            this.data = new ArrayList<>();
        }

        public List<BaseDao> getData() {
            return data;
        }

        @Override
        public int getItemViewType(int position) {
            BaseDao baseDao=getData().get(position);
            // The value returned here is the viewType that onCreateViewHolder receives to pick a
            // row layout.
            return baseDao instanceof EnContact?TYPE_CONTACT:TYPE_GROUP;
        }

        @Override
        public @NonNull
        RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
          if(viewType==TYPE_CONTACT){
              View view = LayoutInflater.from(parent.getContext())
                      .inflate(R.layout.contact_search_select_list_item, parent, false);
              return new ContactViewHolder(view);
          }else{
              View view = LayoutInflater.from(parent.getContext())
                      .inflate(R.layout.en_address_book_subgroup_item, parent, false);
              return new GroupViewHolder(view);
          }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BaseDao dao=getData().get(position);
            if(dao instanceof EnContact){
                EnContact enContact=(EnContact)dao;
                ContactViewHolder viewHolder=(ContactViewHolder)holder;
                bindViewContact(viewHolder,enContact);
            }else{
                EnGroup enGroup=(EnGroup)dao;
                GroupViewHolder viewHolder=(GroupViewHolder)holder;
                bindViewGroup(viewHolder,enGroup);
            }
        }

        private void bindViewContact(ContactViewHolder viewHolder,EnContact enContact){
            viewHolder.contactRole.setText(enContact.getRole_label());
            viewHolder.contactName.setText(enContact.getName());
            if(enContact.isRegistered()){
                viewHolder.contactName.setTextColor(Color.BLACK);
            }else{
                viewHolder.contactName.setTextColor(context.getResources().getColor(R.color.grey_for_new_message_count));
            }
            // The listener is removed before setChecked, so restoring a recycled row's state does
            // not fire the previous item's callback and change the sets or the singleton.
            viewHolder.contactCheckBox.setOnCheckedChangeListener(null);
            viewHolder.contactCheckBox.setChecked(checkedContactIds.contains(enContact.getContactId()));
            viewHolder.contactCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                checkedContactIds.add(enContact.getContactId());
                            } else {
                                checkedContactIds.remove(enContact.getContactId());
                            }
                            // The local set and the shared recipient collection are updated
                            // together on every toggle.
                            changeRecipientList(enContact, isChecked);
                        }
                    });

        }

        private void bindViewGroup(GroupViewHolder viewHolder, EnGroup enGroup){
            viewHolder.groupName.setText(enGroup.getName());
            // getQuantityString uses the count both to choose the plural form and as the format
            // argument, so counts of 1 and 5 can produce different wording.
            viewHolder.groupCount.setText(
                    getResources().getQuantityString(R.plurals.people_number, enGroup.getGroupCount(), enGroup.getGroupCount()));
            // Same detach-then-restore order as for contacts, for the same recycling reason.
            viewHolder.groupCheckBox.setOnCheckedChangeListener(null);
            viewHolder.groupCheckBox.setChecked(checkedGroupIds.contains(enGroup.getGroupId()));
            viewHolder.groupCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                checkedGroupIds.add(enGroup.getGroupId());
                            } else {
                                checkedGroupIds.remove(enGroup.getGroupId());
                            }
                            changeGroupList(enGroup, isChecked);
                        }
                    });
            // Admin groups get a distinct icon; every other group gets the plain one.
            if (enGroup.isAdminGroup()) {
                viewHolder.imageIcon.setImageResource(R.drawable.directory_gp_admin_blue3x);
            } else {
                viewHolder.imageIcon.setImageResource(R.drawable.directory_gp3x);
            }
        }

        class ContactViewHolder extends RecyclerView.ViewHolder{
            TextView contactName;
            TextView contactRole;
            CheckBox contactCheckBox;

            public ContactViewHolder(@NonNull View itemView) {
                super(itemView);

                contactName = (TextView) itemView.findViewById(R.id.contact_name);
                contactRole = (TextView) itemView.findViewById(R.id.contact_role);
                contactCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox_contact);
            }
        }

        class GroupViewHolder extends RecyclerView.ViewHolder{
            TextView groupName;
            TextView groupCount;
            CheckBox groupCheckBox;
            ImageView imageIcon;

            public GroupViewHolder(@NonNull View itemView) {
                super(itemView);

                groupName = (TextView) itemView.findViewById(R.id.tv_en_addr_book_subgroup);
                groupCount = (TextView) itemView.findViewById(R.id.tv_en_addr_book_subgroup_count);
                groupCheckBox = (CheckBox) itemView.findViewById(R.id.cb_en_addr_book_subgroup);
                imageIcon = (ImageView) itemView.findViewById(R.id.iv_en_addr_book_subgroup_icon);
            }

        }

        private void changeRecipientList(EnContact enContact, boolean isAdded) {
            // A new duo holding only the id and name is built on each toggle, for adding and for
            // removing alike.
            EnterpriseContactDuo ercDuo = new EnterpriseContactDuo(enContact.getContactId(), enContact.getName());

            if (isAdded) {
                TalkSGUtil.i("add contact " + enContact.getName());
                // enNsId is set on every add, so the collection carries the current namespace by
                // the time an entry goes in.
                EnRecipientCollectionSingleton.getInstance().setEnNsId(TalkSGCommonConstants.enNsId);
                EnRecipientCollectionSingleton.getInstance().addContactDuo(ercDuo);
            } else {
                TalkSGUtil.i("remove contact " + enContact.getName());
                EnRecipientCollectionSingleton.getInstance().removeContactDuo(ercDuo);
            }

        }

        private void changeGroupList(EnGroup enGroup, boolean isAdded) {
            // Unlike the contact duo, the group duo also carries the group's meta.
            EnterpriseGroupDuo entGroupDuo = new EnterpriseGroupDuo();
            entGroupDuo.setGroupId(enGroup.getGroupId());
            entGroupDuo.setName(enGroup.getName());
            entGroupDuo.setMeta(enGroup.getMeta());
            if (isAdded) {
                EnRecipientCollectionSingleton.getInstance().setEnNsId(TalkSGCommonConstants.enNsId);
                EnRecipientCollectionSingleton.getInstance().addGroupDuo(entGroupDuo);
            } else {
                EnRecipientCollectionSingleton.getInstance().removeGroupDuo(entGroupDuo);
            }

        }

        @Override
        public int getItemCount() {
            return getData().size();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.actionbar_contact_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_search_pick);
        // The SearchView is created here and attached as the menu item's action view instead of
        // being inflated from the menu.
        searchView = new SearchView(this);
        searchItem.setActionView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i(TAG, "onQueryTextSubmit: " + query);
                EnSearchDirMessage msg = new EnSearchDirMessage();
                msg.setEid(TalkSGCommonConstants.enNs.getNsId());
                msg.setSender(TalkSGCommonConstants.enNs.getMyId());
                msg.setSearch_text(query);
                // The search runs through the messaging engine, and the adapter is touched only in
                // the handler's onPostExecute, after super.onPostExecute has run.
                MessagingEngine_.getInstance_(context).addMessage(msg, new EnSearchDirHandler(context) {

                    @Override
                    public void onPostExecute() {
                        super.onPostExecute();
                        List<BaseDao> newList=getSearchList();
                        // The adapter's own list is cleared and refilled in place, and
                        // notifyDataSetChanged then redraws every row.
                        adapter.getData().clear();
                        adapter.getData().addAll(newList);
                        adapter.notifyDataSetChanged();
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; a search
                // starts only on submit.
                return false;
            }
        });

        // Expanded at once, so the search field is open as soon as the menu is built.
        searchItem.expandActionView();

        MenuItem done = menu.findItem(R.id.menu_item_done);
        done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Done does nothing unless threadType is positive, but the click is still consumed
                // by returning true.
                if (TalkSGCommonConstants.threadType > 0) {
                    doneSelectContacts();
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    public void doneSelectContacts() {
        // Any selected group routes through the role screen with request code 20001, which
        // onActivityResult checks for.
        if (EnRecipientCollectionSingleton.getInstance().getGroupDuos().size() > 0) {
            Intent intent = new Intent(this, EnRoleSelectNewActivity_.class);
            intent.putExtra("en_ns_id", TalkSGCommonConstants.enNsId);
            startActivityForResult(intent, 20001);
        } else {
            Intent sendIntent = new Intent(this, EnComposeNewMessageActivity_.class);
            // The list goes back under the same key this activity reads it from.
            sendIntent.putParcelableArrayListExtra("selected_en_recips", selectedEnRecips);
            setResult(RESULT_OK, sendIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for 20001 is forwarded, with its intent unchanged; if the role screen
        // is cancelled, this screen stays open.
        if (resultCode == RESULT_OK && requestCode == 20001) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
