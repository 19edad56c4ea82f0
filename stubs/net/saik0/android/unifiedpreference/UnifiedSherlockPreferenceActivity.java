/*
 * Stands in for net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity (UnifiedPreference
 * library, not served here), with the members this app calls.
 * Call setHeaderRes before super.onCreate. The header XML is a <preference-headers> file read by
 * PreferenceActivity.loadHeadersFromResource; each <header> names the preference XML it shows in an extra:
 *   <header android:fragment="...$SomeFragment" android:title="...">
 *       <extra android:name="preferenceRes" android:value="@xml/pref_some" />
 *   </header>
 * Single pane (phones): every header's preferences are inflated into this activity's own screen, each
 * after a category titled with its header, so findPreference works on the activity.
 * Two panes: the headers are the PreferenceActivity's, and each header's UnifiedPreferenceFragment
 * inflates the XML named by its extra.
 */
package net.saik0.android.unifiedpreference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceCategory;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class UnifiedSherlockPreferenceActivity extends SherlockPreferenceActivity {
	static final String EXTRA_PREFERENCE_RES = "preferenceRes";

	private int headerRes;

	public void setHeaderRes(int headerRes) {
		this.headerRes = headerRes;
	}

	public boolean isSinglePane() {
		return !onIsMultiPane();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isSinglePane()) {
			List<Header> headers = new ArrayList<Header>();
			loadHeadersFromResource(headerRes, headers);
			for (Header header : headers) {
				if (getPreferenceScreen() == null) {
					setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
				}
				CharSequence title = header.getTitle(getResources());
				if (title != null) {
					PreferenceCategory category = new PreferenceCategory(this);
					category.setTitle(title);
					getPreferenceScreen().addPreference(category);
				}
				addPreferencesFromResource(preferenceRes(this, header.fragmentArguments));
			}
		}
	}

	/**
	 * In one pane no header is handed to PreferenceActivity, which then keeps to its single
	 * preference screen.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
		if (!isSinglePane()) {
			loadHeadersFromResource(headerRes, target);
		}
	}

	/**
	 * The header's "preferenceRes" extra comes as the referenced file's path (res/xml/name.xml) or as
	 * the bare resource name; either gives the xml resource of that name.
	 */
	static int preferenceRes(Context context, Bundle headerArgs) {
		String name = String.valueOf(headerArgs.get(EXTRA_PREFERENCE_RES));
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.indexOf('.') >= 0) {
			name = name.substring(0, name.indexOf('.'));
		}
		return context.getResources().getIdentifier(name, "xml", context.getPackageName());
	}
}
