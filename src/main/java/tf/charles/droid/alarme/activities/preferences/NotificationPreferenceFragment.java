/*
 * Builds the alarm notification settings screen from an XML preference resource and wires each
 * entry to behaviour. Summaries are kept in sync through static helpers on the hosting settings
 * activity. The ringtone entry stores itself in that activity's shared field before starting the
 * activity's picker launcher. The launcher's result callback then saves the chosen URI and
 * refreshes that summary. Other entries start a test alarm in the alarm service, or copy an action
 * string or the alarm activity's class name to the clipboard.
 */
package tf.charles.droid.alarme.activities.preferences;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Objects;

import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.activities.AlarmActivity;
import tf.charles.droid.alarme.alarms.AlarmService;

public class NotificationPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Must run first: before the hierarchy is inflated every findPreference below returns
        // null, and the bind helpers silently skip a null preference.
        setPreferencesFromResource(R.xml.pref_notification, rootKey);

        SettingsActivity.bindPreferenceSummaryToValue(findPreference("alarm_sunrise_duree"));
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("alarm_vibration_delai"));

        // Assumes the fragment is hosted by SettingsActivity; any other host makes this cast throw
        // ClassCastException.
        final SettingsActivity activity = (SettingsActivity) requireActivity();

        Preference preference = findPreference("alarm_tone");
        if (preference != null) {
            // Pref open system ringtone picker
            preference.setOnPreferenceClickListener(clickedPreference -> {
                // The picker's result arrives later in the activity's launcher callback, which
                // reads this field to know which preference to save and refresh, so it must be set
                // before launching.
                activity.ringtonePreference = clickedPreference;
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                // Passing the saved URI makes the picker preselect the current tone. No URI is
                // sent when nothing is saved yet or silent was picked (stored as "").
                String existingUri = Objects.requireNonNull(clickedPreference.getSharedPreferences())
                        .getString(clickedPreference.getKey(), "");
                intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        existingUri.isEmpty() ? null : Uri.parse(existingUri));
                // Returning true marks the click as handled.
                activity.ringtonePickerLauncher.launch(intent);
                return true;
            });

            // Set the current ringtone summary
            SettingsActivity.updateRingtoneSummary(preference,
                    Objects.requireNonNull(preference.getSharedPreferences())
                    .getString(preference.getKey(), ""));
        }

        SettingsActivity.bindPreferenceSummaryToValue(findPreference("alarm_tone_delai"));
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("alarm_volume_progressif_delai"));

        // binding sur choix multiple
        SettingsActivity.bindPreferenceSummaryToValueExplanation(
                findPreference("moving_button"),
                R.string.pref_explain_bouton_mobile_0,
                R.string.pref_explain_bouton_mobile_1,
                R.string.pref_explain_bouton_mobile_n);
        // The summary text is picked from the stored value: "0" and "1" get their own strings,
        // while any other integer, e.g. "3", gets the _n string with %1 replaced by "3". A
        // non-integer value gets the generic not-an-integer text.
        SettingsActivity.bindPreferenceSummaryToValueExplanation(
                findPreference("mathematics"),
                R.string.pref_explain_calcul_0,
                R.string.pref_explain_calcul_1,
                R.string.pref_explain_calcul_n);
        // Unlike the bind helpers, requireNonNull makes a missing "test" key throw a
        // NullPointerException while the screen is created.
        Objects.<Preference>requireNonNull(findPreference("test")).setOnPreferenceClickListener(
                preference1 -> {
                    //lancer une alarme de test
                    Intent intent = new Intent(getContext(), AlarmService.class);
                    intent.putExtra("AlarmId", Long.MIN_VALUE);
                    intent.setAction("START_ALARM_ACTION");
                    getContext().startService(intent);
                    return true;
                });

        Objects.<Preference>requireNonNull(findPreference("broadcastAction")).setOnPreferenceClickListener(
                preference2 -> {
                    ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label only describes the clip; the copied text is the fixed action
                    // string.
                    ClipData clip = ClipData.newPlainText("Broadcast Action", "tf.charles.droid.alarme.PLAY");
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Action copiée dans le presse-papier", Toast.LENGTH_LONG).show();
                    return true;
                });

        Objects.<Preference>requireNonNull(findPreference("activityClass")).setOnPreferenceClickListener(
                preference3 -> {
                    ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // getName yields the fully qualified class name, so the copied text follows
                    // the class if it is renamed or moved.
                    ClipData clip = ClipData.newPlainText("Alarm activity", AlarmActivity.class.getName());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Classe d'activity copiée dans le presse-papier", Toast.LENGTH_LONG).show();
                    return true;
                });
    }

}
