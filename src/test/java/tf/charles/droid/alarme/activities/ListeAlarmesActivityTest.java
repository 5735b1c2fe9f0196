/*
 * Drives the alarm list screen as a user would, with the real AlarmApp behind it. Rows must show
 * the stored alarms, and the switch and long-press menu must store or delete and reschedule. The
 * buttons open the editor and the no-alarm period sheet, the toolbar items open their screens, and
 * the battery and install-source notices appear only when they should. Alarms are stored through
 * AlarmUtils before the activity starts, so rows follow the id order of loadAllAlarms. The
 * tall-screen qualifier gives the list room to lay out every row a test reads, as RecyclerView
 * only creates holders for rows it lays out.
 */
package tf.charles.droid.alarme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tf.charles.droid.alarme.AlarmSchedulingTest.alarme;
import static tf.charles.droid.alarme.AlarmSchedulingTest.at;
import static tf.charles.droid.alarme.AlarmSchedulingTest.inMinutes;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.activities.preferences.SettingsActivity;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.data.Calendrier;
import tf.charles.droid.alarme.data.Restriction;
import tf.charles.droid.alarme.misc.Jour;
import tf.charles.droid.alarme.misc.AlarmUtils;

/**
 * Jobs 1, 5, 6, 11, 15 and 16 from the list screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListeAlarmesActivityTest {
    private AlarmApp app;

    @Before
    public void setUp() {
        app = (AlarmApp) RuntimeEnvironment.getApplication();
        // Marked as ignoring battery optimizations, so the startup dialog checked in
        // batteryDialogShowsOnceWhileRestricted does not come up in the other tests.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private ListeAlarmesActivity start() {
        ListeAlarmesActivity activity = Robolectric.buildActivity(ListeAlarmesActivity.class).setup().get();
        // Runs what was posted to the main looper during setup before the test reads any view.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(ListeAlarmesActivity activity, int position) {
        return ParametresAlarmeActivityTest.row(activity.findViewById(R.id.recycler_view), position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheStoredAlarms() {
        // Stored in id order 1, 2, 3, which become rows 0, 1 and 2.
        Alarme travail = alarme(1L, at(0, 7, 5), Jour.Lundi, Jour.Mardi);
        travail.setTitre("Travail");
        AlarmUtils.storeAlarm(app, travail);
        Alarme inactive = alarme(2L, at(0, 8, 0));
        // A title of blanks only is treated as no title, as the second row's hidden title shows.
        inactive.setTitre("  ");
        inactive.setActive(false);
        AlarmUtils.storeAlarm(app, inactive);
        Alarme restreinte = alarme(3L, at(0, 9, 0));
        restreinte.getRestrictions().add(new Restriction(new Calendrier(4, "t", "n", "c", "Perso", 0), true));
        AlarmUtils.storeAlarm(app, restreinte);

        ActivityController<ListeAlarmesActivity> controller = Robolectric.buildActivity(ListeAlarmesActivity.class).setup();
        ListeAlarmesActivity activity = controller.get();

        View first = row(activity, 0);
        assertEquals("Travail", text(first, R.id.titre));
        assertEquals("07:05", text(first, R.id.heure));
        TextView heure = first.findViewById(R.id.heure);
        // An active day takes the same colour as the hour, while an inactive one is grey.
        assertEquals(heure.getCurrentTextColor(), ((TextView) first.findViewById(R.id.jourLundi)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) first.findViewById(R.id.jourMercredi)).getCurrentTextColor());
        assertEquals(View.VISIBLE, ((View) first.findViewById(R.id.nextOccurence).getParent()).getVisibility());
        // The next occurrence shown is the one getNextOccurence returns, formatted as weekday
        // name, day and month.
        assertEquals(new android.icu.text.SimpleDateFormat("EEEE, dd MMMM").format(AlarmUtils.getNextOccurence(app, travail).getTime()),
            text(first, R.id.nextOccurence));
        assertEquals(View.GONE, first.findViewById(R.id.restrictions).getVisibility());
        assertTrue(((SwitchMaterial) first.findViewById(R.id.bouton_activation)).isChecked());

        View second = row(activity, 1);
        // The inactive alarm hides its title, next occurrence and day letters, and its restriction
        // line says it rings once, since no day is set.
        assertEquals(View.GONE, second.findViewById(R.id.titre).getVisibility());
        assertEquals(View.GONE, ((View) second.findViewById(R.id.nextOccurence).getParent()).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.jourLundi).getVisibility());
        assertEquals(app.getString(R.string.restr_sonnera_une_fois), text(second, R.id.restrictions));

        View third = row(activity, 2);
        // No calendar provider is set up here, so the inclusion on calendar 4 is never met and the
        // row shows the item_alarme_occurence string in grey instead of a date.
        assertEquals(app.getString(R.string.item_alarme_occurence), text(third, R.id.nextOccurence));
        assertEquals(Color.GRAY, ((TextView) third.findViewById(R.id.nextOccurence)).getCurrentTextColor());
        // One line for the one-shot rule, then one line per restriction naming its calendar.
        assertEquals("Sonnera une seule fois\nSonner uniquement s'il y a un évènement en cours dans Perso",
            text(third, R.id.restrictions));

        // Rotation makes the screen anew with the same rows.
        controller.recreate();
        assertEquals("Travail", text(row(controller.get(), 0), R.id.titre));
    }

    @Test
    public void rowSwitchStoresAndReschedules() {
        AlarmUtils.storeAlarm(app, alarme(1L, inMinutes(120)));
        ListeAlarmesActivity activity = start();
        View row = row(activity, 0);

        ((SwitchMaterial) row.findViewById(R.id.bouton_activation)).setChecked(false);

        // Unchecking the switch stores the alarm as inactive, clears the alarm clock and hides the
        // row's next occurrence.
        assertFalse(AlarmUtils.loadAllAlarms(app).get(0).isActive());
        assertNull(app.getSystemService(AlarmManager.class).getNextAlarmClock());
        assertEquals(View.GONE, ((View) row.findViewById(R.id.nextOccurence).getParent()).getVisibility());

        // Scrolling binds a row to another alarm: the former one stays as stored.
        AlarmUtils.storeAlarm(app, alarme(2L, inMinutes(180)));
        activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        row(activity, 0);
        // Binds the second row's holder to the first alarm, as recycling on scroll does; alarm 2,
        // which that holder showed, must stay active as stored.
        activity.alarmsListAdapter.onBindViewHolder(
            (tf.charles.droid.alarme.adapters.AlarmsListAdapter.AlarmeViewHolder) list.findViewHolderForAdapterPosition(1), 0);
        assertTrue(AlarmUtils.loadAllAlarms(app).get(1).isActive());
    }

    @Test
    public void longPressDeletesTheAlarmAndUnschedulesIt() {
        AlarmUtils.storeAlarm(app, alarme(1L, inMinutes(120)));
        AlarmUtils.storeAlarm(app, alarme(2L, inMinutes(180)));
        ListeAlarmesActivity activity = start();

        // The long press opens a popup menu, whose listener is then called directly with the
        // delete item.
        row(activity, 0).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_supprimer));

        assertEquals(1, activity.alarmsListAdapter.getItemCount());
        // Deleting removes key "1" from storage and reschedules on alarm 2.
        assertFalse(app.getSharedPreferences("Alarmes", Context.MODE_PRIVATE).contains("1"));
        assertEquals(2L, app.getNextAlarm().getId());
        assertEquals(AlarmUtils.getNextOccurence(app, app.getNextAlarm()).getTimeInMillis(),
            app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());

        // The row that moved up deletes its own alarm.
        row(activity, 0).performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_supprimer));
        // Deleting the last alarm empties storage and leaves no alarm clock.
        assertTrue(AlarmUtils.loadAllAlarms(app).isEmpty());
        assertNull(app.getSystemService(AlarmManager.class).getNextAlarmClock());
    }

    @Test
    public void fabAndRowOpenTheEditor() {
        AlarmUtils.storeAlarm(app, alarme(5L, inMinutes(120)));
        ListeAlarmesActivity activity = start();

        // The add button opens the editor without an "Id" extra; a row click passes the alarm's id
        // as a long "Id" extra.
        activity.findViewById(R.id.fab_ajouter_alarme).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParametresAlarmeActivity.class.getName(), create.getComponent().getClassName());
        assertFalse(create.hasExtra("Id"));

        row(activity, 0).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParametresAlarmeActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5L, edit.getLongExtra("Id", 0));
    }

    /** Picks the date, then the time, in the no-alarm period's pickers. */
    private static void pick(Dialog sheet, Calendar end) {
        // Each picker is confirmed with its positive button, and the main looper is idled so the
        // sheet's text updates before the next step.
        sheet.findViewById(R.id.tv_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(R.id.tv_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noAlarmPeriodIsPickedAndStored() {
        // A 10:00 alarm on every day, so the period alone decides the first ring.
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 10, 0), Jour.values()));
        ListeAlarmesActivity activity = start();
        FloatingActionButton fab = activity.findViewById(R.id.fab_vacances);
        // Kept to show that the tint really changes.
        int defaultTint = fab.getBackgroundTintList().getDefaultColor();

        fab.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Day 3 at 12:30.
        Calendar end = at(3, 12, 30);
        pick(sheet, end);

        // Cancel resets the picker to today 00:00 and stores nothing.
        sheet.findViewById(R.id.btn_cancel).performClick();
        // Cancel leaves the app's period in the past, as nothing was stored, and greys the date
        // text.
        assertEquals(at(0, 0, 0).getTimeInMillis(), activity.noAlarmUntil.getTimeInMillis());
        assertTrue(app.getNoAlarmUntil() < System.currentTimeMillis());
        assertEquals(Color.GRAY, ((TextView) sheet.findViewById(R.id.tv_date)).getCurrentTextColor());

        pick(sheet, end);
        // Once both date and time are picked, the time text turns green.
        assertEquals(Color.rgb(0, 127, 0), ((TextView) sheet.findViewById(R.id.tv_time)).getCurrentTextColor());
        sheet.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK stores the end time in the app and tints the button green.
        assertEquals(end.getTimeInMillis(), app.getNoAlarmUntil());
        assertEquals(Color.rgb(0, 127, 0), fab.getBackgroundTintList().getDefaultColor());
        assertTrue(defaultTint != Color.rgb(0, 127, 0));
        // Day 3's 10:00 falls before the period's end, so the first ring is on day 4 at 10:00.
        assertEquals(at(4, 10, 0).getTimeInMillis(),
            app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());
    }

    @Test
    public void toolbarItemsOpenTheirScreens() {
        ListeAlarmesActivity activity = start();

        // The settings item opens SettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_battery);
        // With optimizations already ignored, as setUp arranges, the battery item only shows a
        // toast.
        assertEquals(app.getString(R.string.battery_optimization_disabled), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_license);
        // The license item shows a dialog holding the license text.
        TextView licence = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.project_license_text), licence.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_github);
        // The project item starts a VIEW intent on the project page.
        Intent github = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, github.getAction());
        assertEquals(Uri.parse("https://github.com/grrosminet/Alarme"), github.getData());

        // With activity checking on, starting an intent that no installed activity resolves fails,
        // and the app shows a toast instead.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_github);
        assertEquals(app.getString(R.string.no_browser_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryDialogShowsOnceWhileRestricted() {
        // Turning the exemption off makes setup show the battery dialog and set
        // batteryWarningShown.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ActivityController<ListeAlarmesActivity> controller = Robolectric.buildActivity(ListeAlarmesActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.battery_optimization_message), message.getText().toString());
        assertTrue(controller.get().batteryWarningShown);

        dialog.dismiss();
        // Pausing and resuming does not show the dialog again, as the latest dialog is still the
        // dismissed one.
        controller.pause().resume();
        assertTrue(dialog == ShadowDialog.getLatestDialog());

        // The toolbar item shows a new dialog, whose positive button starts the request to ignore
        // battery optimizations.
        shadowOf(controller.get()).clickMenuItem(R.id.action_battery);
        androidx.appcompat.app.AlertDialog again = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog == again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void playStoreNoticeShowsOnlyForPlayStoreInstalls() {
        // With the default install source, the notice stays hidden.
        assertEquals(View.GONE, start().findViewById(R.id.play_store_notice).getVisibility());

        // With com.android.vending recorded as installer, both the notice and its content show.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        ListeAlarmesActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_store_notice).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_store_notice_content).getVisibility());

        // The toggle collapses the content, and a new activity starts collapsed too, so the choice
        // outlives the screen.
        activity.findViewById(R.id.play_store_notice_toggle).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.play_store_notice_content).getVisibility());
        assertEquals(View.GONE, start().findViewById(R.id.play_store_notice_content).getVisibility());
    }
}
