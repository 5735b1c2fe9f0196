/*
 * On any broadcast it receives, logs the time and asks the shared AlarmApp instance to show the
 * alarm notification; the intent itself is never read.
 */
package tf.charles.droid.alarme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tf.charles.droid.alarme.AlarmApp;

public class AlarmNotifBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i("AlmNotBdcst", "AlarmNotifBroadcastReceiver @ " + System.currentTimeMillis());
        AlarmApp.instance.showAlarmNotification();
    }
}
