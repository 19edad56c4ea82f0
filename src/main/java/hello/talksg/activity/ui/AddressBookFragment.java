/*
 * Hosts an address book tab that shows either the private-contact list or the enterprise directory
 * in a container frame, with a search result list laid over it and driven by the action bar
 * SearchView. The global thread type picks which child fragment gotoView builds, and which helper
 * query searchContacts runs. Flags read from the arguments in afterInject must be set before
 * onActivityCreated and the menu callbacks run, because they choose the adapter, the click
 * behaviour, the inflated menu and the done-button routing. Typing a query hides the container,
 * shows the result list and, after a one-second delay, pushes fresh results into the active
 * adapter. onResume schedules a sync-status check and onPause cancels it.
 */
package hello.talksg.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import hello.talksg.R;
import hello.talksg.activity.AddressBookActivity_;
import hello.talksg.activity.ContactDetailActivity_;
import hello.talksg.activity.EnContactDetailActivity_;
import hello.talksg.activity.adapter.ContactSearchListAdapter;
import hello.talksg.activity.adapter.ContactSearchSelectorListAdapter;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.CheckSyncStatusTask;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.enterprise.BaseContact;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.address_book_main_layout)
public class AddressBookFragment extends BaseTabsPagerChildFragment implements SearchView.OnQueryTextListener,  
SearchView.OnCloseListener, EnAddressBookFragment.ManageMenuViews {
	/**
	 * Callback contract for removing a selected recipient, identified by the clicked contact's
	 * name.
	 */
	public interface RecipSelectionOperation {
		public void removeContactFromSelectedRecipt(String clickedContactName);
	}

	/**
	 * gotoView writes this fixed position, always 0, into the child's arguments under
	 * ARG_POSITION_KEY.
	 */
	private static final int ARG_POSITION = 0;
	private static final String ARG_POSITION_KEY = "ARG_POSITION";
	
	/**
	 * All of these are filled by afterInject. The four picker callers (compose message, compose
	 * vote, add contact, conversation info) switch the fragment into selection mode: selector
	 * adapter, pick menu and a done button that clears state.
	 */
	private boolean isSearch = false, aliasModeOn = false, favouriteModeOn = false,
		 adminModeOn = false, isCallingActivityEnAddContact = false, isCallingActivityEnComposeNewMessage = false,
		 isCallingActivityConversationInfoActivity= false,isCallingActivityEnConversationInfoGroupDetail= false, isCallingActivityEnComposeNewVote= false, isCallingActivityEnMyGroupCreate= false
		 ,isCallingActivityAddressBook=false;
	/**
	 * When true, the home button steps back inside the current child instead of rebuilding it
	 * through gotoView.
	 */
	public boolean isArrowButtonClicked = false;
	@Bean protected ContactHelper pvtContactHelper;
	@ViewById(R.id.container_framelayout)
	FrameLayout containerLayout;

	
	// child fragments
	private EnAddressBookFragment enAddressBookFragment;
	private TsAddressBookFragment tsAddressBookFragment;
	
    /**
     * Looked up again on every onPrepareOptionsMenu call, so this holds the item from the latest
     * prepared menu.
     */
    public  MenuItem itemCreateGrpMenu;

	
	@ViewById(R.id.lv_contact_search_view)
	public ListView contact_search_result_list; 
	
	/**
	 * The same list instance is handed to the adapters and indexed by the item-click listener, so
	 * it is replaced together with each adapter's data after a search.
	 */
	public List<BaseContact> contactSearchResult;
	public ContactSearchListAdapter contactSearchListAdapter;
	public ContactSearchSelectorListAdapter contactSearchSelectorListAdapter;
	@Pref protected TalkSGPref_ mPref;
	/**
	 * Created fresh in each onResume and cancelled in onPause if it has not finished.
	 */
	private FutureTask<Integer> checkSyncStatusFutureTask;
    @Bean protected MessagingEngine engine;
    @Bean protected EnContactHelper entContactHelper;
    /**
     * Holds the trimmed form of the latest non-blank query; the delayed search itself uses the
     * untrimmed text.
     */
    String newSearchText=null;
    /**
     * Set by the child through the ManageMenuViews callbacks. itemCreateGrpMenuStatus takes effect
     * on the next menu prepare, and only for thread type 1.
     */
    public boolean itemCreateAdminGroupsMenuStatus=false,itemRefreshMenuStatus=false,itemCreateGrpMenuStatus=false;
	public MenuItem itemRefreshMenu;
	/**
	 * Applied to the search item on the next onPrepareOptionsMenu.
	 */
	private boolean isSearchViewVisible = true;
	private AsyncTask<Void, Void, Void> syncLoadingTask;
	/**
	 * Recreated on attach, on create, when the activity is created and after each search, and
	 * cleared by the picker done button.
	 */
	public SparseArray<Boolean> selectedContactIndexes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment onCreate()");
		// Without this the options-menu callbacks below are never invoked for this fragment.
		setHasOptionsMenu(true);
		initInputMethodManager();
		selectedContactIndexes = new SparseArray<Boolean>();
		
        contactSearchResult = new ArrayList<BaseContact>();
        // The list view may not be bound yet at this point, so it is only touched when non-null.
        if (contact_search_result_list != null) {
        	contact_search_result_list.setAdapter(null);
        }
	}
	
	/**
	 * Runs after annotation injection and before the view callbacks, which read these flags.
	 * Missing keys read as false through Bundle.getBoolean.
	 */
	@AfterInject	
	protected void afterInject() {
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment AfterInject()");
		TalkSGUtil.i("after inject");
		if (getArguments() != null) {
			isSearch = getArguments().getBoolean("isSearch");
			aliasModeOn = getArguments().getBoolean("alias_mode_on");
			favouriteModeOn = getArguments().getBoolean("fav_mode_on");
			adminModeOn = getArguments().getBoolean("admin_mode_on");
			isCallingActivityEnComposeNewMessage = getArguments().getBoolean("isCallingActivityEnComposeNewMessage");
			isCallingActivityEnAddContact = getArguments().getBoolean("isCallingActivityEnAddContact");
			isCallingActivityEnComposeNewVote = getArguments().getBoolean("isCallingActivityEnComposeNewVote");
			isCallingActivityEnMyGroupCreate=getArguments().getBoolean("isCallingActivityEnMyGroupCreate");
			isCallingActivityAddressBook = getArguments().getBoolean("isCallingActivityAddressBook");
			isCallingActivityConversationInfoActivity =getArguments().getBoolean("isCallingActivityConversationInfoActivity");
			isCallingActivityEnConversationInfoGroupDetail = getArguments().getBoolean("isCallingActivityEnConversationInfoGroupDetail");
		} else {
			isSearch = false;
			aliasModeOn = true;
			favouriteModeOn = true;
			adminModeOn = true;
			isCallingActivityEnComposeNewMessage = false;
			isCallingActivityEnAddContact = false;
			isCallingActivityEnComposeNewVote = false;
			isCallingActivityEnMyGroupCreate=false;
			isCallingActivityAddressBook=false;
			isCallingActivityConversationInfoActivity = false;
			isCallingActivityEnConversationInfoGroupDetail = false;
		}
	}    
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		contactSearchResult = new ArrayList<BaseContact>();
		selectedContactIndexes = new SparseArray<Boolean>();
		contactSearchListAdapter = new ContactSearchListAdapter(activity, getResources(), contactSearchResult);
		contactSearchSelectorListAdapter = new ContactSearchSelectorListAdapter(activity, getResources(), contactSearchResult);
		
		// Picker callers get the selector adapter and no click listener here. Every other caller
		// gets the plain adapter, where a tap opens the contact's detail screen.
		if(isCallingActivityEnComposeNewMessage || isCallingActivityEnComposeNewVote || isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity) {
			contact_search_result_list.setAdapter(contactSearchSelectorListAdapter);
		} else {
			contact_search_result_list.setAdapter(contactSearchListAdapter);
			contact_search_result_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes contactSearchResult, the list last given to the adapter
					// through setData.
					BaseContact contact = contactSearchResult.get(position);
                    Intent ii;
                    // contact type 0 is a private contact
                    if (contact.getContactType() == 0) {
                        // Type 0 is cast to the private Contact entity; every other type is cast
                        // to EnContact, so a result of the wrong class would throw here.
                        Contact pvtContact = (Contact) contact;
                        ii = ContactDetailActivity_.intent(context).contactId(pvtContact.getId()).get();
                    } else {
	                    EnContact enContact = (EnContact) contact;
	                    // The enterprise detail screen gets the id, namespace and name as extras,
	                    // with picker mode off.
	                    ii = new Intent(context, EnContactDetailActivity_.class);
	                    ii.putExtra("en_contact_id", enContact.getContactId());
	                    ii.putExtra("en_ns_id", enContact.getEnNsId());
	                    ii.putExtra("en_contact_name", enContact.getName());
	                    ii.putExtra("en_picker_mode", false);
                    }
                    context.startActivity(ii);

				}
			});
		}
		
		// Builds the child fragment only after the adapters exist.
		gotoView();
	}

	@Override
	public void updateUI(Object value) {
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment updateUI()");
		// Every UI update rebuilds the child from scratch through gotoView.
		gotoView();
	}

	/**
	 * Reuses this fragment's own argument Bundle when present, so the child also sees the caller
	 * flags, plus the position and the three mode flags. Each call creates a new child, for
	 * example thread type 1 builds an EnAddressBookFragment_ and stores it in
	 * enAddressBookFragment. Any other thread type leaves both the container and the fields
	 * unchanged.
	 */
	private void gotoView() {
		Bundle args;
		if (getArguments() != null) {
			args = getArguments();
		} else {
			args = new Bundle();
		}
		args.putInt(ARG_POSITION_KEY, ARG_POSITION);
		args.putBoolean("alias_mode_on", aliasModeOn);
		args.putBoolean("fav_mode_on", favouriteModeOn);
		args.putBoolean("admin_mode_on", adminModeOn);
		TalkSGUtil.d("AddressBookFragment.gotoView() TalkSGCommonConstants.threadType="+TalkSGCommonConstants.threadType);
		TalkSGUtil.d("AddressBookFragment.gotoView() TalkSGCommonConstants.enNsId="+TalkSGCommonConstants.enNsId);
		// thread type 0 is private, 1 is enterprise
		switch (TalkSGCommonConstants.threadType) {
		case 0:
			TalkSGUtil.d("initialize TsAddressBookFragment");
			tsAddressBookFragment = new TsAddressBookFragment_();
			tsAddressBookFragment.setArguments(args);
			replaceFragment(tsAddressBookFragment);
			break;

		case 1:
			TalkSGUtil.d("initialize EnAddressBookFragment");
			enAddressBookFragment = new EnAddressBookFragment_();
			enAddressBookFragment.setArguments(args);
			replaceFragment(enAddressBookFragment);
			break;

		}
	}

	/**
	 * The transaction is added to the child back stack, and executePendingTransactions runs it at
	 * once, so the new child is attached when this returns. Any failure is logged and the app is
	 * restarted through TalkSGUtil.restart.
	 */
	private void replaceFragment(Fragment fragment) {
		TalkSGUtil.d("replaceFragment fragment = "+fragment);
		try {
			FragmentTransaction ts = getChildFragmentManager().beginTransaction();
			ts.replace(R.id.container_framelayout, fragment);
			ts.addToBackStack(null); 
			ts.commit();
			getChildFragmentManager().executePendingTransactions();
		} catch (Exception e) {
			TalkSGUtil.e("Fragment commit exception", e);
			TalkSGUtil.restart(context);
		}
		
	}
	
	/**
	 * Returns the child matching the current thread type, or null if that child was never built or
	 * the type is neither 0 nor 1.
	 */
	public BaseSherlockFragment getCurrentChildBaseSherlockFragment() {
		BaseSherlockFragment fragment = null;
		switch (TalkSGCommonConstants.threadType) {
		case 0:
			fragment = tsAddressBookFragment;
			break;
		case 1:
			fragment = enAddressBookFragment;
			break;
		}
		return fragment;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// clear the support library's child fragment manager so it is not reused after detach
		try {
			// Reflects on a private field of the support Fragment class. If the field is missing
			// or inaccessible, the checked exception is rethrown unchecked, which fails the
			// detach.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e1) {
			throw new RuntimeException(e1);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns true when the caller may leave. An enterprise child below its top directory steps
	 * back one level and returns false. A private child has doBack called, yet true is still
	 * returned, as it is when no child exists.
	 */
	public boolean canGoBack() {
		BaseSherlockFragment baseSherlockFragment = getCurrentChildBaseSherlockFragment();
		if (baseSherlockFragment != null) {
			if (baseSherlockFragment instanceof EnAddressBookFragment) {
				EnAddressBookFragment enAddressBookFragment = (EnAddressBookFragment) baseSherlockFragment;
				if (enAddressBookFragment.isInTopDirectory()) {
					return true;
				} else {
					enAddressBookFragment.doBack();
					return false;
				}
			} else {
				((TsAddressBookFragment) baseSherlockFragment).doBack();
			}
		}
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment onResume()");
		// Wraps CheckSyncStatusTask with a fixed result of 0 so it can be cancelled later, then
		// schedules it on the engine with a delay argument of 100L.
		checkSyncStatusFutureTask = new FutureTask<Integer>(new CheckSyncStatusTask(context), 0);
		
        engine.addScheduledTask(checkSyncStatusFutureTask, 100L);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment onPause()");
		// Cancels with interruption allowed, but only if the task has not completed, and logs
		// whether the cancel took effect.
		if (!checkSyncStatusFutureTask.isDone()) {
        	TalkSGUtil.i("task is cancelled = "+checkSyncStatusFutureTask.cancel(true));
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only to the enterprise child (thread type 1); the private child
        // gets nothing through this path.
        BaseSherlockFragment currentFragment = getCurrentChildBaseSherlockFragment();
        TalkSGUtil.d("AddressBookFragment onActivityResult(int requestCode, int resultCode, Intent data)");
        if (currentFragment != null) {
        	switch (TalkSGCommonConstants.threadType) {
        	case 1:
                currentFragment.onActivityResult(requestCode, resultCode, data);
        		break;
        	}
        }
    }
	
	
	/**
	 * Replaced with a new MySearchView on every menu prepare at API 11 and above; onClose reads
	 * its query.
	 */
	SearchView mSearchView;
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = null;
		// Picker callers use the pick-menu search item. Group create, address book, conversation
		// info and group detail callers get no search item, and all others use the standard one.
		// The conversation-info flag matches the first branch first.
		if (isCallingActivityEnComposeNewMessage || isCallingActivityEnComposeNewVote || isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity) {
			item = menu.findItem(R.id.menu_item_search_pick);
		} else {
			if (isCallingActivityEnMyGroupCreate||isCallingActivityAddressBook||isCallingActivityConversationInfoActivity||isCallingActivityEnConversationInfoGroupDetail) {
			}else{
				item = menu.findItem(R.id.menu_item_search);
			}
		}
			
		if(item != null) {
	        if (Build.VERSION.SDK_INT < 11) { // don't show search on
                // pre-Honeycomb
                item.setVisible(false);
            } else {
                mSearchView = new MySearchView(getActivity());
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setOnCloseListener(this);
                item.setActionView(mSearchView);
                
            }
            item.setVisible(isSearchViewVisible);
		}
		
        // The create-group item is handled only outside picker mode. For thread type 1 its
        // visibility follows itemCreateGrpMenuStatus and a click asks the enterprise child to
        // create a group; every other thread type hides it.
        if(!isCallingActivityEnComposeNewVote &&!isCallingActivityEnComposeNewMessage && 
    			!isCallingActivityEnAddContact && !isCallingActivityConversationInfoActivity){
        	itemCreateGrpMenu = menu.findItem(R.id.menu_create_grp);
        	
        	if(itemCreateGrpMenu != null){
        		switch(TalkSGCommonConstants.threadType){
        		default:
        			itemCreateGrpMenu.setVisible(false);
        			break;
        		case 1:
        			itemCreateGrpMenu.setVisible(itemCreateGrpMenuStatus);
        			itemCreateGrpMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
        				
        				@Override
        				public boolean onMenuItemClick(MenuItem menuItem) {
        					BaseSherlockFragment currentFragment = getCurrentChildBaseSherlockFragment();
        					if (currentFragment instanceof EnAddressBookFragment) {
        						((EnAddressBookFragment) currentFragment).createGroup();
        					}
        					return false;   
        				}
        			});
        			break;
        		}
        	}
    	}
       

         // When the arguments asked for search mode, the search action view is expanded as soon as
         // the menu is prepared.
         if (mSearchView != null && isSearch) {
            item.expandActionView();
            
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// In picker, group or address-book contexts, or after the arrow was clicked, home
			// steps back within the current child. Otherwise gotoView replaces the child with a
			// fresh one. Home is always consumed.
			if (isCallingActivityEnComposeNewMessage || isCallingActivityEnComposeNewVote || isCallingActivityEnAddContact||isCallingActivityEnConversationInfoGroupDetail|| isArrowButtonClicked || isCallingActivityEnMyGroupCreate||isCallingActivityAddressBook||isCallingActivityConversationInfoActivity) {
				BaseSherlockFragment currentFragment = getCurrentChildBaseSherlockFragment();
				if (currentFragment != null) {
					if (currentFragment instanceof EnAddressBookFragment) {
						((EnAddressBookFragment) currentFragment).doBack();
					} else {
						((TsAddressBookFragment) currentFragment).doBack();
					}
				}
			} else {
				gotoView();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Picker callers inflate the pick menu and group create inflates its own menu. Group
		// detail inflates nothing, and every other caller gets the standard contact menu with
		// search.
		if(isCallingActivityEnComposeNewMessage || isCallingActivityEnComposeNewVote || isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity) {
			inflater.inflate(R.menu.en_contact_pick_menu_with_search, menu);
		}  else {
			if (isCallingActivityEnMyGroupCreate) {
				 inflater.inflate(R.menu.actionbar_contact_menu_group_create, menu);
			} else {
				if(isCallingActivityEnComposeNewVote){
					inflater.inflate(R.menu.actionbar_vote_menu, menu);
				} else if (isCallingActivityEnConversationInfoGroupDetail) {
				} else {
					inflater.inflate(R.menu.en_contact_menu_with_search, menu);
				}
			}
		}
		
		// In picker mode the done item routes to the activity by thread type, enterprise when
		// above 0 and private otherwise, and then clears the selection and search results so the
		// selector list empties. The activity is cast to AddressBookActivity_, so this requires
		// that host.
		if(isCallingActivityEnComposeNewMessage || isCallingActivityEnComposeNewVote || isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity) {
			MenuItem item = menu.findItem(R.id.menu_item_done);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem ii) {
					if (TalkSGCommonConstants.threadType > 0) {
						((AddressBookActivity_) activity).doneSelectContacts();
					} else {
						((AddressBookActivity_) activity).donePvtSelectContacts();
					}
					selectedContactIndexes.clear();
					contactSearchResult.clear();
					contactSearchSelectorListAdapter.setData(contactSearchResult);
					contactSearchSelectorListAdapter.notifyDataSetChanged();
					return true;
				}
			});
		} else if (isCallingActivityEnMyGroupCreate||isCallingActivityAddressBook) {
			MenuItem item = menu.findItem(R.id.menu_item_done);
			if (item!=null) {
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem ii) {
						if (TalkSGCommonConstants.threadType > 0) {
							((AddressBookActivity_) activity).doneSelectContacts();
						} else {
							((AddressBookActivity_) activity).donePvtSelectContacts();
						}
						return true;
					}
				});
			}
			
		}
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			selectedContactIndexes = new SparseArray<Boolean>();
		}
		
		@Override
        public boolean onQueryTextSubmit(String query) {
			// Submitting only hides the keyboard; results are already produced as the text
			// changes.
			TalkSGUtil.hideSoftKeyboard(getActivity());
			return true;
		}
		@Override
		public boolean onClose() {
			// Hiding the list and clearing a non-empty query returns the screen to the container
			// view. Returning true tells SearchView the listener handled the close.
			contact_search_result_list.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(mSearchView.getQuery())) {
                mSearchView.setQuery(null, true);
            }
			return true;
		}
		@Override
		public boolean onQueryTextChange(final String newText) {
			// Ignored while the fragment is not visible. Empty text hides the results list and
			// shows the container, and any other text does the reverse.
			if (isVisible()) {
				String query = TextUtils.isEmpty(newText) ? null : newText;
				if(query != null){
					contact_search_result_list.setVisibility(View.VISIBLE);
				} else{
					contact_search_result_list.setVisibility(View.GONE);

				}
				
				if(newText!=null&&!newText.isEmpty())
				containerLayout.setVisibility(View.GONE);
				else
					containerLayout.setVisibility(View.VISIBLE);
				
				// The handler belongs to the thread that delivers text changes, so the runnable is
				// posted back onto that looper after the delay.
				Handler handler= new Handler();
					
				Runnable searchRunnable = new Runnable() {

						public void run() {
							if (isVisible()) {
								if(context instanceof Activity){
									((Activity)context).runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// The search runs on the UI thread and replaces
											// contactSearchResult, and the adapter chosen by the
											// same picker test as onActivityCreated receives the
											// new list.
											contactSearchResult = searchContacts(newText);
				
											if(isCallingActivityEnComposeNewMessage || isCallingActivityEnComposeNewVote || isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity) {
												contactSearchSelectorListAdapter.setData(contactSearchResult);
												contactSearchSelectorListAdapter.notifyDataSetChanged();
											} else {
												contactSearchListAdapter.setData(contactSearchResult);
												contactSearchListAdapter.notifyDataSetChanged();
											}
											// Selections are reset because positions in the
											// previous result list no longer match the new one.
											selectedContactIndexes = new SparseArray<Boolean>();
										}
										
									});
								}

						}
							}};
						// A search is scheduled only for text with a non-space character, 1000 ms
						// later. For example, a query of two spaces hides the container and shows
						// the list but triggers no search.
						if(newText!=null&&!newText.isEmpty()&&!newText.trim().isEmpty()){
							newSearchText=newText.trim();
							handler.removeCallbacks(searchRunnable);
							handler.postDelayed(searchRunnable, 1000);	
						}
						
					
				
				}
			return true;
		}
		
		/**
		 * Thread type 1 searches enterprise contacts within the current namespace
		 * TalkSGCommonConstants.enNsId; any other type queries private contacts through the same
		 * helper. The raw List is stored directly as contactSearchResult.
		 */
		public List searchContacts(String query){
			List al=null;
			if (TalkSGCommonConstants.threadType == 1) {
				 al = entContactHelper.searchContacts(query, TalkSGCommonConstants.enNsId);
			}
			else
				al=entContactHelper.getAllPrivateContacts(query);
				
			return al;
			
		}

		@Override
		public void setViewAdminGroupsMenuItem(boolean status) {
			// Only stores the flag; nothing in this class reads it when building the menu.
			itemCreateAdminGroupsMenuStatus=status;
			
		}
		
		@Override
		public void setViewCreateGrpMenuItem(boolean status) {
			// Stored for the next onPrepareOptionsMenu, where it sets the create-group item's
			// visibility for thread type 1.
			itemCreateGrpMenuStatus=status;
			
		}
		
		public void setSearchViewVisiblility(boolean visiblity){
			// Takes effect the next time the options menu is prepared.
			this.isSearchViewVisible = visiblity;
		}
		
	    /**
	     * Search view whose focus swaps the results list and the child container, and which clears
	     * its query when collapsed.
	     */
	    class MySearchView extends SearchView {
	    	public MySearchView(Context context) {
	            super(context);
	        }

	    	@Override
	    	public void onActionViewCollapsed() {
	            // Clears the text without submitting before the default collapse.
	            setQuery("", false);
	            super.onActionViewCollapsed();
	        }

			@Override
			protected void onFocusChanged(boolean gainFocus, int direction,
					Rect previouslyFocusedRect) {
				super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
				// Gaining focus shows the results list over the container and losing it restores
				// the container, whatever text is in the box.
				if(gainFocus){
					containerLayout.setVisibility(View.GONE);
					contact_search_result_list.setVisibility(View.VISIBLE);
				}else{
					containerLayout.setVisibility(View.VISIBLE);	
					contact_search_result_list.setVisibility(View.GONE);
				}
			}

	    	View searchListView;
			
	    }
	    
	    /**
	     * Does nothing while no refresh item has been assigned.
	     */
	    public void setItemRefreshEnable(boolean status){
	    	if(itemRefreshMenu!=null)
	    		itemRefreshMenu.setEnabled(status);
	    }

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Returning false keeps any action mode from starting, so the other two action-mode
			// callbacks have nothing to handle.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}
	    
	
}
