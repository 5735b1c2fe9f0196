/*
 * RecyclerView adapter that shows each calendar restriction by its calendar display name. Callers
 * fill restrictionsList directly. An empty list still yields one placeholder row with the "none"
 * text and no menu. Each real row gets a long-press popup that passes this adapter, the bound
 * position and tag 1 to ContextMenuItemClickListener.
 */
package tf.charles.droid.alarme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.data.Restriction;

/**
 * Declared with the raw Adapter type, so onBindViewHolder must cast; only one view type is ever
 * created.
 */
public final class RestrictionsAdapter extends RecyclerView.Adapter {

    public static final class RestrictionViewHolder extends RecyclerView.ViewHolder {

        public TextView textNomCalendrier;

        public RestrictionViewHolder(View view) {
            super(view);

            textNomCalendrier = itemView.findViewById(R.id.textNomCalendrier);
        }
    }

    /**
     * Read on every bind and count; with 3 restrictions there are rows 0 to 2, with none there is
     * a single placeholder row.
     */
    public ArrayList<Restriction> restrictionsList = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View restrictionView = inflater.inflate(R.layout.item_restriction, parent, false);

        return new RestrictionViewHolder(restrictionView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        RestrictionViewHolder holder = (RestrictionViewHolder) viewHolder;

        // Liste vide : une seule ligne sans restriction
        final Restriction restriction = position == 0 && restrictionsList.isEmpty() ? null : restrictionsList.get(position);

        TextView textNomCalendrier = holder.textNomCalendrier;

        if ( restriction == null ) {
            textNomCalendrier.setText(R.string.restr_aucune);
            // Holders are recycled, so a holder that earlier showed a real restriction would keep
            // its popup on the placeholder row without this reset.
            holder.itemView.setOnLongClickListener(null);
        }
        else {
            textNomCalendrier.setText(restriction.getCalendrier().getCalendarDisplayName());

            // Builds the same popup as the restriction branch of AlarmeLongClickListener, using
            // the position captured when this row was bound.
            holder.itemView.setOnLongClickListener(view -> {
                final RestrictionsAdapter adapter = RestrictionsAdapter.this;

                final PopupMenu popMenu = new PopupMenu(view.getContext(), view);
                popMenu.getMenuInflater().inflate(R.menu.menu_contextuel_restriction, popMenu.getMenu());
                popMenu.setOnMenuItemClickListener(new ContextMenuItemClickListener(adapter, position, (byte) 1));
                popMenu.show();
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        // Never returns 0, which keeps the placeholder row visible when there are no restrictions.
        return restrictionsList.isEmpty() ? 1 : restrictionsList.size();
    }

}
