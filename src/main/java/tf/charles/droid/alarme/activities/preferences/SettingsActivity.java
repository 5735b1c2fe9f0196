package tf.charles.droid.alarme.activities.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.Serializable;
import java.util.Objects;

import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.activities.AlarmActivity;
import tf.charles.droid.alarme.alarms.AlarmService;

/**
 * The ringtone launcher is registered in a field initializer because registerForActivityResult
 * must be called before the activity reaches STARTED.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Launcher of the system ringtone picker
     */
    @NonNull
    public final ActivityResultLauncher<Intent> ringtonePickerLauncher
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Without returned data, the stored tone and its summary stay unchanged.
                if (result.getData() != null) {
                    // Get the Uri of the selected ringtone
                    Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null picked URI means "silent" was chosen. It is stored as an empty
                    // string, which updateRingtoneSummary shows as the silent text.
                    String uriString = (uri == null ? "" : uri.toString());
                    // Save it in the preferences and update the summary
                    Preference preference = this.ringtonePreference;
                    SharedPreferences.Editor editor = Objects.requireNonNull(
                            preference.getSharedPreferences()).edit();
                    editor.putString(preference.getKey(), uriString);
                    // apply() updates the in-memory value at once and writes to disk in the
                    // background.
                    editor.apply();
                    updateRingtoneSummary(preference, uriString);
                }
            });

    /**
     * Ringtone preference that was clicked on, updated with the picker's result
     */
    public Preference ringtonePreference;

    /**
     * Binds a preference's summary to its value and keeps it updated when the value changes.
     */
    public static void bindPreferenceSummaryToValue(final Preference preference) {
        if (preference == null) {
            return;
        }
        // Set listener to update value when the preference changes.
        preference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            // Returning true lets the new value be persisted after the summary is refreshed.
            SettingsActivity.updatePreferenceSummary(changedPreference, (Serializable) newValue);
            return true;
        });

        if (preference instanceof EditTextPreference) {
            // Select existing text in the EditTextPreference when launching it
            ((EditTextPreference) preference).setOnBindEditTextListener(EditText::selectAll);
        }

        // Trigger the listener immediately with the preference's current value.
        SharedPreferences sharedPreferences = preference.getSharedPreferences();
        // getString throws ClassCastException if the key holds a non-String value, so every key
        // bound here must be stored as a string. An unset key yields "", which shows the
        // non-integer text.
        updatePreferenceSummary(
                preference,
                Objects.requireNonNull(sharedPreferences).getString(preference.getKey(), ""));
    }

    /**
     * Binds a preference's summary to an explanation text chosen from its value (0, 1 or other).
     */
    public static void bindPreferenceSummaryToValueExplanation(
            final Preference preference,
            int explainRes0,
            int explainRes1,
            int explainResN) {
        if (preference == null) {
            return;
        }
        // Set listener to update value when the preference changes.
        preference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            SettingsActivity.updatePreferenceSummaryExplanation(
                    changedPreference,
                    (Serializable) newValue,
                    explainRes0, explainRes1, explainResN);
            return true;
        });
        if (preference instanceof EditTextPreference) {
            // Select existing text in the EditTextPreference when launching it
            ((EditTextPreference) preference).setOnBindEditTextListener(EditText::selectAll);
        }

        // Trigger the listener immediately with the preference's current value.
        SharedPreferences sharedPreferences = preference.getSharedPreferences();
        updatePreferenceSummaryExplanation(
                preference, Objects.requireNonNull(sharedPreferences).getString(preference.getKey(), ""),
                explainRes0, explainRes1, explainResN);
    }

    /**
     * Updates a (previous declared) {@link Preference} summary with a value or a corresponding text.
     *
     * @param preference the preference to set a summary on,
     * @param value the value to display, expected to be numeric.
     */
    public static void updatePreferenceSummary(Preference preference, final Serializable value) {
        // The value must be non-null.
        String valueText = value.toString();
        try {
            // Display the value only if it's a valid number
            //noinspection ResultOfMethodCallIgnored
            Integer.parseInt(valueText);

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value
                // in the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(valueText);
                // findIndexOfValue returns -1 when the value is not among the entry values, and
                // the summary is then cleared.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                preference.setSummary(valueText);
            }
        } catch (NumberFormatException nfe) {
            // "%1" is replaced literally rather than through String.format, so the resource text
            // must contain that exact marker.
            preference.setSummary(preference.getContext().getString(R.string.pref_explain_valeur_non_entiere).replace("%1", valueText));
        }
    }

    /**
     *
     * Updates a (previous declared) {@link Preference} summary with a corresponding text (which can support multiple values).
     *
     * @param preference the preference to set a summary on,
     * @param id the existing ID value to set to identify the appropriate corresponding text.
     * @param idRes0 the ID resource for a identifier value equal to 0,
     * @param idRes1 the ID resource for a identifier value equal to 1,
     * @param idRes2 the ID resource for a identifier value different of 0 and 1.
     */
    public static void updatePreferenceSummaryExplanation(
            Preference preference, final Serializable id,
            int idRes0, int idRes1, int idRes2) {
        String idText = id.toString();
        try {
            // Display the explanation only if it's a valid number
            int idInt = Integer.parseInt(idText);
            int explainRes;
            // For example, "0" selects the first text and "1" the second, while "5" or "-3" select
            // the third. The raw text replaces "%1" in the chosen string.
            switch (idInt) {
                case 0:
                    explainRes = idRes0;
                    break;
                case 1:
                    explainRes = idRes1;
                    break;
                default:
                    explainRes = idRes2;
            }

            preference.setSummary(
                    preference.getContext()
                            .getString(explainRes)
                            .replace("%1", idText)
            );
        } catch (NumberFormatException nfe) {
            preference.setSummary(preference.getContext().getString(R.string.pref_explain_valeur_non_entiere).replace("%1", idText));
        }
    }

    /**
     * Update the displayed ringtone name, or the silent text if the string is blank
     */
    public static void updateRingtoneSummary(Preference preference, String uriString) {
        // Short hand way of checking if the string contains at least one character that is not a whitespace
        if (!uriString.chars().anyMatch(c -> !Character.isWhitespace(c))) {
            preference.setSummary(preference.getContext().getString(R.string.pref_ringtone_silent));
            return;
        }

        Ringtone ringtone = RingtoneManager
                .getRingtone(preference.getContext(), Uri.parse(uriString));
        // getRingtone returns null when the URI cannot be resolved, and the summary is then
        // cleared rather than left stale.
        if (ringtone == null) {
            preference.setSummary(null);
        } else {
            String title = ringtone.getTitle(preference.getContext());
            preference.setSummary(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.settings_container, new NotificationPreferenceFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning to settings while an alarm plays always leads
        // back to the alarm screen.
        if (AlarmService.currentAlarm != null && AlarmService.currentAlarm.alarmPlaying) {
            //rediriger l'utilisateur vers l'alarme en cours quand il est en train de modifier les préférences

            Intent intent = AlarmActivity.createLaunchIntent(this);
            startActivity(intent);
        }
    }

}
