/*
 * Keeps the system's alarm clock pointed at the soonest active alarm, and schedules a warning
 * notification before it. updateAlarm cancels the previous pair of pending intents and asks
 * getNextAlarm for the active alarm whose next occurrence is earliest. It then registers an
 * alarm-clock broadcast for that time and a second broadcast thirty minutes earlier. If that
 * warning time is less than ten seconds away, showAlarmNotification runs at once instead. onCreate
 * creates both notification channels and, when calendar access is granted, hooks calendar changes
 * to updateAlarm; noAlarmUntil is cached in memory and mirrored in default shared preferences.
 */
package tf.charles.droid.alarme;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tf.charles.droid.alarme.misc.AlarmUtils;

import tf.charles.droid.alarme.activities.ListeAlarmesActivity;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.receivers.AlarmBroadcastReceiver;
import tf.charles.droid.alarme.receivers.AlarmNotifBroadcastReceiver;
import tf.charles.droid.alarme.receivers.CancelAlarmBroadcastReceiver;

public class AlarmApp extends Application {
    public static AlarmApp instance;
    public PendingIntent alarmIntent;
    public PendingIntent alarmNotifIntent;
    public Long noAlarmUntil;

    public AlarmApp() {
        this.alarmNotifIntent = null;
        this.alarmIntent = null;
        this.noAlarmUntil = null;
    }

    /**
     * Keeps the alarm whose occurrence is strictly earliest, skipping inactive alarms and those
     * with no next occurrence. On a tie the earlier one in load order wins, because after() is
     * false for equal times. Returns null when nothing qualifies.
     */
    public final Alarme getNextAlarm() {
        ArrayList<Alarme> alarmes = AlarmUtils.loadAllAlarms(this);
        Calendar calendar = null;
        Alarme alarme = null;

        for (Alarme alarm : alarmes) {
            if (alarm.isActive()) {
                Calendar occurrence = AlarmUtils.getNextOccurence(this, alarm);
                if (occurrence != null) {
                    if (calendar == null || calendar.after(occurrence)) {
                        alarme = alarm;
                        calendar = occurrence;
                    }
                }
            }
        }

        return alarme;
    }

    /**
     * The first call reads preferences and caches the result in the field; later calls return the
     * cached value. When the key is absent, the default is one day before now, so the cutoff
     * already lies in the past.
     */
    public final long getNoAlarmUntil() {
        Long value = this.noAlarmUntil;
        if (value == null) {
            SharedPreferences prefs = this.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(this),
                Context.MODE_PRIVATE
            );
            value = prefs.getLong("NoAlarmUntil", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
            this.noAlarmUntil = value;
        }
        return value;
    }

    @Override
    public final void onCreate() {
        // Assigned before super.onCreate, so the static reference exists before the rest of
        // startup runs.
        instance = this;
        super.onCreate();
        // The observer is registered only if READ_CALENDAR is granted at process start. Passing
        // true also reports changes to descendant URIs such as individual events.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Uri calendarUri = Uri.parse("content://com.android.calendar/events");
            CalendarObserver observer = new CalendarObserver(this, new Handler(this.getMainLooper()));
            this.getContentResolver().registerContentObserver(calendarUri, true, observer);
        }

        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);

        // Both channels have sound disabled. Their ids must match the ones passed to the
        // notification builders, e.g. alarm_soon_channel_id in showAlarmNotification.
        nmc.createNotificationChannel(
            new NotificationChannelCompat.Builder("alarm_soon_channel_id", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Alarmes à venir")
                .setDescription("Notifications d'alarmes à venir")
                .setSound(null, null)
                .build()
        );

        nmc.createNotificationChannel(
            new NotificationChannelCompat.Builder("alarm_ringing_channel_id", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Alarme en cours")
                .setDescription("Notifications d'alarme")
                .setSound(null, null)
                .build()
        );

        // The pending-intent fields start null in each new process, so this first call schedules
        // without cancelling anything.
        this.updateAlarm();
    }

    /**
     * The cache is updated before the asynchronous apply(), so getNoAlarmUntil sees the new value
     * even before the disk write ends.
     */
    public final void setNoAlarmUntil(long time) {
        this.noAlarmUntil = time;
        SharedPreferences prefs = this.getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(this),
            Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("NoAlarmUntil", this.noAlarmUntil);
        editor.apply();
    }

    public final void showAlarmNotification() {
        // The next alarm is recomputed here rather than passed in, so the text reflects whatever
        // alarm is soonest when this runs.
        Alarme alarm = this.getNextAlarm();

        Intent cancelIntent = new Intent(this, CancelAlarmBroadcastReceiver.class);
        int mutabilityFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one pending intent
        // and refresh its extras.
        PendingIntent cancelPI = PendingIntent.getBroadcast(this, 0, cancelIntent, mutabilityFlag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "alarm_soon_channel_id");
        builder.setSmallIcon(R.drawable.ic_reveil);
        builder.setContentTitle(
            this.getString(R.string.notif_reveil_imminent)
        );
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        String cancelLabel = this.getString(R.string.notif_annuler);
        builder.addAction(0, cancelLabel, cancelPI);

        // An hour of 7 and a minute of 5 give "07:05".
        String timeString = String.format(
            Locale.getDefault(),
            "%02d:%02d",
            alarm.getHeure(),
            alarm.getMinute()
        );

        // The title is only shown if it holds at least one non-whitespace character
        String title = alarm.getTitre();
        boolean hasNonWhitespace = false;

        if (title != null) {
            int contentLength = title.length();
            int index = 0;

            // Steps by code point, so a surrogate pair is tested as one character. "  \t" leaves
            // the flag false, while " Gym" sets it at index 1.
            while (index < contentLength) {
                int codePoint = title.codePointAt(index);

                if (!Character.isWhitespace(codePoint)) {
                    hasNonWhitespace = true;
                    break;
                }

                index += Character.charCount(codePoint);
            }
        }

        // A title of "Gym" gives "Gym (07:05)".
        if (hasNonWhitespace) {
            builder.setContentText(
                alarm.getTitre() + " (" + timeString + ")"
            );
        } else {
            builder.setContentText(timeString);
        }

        NotificationManagerCompat compat = NotificationManagerCompat.from(this);

        String permission = "android.permission.POST_NOTIFICATIONS";
        int permissionResult = ContextCompat.checkSelfPermission(this, permission);

        // Without POST_NOTIFICATIONS, nothing is posted. The fixed id 10001 makes each post
        // replace the last one, and lets updateAlarm remove it.
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            Notification rawNotification = builder.build();

            compat.notify(10001, rawNotification);
        }
    }

    public final void updateAlarm() {
        Alarme alarm = this.getNextAlarm();
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // Teardown is keyed only on alarmIntent, and the warning intent is cancelled in the same
        // branch.
        PendingIntent existingIntent = this.alarmIntent;
        if (existingIntent != null) {
            alarmManager.cancel(this.alarmNotifIntent);
            this.alarmNotifIntent = null;

            alarmManager.cancel(this.alarmIntent);
            this.alarmIntent = null;

            NotificationManagerCompat compat = NotificationManagerCompat.from(this);
            // Removes any warning notification still shown, since it may describe an alarm that is
            // no longer next.
            compat.cancel(10001);
        }

        // If no alarm or occurrence is found, the method returns with the earlier schedule already
        // cancelled, so nothing remains scheduled.
        Calendar calendar = (alarm != null) ? AlarmUtils.getNextOccurence(this, alarm) : null;

        if (alarm == null || calendar == null) {
            Log.i("AlmApp", "Aucune alarme programmée");
            return;
        }

        Intent alarmIntent = new Intent(this, AlarmBroadcastReceiver.class);
        alarmIntent.putExtra("AlarmId", alarm.getId());
        // The data URI carries the id, so intents for different alarms differ under
        // Intent.filterEquals and not only by their extras.
        alarmIntent.setData(Uri.parse("alarm://" + alarm.getId()));
        int mutabilityFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        this.alarmIntent = PendingIntent.getBroadcast(this, 1, alarmIntent, mutabilityFlag);
        Log.i("AlmApp", "Programmation de l'alarme " + alarm.getId()
            + " pour " + calendar.getTime() + " @ " + System.currentTimeMillis());

        Intent showAppIntent = new Intent(this, ListeAlarmesActivity.class);
        showAppIntent.putExtra("AlarmId", alarm.getId());
        showAppIntent.setData(Uri.parse("alarm://" + alarm.getId()));

        // The system opens this activity intent when the user taps the alarm-clock indicator.
        PendingIntent showAppPI = PendingIntent.getActivity(this, 1, showAppIntent, mutabilityFlag);

        long alarmTime = calendar.getTimeInMillis();
        AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(alarmTime, showAppPI);
        // setAlarmClock fires at the exact time even in idle mode, and the system shows it as the
        // upcoming alarm.
        alarmManager.setAlarmClock(clockInfo, this.alarmIntent);

        Intent notifIntent = new Intent(this, AlarmNotifBroadcastReceiver.class);
        notifIntent.putExtra("AlarmId", alarm.getId());
        notifIntent.setData(Uri.parse("alarm://" + alarm.getId()));

        this.alarmNotifIntent = PendingIntent.getBroadcast(this, 1, notifIntent, mutabilityFlag);

        // An alarm at 07:00 gives a warning at 06:30, which is 1,800,000 ms earlier.
        long notifTime = alarmTime - (30 * 60 * 1000);

        // The warning must be at least ten seconds ahead. For an alarm twenty minutes away,
        // notifTime is already past, so the notification is shown now. RTC does not wake the
        // device, and setAndAllowWhileIdle may deliver late but still runs in Doze.
        if (notifTime >= System.currentTimeMillis() + 10000L) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, notifTime, this.alarmNotifIntent);
        } else {
            this.showAlarmNotification();
        }
    }
}
