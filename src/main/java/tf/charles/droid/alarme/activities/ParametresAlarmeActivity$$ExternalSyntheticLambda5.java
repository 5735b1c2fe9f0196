package tf.charles.droid.alarme.activities;

import androidx.appcompat.app.AlertDialog;

/**
 * Holds the activity, the inclusion flag and the picker dialog, all fixed at construction.
 */
public final class ParametresAlarmeActivity$$ExternalSyntheticLambda5 {
    public final ParametresAlarmeActivity activity;
    public final boolean inclusion;
    public final AlertDialog dialog;
    public ParametresAlarmeActivity$$ExternalSyntheticLambda5(ParametresAlarmeActivity activity, boolean inclusion, AlertDialog dialog) {
        this.activity = activity;
        this.inclusion = inclusion;
        this.dialog = dialog;
    }
}
