package hello.talksg.activity.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.MenuItem;

import hello.talksg.activity.base.BaseSherlockFragment;

/**
 * Base of the fragments shown as HomeActivity's tabs. It owns the keyboard manager and the
 * collapsible search box that a tab puts in its action bar item with attachSearch.
 */
public abstract class BaseTabsPagerChildFragment extends BaseSherlockFragment implements MenuItem.OnActionExpandListener {

	protected InputMethodManager imm;

	/**
	 * The search box and the menu item holding it, both set by attachSearch.
	 */
	protected MyFontEditText fetSearch;
	protected MenuItem searchMenuItem;

	protected void initInputMethodManager() {
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Puts a search box into the item as a collapsible action view. Every text change is handed
	 * to doSearch.
	 */
	protected void attachSearch(MenuItem item) {
		searchMenuItem = item;
		fetSearch = new MyFontEditText(activity);
		fetSearch.init();
		fetSearch.setSingleLine(true);
		fetSearch.setHint("Search");
		fetSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		fetSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				doSearch(s.toString());
			}
		});
		item.setActionView(fetSearch);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		item.setOnActionExpandListener(this);
	}

	/**
	 * Filters the tab's list by the text. Tabs that attach a search box override it.
	 */
	protected void doSearch(String s) {
	}

	protected void clearSearchFilter() {
		doSearch("");
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		if (fetSearch != null) {
			fetSearch.requestFocus();
			imm.showSoftInput(fetSearch, InputMethodManager.SHOW_IMPLICIT);
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		if (fetSearch != null) {
			fetSearch.getText().clear();
			imm.hideSoftInputFromWindow(fetSearch.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		clearSearchFilter();
		return true;
	}
}
