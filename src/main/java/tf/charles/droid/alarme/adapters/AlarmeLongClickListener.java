/*
 * Opens a popup menu when a restriction row or an alarm row is long-pressed, and routes the chosen
 * item to ContextMenuItemClickListener with the row position. The byte tag given at construction
 * picks the menu, the type the target is cast to, and the tag handed to
 * ContextMenuItemClickListener.
 */
package tf.charles.droid.alarme.adapters;

import android.view.View;
import android.widget.PopupMenu;

import tf.charles.droid.alarme.R;

public final class AlarmeLongClickListener implements View.OnLongClickListener {

    private final Object target;
    private final int position;
    /**
     * 0 means target is a RestrictionsAdapter; any other value means it is an
     * AlarmsListAdapter.AlarmeViewHolder, and a mismatched pair fails with ClassCastException at
     * the cast.
     */
    private final byte classId;

    public AlarmeLongClickListener(Object target, int position, byte classId) {
        this.classId = classId;
        this.target = target;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        byte classId = this.classId;

        final Object target = this.target;
        final int position = this.position;

        if ( classId == 0 ) {
            // Menu contextuel d'une restriction
            final RestrictionsAdapter adapter = (RestrictionsAdapter) target;

            final PopupMenu popMenu = new PopupMenu(view.getContext(), view);
            popMenu.getMenuInflater().inflate(R.menu.menu_contextuel_restriction, popMenu.getMenu());
            // The restriction menu passes tag 1 and the alarm menu passes tag 0, the reverse of
            // classId, so these must match what ContextMenuItemClickListener expects.
            popMenu.setOnMenuItemClickListener(new ContextMenuItemClickListener(adapter, position, (byte) 1));
            popMenu.show();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        // Menu contextuel d'une alarme
        final AlarmsListAdapter adapter = ((AlarmsListAdapter.AlarmeViewHolder) target).adapter;

        final PopupMenu popMenu = new PopupMenu(view.getContext(), view);
        popMenu.getMenuInflater().inflate(R.menu.menu_contextuel_alarme, popMenu.getMenu());
        popMenu.setOnMenuItemClickListener(new ContextMenuItemClickListener(adapter, position, (byte) 0));
        popMenu.show();
        return true;
    }
}
