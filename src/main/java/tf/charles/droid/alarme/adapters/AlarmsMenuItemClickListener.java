/*
 * Handles the long-press popup menu of one alarm row. The delete item removes the alarm at the
 * stored position from the adapter's list, deletes its id-keyed entry from the "Alarmes" shared
 * preferences, notifies the RecyclerView and asks AlarmApp to update the alarm. Any other item
 * returns false, leaving it unhandled.
 */
package tf.charles.droid.alarme.adapters;

import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.data.Alarme;

final class AlarmsMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    private final AlarmsListAdapter adapter;
    private final int position;

    public AlarmsMenuItemClickListener(final AlarmsListAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_supprimer) {
            final Alarme alarme = adapter.alarmesList.remove(position);
            adapter.context.getApplicationContext().getSharedPreferences("Alarmes", Context.MODE_PRIVATE).edit().remove(String.valueOf(alarme.getId())).apply();
            adapter.notifyItemRemoved(position);
            AlarmApp.instance.updateAlarm();
            return true;
        }

        return false;
    }
}
