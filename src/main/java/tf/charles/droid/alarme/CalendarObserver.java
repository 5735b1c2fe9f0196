/*
 * Calls AlarmApp.updateAlarm on every content change it is notified of, whatever the selfChange
 * flag, so the scheduled alarm is recomputed.
 */
package tf.charles.droid.alarme;

import android.database.ContentObserver;
import android.os.Handler;

public final class CalendarObserver extends ContentObserver {
    
    public final AlarmApp alarmApp;

    public CalendarObserver(final AlarmApp alarmApp, final Handler handler) {
        super(handler);
        this.alarmApp = alarmApp;
    }

    @Override
    public final void onChange(final boolean b) {
        this.alarmApp.updateAlarm();
    }
}
