/*
 * Hosts the address book screen, placing one child fragment in the container frame and laying a
 * contact search list over it. The global thread type picks the child: 0 gives
 * TsAddressBookFragment and 1 gives EnAddressBookNewFragment. Launch arguments set flags that
 * choose between picker mode, with a selector adapter and a done action, and browse mode, where
 * tapping a result opens a contact detail screen. Typing in the action-bar search view hides the
 * container and, 600 ms after the last keystroke, runs either a local private-contact lookup or a
 * directory-search message. A directory reply is applied only if it still matches the latest text.
 * A sync-status check is scheduled in onResume and cancelled in onPause.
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
import android.support.v4.app.FragmentManager;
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
import hello.talksg.activity.AddressBookNewActivity_;
import hello.talksg.activity.ContactDetailActivity_;
import hello.talksg.activity.EnContactDetailNewActivity_;
import hello.talksg.activity.adapter.ContactSearchListNewAdapter;
import hello.talksg.activity.adapter.ContactSearchSelectorListNewAdapter;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.activity.handler.EnSearchDirHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.CheckSyncStatusTask;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.message.enterprise.EnSearchDirMessage;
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
public class AddressBookNewFragment extends BaseTabsPagerChildFragment implements SearchView.OnQueryTextListener,
		SearchView.OnCloseListener, EnAddressBookFragment.ManageMenuViews {

	/**
	 * Rebuilt in every onResume and cancelled in onPause if still running; it is null before the
	 * first onResume.
	 */
	private FutureTask<Integer> checkSyncStatusFutureTask;

	@Bean protected EnContactHelper entContactHelper;
	@Bean protected ContactHelper pvtContactHelper;
	@Pref protected TalkSGPref_ mPref;
	@Bean protected MessagingEngine engine;

	private AsyncTask<Void, Void, Void> syncLoadingTask;

	/**
	 * Read from the "isSearch" argument; when true, onPrepareOptionsMenu expands the search item
	 * as soon as the menu is prepared.
	 */
	private boolean isSearch = false;
	
	/**
	 * gotoView writes this key and value into the child's arguments, so the child is always told
	 * position 0.
	 */
	private static final String ARG_POSITION_KEY = "ARG_POSITION";
	private static final int ARG_POSITION = 0;
	

    /**
     * All three come from the launch arguments, or are true when there are none, and are forwarded
     * to the child fragment by gotoView.
     */
    private boolean aliasModeOn	= false;
	private boolean favouriteModeOn	= false;
	private boolean adminModeOn = false;
	
 
    	   	
	/**
	 * Looked up again in each onPrepareOptionsMenu, outside picker mode.
	 */
	public MenuItem itemCreateGrpMenu;
    /**
     * setItemRefreshEnable does nothing while this is null.
     */
    public MenuItem itemRefreshMenu;

	/**
	 * Each gotoView call creates a fresh instance of only the child that matches the thread type;
	 * getCurrentChildBaseSherlockFragment reads these fields back.
	 */
	private TsAddressBookFragment tsAddressBookFragment;
	private EnAddressBookNewFragment enAddressBookFragment;

	@ViewById(R.id.container_framelayout) FrameLayout containerLayout;
    /**
     * Covers the container while a query is typed; the rows are positions in contactSearchResult.
     */
    @ViewById(R.id.lv_contact_search_view) public ListView contact_search_result_list;
	
	/**
	 * Recreated in every onPrepareOptionsMenu on API 11 and above, and stays null below that.
	 */
	SearchView mSearchView;

	/**
	 * Debounces searches; every search runnable is posted to it and removed from it.
	 */
	private final Handler searchDelayHandler = new Handler();
	/**
	 * The one search still waiting to run; each keystroke removes it and may replace it.
	 */
	private Runnable pendingSearchRunnable;
   
    // contact search result
	public List<BaseDao> contactSearchResult;

    // contact search list adapters
	public ContactSearchListNewAdapter contactSearchListAdapter;
	public ContactSearchSelectorListNewAdapter contactSearchSelectorListAdapter;



	/**
	 * Caller flags read from the arguments. Four of them (compose message, compose vote, add
	 * contact, conversation info) together mean picker mode throughout the class.
	 */
	private boolean isCallingActivityEnAddContact = false;
	private boolean isCallingActivityEnComposeNewMessage = false;
	private boolean isCallingActivityConversationInfoActivity= false;
	private boolean isCallingActivityEnConversationInfoGroupDetail= false;
	private boolean isCallingActivityEnComposeNewVote = false;
	private boolean isCallingActivityEnMyGroupCreate = false;
	public boolean isCallingActivityAddressBook = false;
	
	/**
	 * When true, the home button sends doBack to the child instead of rebuilding it.
	 */
	public boolean isArrowButtonClicked = false;

    /**
     * Replaced by an empty array in onAttach, onCreate, onActivityCreated and after each search
     * result, and cleared when done is tapped. Old indexes would point at rows of a previous
     * result list.
     */
    public SparseArray<Boolean> selectedContactIndexes =  new SparseArray<Boolean>();
	
	/**
	 * The latest trimmed query; a directory-search reply for any other text is discarded.
	 */
	String newSearchText = null;
	
	/**
	 * These are stored by the setters below. itemCreateGrpMenuStatus sets the visibility of the
	 * create-group item when the thread type is 1.
	 */
	public boolean itemCreateAdminGroupsMenuStatus = false;
	public boolean itemRefreshMenuStatus = false;
	public boolean itemCreateGrpMenuStatus = false;

	/**
	 * Combined with the API 11 check when the search item's visibility is set.
	 */
	private boolean isSearchViewVisible = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment onCreate()");
		// Without this, the framework would not call onCreateOptionsMenu and onPrepareOptionsMenu
		// for this fragment.
		setHasOptionsMenu(true);
		initInputMethodManager();
		
		// Both containers are recreated again in onActivityCreated, where the adapters are built
		// over them.
		this.selectedContactIndexes = new SparseArray<Boolean>();
		this.contactSearchResult = new ArrayList<BaseDao>();

		if(this.contact_search_result_list != null) {
		    // The view may not be injected yet, so the list can be null here.
		    this.contact_search_result_list.setAdapter(null);
		}
	}

	/**
	 * Runs once the annotated beans and preference are injected. Any key missing from the
	 * arguments reads as false, because getBoolean defaults to false.
	 */
	@AfterInject
	protected void afterInject() {
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment AfterInject()");
		TalkSGUtil.i("after inject");

		if (this.getArguments() != null) {

			isSearch = getArguments().getBoolean("isSearch");
			
		    aliasModeOn	= getArguments().getBoolean("alias_mode_on");
			favouriteModeOn	= getArguments().getBoolean("fav_mode_on");
			adminModeOn	= getArguments().getBoolean("admin_mode_on");

			isCallingActivityEnComposeNewMessage = getArguments().getBoolean("isCallingActivityEnComposeNewMessage");
			isCallingActivityEnAddContact = getArguments().getBoolean("isCallingActivityEnAddContact");
			isCallingActivityEnComposeNewVote = getArguments().getBoolean("isCallingActivityEnComposeNewVote");
			isCallingActivityEnMyGroupCreate = getArguments().getBoolean("isCallingActivityEnMyGroupCreate");
			isCallingActivityAddressBook= getArguments().getBoolean("isCallingActivityAddressBook");
			isCallingActivityConversationInfoActivity = getArguments().getBoolean("isCallingActivityConversationInfoActivity");
			isCallingActivityEnConversationInfoGroupDetail = getArguments().getBoolean("isCallingActivityEnConversationInfoGroupDetail");

		} else {
			isSearch = false;
		    aliasModeOn	= true;
			favouriteModeOn	= true;
			adminModeOn	= true;
			isCallingActivityEnComposeNewMessage = false;
			isCallingActivityEnAddContact = false;
			isCallingActivityEnComposeNewVote = false;
			isCallingActivityEnMyGroupCreate = false;
			isCallingActivityAddressBook= false;
			isCallingActivityConversationInfoActivity = false;
			isCallingActivityEnConversationInfoGroupDetail = false;
		}

	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		TalkSGUtil.d("Update UI Design ==> AddressBookFragment onActivityCreated()");
        // A fresh list and selection for each activity creation; both adapters below share this
        // same list instance.
        this.contactSearchResult = new ArrayList<BaseDao>();
        this.selectedContactIndexes = new SparseArray<Boolean>();

        this.contactSearchListAdapter = new ContactSearchListNewAdapter(activity, this.getResources(), this.contactSearchResult);
        this.contactSearchSelectorListAdapter = new ContactSearchSelectorListNewAdapter(activity, this.getResources(), this.contactSearchResult);

         // Picker mode sets no item-click listener, because the selector adapter handles
         // selection.
         if(isCallingActivityEnComposeNewMessage || isCallingActivityEnComposeNewVote || isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity) {
			// picker mode uses the selector adapter
			this.contact_search_result_list.setAdapter(this.contactSearchSelectorListAdapter);

        } else {
			this.contact_search_result_list.setAdapter(this.contactSearchListAdapter);
			this.contact_search_result_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {


							// position indexes straight into the shared result list, which the
							// search code keeps equal to the adapter's data.
							Object contactObj = AddressBookNewFragment.this.contactSearchResult
									.get(position);
							Intent intent;
							// An EnContact opens the enterprise detail screen with its id,
							// namespace id and name, with picker mode off. A Contact opens the
							// private detail screen through the generated intent builder. Any
							// other row type is ignored.
							if (contactObj instanceof EnContact) {
								final EnContact contact = (EnContact) contactObj;
								intent = new Intent(context,
										EnContactDetailNewActivity_.class);
								intent.putExtra("en_contact_id",
										contact.getContactId());
								intent.putExtra("en_ns_id", contact.getEnNsId());
								intent.putExtra("en_contact_name",
										contact.getName());
								intent.putExtra("en_picker_mode", false);

							} else if (contactObj instanceof Contact) {

								final Contact contact = (Contact) contactObj;
								intent = ContactDetailActivity_.intent(context)
										.contactId(contact.getId()).get();
							} else {
                                return;
                            }

							context.startActivity(intent);
						}
					});

        }

		// Places the initial child once the list and adapters are ready.
		gotoView();
    }

	@Override
	public void updateUI(Object data) {
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment updateUI()");
		// Rebuilds the child from scratch for the current thread type, replacing whatever child is
		// showing.
		gotoView();
	}
	
	private void gotoView() {

		 // The child receives this fragment's own argument bundle when there is one, so the caller
		 // flags travel with it. The position key and the three mode keys are overwritten in that
		 // bundle.
		 Bundle args = (getArguments() != null) ? getArguments() : new Bundle();
		 args.putInt(ARG_POSITION_KEY, ARG_POSITION);
		 args.putBoolean("alias_mode_on", aliasModeOn);
		 args.putBoolean("fav_mode_on", favouriteModeOn);
		 args.putBoolean("admin_mode_on", adminModeOn);
		 		 
		 TalkSGUtil.d("AddressBookFragment.gotoView() TalkSGCommonConstants.threadType=" + TalkSGCommonConstants.threadType);
		 TalkSGUtil.d("AddressBookFragment.gotoView() TalkSGCommonConstants.enNsId=" + TalkSGCommonConstants.enNsId);
		 
	     // Thread types other than 0 and 1 leave the container and both child fields as they were.
	     switch(TalkSGCommonConstants.threadType) {
	     case 0:
	    	 TalkSGUtil.d("initialize TsAddressBookFragment");
	    	 this.tsAddressBookFragment = new TsAddressBookFragment_();
	    	 this.tsAddressBookFragment.setArguments(args);
	    	 this.replaceFragment(this.tsAddressBookFragment);
	    	 break;
	     case 1:
	    	 TalkSGUtil.d("initialize EnAddressBookFragment");
	    	 this.enAddressBookFragment = new EnAddressBookNewFragment_();
	    	 this.enAddressBookFragment.setArguments(args);
	    	 this.replaceFragment(this.enAddressBookFragment);
	    	 break;
	     default:
	    	 break;
	     }
	     
	     

	}


	private void replaceFragment(Fragment fragment) {
		TalkSGUtil.d("replaceFragment fragment = " + fragment);
		// replace, addToBackStack and commit, followed by executePendingTransactions, so the new
		// child is in place before this method returns. Every call adds one back-stack entry. Any
		// exception is logged and handed to TalkSGUtil.restart with the context.
		try {
			FragmentManager childFrMgr = this.getChildFragmentManager();
			FragmentTransaction tr = childFrMgr.beginTransaction();
			tr.replace(R.id.container_framelayout, fragment);
			tr.addToBackStack(null);
			tr.commit();
			childFrMgr.executePendingTransactions();
			
		} catch (Exception e) {
			TalkSGUtil.e("Fragment commit exception", e);
			TalkSGUtil.restart(this.context);
        }

	}
	
	/**
	 * Returns the child field that matches the current thread type. It is null if no child of that
	 * type has been created yet, and null for any other type.
	 */
	public BaseSherlockFragment getCurrentChildBaseSherlockFragment() {
		BaseSherlockFragment currentPageableFragment = null;
        switch(TalkSGCommonConstants.threadType) {
        case 0:
        	currentPageableFragment = this.tsAddressBookFragment;
        	break;
        case 1:
        	currentPageableFragment = this.enAddressBookFragment;
        	break;
        default:
        	break;
        }
        return currentPageableFragment;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		try {
	        // Sets the support Fragment's private mChildFragmentManager field to null by
	        // reflection, so the next attach does not reuse this attachment's child manager. If
	        // the field is missing or access is denied, the error is rethrown as an unchecked
	        // exception.
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);

	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment onResume()");
		// Wraps CheckSyncStatusTask, with 0 as the result value, in a new FutureTask and hands it
		// to the engine's scheduler.
		this.checkSyncStatusFutureTask = new FutureTask<Integer>(new CheckSyncStatusTask(this.context), 0);
		engine.addScheduledTask(this.checkSyncStatusFutureTask, 100);
	}

	@Override
	public void onPause() {
		super.onPause();
		TalkSGUtil.d("Update UI Design ==> AddressBookFragment onPause()");
		// cancel(true) may interrupt a running check; a finished task is left alone.
		if(!this.checkSyncStatusFutureTask.isDone()) {
		    boolean cancelled = this.checkSyncStatusFutureTask.cancel(true);
			TalkSGUtil.i("task is cancelled = " + cancelled);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results are forwarded only to the enterprise child, when the thread type is 1;
		// otherwise they are dropped.
		BaseSherlockFragment currentFragment = this.getCurrentChildBaseSherlockFragment();
		TalkSGUtil.d("AddressBookFragment onActivityResult(int requestCode, int resultCode, Intent data)");
		if ((currentFragment != null)
				&& (TalkSGCommonConstants.threadType == 1)) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = null;
        
        // Picker mode uses menu_item_search_pick. Group create, address book and group detail
        // callers get no search item. Every other case uses menu_item_search. The
        // conversation-info caller always matches the first branch.
        if(isCallingActivityEnComposeNewMessage || isCallingActivityEnComposeNewVote ||
				isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity) {
        	item = menu.findItem(R.id.menu_item_search_pick);
        } else {
            if(isCallingActivityEnMyGroupCreate  || isCallingActivityAddressBook || isCallingActivityConversationInfoActivity || isCallingActivityEnConversationInfoGroupDetail) {
                item = null;
        	} else {
        		item = menu.findItem(R.id.menu_item_search);
        	}
        }
        if (item != null) {
        	// the search view is only supported from API 11 onwards
            if (Build.VERSION.SDK_INT < 11) {
                item.setVisible(false);

            } else {
                mSearchView = new MySearchView(getActivity());

                mSearchView.setOnQueryTextListener(this);
                mSearchView.setOnCloseListener(this);
                item.setActionView(mSearchView);
            }
            item.setVisible(this.isSearchViewVisible && Build.VERSION.SDK_INT >= 11);
        }

        // In picker mode the create-group item is left untouched.
        if(isCallingActivityEnComposeNewVote || isCallingActivityEnComposeNewMessage ||
				isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity ) {
        	//don't show any item
		} else {
            this.itemCreateGrpMenu = menu.findItem(R.id.menu_create_grp);
            if(this.itemCreateGrpMenu != null) {
        		// With thread type 1, visibility follows itemCreateGrpMenuStatus and a click calls
        		// createGroup on the enterprise child. The listener returns false, so normal item
        		// handling continues. For any other thread type the item is hidden.
        		if(TalkSGCommonConstants.threadType == 1) {
		             this.itemCreateGrpMenu.setVisible(this.itemCreateGrpMenuStatus);
		             this.itemCreateGrpMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							BaseSherlockFragment currentPageableFragment = AddressBookNewFragment.this.getCurrentChildBaseSherlockFragment();
							if(currentPageableFragment instanceof EnAddressBookNewFragment) {
								((EnAddressBookNewFragment)currentPageableFragment).createGroup();
							}
							return false;
						}
		            });
        		} else {
        			this.itemCreateGrpMenu.setVisible(false);
        		}
        	}

		}

        // Opens the search field at once when the fragment was launched with isSearch.
        if(mSearchView != null && isSearch) {
            item.expandActionView();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Compose message, compose vote, add contact and conversation info callers share the pick
        // menu. Group create has its own menu, group detail inflates nothing, and any other caller
        // gets the contact menu with search.
        if(isCallingActivityEnComposeNewMessage) {
			inflater.inflate(R.menu.en_contact_pick_menu_with_search, menu);
        } else if(isCallingActivityEnComposeNewVote || isCallingActivityEnAddContact || isCallingActivityConversationInfoActivity) {
			inflater.inflate(R.menu.en_contact_pick_menu_with_search, menu);
		} else if(isCallingActivityEnMyGroupCreate) {
			inflater.inflate(R.menu.actionbar_contact_menu_group_create, menu);
        } else if(isCallingActivityEnComposeNewVote) {
        	inflater.inflate(R.menu.actionbar_vote_menu, menu);
        } else if(isCallingActivityEnConversationInfoGroupDetail) {
            
        } else {
        	inflater.inflate(R.menu.en_contact_menu_with_search, menu);
        }

		// In picker mode the done item is looked up without a null check, which relies on the pick
		// menu inflated above. Tapping it calls doneSelectContacts on the host activity when the
		// thread type is above 0, otherwise donePvtSelectContacts. It then clears the selection
		// and the results and refreshes the selector list.
		if(this.isCallingActivityEnComposeNewMessage || this.isCallingActivityEnComposeNewVote || this.isCallingActivityEnAddContact || this.isCallingActivityConversationInfoActivity) {
            
            MenuItem menuDoneItem = menu.findItem(R.id.menu_item_done);
            menuDoneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
               public boolean onMenuItemClick(MenuItem item) {
                   if(TalkSGCommonConstants.threadType > 0) {
                       ((AddressBookNewActivity_)AddressBookNewFragment.this.activity).doneSelectContacts();
                   } else {
                	   ((AddressBookNewActivity_)AddressBookNewFragment.this.activity).donePvtSelectContacts();                	   
                   }
                   AddressBookNewFragment.this.selectedContactIndexes.clear();
                   AddressBookNewFragment.this.contactSearchResult.clear();
                   AddressBookNewFragment.this.contactSearchSelectorListAdapter.setData(AddressBookNewFragment.this.contactSearchResult);
                   AddressBookNewFragment.this.contactSearchSelectorListAdapter.notifyDataSetChanged();
	               return true;
               }
            }
            );
        }
        else if(isCallingActivityEnMyGroupCreate || isCallingActivityAddressBook) {
            // The listener is attached only if the inflated menu has a done item. Unlike picker
            // mode, it does not clear the selection or the results.
            MenuItem menuDoneItem = menu.findItem(R.id.menu_item_done);
        	if(menuDoneItem != null) {
                menuDoneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	               public boolean onMenuItemClick(MenuItem item) {
	                   if(TalkSGCommonConstants.threadType > 0) {
	                       ((AddressBookNewActivity_)AddressBookNewFragment.this.activity).doneSelectContacts();
	                   } else {
	                	   ((AddressBookNewActivity_)AddressBookNewFragment.this.activity).donePvtSelectContacts();                	   
	                   }
		               return true;
	               }
	            }
            );
        	}
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A new attachment starts with no selected rows.
        this.selectedContactIndexes = new SparseArray<Boolean>();
    }


	/**
	 * Searching already happens on each text change, so submitting only hides the keyboard.
	 */
	public boolean onQueryTextSubmit(String query) {
            TalkSGUtil.hideSoftKeyboard(getActivity());
            return true;
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In any caller mode, or after an arrow click, home sends doBack to the current child; a
		// child that is not the enterprise type is cast to TsAddressBookFragment. Otherwise home
		// rebuilds the child with gotoView. Either way the event counts as handled.
		if (item.getItemId() == android.R.id.home) {
			if(this.isCallingActivityEnComposeNewMessage || this.isCallingActivityEnComposeNewVote ||
					this.isCallingActivityEnAddContact || this.isCallingActivityEnConversationInfoGroupDetail || this.isArrowButtonClicked || this.isCallingActivityEnMyGroupCreate || this.isCallingActivityAddressBook || this.isCallingActivityConversationInfoActivity) {
				BaseSherlockFragment currentFragment = this.getCurrentChildBaseSherlockFragment();
				if(currentFragment != null) {
				    if(currentFragment instanceof EnAddressBookNewFragment) {
				        ((EnAddressBookNewFragment)currentFragment).doBack();
				    } else {
				        ((TsAddressBookFragment)currentFragment).doBack();
				    }
				}
			} else {
				this.gotoView();
			}
			return true;

		}
		return super.onOptionsItemSelected(item);

	}

    /**
     * Returns true when the host may close. An enterprise child below its top directory steps back
     * one level and returns false. A private child always steps back and returns true. With no
     * child, the result is true.
     */
    public boolean canGoBack() {
		boolean toFinish = true;


		BaseSherlockFragment currentFragment = this.getCurrentChildBaseSherlockFragment();
		if(currentFragment != null) {
		    if(currentFragment instanceof EnAddressBookNewFragment) {
				EnAddressBookNewFragment theFragment = (EnAddressBookNewFragment)currentFragment;
		    	if(theFragment.isInTopDirectory()) {
		    		toFinish = true;
		    	} else {
		    		theFragment.doBack();
		    		toFinish = false;
		    	}
		    } else {
		        TsAddressBookFragment theFragment = (TsAddressBookFragment)currentFragment;
		        theFragment.doBack();
		        toFinish = true;
		    }
		}
		
		return toFinish;
	}
    
    public boolean onQueryTextChange(String newText) {
    	// Text changes are ignored while the fragment is hidden.
    	if (!isVisible()) {
    		return true;
    	}
    	// An empty query becomes null. The list shows only for non-empty text, and the container
    	// is hidden while it does. Whitespace-only text such as " " shows the list, but no search
    	// is scheduled for it.
    	final String newTextFinal = ( !TextUtils.isEmpty(newText) ? newText : null);
    	
    	if(newTextFinal != null) {
    		this.contact_search_result_list.setVisibility(View.VISIBLE);
    	} else {
    		this.contact_search_result_list.setVisibility(View.GONE);
    	}
    	
    	if(newText != null && !newText.isEmpty()) {
    		this.containerLayout.setVisibility(View.GONE);
    	} else {
    		this.containerLayout.setVisibility(View.VISIBLE);
    	}
    	
    	Handler searchHandler = this.searchDelayHandler;
    	// The runnable checks visibility again when it fires, then runs on the UI thread through
    	// the context. It does nothing if the context is not an Activity.
    	Runnable searchRunnable = new Runnable() {
    		@Override
    		public void run() {
    			if(!isVisible()) return;
    			if(AddressBookNewFragment.this.context instanceof Activity) {
					((Activity)AddressBookNewFragment.this.context).runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
					    			List contactSearchResult = null;
					    			// For thread type 1 the directory search is asynchronous and
					    			// its callback updates the adapter. Otherwise the
					    			// private-contact lookup runs right here and the adapter that
					    			// matches picker or browse mode is refreshed.
					    			if (TalkSGCommonConstants.threadType == 1) {
					    				getEnSearchResult(newTextFinal);
					    			} else {
					    				contactSearchResult = getTsSearchResult(newTextFinal);
					    				AddressBookNewFragment.this.contactSearchResult = contactSearchResult;

					    				 if(AddressBookNewFragment.this.isCallingActivityEnComposeNewMessage || AddressBookNewFragment.this.isCallingActivityEnComposeNewVote||
					                     		AddressBookNewFragment.this.isCallingActivityEnAddContact || AddressBookNewFragment.this.isCallingActivityConversationInfoActivity) {
					    					AddressBookNewFragment.this.contactSearchSelectorListAdapter.setData(contactSearchResult);
					    					AddressBookNewFragment.this.contactSearchSelectorListAdapter.notifyDataSetChanged();
					    				 } else {
					    					AddressBookNewFragment.this.contactSearchListAdapter.setData(contactSearchResult);
					    					AddressBookNewFragment.this.contactSearchListAdapter.notifyDataSetChanged();
					    				 }

					    			}

					    			// Selection indexes belonged to the previous result rows, so
					    			// they are dropped.
					    			AddressBookNewFragment.this.selectedContactIndexes = new SparseArray<Boolean>();
								}

							}

    					);
    				}
    			}
    		};
    		// Debounce: the previous pending search is removed before a new one is posted, and
    		// only text that is non-empty after trimming is scheduled. For example, typing "a" and
    		// then "ab" quickly removes the "a" search and runs only "ab", 600 ms after the last
    		// key.
    		searchHandler.removeCallbacks(this.pendingSearchRunnable);
    		this.pendingSearchRunnable = null;
    		if(newText != null && !newText.isEmpty() && !newText.trim().isEmpty()) {
    			this.newSearchText = newText.trim();
    			this.pendingSearchRunnable = searchRunnable;
    			searchHandler.postDelayed(searchRunnable, 600);
    		}
        return true;
    }

	private List getTsSearchResult(String keyword) {
    	// Results come from the enterprise helper's private-contact lookup for the keyword, as an
    	// untyped list.
    	List contactSearchResult = this.entContactHelper.getAllPrivateContacts(keyword);

    	return contactSearchResult;
	}

    private void getEnSearchResult(final String keyword) {

    	// Without an enterprise namespace no request is sent, and the list keeps its previous
    	// results.
    	if (TalkSGCommonConstants.enNs == null) {
    		return;
    	}

	    // The request carries the namespace id, the user's own id in that namespace and the
	    // trimmed keyword.
	    EnSearchDirMessage enSearchDirMessage = new EnSearchDirMessage();
        enSearchDirMessage.setEid(TalkSGCommonConstants.enNs.getNsId());
	    enSearchDirMessage.setSender(TalkSGCommonConstants.enNs.getMyId());
	    enSearchDirMessage.setSearch_text(keyword.trim());

	    MessagingEngine engine = MessagingEngine_.getInstance_(this.context);
	    engine.addMessage(enSearchDirMessage, new EnSearchDirHandler(this.context) {
	    	@Override
	    	public void onPostExecute() {
	    		super.onPostExecute();
	    		// Stale replies are dropped. If "jo" is sent and the user has reached "john" by
	    		// the time it returns, newSearchText is "john", so the "jo" list is ignored.
	    		if(!keyword.trim().equals(AddressBookNewFragment.this.newSearchText)) {
	    			return;
	    		}
				AddressBookNewFragment.this.contactSearchResult = this.getSearchList();
	    		if(AddressBookNewFragment.this.isCallingActivityEnComposeNewMessage ||
						AddressBookNewFragment.this.isCallingActivityEnComposeNewVote || AddressBookNewFragment.this.isCallingActivityEnAddContact
						|| AddressBookNewFragment.this.isCallingActivityConversationInfoActivity) {
	    			AddressBookNewFragment.this.contactSearchSelectorListAdapter.setData(AddressBookNewFragment.this.contactSearchResult);

	    			AddressBookNewFragment.this.contactSearchSelectorListAdapter.notifyDataSetChanged();

	    		} else {
					AddressBookNewFragment.this.contactSearchListAdapter.setData(AddressBookNewFragment.this.contactSearchResult);

	    			AddressBookNewFragment.this.contactSearchListAdapter.notifyDataSetChanged();
	    		}

	    		// As in the private branch, the selection is reset along with the new result list.
	    		AddressBookNewFragment.this.selectedContactIndexes = new SparseArray<Boolean>();
	    	}

	    });

	}

	/**
	 * These setters only store a flag; the menu reads the create-group flag in its next
	 * onPrepareOptionsMenu.
	 */
	public void setViewAdminGroupsMenuItem(boolean viewMenu){
		this.itemCreateAdminGroupsMenuStatus = viewMenu;
	}
	
	public void setViewCreateGrpMenuItem(boolean viewMenu){
		this.itemCreateGrpMenuStatus = viewMenu;
	}
	

	/**
	 * Takes effect the next time the menu is prepared.
	 */
	public void setSearchViewVisiblility(boolean visibility){
		this.isSearchViewVisible = visibility;
	}
	
	/**
	 * Hides the list and clears any non-empty query. Returning true tells the SearchView that this
	 * listener handled the close, so the view's own default close handling is skipped.
	 */
	public boolean onClose() {
		this.contact_search_result_list.setVisibility(View.GONE);
		if(!TextUtils.isEmpty(mSearchView.getQuery())) {
			mSearchView.setQuery(null, true);
		}
		return true;
	}

	/**
	 * Takes the msisdn of the recipient to remove.
	 */
	public interface RecipSelectionOperation {
	    public void removeContactFromSelectedRecipt(String msisdn);
	}


	/**
	 * Does nothing until itemRefreshMenu has been assigned.
	 */
	public void setItemRefreshEnable(boolean enabled){
		if(this.itemRefreshMenu!=null){
			this.itemRefreshMenu.setEnabled(enabled);
		}
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		
	}
	
	/**
	 * Keeps a reference to the result list from construction. Gaining focus hides the container
	 * and shows the list, and losing focus does the reverse. Collapsing clears the query without
	 * submitting it.
	 */
	class MySearchView extends SearchView {
		View searchListView;
		public MySearchView(Context context) {
			super(context);
			searchListView = contact_search_result_list;
		}

		@Override
		public void onActionViewCollapsed() {
			setQuery("", false);
			super.onActionViewCollapsed();
		}

		@Override
		protected void onFocusChanged(boolean gainFocus, int direction,	Rect previouslyFocusedRect) {
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
			//hide the container while searching
			if (gainFocus) {
				containerLayout.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
			} else {
				containerLayout.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.GONE);
			}
		}
		
	}
}
