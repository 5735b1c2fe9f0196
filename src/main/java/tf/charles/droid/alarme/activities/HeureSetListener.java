package tf.charles.droid.alarme.activities;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Time picker listener of ParametresAlarmeActivity: holds the activity, fixed at construction.
 */
public final class HeureSetListener implements TimePickerDialog.OnTimeSetListener {
    public final ParametresAlarmeActivity activity;
    public HeureSetListener(ParametresAlarmeActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets the alarm's time and shows it, for example 07:05.
     */
    @Override
    public void onTimeSet(TimePicker view, int heure, int minute) {
        activity.currentAlarm.setHeure(heure);
        activity.currentAlarm.setMinute(minute);
        activity.textHeure.setText(String.format(Locale.getDefault(), "%02d:%02d", heure, minute));
    }
}
