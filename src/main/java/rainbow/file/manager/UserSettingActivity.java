/*
 * Builds its screen from the user_settings XML with the deprecated PreferenceActivity call, which
 * is why the deprecation warning is suppressed.
 */
package rainbow.file.manager;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Edits the default shared preferences that FileManagerMainActivity.loadUserSettings reads.
 */
public class UserSettingActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.user_settings);
	}
}
