/*
 * On any broadcast it receives, asks the shared AlarmApp instance to run updateAlarm; the intent's
 * contents are not read.
 */
package tf.charles.droid.alarme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tf.charles.droid.alarme.AlarmApp;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i("BootAlrm", "onReceive");
        AlarmApp.instance.updateAlarm();
    }
}
