/*
 * Drives the alarm editor under Robolectric. Each test opens ParametresAlarmeActivity and works
 * its widgets, dialogs and menu as a user would. It then checks what AlarmUtils stored, what the
 * AlarmManager was given and what the alarm list shows. The static helpers lay out and search
 * views that Robolectric does not lay out by itself, so list rows and dialog contents can be read
 * and clicked. The calendar tests register FakeCalendarProvider under the calendar authority and
 * grant or withhold READ_CALENDAR before the activity starts, because the editor's answer depends
 * on both.
 */
package tf.charles.droid.alarme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tf.charles.droid.alarme.AlarmSchedulingTest.alarme;
import static tf.charles.droid.alarme.AlarmSchedulingTest.at;
import static tf.charles.droid.alarme.AlarmSchedulingTest.next;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.FakeCalendarProvider;
import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.misc.Jour;
import tf.charles.droid.alarme.misc.AlarmUtils;

/**
 * Jobs 2, 3 and 4 from the alarm editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ParametresAlarmeActivityTest {
    private AlarmApp app;

    @Before
    public void setUp() {
        app = (AlarmApp) RuntimeEnvironment.getApplication();
    }

    private static ParametresAlarmeActivity start(Intent intent) {
        // setup() runs create, start, resume and visible, so the returned activity is ready for
        // clicks and menu items.
        return Robolectric.buildActivity(ParametresAlarmeActivity.class, intent).setup().get();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, pre-order search: the view itself wins if it matches, else the first match
        // among its children in order, or null when the subtree holds none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the list out, then gives the row at that position. */
    static View row(RecyclerView list, int position) {
        // Robolectric does not lay views out on its own; without measure and layout the
        // RecyclerView binds no rows, findViewHolderForAdapterPosition gives null and the return
        // line throws.
        list.measure(0, 0);
        // A 1000 by 4000 box holds the few rows these tests read; a position that does not fit in
        // it may have no holder.
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String message(Dialog dialog) {
        // Reads the platform message view, so this only works for dialogs that set a message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void createsAnAlarmFromTimeAndDays() {
        ActivityController<ParametresAlarmeActivity> controller =
            Robolectric.buildActivity(ParametresAlarmeActivity.class, new Intent(app, ParametresAlarmeActivity.class)).setup();
        ParametresAlarmeActivity activity = controller.get();

        activity.textHeure.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker's fields, and the positive click then reports 7:05 to the
        // activity's time listener.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work queued on the main looper by the dialog finish before the day is toggled
        // and the text read back.
        shadowOf(Looper.getMainLooper()).idle();
        // One tap turns Wednesday on; Thursday is left untouched and is checked below as the
        // control.
        activity.textMercredi.performClick();
        activity.textTitre.setText("Réveil");
        shadowOf(activity).clickMenuItem(R.id.action_valider);

        // Hours and minutes are zero-padded to two digits, so 7 and 5 show as 07:05.
        assertEquals("07:05", activity.textHeure.getText().toString());
        List<Alarme> alarmes = AlarmUtils.loadAllAlarms(app);
        assertEquals(1, alarmes.size());
        Alarme alarme = alarmes.get(0);
        assertEquals("Réveil", alarme.getTitre());
        assertEquals(7, alarme.getHeure());
        assertEquals(5, alarme.getMinute());
        assertTrue(alarme.isMercredi());
        assertFalse(alarme.isJeudi());
        assertTrue(activity.isFinishing());
        controller.destroy();
        // The AlarmManager's next alarm clock must trigger at exactly the millisecond AlarmUtils
        // computes for the saved alarm.
        assertEquals(AlarmUtils.getNextOccurence(app, alarme).getTimeInMillis(),
            app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());

        // A fresh list screen reloads from storage, so one item there shows the saved alarm
        // outside the editor.
        ListeAlarmesActivity liste = Robolectric.buildActivity(ListeAlarmesActivity.class).setup().get();
        assertEquals(1, liste.alarmsListAdapter.getItemCount());
    }

    @Test
    public void editsTheAlarmNamedByItsId() {
        // Stored under id 5 with only Monday set, so the editor has an existing alarm to load
        // through the Id extra.
        Alarme alarme = alarme(5L, at(0, 6, 30), Jour.Lundi);
        alarme.setTitre("Avant");
        AlarmUtils.storeAlarm(app, alarme);

        ActivityController<ParametresAlarmeActivity> controller = Robolectric.buildActivity(ParametresAlarmeActivity.class,
            new Intent(app, ParametresAlarmeActivity.class).putExtra("Id", 5L)).setup();
        ParametresAlarmeActivity activity = controller.get();
        assertEquals("Avant", activity.textTitre.getText().toString());
        assertEquals("06:30", activity.textHeure.getText().toString());
        // Tapping Monday clears the only day set, leaving an alarm with no repeat days.
        activity.textLundi.performClick();
        activity.textTitre.setText("Après");
        // An app switch keeps the edits.
        controller.pause().resume();
        shadowOf(activity).clickMenuItem(R.id.action_valider);

        List<Alarme> alarmes = AlarmUtils.loadAllAlarms(app);
        assertEquals(1, alarmes.size());
        // The save updates id 5 in place; a second stored alarm would already have failed the size
        // check.
        assertEquals(5L, alarmes.get(0).getId());
        assertEquals("Après", alarmes.get(0).getTitre());
        assertFalse(alarmes.get(0).isLundi());
        // With no days left, the alarm is scheduled at the next 06:30, as computed by the shared
        // next() helper.
        assertEquals(next(at(0, 6, 30)).getTimeInMillis(),
            app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());
    }

    @Test
    public void addsAnInclusionFromTheCalendarsAndRemovesItByLongPress() {
        // READ_CALENDAR is granted before the activity starts; without it the add buttons show a
        // refusal instead, as noCalendarShowsWhy checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS);
        FakeCalendarProvider provider = Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
        provider.addCalendar(7, "com.example", "moi@example.com", "Perso");
        ParametresAlarmeActivity activity = start(new Intent(app, ParametresAlarmeActivity.class));

        activity.buttonAjouterInclusion.performClick();
        // Lets the calendar query and the dialog it opens finish on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView calendriers = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        // Row 0 of the picker is the account header and row 1 the calendar under it.
        View header = row(calendriers, 0);
        assertEquals("moi@example.com", ((TextView) header.findViewById(R.id.textCompte)).getText().toString());
        // Picking the calendar closes the dialog and adds it to the inclusion list only, not to
        // exclusions.
        row(calendriers, 1).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(1, activity.include.size());
        assertTrue(activity.exclude.isEmpty());
        View restriction = row(activity.recyclerViewInclusions, 0);
        assertEquals("Perso", ((TextView) restriction.findViewById(R.id.textNomCalendrier)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_valider);
        Alarme alarme = AlarmUtils.loadAllAlarms(app).get(0);
        assertEquals(7, alarme.getRestrictions().get(0).getCalendrier().getId());
        assertTrue(alarme.getRestrictions().get(0).isEnCours());

        // The long press opens a popup; its delete item is fired directly through the listener the
        // shadow recorded.
        restriction.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_supprimer));
        assertTrue(activity.include.isEmpty());
        // With the list empty, position 0 holds a placeholder row labelled restr_aucune.
        View aucune = row(activity.recyclerViewInclusions, 0);
        assertEquals(app.getString(R.string.restr_aucune), ((TextView) aucune.findViewById(R.id.textNomCalendrier)).getText().toString());
        aucune.performLongClick();
        // The placeholder ignores long presses: no new popup is created, so the latest one is
        // still the popup from the deleted row.
        assertTrue(menu == ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void noCalendarShowsWhy() {
        // No permission granted yet, so the exclusion button explains the refusal instead of
        // listing calendars.
        ParametresAlarmeActivity refused = start(new Intent(app, ParametresAlarmeActivity.class));
        refused.buttonAjouterExclusion.performClick();
        assertEquals(app.getString(R.string.dlg_cal_refus_msg), message(ShadowDialog.getLatestDialog()));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // With the permission but a provider holding no calendars, the message becomes the
        // no-calendar one.
        Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
        ParametresAlarmeActivity allowed = start(new Intent(app, ParametresAlarmeActivity.class));
        allowed.buttonAjouterExclusion.performClick();
        assertEquals(app.getString(R.string.dlg_cal_aucun_msg), message(ShadowDialog.getLatestDialog()));
    }
}
