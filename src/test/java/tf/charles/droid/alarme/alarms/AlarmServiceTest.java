/*
 * Exercises the ringing path end to end. A PLAY broadcast carrying an AlarmId reaches the
 * receiver, which asks for AlarmService with START_ALARM_ACTION; ring() then builds that service
 * by hand, because Robolectric only records service starts. Running alarms are read back through
 * the static AlarmService.currentAlarm, which tearDown stops and clears along with
 * currentAlarmNotification. setUp grants notifications, registers a ten-minute tone with
 * ShadowMediaPlayer and stores the ringing preferences. AlarmActivity tests then read the shared
 * AlarmInstance for stop-button moves, the maths count and the dawn colours.
 */
package tf.charles.droid.alarme.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tf.charles.droid.alarme.AlarmSchedulingTest.alarme;
import static tf.charles.droid.alarme.AlarmSchedulingTest.at;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.activities.AlarmActivity;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.misc.Jour;
import tf.charles.droid.alarme.misc.AlarmUtils;

/**
 * Jobs 8, 9 and 13: ringing, the alarm screen and the test alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /**
     * Media URI used as the alarm tone in every test except the one that swaps in a file that
     * fails to load.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/1");
    private AlarmApp app;

    @Before
    public void setUp() {
        app = (AlarmApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Duration 600000 ms with no preparation delay; without registered info ShadowMediaPlayer
        // cannot load this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TONE), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The 3 s volume ramp and 0 s vibration delay are what the volume test and the immediate
        // vibration check rely on.
        prefs().edit().putString("alarm_tone", TONE.toString()).putString("alarm_volume_progressif_delai", "3")
            .putBoolean("alarm_vibration", true).putString("alarm_vibration_delai", "0").commit();
    }

    @After
    public void tearDown() {
        // A test that rang leaves its instance set; stopping it keeps its player from carrying
        // over.
        if (AlarmService.currentAlarm != null) {
            AlarmService.currentAlarm.stop();
        }
        // Both statics live across tests in the same process, so they are cleared whatever the
        // test did.
        AlarmService.currentAlarm = null;
        AlarmService.currentAlarmNotification = null;
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(app), Context.MODE_PRIVATE);
    }

    /** Delivers the receiver's broadcast, then starts the service it asked for. */
    private ServiceController<AlarmService> ring(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Idling delivers the broadcast to the receiver, whose service start Robolectric records
        // rather than runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START_ALARM_ACTION", start.getAction());
        // Flags 0 and start id 1; the returned controller lets tests send further commands to the
        // same service.
        return Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
    }

    private Intent alarmBroadcast(long id) {
        // Setting the package limits the broadcast to this app's receivers.
        return new Intent("tf.charles.droid.alarme.PLAY").setPackage(app.getPackageName()).putExtra("AlarmId", id);
    }

    @Test
    public void ringsAOneShotAlarmAndSwitchesItOff() {
        // No days are given, so this is a one-shot alarm that should switch itself off once it
        // rings.
        Alarme alarme = alarme(1L, at(0, 7, 5));
        alarme.setTitre("Travail");
        AlarmUtils.storeAlarm(app, alarme);

        ServiceController<AlarmService> service = ring(alarmBroadcast(1L));

        assertTrue(AlarmService.currentAlarm.alarmPlaying);
        assertTrue(AlarmService.currentAlarm.player.isPlaying());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The service runs in the foreground under notification id 10002, on the ringing channel.
        assertEquals(10002, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("alarm_ringing_channel_id", notification.getChannelId());
        assertEquals(app.getString(R.string.title_activity_alarm), notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the title followed by the time as %02d:%02d, so Travail at 7:05 gives
        // Travail 07:05.
        assertEquals("Travail 07:05", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Ringing also opens the alarm screen.
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AlarmUtils.loadAllAlarms(app).get(0).isActive());
    }

    @Test
    public void repeatingAlarmStaysOn() {
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 7, 5), Jour.Jeudi));
        ring(alarmBroadcast(1L));
        assertNotNull(AlarmService.currentAlarm);
        // With Thursday set the alarm repeats, so it stays active after ringing.
        assertTrue(AlarmUtils.loadAllAlarms(app).get(0).isActive());
    }

    @Test
    public void unreadableStoredAlarmIsRemovedAndAMissingOneStartsNothing() {
        // Writes a malformed value straight under key 3 of the Alarmes preferences, the key the
        // broadcast below asks for.
        app.getSharedPreferences("Alarmes", Context.MODE_PRIVATE).edit().putString("3", "{illisible").commit();
        ring(alarmBroadcast(3L));
        assertNull(AlarmService.currentAlarm);
        // Nothing rings, and the unreadable entry is removed from storage.
        assertFalse(app.getSharedPreferences("Alarmes", Context.MODE_PRIVATE).contains("3"));

        // Id 4 was never stored, so again no alarm starts.
        ring(alarmBroadcast(4L));
        assertNull(AlarmService.currentAlarm);
    }

    @Test
    public void aToneThatCannotBeLoadedLeavesTheAlarmSilent() {
        Uri gone = Uri.parse("file:///sdcard/supprimee.mp3");
        // The shadow throws this IOException when the file is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("supprimée"));
        prefs().edit().putString("alarm_tone", gone.toString()).commit();
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 7, 5)));
        ring(alarmBroadcast(1L));
        assertTrue(AlarmService.currentAlarm.alarmPlaying);
        // The alarm still counts as playing, only without a player.
        assertNull(AlarmService.currentAlarm.player);
    }

    @Test
    public void dismissedNotificationComesBackAndStopEndsTheAlarm() {
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 7, 5)));
        ServiceController<AlarmService> service = ring(alarmBroadcast(1L));
        AlarmInstance instance = AlarmService.currentAlarm;
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Cancelling id 10002 stands for the user swiping the notification away.
        nm.cancel(10002);
        assertNull(shadowOf(nm).getNotification(10002));

        // RENEW_ALARM_ACTION posts the notification again while the alarm rings.
        service.withIntent(new Intent(app, AlarmService.class).setAction("RENEW_ALARM_ACTION")).startCommand(0, 2);
        assertNotNull(shadowOf(nm).getNotification(10002));

        // STOP_ALARM_ACTION clears the current alarm, releases the player, stops the service and
        // leaves the foreground.
        service.withIntent(new Intent(app, AlarmService.class).setAction("STOP_ALARM_ACTION")).startCommand(0, 3);
        assertNull(AlarmService.currentAlarm);
        assertFalse(instance.alarmPlaying);
        assertNull(instance.player);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The alarm screen, reopened from the recent apps, closes.
        assertTrue(Robolectric.buildActivity(AlarmActivity.class).setup().get().isFinishing());
    }

    @Test
    public void testAlarmRingsNowWithItsTitle() {
        // Started directly with Long.MIN_VALUE, the id the settings test preference sends, without
        // going through the broadcast.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class,
            new Intent(app, AlarmService.class).setAction("START_ALARM_ACTION").putExtra("AlarmId", Long.MIN_VALUE))
            .create().startCommand(0, 1);
        Alarme alarme = AlarmService.currentAlarm.alarme;
        // The test alarm is built in memory with the test preference's title and is never saved,
        // as the empty store below shows.
        assertEquals(app.getString(R.string.pref_title_tester), alarme.getTitre());
        String text = shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(String.format("%s %02d:%02d", alarme.getTitre(), alarme.getHeure(), alarme.getMinute()), text);
        assertTrue(AlarmUtils.loadAllAlarms(app).isEmpty());
    }

    @Test
    public void volumeRisesToFullOverItsDuration() {
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 7, 5)));
        ring(alarmBroadcast(1L));
        ShadowMediaPlayer player = shadowOf(AlarmService.currentAlarm.player);
        // With the 3 s ramp from setUp, playback starts at volume 0; 1 s in it is 1/3, and after 2
        // more seconds, 3 s in, it reaches 1.
        assertEquals(0f, player.getLeftVolume(), 0.001f);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f / 3, player.getLeftVolume(), 0.001f);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1f, player.getRightVolume(), 0.001f);
    }

    @Test
    public void stopTakesTheMovesThenTheRightAnswer() {
        // Two stop-button moves and one maths question must be got through before the alarm stops.
        prefs().edit().putString("moving_button", "2").putString("mathematics", "1").commit();
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 7, 5), Jour.Lundi));
        ring(alarmBroadcast(1L));
        // Drops the alarm screen start recorded by ring(), so it is not mixed up with later
        // starts.
        shadowOf(app).clearNextStartedActivities();
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        TextView stop = activity.findViewById(R.id.stop_button);

        // The screen opens with the button moved once; the first tap moves it again.
        assertEquals(1, activity.instance.moveStopButton);
        stop.performClick();
        assertEquals(0, activity.instance.moveStopButton);
        // A tap that only moves the button opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // With no moves left, the tap opens the maths question.
        stop.performClick();
        answer(false);
        // A wrong answer shows a toast, keeps the question count at 1 and leaves the screen open.
        assertEquals(app.getString(R.string.dlg_maths_faux), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.instance.mathematics);
        assertFalse(activity.isFinishing());

        answer(true);
        assertEquals(0, activity.instance.mathematics);
        // The right answer brings the count to 0 and sends STOP_ALARM_ACTION to the service before
        // the screen finishes.
        Intent stopIntent = shadowOf(activity).getNextStartedService();
        assertEquals("STOP_ALARM_ACTION", stopIntent.getAction());
        assertTrue(activity.isFinishing());
    }

    /** Answers the question shown, rightly or not. */
    private static void answer(boolean right) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The question reads as operand, operator and operand separated by single spaces, so the
        // split gives the operands at 0 and 2 and the operator at 1.
        String[] question = ((TextView) dialog.findViewById(R.id.textViewQuestion)).getText().toString().split(" ");
        int a = Integer.parseInt(question[0]);
        int b = Integer.parseInt(question[2]);
        int result = switch (question[1]) {
            case "+" -> a + b;
            case "-" -> a - b;
            case "×" -> a * b;
            // Any other operator is taken as division, computed as Java integer division: 7 and 2
            // give 3.
            default -> a / b;
        };
        ((EditText) dialog.findViewById(R.id.editTextAnswer)).setText(String.valueOf(right ? result : result + 1));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handling and any toast run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dawnColoursFollowTheElapsedTime() {
        AlarmUtils.storeAlarm(app, alarme(1L, at(0, 7, 5), Jour.Lundi));
        ring(alarmBroadcast(1L));
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        TextView stop = activity.findViewById(R.id.stop_button);

        // 75 s of a 300 s dawn: p = 0.25, red 127 and green 79, black text, lowest brightness.
        activity.instance.alarmStartTS = System.currentTimeMillis() - 75500;
        // Called directly so the colours are computed once, for the chosen elapsed time.
        activity.applySimulationAube();
        assertEquals(Color.rgb(127, 79, 40), ((ColorDrawable) activity.findViewById(R.id.root_layout).getBackground()).getColor());
        assertEquals(Color.BLACK, stop.getCurrentTextColor());
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);

        // p = 0.1: white text.
        activity.instance.alarmStartTS = System.currentTimeMillis() - 30500;
        activity.applySimulationAube();
        assertEquals(Color.WHITE, stop.getCurrentTextColor());

        // p = 0.75: the end colour, brightness 0.51.
        activity.instance.alarmStartTS = System.currentTimeMillis() - 225500;
        activity.applySimulationAube();
        // At p 0.75 the background has already reached its end colour.
        assertEquals(Color.rgb(0xFE, 0xFE, 0xA0), ((ColorDrawable) activity.findViewById(R.id.root_layout).getBackground()).getColor());
        assertEquals(0.51f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }
}
