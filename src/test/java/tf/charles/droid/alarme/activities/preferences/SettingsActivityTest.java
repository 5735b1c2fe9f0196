/*
 * Tests the settings screen reached from the alarm list's toolbar. open() follows the menu click
 * to the recorded intent and builds SettingsActivity from it. pref() looks preferences up in the
 * fragment hosted in settings_container. Values are seeded in the default shared preferences
 * before opening, so the summaries are computed from them; the ringtone picker and clipboard round
 * trips are played through Robolectric shadows. The last test sets the static
 * AlarmService.currentAlarm and must reset it, since that field outlives the test.
 */
package tf.charles.droid.alarme.activities.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.activities.AlarmActivity;
import tf.charles.droid.alarme.activities.ListeAlarmesActivity;
import tf.charles.droid.alarme.alarms.AlarmInstance;
import tf.charles.droid.alarme.alarms.AlarmService;
import tf.charles.droid.alarme.data.Alarme;

/**
 * Jobs 12 and 14: the settings screen, from the list's toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private AlarmApp app;

    @Before
    public void setUp() {
        app = (AlarmApp) RuntimeEnvironment.getApplication();
    }

    private SettingsActivity open() {
        ListeAlarmesActivity liste = Robolectric.buildActivity(ListeAlarmesActivity.class).setup().get();
        // Robolectric records activity starts instead of performing them, so the settings intent
        // is taken from the shadow and launched by hand.
        shadowOf(liste).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(liste).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling lets pending work on the main looper run, so the hosted fragment is attached
        // before pref() looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static Preference pref(SettingsActivity settings, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
            settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Gives null if the key is not in the fragment's preference screen, and the caller's next
        // call then throws.
        return fragment.findPreference(key);
    }

    @Test
    public void everyPreferenceShowsItsValueOrExplanation() {
        // commit() writes synchronously, so the values are in place before the settings screen
        // reads them.
        app.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
            .putString("alarm_vibration_delai", "vite").putString("moving_button", "1").putString("mathematics", "4").commit();
        SettingsActivity settings = open();

        // Keys left unset show their default value as the summary.
        assertEquals("300", pref(settings, "alarm_sunrise_duree").getSummary().toString());
        assertEquals("0", pref(settings, "alarm_tone_delai").getSummary().toString());
        assertEquals("300", pref(settings, "alarm_volume_progressif_delai").getSummary().toString());
        // A non-integer vibration delay is not rejected at display time; its summary explains the
        // error instead.
        assertEquals("« vite » n'est pas un nombre entier", pref(settings, "alarm_vibration_delai").getSummary().toString());
        assertEquals("Le bouton d'arrêt bouge 1 fois", pref(settings, "moving_button").getSummary().toString());
        assertEquals("4 calculs à résoudre", pref(settings, "mathematics").getSummary().toString());
        assertEquals(app.getString(R.string.pref_ringtone_silent), pref(settings, "alarm_tone").getSummary().toString());

        Preference mathematics = pref(settings, "mathematics");
        // Runs the change listener as if 0 had been entered, without the edit dialog; the summary
        // switches to the zero wording, with the count kept in brackets.
        mathematics.callChangeListener("0");
        assertEquals("Aucun calcul à résoudre (0)", mathematics.getSummary().toString());
    }

    @Test
    public void ringtonePickerResultIsStoredAndNamed() {
        SettingsActivity settings = open();
        Preference tone = pref(settings, "alarm_tone");
        tone.performClick();
        // The click starts the system picker for a result; the shadow hands that intent back so a
        // result can be returned to it.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri uri = Uri.parse("content://media/internal/audio/media/7");
        // ShadowMediaPlayer needs media info for a data source before it can load it, so the
        // ringtone behind the URI can be opened for its title.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
            new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        // The picked URI is stored as a string under alarm_tone, and the summary uses the
        // ringtone's own title.
        assertEquals(uri.toString(), tone.getSharedPreferences().getString("alarm_tone", null));
        assertEquals(RingtoneManager.getRingtone(app, uri).getTitle(app), tone.getSummary().toString());

        tone.performClick();
        picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A result with no picked URI means silence: an empty string is stored and the summary
        // shows the silent label.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("", tone.getSharedPreferences().getString("alarm_tone", null));
        assertEquals(app.getString(R.string.pref_ringtone_silent), tone.getSummary().toString());
    }

    @Test
    public void testAndIntegrationPreferences() throws Exception {
        SettingsActivity settings = open();

        pref(settings, "test").performClick();
        // The test preference starts the alarm service with Long.MIN_VALUE as the id, the same id
        // AlarmServiceTest uses for its test alarm, which is never stored.
        Intent test = shadowOf(app).getNextStartedService();
        assertEquals("START_ALARM_ACTION", test.getAction());
        assertEquals(Long.MIN_VALUE, test.getLongExtra("AlarmId", 0));

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        pref(settings, "broadcastAction").performClick();
        // Each integration preference copies its value to the clipboard, and each click replaces
        // the primary clip.
        assertEquals("tf.charles.droid.alarme.PLAY", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        pref(settings, "activityClass").performClick();
        String activityClass = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(AlarmActivity.class.getName(), activityClass);
        // Another app can open the alarm screen by the copied name.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app.getPackageName(), activityClass), 0).exported);
    }

    @Test
    public void ringingAlarmTakesTheUserToIt() {
        // A playing alarm is put in the static field that the settings screen reads when it
        // starts.
        AlarmService.currentAlarm = new AlarmInstance(new Alarme(1L));
        AlarmService.currentAlarm.alarmPlaying = true;
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Opening settings while an alarm plays redirects to the alarm screen.
            assertEquals(AlarmActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Reset in finally so a failed assertion does not leave a playing alarm for later
            // tests in the same process.
            AlarmService.currentAlarm = null;
        }
    }
}
