/*
 * Relays an alarm broadcast to AlarmService: it reads the AlarmId long extra, copies it into an
 * explicit service intent with action START_ALARM_ACTION, and starts the service.
 */
package tf.charles.droid.alarme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tf.charles.droid.alarme.alarms.AlarmService;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i("AlmBdcst", "AlarmBroadcastReceiver @ " + System.currentTimeMillis());
        // A missing extra yields 0, which is still forwarded.
        long alarmId = intent.getLongExtra("AlarmId", 0);
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra("AlarmId", alarmId);
        i.setAction("START_ALARM_ACTION");
        context.startService(i);
    }
}
