/*
 * Skips the upcoming alarm: it shows a toast, finds the app's next alarm and its next occurrence,
 * suppresses alarms through the end of that occurrence's minute, reschedules, and deactivates the
 * alarm when no weekday repeats it.
 */
package tf.charles.droid.alarme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

import tf.charles.droid.alarme.misc.AlarmUtils;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.misc.Jour;

public class CancelAlarmBroadcastReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    Toast.makeText(context, "Annulation de l'alarme", Toast.LENGTH_LONG).show();
    AlarmApp app = AlarmApp.instance;
    Alarme nextAlarm = app.getNextAlarm();
    Calendar nextAlarmDate = (nextAlarm != null) ? AlarmUtils.getNextOccurence(app, nextAlarm) : null;
    // If either is null, only the toast has happened and nothing else changes.
    if (nextAlarm != null && nextAlarmDate != null) {
      // Adding 60000 - 1 ms covers the whole minute: an occurrence at time t suppresses alarms up
      // to t + 59999 ms.
      app.setNoAlarmUntil(nextAlarmDate.getTimeInMillis() + 60000 - 1);
      app.updateAlarm();

      // Any active day marks a repeating alarm, which stays active; only a one-shot alarm is
      // disabled and stored.
      for (Jour jour : Jour.values()) {
        if (nextAlarm.isJourActif(jour)) {
          Log.i("AlmApp", "repeat on " + jour);
          return;
        }
      }
      Log.i("AlmApp", "no-repeat => disable");
      nextAlarm.setActive(false);
      AlarmUtils.storeAlarm(app, nextAlarm);
    }
  }
}
