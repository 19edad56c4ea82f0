/*
 * Loads the synced contacts on a background thread, gives each one a section letter, and shows
 * them on the main thread. The arguments read in afterInject choose between browse mode and picker
 * mode. In picker mode, taps toggle each contact in a map held by AddressBookNewActivity. That map
 * and the preset ids together decide which rows show as picked.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.AddressBookNewActivity;
import hello.talksg.activity.ContactDetailActivity_;
import hello.talksg.activity.adapter.AddressBookListItemAdapter;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.entity.Contact;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import pl.polidea.sectionedlist.SectionListItem;

/**
 * The Personal directory: the synced phone contacts, sectioned by initial. A tap opens the
 * contact, or in picker mode (inside AddressBookNewActivity) picks it.
 */
@EFragment(R.layout.ts_address_book)
public class TsAddressBookFragment extends BaseSherlockFragment {

	@Bean
	protected ContactHelper contactHelper;

	@ViewById(R.id.lv_ts_address_book)
	protected ListView lvContacts;

	@ViewById(R.id.tv_ts_address_book_empty)
	protected TextView tvEmpty;

	private AddressBookListItemAdapter mAdapter;
	private boolean pickerMode;
	private boolean addMode;
	/**
	 * Ids of the contacts the caller already has; they show as picked and cannot be dropped here.
	 */
	private Set<Long> presetIds = new HashSet<Long>();

	/**
	 * A missing bundle leaves both modes false and presetIds empty, so every tap opens the
	 * contact.
	 */
	@AfterInject
	protected void afterInject() {
		Bundle args = getArguments();
		if (args != null) {
			pickerMode = args.getBoolean("en_picker_mode");
			addMode = args.getBoolean("addMode");
			ArrayList<Contact> selected = args.getParcelableArrayList("selectedContacts");
			if (selected != null) {
				for (Contact contact : selected) {
					presetIds.add(contact.getId());
				}
			}
		}
	}

	@AfterViews
	protected void initViews() {
		// Starts empty, so the list has an adapter before loadContacts fills it.
		mAdapter = new AddressBookListItemAdapter(context, new ArrayList<SectionListItem<Contact>>());
		lvContacts.setAdapter(mAdapter);
		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Contact contact = ((SectionListItem<Contact>) mAdapter.getItem(position)).getItem();
				// Picking also needs the AddressBookNewActivity host. With any other host, picker
				// mode falls back to opening the contact.
				if (pickerMode && activity instanceof AddressBookNewActivity) {
					togglePick(contact);
				} else {
					startActivity(ContactDetailActivity_.intent(context).contactId(contact.getId()).get());
				}
			}
		});
		loadContacts();
	}

	@Background
	protected void loadContacts() {
		// This runs off the main thread. The selected flags are set here, before the items reach
		// the adapter.
		List<Contact> contacts = contactHelper.getAllContactsSorted();
		List<SectionListItem<Contact>> items = new ArrayList<SectionListItem<Contact>>();
		if (contacts != null) {
			HashMap<Long, Contact> picked = pickedMap();
			for (Contact contact : contacts) {
				// A contact counts as picked if the caller passed it in or the host's map already
				// holds it. This keeps earlier picks marked after a reload.
				contact.setSelected(presetIds.contains(contact.getId()) || (picked != null && picked.containsKey(contact.getId())));
				items.add(new SectionListItem<Contact>(contact, sectionOf(contact)));
			}
		}
		showContacts(items);
	}

	@UiThread
	protected void showContacts(List<SectionListItem<Contact>> items) {
		// The view may already be gone when the background load finishes. In that case the result
		// is dropped.
		if (lvContacts == null) {
			return;
		}
		mAdapter.setData(items);
		mAdapter.getFilter().filter(null);
		tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Examples: "alice" gives "A", "9lives" and "" give "#", and null gives "#".
	 */
	private static String sectionOf(Contact contact) {
		String name = contact.getDisplayName();
		if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0))) {
			return "#";
		}
		return name.substring(0, 1).toUpperCase();
	}

	/**
	 * New picks go to the host's map that its Done action reads: the add-mode map when adding to
	 * a conversation, the selection map otherwise.
	 */
	private HashMap<Long, Contact> pickedMap() {
		if (!(activity instanceof AddressBookNewActivity)) {
			return null;
		}
		AddressBookNewActivity host = (AddressBookNewActivity) activity;
		return addMode ? host.getAddModeSelectedContactsMap() : host.getSelectedPvtRecipientsMap();
	}

	private void togglePick(Contact contact) {
		// Preset contacts stay picked. A tap on one does nothing.
		if (presetIds.contains(contact.getId())) {
			return;
		}
		// This is non-null here, because togglePick is only reached when the host is
		// AddressBookNewActivity. The map is keyed by id, so the same contact never appears twice.
		HashMap<Long, Contact> picked = pickedMap();
		contact.setSelected(!contact.isSelected());
		if (contact.isSelected()) {
			picked.put(contact.getId(), contact);
		} else {
			picked.remove(contact.getId());
		}
		mAdapter.notifyDataSetChanged();
		TalkSGUtil.d("TsAddressBookFragment picked=" + picked.size());
	}

	/**
	 * The Personal directory has a single level, so it is always at the top.
	 */
	public boolean isInTopDirectory() {
		return true;
	}

	/**
	 * Going back from the top closes the picker that hosts this directory.
	 */
	protected void doBack() {
		// With any other host, back does nothing here.
		if (activity instanceof AddressBookNewActivity) {
			activity.finish();
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
