/*
 * Exercises alarm storage, the next-occurrence search and the scheduling of the soonest alarm, all
 * against the real AlarmApp that Robolectric builds for each test. Every AlarmUtils.storeAlarm
 * call writes the alarm's JSON under its id in the "Alarmes" preferences and then calls
 * AlarmApp.instance.updateAlarm(). So the scheduling tests only store alarms and then read what
 * reached the shadowed AlarmManager. The static helpers build times from the real clock and are
 * also used by ListeAlarmesActivityTest. Expected values are therefore computed at run time, with
 * next() repeating the rule getNextOccurence applies to a one-shot alarm.
 */
package tf.charles.droid.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.data.Calendrier;
import tf.charles.droid.alarme.data.Restriction;
import tf.charles.droid.alarme.misc.Jour;
import tf.charles.droid.alarme.misc.AlarmUtils;

/**
 * Jobs 5 and 7: storage, the next-occurrence rules and the scheduling of the soonest alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingTest {
    /**
     * Fetched again before each test, as Robolectric gives every test a fresh application and so
     * empty preferences.
     */
    private AlarmApp app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = (AlarmApp) RuntimeEnvironment.getApplication();
        // Its Robolectric shadow records the alarm clocks and plain alarms that updateAlarm sets.
        alarmManager = app.getSystemService(AlarmManager.class);
    }

    /** Today plus some days, at heure:minute:00.000. */
    public static Calendar at(int days, int heure, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The day is moved before the time is set, so at(1, 10, 0) is tomorrow at 10:00 local
        // time; adding to DAY_OF_MONTH rolls over the end of a month.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, heure);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed as getNextOccurence zeroes them, so a Calendar built
        // here compares equal to the one it returns.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The first heure:minute after now. */
    public static Calendar next(Calendar time) {
        Calendar calendar = at(0, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        // Mirrors the strict "after now" test of getNextOccurence: at 09:00, a time of 08:59 gives
        // tomorrow 08:59, while 09:30 gives today 09:30.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar;
    }

    public static Alarme alarme(long id, Calendar time, Jour... jours) {
        // Days not listed stay inactive; with none listed the alarm is one-shot, which
        // getNextOccurence lets ring on any day.
        Alarme alarme = new Alarme(id);
        alarme.setHeure(time.get(Calendar.HOUR_OF_DAY));
        alarme.setMinute(time.get(Calendar.MINUTE));
        for (Jour jour : jours) {
            alarme.setJourActif(jour, true);
        }
        return alarme;
    }

    public static Calendar inMinutes(int minutes) {
        // Keeps the current seconds, but alarme() copies only hour and minute, so an alarm built
        // from inMinutes(120) rings at the start of that minute.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    private long nextAlarmClock() {
        AlarmManager.AlarmClockInfo info = alarmManager.getNextAlarmClock();
        // Gives -1 when nothing is scheduled, so a failed comparison reports a number rather than
        // a NullPointerException.
        return info == null ? -1 : info.getTriggerTime();
    }

    @Test
    public void storesAlarmsAsJsonAndDropsUnreadableOnes() throws Exception {
        // Id 2 is stored before id 1, so it is the sort by id in loadAllAlarms, not insertion
        // order, that puts id 1 first.
        Alarme alarme = alarme(2L, at(0, 7, 5), Jour.Mardi);
        alarme.setTitre("Travail");
        alarme.getRestrictions().add(new Restriction(new Calendrier(3, "t", "n", "c", "Perso", 1), true));
        AlarmUtils.storeAlarm(app, alarme);
        AlarmUtils.storeAlarm(app, new Alarme(1L));
        SharedPreferences prefs = app.getSharedPreferences("Alarmes", Context.MODE_PRIVATE);
        // Written with commit so it is in the preferences before loading; it fails to parse, so
        // loadAllAlarms leaves it out and removes its key, which the size of 2 and the missing key
        // "9" below check.
        prefs.edit().putString("9", "{pas du json").commit();

        List<Alarme> alarmes = AlarmUtils.loadAllAlarms(app);

        assertEquals(2, alarmes.size());
        assertEquals(1L, alarmes.get(0).getId());
        Alarme relue = alarmes.get(1);
        assertEquals("Travail", relue.getTitre());
        assertEquals(7, relue.getHeure());
        assertEquals(5, relue.getMinute());
        assertTrue(relue.isMardi());
        assertFalse(relue.isLundi());
        assertEquals("Perso", relue.getRestrictions().get(0).getCalendrier().getCalendarDisplayName());
        assertTrue(relue.getRestrictions().get(0).isEnCours());
        // Compared as JSON trees, so the order of fields in the stored string does not matter.
        assertEquals(new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(alarme)),
            new ObjectMapper().readTree(prefs.getString("2", null)));
        assertFalse(prefs.contains("9"));
    }

    @Test
    public void nextOccurrenceFallsOnTheActiveDay() {
        // Today plus 1 to 6 days are six distinct weekdays, none of them today's, so an alarm
        // active only on the target's weekday first matches on that exact day.
        for (int days = 1; days <= 6; days++) {
            Calendar expected = at(days, 10, 0);
            // Same mapping as getNextOccurence: SUNDAY (1) gives (1 + 5) % 7 = 6, MONDAY (2) gives
            // 0.
            Jour jour = Jour.values()[(expected.get(Calendar.DAY_OF_WEEK) + 5) % 7];
            assertEquals(jour.name(), expected, AlarmUtils.getNextOccurence(app, alarme(1L, expected, jour)));
        }
    }

    @Test
    public void oneShotAlarmRingsAtTheNextSuchTime() {
        // One minute ago is already past today, so the expected time is tomorrow; 90 minutes ahead
        // is today unless it crosses midnight, and next() covers both cases.
        Calendar past = inMinutes(-1);
        Calendar soon = inMinutes(90);
        assertEquals(next(past), AlarmUtils.getNextOccurence(app, alarme(1L, past)));
        assertEquals(next(soon), AlarmUtils.getNextOccurence(app, alarme(1L, soon)));
    }

    @Test
    public void noAlarmPeriodMovesTheOccurrencePastItsEnd() {
        // The search starts from the end of the period, day 3 at 12:00: 10:00 that day is not
        // after it, so the 10:00 alarm moves to day 4, while 13:00 on day 3 still fits.
        app.setNoAlarmUntil(at(3, 12, 0).getTimeInMillis());
        assertEquals(at(4, 10, 0), AlarmUtils.getNextOccurence(app, alarme(1L, at(0, 10, 0))));
        assertEquals(at(3, 13, 0), AlarmUtils.getNextOccurence(app, alarme(1L, at(0, 13, 0))));
    }

    @Test
    public void restrictionsFollowTheCalendarEvents() {
        // Registered under the calendar authority, so the instance queries made by
        // evenementEnCours reach this provider.
        FakeCalendarProvider provider = Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
        long tomorrow = at(1, 10, 0).getTimeInMillis();
        // Calendar 1 has an event from 09:00 to 11:00 tomorrow, around the 10:00 alarm; calendar
        // 2's event starts one minute after 10:00.
        provider.addEvent(1, tomorrow - 3600000L, tomorrow + 3600000L);
        provider.addEvent(2, tomorrow + 60000L, tomorrow + 7200000L);
        Calendrier travail = new Calendrier(1, "t", "n", "c", "Travail", 0);

        Alarme inclusion = alarme(1L, at(0, 10, 0));
        inclusion.getRestrictions().add(new Restriction(travail, true));
        // The inclusion holds only while calendar 1's event is in progress, so today and every day
        // after tomorrow are rejected.
        assertEquals(at(1, 10, 0), AlarmUtils.getNextOccurence(app, inclusion));

        Alarme exclusion = alarme(2L, at(0, 10, 0));
        exclusion.getRestrictions().add(new Restriction(travail, false));
        Calendar today = at(0, 10, 0);
        // The exclusion rejects tomorrow only, so the result is today's 10:00 if it is still
        // ahead, otherwise day 2.
        assertEquals(today.getTimeInMillis() > System.currentTimeMillis() ? today : at(2, 10, 0),
            AlarmUtils.getNextOccurence(app, exclusion));

        // An event that starts after the alarm time is not in progress; with no event, nothing fits.
        Alarme aucune = alarme(3L, at(0, 10, 0));
        aucune.getRestrictions().add(new Restriction(new Calendrier(2, "t", "n", "c", "Vide", 0), true));
        // Calendar 2's only event begins at 10:01, so begin <= moment never holds and no day
        // within the 366-day search fits.
        assertNull(AlarmUtils.getNextOccurence(app, aucune));
    }

    @Test
    public void updateAlarmSchedulesTheSoonestAlarmAndItsWarning() {
        // Three alarms at +180, +120 and +60 minutes, the last one inactive; the soonest active
        // one is id 2 at +120.
        Calendar first = inMinutes(120);
        AlarmUtils.storeAlarm(app, alarme(1L, inMinutes(180)));
        AlarmUtils.storeAlarm(app, alarme(2L, first));
        Alarme inactive = alarme(3L, inMinutes(60));
        inactive.setActive(false);
        AlarmUtils.storeAlarm(app, inactive);

        long expected = next(first).getTimeInMillis();
        assertEquals(expected, nextAlarmClock());
        List<Long> triggers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            triggers.add(alarm.getTriggerAtMs());
        }
        // Besides the alarm clock, a plain alarm 30 minutes before the occurrence must be
        // scheduled; the list of triggers serves as the failure message.
        assertTrue(triggers.toString(), triggers.contains(expected - 30 * 60 * 1000L));
        // The inactive alarm at +60 is skipped, although it is the soonest.
        assertEquals(2L, app.getNextAlarm().getId());
    }

    @Test
    public void warningIsShownAtOnceUnderThirtyMinutes() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Ten minutes ahead is under thirty, so storing the alarm is expected to post notification
        // 10001 straight away; the permission grant above lets it be posted.
        AlarmUtils.storeAlarm(app, alarme(1L, inMinutes(10)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(10001));
    }

    @Test
    public void switchingAnAlarmOffAndOnUnschedulesAndReschedulesIt() {
        Alarme alarme = alarme(1L, inMinutes(120));
        AlarmUtils.storeAlarm(app, alarme);
        assertEquals(next(inMinutes(120)).getTimeInMillis(), nextAlarmClock());
        alarme.setActive(false);
        AlarmUtils.storeAlarm(app, alarme);
        // Storing the alarm as inactive clears the alarm clock; storing it as active again sets
        // the same trigger.
        assertNull(alarmManager.getNextAlarmClock());
        alarme.setActive(true);
        AlarmUtils.storeAlarm(app, alarme);
        assertEquals(next(inMinutes(120)).getTimeInMillis(), nextAlarmClock());
    }

    @Test
    public void bootAndCalendarChangesReschedule() throws Exception {
        Calendar time = inMinutes(120);
        String json = new ObjectMapper().writeValueAsString(alarme(1L, time));
        // Written directly with commit, bypassing storeAlarm, so nothing is scheduled yet.
        app.getSharedPreferences("Alarmes", Context.MODE_PRIVATE).edit().putString("1", json).commit();
        assertNull(alarmManager.getNextAlarmClock());

        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(next(time).getTimeInMillis(), nextAlarmClock());

        // With calendar access at start, a change of an event reschedules.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Running onCreate again lets the app start with the permission already granted.
        app.onCreate();
        Calendar later = inMinutes(150);
        json = new ObjectMapper().writeValueAsString(alarme(1L, later));
        app.getSharedPreferences("Alarmes", Context.MODE_PRIVATE).edit().putString("1", json).commit();
        // Only the preferences changed, without storeAlarm, so the new +150 time can reach the
        // alarm clock only through the observer, whose onChange runs once the main looper is
        // idled.
        app.getContentResolver().notifyChange(Uri.parse("content://com.android.calendar/events/7"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(next(later).getTimeInMillis(), nextAlarmClock());
    }
}
