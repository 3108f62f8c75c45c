/*
 * Shows the preferences from R.xml.settings in a fragment and always returns RESULT_OK when
 * closed. MainActivity takes that result for request code 1 and reloads its preferences. While the
 * fragment is resumed, each preference's summary shows its current value.
 */
package fm.file.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //display toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.item_settings);
        }

        // The content area is replaced with the preference fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new SettingsFragment()).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed, so it returns the same result as back.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent mIntent = new Intent();
        // Always reports RESULT_OK with an empty intent, whether or not anything changed.
        setResult(RESULT_OK, mIntent);
        finish();
    }

    public static class SettingsFragment
            extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and unregistered in onPause, so summaries follow changes only between
            // those two calls.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Walks the top level and one level of groups. A group nested deeper is passed to
            // updateSummary, which leaves it unchanged.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup category = (PreferenceGroup) preference;
                    for (int j = 0; j < category.getPreferenceCount(); j++) {
                        Preference t = category.getPreference(j);
                        updateSummary(t, t.getKey());
                    }
                } else {
                    updateSummary(preference, preference.getKey());
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for keys not on this screen, and updateSummary then
            // returns at once.
            Preference preference = findPreference(key);
            updateSummary(preference, key);
        }

        /**
         * An edit text field shows its text, a list shows the label of its selected entry, and a
         * switch shows "Enabled" or "Disabled". Other preference types are left as they are.
         */
        private void updateSummary(Preference p, String key) {
            if (p == null) return;

            String s = "";

            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) p;
                s = editTextPreference.getText();
                editTextPreference.setSummary(s);

            } else if (p instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) p;
                // When no entry is selected, getEntry gives null and String.valueOf turns it into
                // the text "null".
                listPreference.setSummary(String.valueOf(listPreference.getEntry()));
                return;
            } else if (p instanceof SwitchPreference) {
                SwitchPreference switchPreference = (SwitchPreference) p;
                boolean isChecked = switchPreference.isChecked();
                s = isChecked ? "Enabled" : "Disabled";
                switchPreference.setSummary(s);
            }

        }
    }
}
