package tf.charles.droid.alarme.adapters;

import android.view.MenuItem;
import android.widget.PopupMenu;

import tf.charles.droid.alarme.R;

/**
 * Popup-menu listener of one row, fixed at construction. classId 1: target is a
 * RestrictionsAdapter and the item removes that restriction; 0: target is an AlarmsListAdapter and
 * the item is handled as AlarmsMenuItemClickListener does.
 */
public final class ContextMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final Object target;
    public final int position;
    public final byte classId;
    public ContextMenuItemClickListener(Object target, int position, byte classId) {
        this.target = target;
        this.position = position;
        this.classId = classId;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (classId == 0) {
            return new AlarmsMenuItemClickListener((AlarmsListAdapter) target, position).onMenuItemClick(item);
        }
        if (item.getItemId() == R.id.menu_supprimer) {
            RestrictionsAdapter adapter = (RestrictionsAdapter) target;
            adapter.restrictionsList.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }
}
