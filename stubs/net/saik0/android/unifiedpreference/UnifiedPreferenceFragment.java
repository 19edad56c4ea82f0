/*
 * Stands in for net.saik0.android.unifiedpreference.UnifiedPreferenceFragment (UnifiedPreference
 * library, not served here): in the two-pane layout it shows the preferences of the header that opened it,
 * the XML named by the header's "preferenceRes" extra (see UnifiedSherlockPreferenceActivity).
 */
package net.saik0.android.unifiedpreference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class UnifiedPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(UnifiedSherlockPreferenceActivity.preferenceRes(getActivity(), getArguments()));
	}
}
