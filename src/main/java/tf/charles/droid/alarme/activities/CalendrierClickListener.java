/*
 * Takes the calendar picked in the restriction dialog and adds it to the activity's inclusion or
 * exclusion list as a Restriction whose flag matches that list. It then refreshes the adapter that
 * displays that same list and closes the dialog, so each dialog opening adds exactly one calendar.
 */
package tf.charles.droid.alarme.activities;

import androidx.appcompat.app.AlertDialog;

import java.util.function.Consumer;

import tf.charles.droid.alarme.data.Calendrier;
import tf.charles.droid.alarme.data.Restriction;

public final class CalendrierClickListener implements Consumer<Calendrier> {
    public final ParametresAlarmeActivity activity;
    public final boolean inclusion;
    public final AlertDialog dialog;
    public CalendrierClickListener(ParametresAlarmeActivity activity, boolean inclusion, AlertDialog dialog) {
        this.activity = activity;
        this.inclusion = inclusion;
        this.dialog = dialog;
    }

    /**
     * The picked calendar becomes an inclusion (enCours) or an exclusion, shown in its list.
     */
    @Override
    public void accept(Calendrier calendrier) {
        if (inclusion) {
            activity.include.add(new Restriction(calendrier, true));
            // The inclusions adapter was given this same list object in onResume, so a data-set
            // refresh is enough to show the new row.
            activity.inclusionsAdapter.notifyDataSetChanged();
        } else {
            activity.exclude.add(new Restriction(calendrier, false));
            activity.exclusionsAdapter.notifyDataSetChanged();
        }
        // Dismissing only after the add and refresh means a click both records the choice and
        // closes the picker.
        dialog.dismiss();
    }
}
