package fm.file.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

/**
 * Hosts SettingsFragment and always reports RESULT_OK, which MainActivity takes as the cue to
 * reload preferences.
 */
public class SettingsActivity extends c.b_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //display toolbar
        c.a_2 actionBar = w();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.r(true);
            actionBar.u(R.string.item_settings);
        }

        o().i().o(R.id.content_wrapper, new SettingsFragment()).h();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        switch (item.getItemId()) {
            // The up arrow behaves like back and finishes with a result.
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is OK whether or not anything changed.
        Intent mIntent = new Intent();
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
        public void E0() {
            super.E0();
            // Registered here and unregistered in z0, so summaries follow changes only between
            // those two calls.
            D1().A().registerOnSharedPreferenceChangeListener(this);

            // Summaries are filled in for top-level preferences and one level inside groups;
            // deeper nesting is not visited.
            for (int i = 0; i < D1().J0(); i++) {
                Preference preference = D1().I0(i);
                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup category = (PreferenceGroup) preference;
                    for (int j = 0; j < category.J0(); j++) {
                        Preference t = category.I0(j);
                        updateSummary(t, t.q());
                    }
                } else {
                    updateSummary(preference, preference.q());
                }
            }
        }

        @Override
        public void z0() {
            super.z0();
            D1().A().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A key with no preference on this screen gives null, which updateSummary ignores.
            Preference preference = b(key);
            updateSummary(preference, key);
        }

        /**
         * Edit-text and switch preferences show their value as the summary, and switches show the
         * fixed words "Enabled" or "Disabled". Other preference kinds are left unchanged. The key
         * argument is not used.
         */
        private void updateSummary(Preference p, String key) {
            if (p == null) return;

            String s = "";

            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) p;
                s = editTextPreference.K0();
                editTextPreference.u0(s);

            } else if (p instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) p;
                listPreference.u0(String.valueOf(listPreference.L0()));
                return;
            } else if (p instanceof SwitchPreference) {
                SwitchPreference switchPreference = (SwitchPreference) p;
                boolean isChecked = switchPreference.D0();
                s = isChecked ? "Enabled" : "Disabled";
                switchPreference.u0(s);
            }

        }
    }
}
