/*
 * Exercises, under Robolectric, the receiver that posts the upcoming-alarm notification and the
 * receiver behind its cancel action. Each test stores alarms through AlarmUtils and calls a
 * receiver's onReceive directly on the application. It then checks the shadowed
 * NotificationManager and AlarmManager and the stored alarms.
 */
package tf.charles.droid.alarme.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tf.charles.droid.alarme.AlarmSchedulingTest.alarme;
import static tf.charles.droid.alarme.AlarmSchedulingTest.at;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.misc.Jour;
import tf.charles.droid.alarme.misc.AlarmUtils;

/**
 * Job 10: the upcoming-alarm notification and its cancel action.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {
    private AlarmApp app;

    @Before
    public void setUp() {
        app = (AlarmApp) RuntimeEnvironment.getApplication();
        // Granted before each test so the receiver is allowed to post the notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Runs the notification receiver synchronously with an explicit intent and returns what the
     * shadow manager holds under id 10001, or null if nothing was posted with that id.
     */
    private Notification warning() {
        new AlarmNotifBroadcastReceiver().onReceive(app, new Intent(app, AlarmNotifBroadcastReceiver.class));
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10001);
    }

    @Test
    public void warningShowsTitleAndTimeWithCancelAction() {
        Alarme alarme = alarme(1L, at(2, 7, 5));
        alarme.setTitre("Travail");
        AlarmUtils.storeAlarm(app, alarme);

        Notification notification = warning();
        assertEquals("alarm_soon_channel_id", notification.getChannelId());
        assertEquals(app.getString(R.string.notif_reveil_imminent), notification.extras.getString(Notification.EXTRA_TITLE));
        // With a non-blank title, the text is the title followed by the time in parentheses.
        assertEquals("Travail (07:05)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.notif_annuler), notification.actions[0].title.toString());
        assertEquals(CancelAlarmBroadcastReceiver.class.getName(),
            shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

        // A whitespace-only title counts as absent, so the text falls back to the bare time.
        alarme.setTitre(" ");
        AlarmUtils.storeAlarm(app, alarme);
        assertEquals("07:05", warning().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cancelSkipsTheNextOccurrence() {
        // Passing every Jour makes the alarm recur daily, so cancelling must skip one occurrence
        // rather than disable the alarm.
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 10, 0), Jour.values()));
        Calendar first = AlarmUtils.getNextOccurence(app, app.getNextAlarm());

        // An empty Intent is enough for these assertions.
        new CancelAlarmBroadcastReceiver().onReceive(app, new Intent());

        // Adding 59999 ms covers the rest of the occurrence's minute; for example, an occurrence
        // at 10:00:00.000 silences alarms until 10:00:59.999.
        assertEquals(first.getTimeInMillis() + 59999, app.getNoAlarmUntil());
        first.add(Calendar.DAY_OF_MONTH, 1);
        // With that occurrence suppressed, the next scheduled alarm clock is the same time one day
        // later.
        assertEquals(first.getTimeInMillis(), app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());
        assertTrue(AlarmUtils.loadAllAlarms(app).get(0).isActive());
    }

    @Test
    public void cancelSwitchesAOneShotAlarmOff() {
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 10, 0)));
        new CancelAlarmBroadcastReceiver().onReceive(app, new Intent());
        // An alarm with no days has no later occurrence, so cancelling switches it off and leaves
        // no alarm clock scheduled.
        assertFalse(AlarmUtils.loadAllAlarms(app).get(0).isActive());
        assertEquals(null, app.getSystemService(AlarmManager.class).getNextAlarmClock());
    }
}
