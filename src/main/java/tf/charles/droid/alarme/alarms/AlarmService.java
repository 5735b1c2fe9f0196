/*
 * Drives the ringing alarm through three intent actions. START_ALARM_ACTION loads the alarm by id
 * as JSON from the "Alarmes" preferences, or builds a test alarm for Long.MIN_VALUE. It stops any
 * alarm already ringing, takes a one-minute wake lock, disables an alarm that has no active day,
 * builds an ongoing alarm notification, starts an AlarmInstance, goes foreground and opens
 * AlarmActivity. RENEW_ALARM_ACTION reposts that notification, and STOP_ALARM_ACTION or onDestroy
 * stop the instance through stopCurrentAlarm. The static currentAlarm is written under the
 * AlarmService.class lock, which the static synchronized stopCurrentAlarm also takes. Every path
 * returns START_NOT_STICKY.
 */
package tf.charles.droid.alarme.alarms;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Calendar;
import java.util.Locale;

import tf.charles.droid.alarme.misc.AlarmUtils;

import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.activities.AlarmActivity;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.misc.Jour;

/**
 * Service de gestion d'une alarme
 */
public class AlarmService extends Service {

    /**
     * Static, so it outlives any single service instance; replaced on each start and cleared by
     * stopCurrentAlarm.
     */
    public static AlarmInstance currentAlarm = null;
    /**
     * Built on each start and reposted by RENEW_ALARM_ACTION; stopCurrentAlarm leaves it in place.
     */
    public static Notification currentAlarmNotification = null;

    /**
     * A plain Binder, so binding exposes no methods of this service.
     */
    public final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("AlmSvc", "AlarmService.onStartCommand() with " + intent);

        if ( intent != null && intent.getAction() != null ) {
            switch ( intent.getAction()) {
                case "START_ALARM_ACTION":
                    // 0 is both the default for a missing extra and an id that starts nothing.
                    long alarmId = intent.getLongExtra("AlarmId", 0);

                    if ( alarmId != 0 ) {
                        Alarme alarme;

                        // Identifiant réservé à l'alarme de test
                        if ( alarmId == Long.MIN_VALUE ) {
                            // The test alarm is built in memory only; nothing is read from or
                            // written to storage for it.
                            alarme = new Alarme(Long.MIN_VALUE);
                        }
                        else {
                            SharedPreferences sharedPreferenceAlarmes = getApplicationContext().getSharedPreferences(
                                "Alarmes",
                                MODE_PRIVATE
                            );

                            // Entries are keyed by the alarm id written as a decimal string.
                            String jsonString = sharedPreferenceAlarmes.getString(
                                String.valueOf(alarmId),
                                null
                            );

                            Log.i("AlmUtl", "Loading alarm " + alarmId + " from json " + jsonString);

                            ObjectMapper mapper = new ObjectMapper();

                            try {
                                // Unreadable JSON deletes the entry, so the same broken alarm does
                                // not fire again. A missing entry (null JSON) starts nothing.
                                alarme = mapper.readValue(jsonString, Alarme.class);
                            } catch (JsonProcessingException | IllegalArgumentException e) {
                                Log.e("Tools", e.getMessage(), e);

                                // Alarme illisible : suppression
                                SharedPreferences.Editor editor = sharedPreferenceAlarmes.edit();
                                editor.remove(String.valueOf(alarmId));
                                editor.apply();
                                alarme = null;
                            }
                        }

                        if (alarme != null) {
                            // Held for the whole start sequence so two start requests cannot both
                            // build an instance.
                            synchronized (AlarmService.class) {
                                if (currentAlarm != null) {
                                    // stopCurrentAlarm locks AlarmService.class too; since Java
                                    // locks are reentrant, calling it while holding that lock does
                                    // not block.
                                    stopCurrentAlarm(this);
                                }

                                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                                    "Alarme:LaunchAlarmLock"
                                );
                                // Times out after 60000 ms and is not released here, so it covers
                                // only the start-up of the alarm.
                                wakeLock.acquire(60000);

                                // AlarmInstance reads its preferences now, so settings changed
                                // later do not affect this ringing.
                                currentAlarm = new AlarmInstance(alarme);

                                if (currentAlarm.alarme.getId() != Long.MIN_VALUE) {
                                    boolean repeat = false;

                                    // repeat becomes true at the first active day; the JSON and
                                    // day are only logged.
                                    for (Jour jour : Jour.values()) {
                                        if (currentAlarm.alarme.isJourActif(jour)) {
                                            String alarmJSon;

                                            try {
                                                alarmJSon = new ObjectMapper().writeValueAsString(currentAlarm.alarme);
                                            } catch (Throwable t) {
                                                alarmJSon = t.getMessage();
                                            }

                                            Log.i("AlmSvc", "Alarm content : " + alarmJSon);
                                            Log.i("AlmSvc", "repeat on " + jour);
                                            repeat = true;
                                            break;
                                        }
                                    }

                                    // Alarme sans répétition : désactivée après déclenchement
                                    if (!repeat) {
                                        Log.i("AlmSvc", "no-repeat => disable");

                                        currentAlarm.alarme.setActive(false);

                                        // Saved so that an alarm with no active day shows as
                                        // inactive after it has fired once.
                                        AlarmUtils.storeAlarm(this, currentAlarm.alarme);
                                    }
                                } else {
                                    currentAlarm.alarme.setTitre(getString(R.string.pref_title_tester));
                                    // The test alarm takes the current hour and minute so the
                                    // notification shows when it went off.
                                    currentAlarm.alarme.setHeure(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                    currentAlarm.alarme.setMinute(Calendar.getInstance().get(Calendar.MINUTE));
                                }

                                // The notification is posted on the "alarm_ringing_channel_id"
                                // channel.
                                NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(this, "alarm_ringing_channel_id");
                                builderNotification.setSmallIcon(R.drawable.ic_reveil);
                                builderNotification.setContentTitle(
                                    getString(R.string.title_activity_alarm)
                                );
                                builderNotification.setPriority(NotificationCompat.PRIORITY_HIGH);
                                builderNotification.setAutoCancel(false);
                                builderNotification.setOngoing(true);
                                builderNotification.setWhen(0);
                                builderNotification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                builderNotification.setCategory(NotificationCompat.CATEGORY_ALARM);
                                // This later call replaces the PRIORITY_HIGH set above, so the
                                // notification ends up at maximum priority.
                                builderNotification.setPriority(NotificationCompat.PRIORITY_MAX);
                                builderNotification.setLocalOnly(true);

                                boolean titreAffiche = false;

                                // Same first-non-whitespace scan as in AlarmInstance: title "Work"
                                // at 7:05 gives "Work 07:05", while null, "" or "  " leave
                                // titreAffiche false.
                                if ( currentAlarm.alarme.getTitre() != null ) {
                                    String trimmable = currentAlarm.alarme.getTitre();
                                    int trmmLen = trimmable.length();
                                    int index = 0;

                                    while ( index < trmmLen ) {
                                        int charCode = trimmable.codePointAt(index);

                                        if (!Character.isWhitespace(charCode)) {
                                            builderNotification.setContentText(
                                                currentAlarm.alarme.getTitre() + " " + String.format(
                                                    Locale.getDefault(),
                                                    "%02d:%02d",
                                                    currentAlarm.alarme.getHeure(),
                                                    currentAlarm.alarme.getMinute()
                                                )
                                            );
                                            titreAffiche = true;
                                            break;
                                        }

                                        index += Character.charCount(charCode);
                                    }
                                }

                                // Titre vide : heure seule
                                if (!titreAffiche) {
                                    // For example 7:05 becomes "07:05".
                                    builderNotification.setContentText(
                                        String.format(
                                            Locale.getDefault(),
                                            "%02d:%02d",
                                            currentAlarm.alarme.getHeure(),
                                            currentAlarm.alarme.getMinute()
                                        )
                                    );
                                }

                                final int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

                                Intent launchIntent = AlarmActivity.createLaunchIntent(this);

                                // Both calls use the same request code and intent, so they resolve
                                // to one activity PendingIntent.
                                builderNotification.setContentIntent(PendingIntent.getActivity(this, 1, launchIntent, pendingIntentFlags));
                                builderNotification.setFullScreenIntent(PendingIntent.getActivity(this, 1, launchIntent, pendingIntentFlags), true);
                                // Notification supprimée : elle est réaffichée
                                Intent renewIntent = new Intent(this, AlarmService.class);
                                renewIntent.setAction("RENEW_ALARM_ACTION");
                                // Dismissing the notification sends RENEW_ALARM_ACTION, which
                                // reposts it while the alarm is ringing.
                                builderNotification.setDeleteIntent(PendingIntent.getService(this, 1, renewIntent, pendingIntentFlags));

                                Notification notification = builderNotification.build();

                                currentAlarmNotification = notification;

                                // Sound and vibration start before the foreground check, so they
                                // play even when the notification permission is missing.
                                currentAlarm.start();

                                // Without POST_NOTIFICATIONS the service never enters the
                                // foreground.
                                if ( ContextCompat.checkSelfPermission(
                                    this, Manifest.permission.POST_NOTIFICATIONS
                                ) == PackageManager.PERMISSION_GRANTED ) {
                                    startForeground(10002, AlarmService.currentAlarmNotification);
                                }

                                try {
                                    // Also opens the alarm screen directly; if that fails, the
                                    // full-screen intent is left as the way to reach it.
                                    startActivity(AlarmActivity.createLaunchIntent(this));
                                } catch (Throwable t) {
                                    // Ignore
                                }

                                return START_NOT_STICKY;
                            }
                        }
                    }

                    // Reached for id 0 or an unreadable alarm: nothing rings.
                    break;
                case "RENEW_ALARM_ACTION":
                    // Does nothing until a start has built a notification.
                    if ( currentAlarmNotification != null ) {
                        startForeground(10002, currentAlarmNotification);
                        return START_NOT_STICKY;
                    }

                    break;
                case "STOP_ALARM_ACTION":
                    stopCurrentAlarm(this);
                    // onDestroy then finds currentAlarm null and skips a second stop.
                    stopSelf();
                    return START_NOT_STICKY;
                default:
                    break;
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Also stops sound and vibration when the service is destroyed while ringing.
        if ( currentAlarm != null ) {
            stopCurrentAlarm(this);
        }
    }

    /**
     * Order matters: the instance stops first, then the service leaves the foreground and removes
     * its notification, and only then is currentAlarm cleared.
     */
    public static synchronized void stopCurrentAlarm(AlarmService service) {
        if ( currentAlarm == null ) {
            Log.v("AlmSvc", "There is no current alarm to stop");
            return;
        }

        Log.v("AlmSvc", "AlarmService.stop");
        currentAlarm.stop();
        service.stopForeground(true);
        currentAlarm = null;
    }
}
