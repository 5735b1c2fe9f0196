/*
 * Flattens a map from account key to calendars into one RecyclerView list, where each account
 * gives a header row followed by one row per calendar. getItemCount, getItemViewType and
 * onBindViewHolder each walk the map in its iteration order to turn a position into a header or a
 * calendar, so the map must stay unchanged between notifications for positions to agree. Headers
 * show the account's authenticator icon and name, and tapping a calendar row hands that calendar
 * to onCalendrierClick. Both public fields must be set before the list is laid out.
 */
package tf.charles.droid.alarme.adapters;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.data.Calendrier;

public final class CalendrierTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Calendars grouped by account: each account is shown as a header followed by its calendars.
    public HashMap<String, List<Calendrier>> calendriers;
    /**
     * Read at click time through the holder's adapter reference, so it can be replaced after
     * binding.
     */
    public Consumer<Calendrier> onCalendrierClick;

    @Override
    public int getItemCount() {
        // Each account counts one header plus its calendars: two accounts with 2 and 0 calendars
        // give 3 + 1 = 4 rows.
        int count = 0;
        for (final List<Calendrier> calendriersCompte : calendriers.values()) {
            count += calendriersCompte.size() + 1;
        }
        return count;
    }

    // 0 for an account header, 1 for a calendar.
    @Override
    public int getItemViewType(final int position) {
        // With accounts A [c1, c2] then B [c3] in iteration order, positions are 0 header A, 1 c1,
        // 2 c2, 3 header B, 4 c3; position 3 hits the break and returns 0, position 2 returns 1.
        int index = 0;
        for (final List<Calendrier> calendriersCompte : calendriers.values()) {
            if (position == index)
                break;
            index++;
            for (final Calendrier calendrier : calendriersCompte) {
                if (position == index)
                    return 1;
                index++;
            }
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == 0) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendrier_header, parent, false);
            final HeaderViewHolder holder = new HeaderViewHolder(view);
            // Header views are looked up here because HeaderViewHolder's constructor leaves its
            // fields unset.
            holder.imageCompte = view.findViewById(R.id.imageCompte);
            holder.textCompte = view.findViewById(R.id.textCompte);
            return holder;
        }
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendrier, parent, false);
        return new CalendrierViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int index = 0;
        // Same walk as getItemViewType, so the cast below matches the holder created for this
        // position.
        for (final Map.Entry<String, List<Calendrier>> entry : calendriers.entrySet()) {
            if (position == index) {
                final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                // Keys hold the account type followed by the account name in brackets.
                final String compte = entry.getKey();
                // For a key like "typeX[nameY]" this keeps "typeX"; a key without brackets doesn't
                // match and is used whole.
                final String typeCompte = compte.replaceAll("(.*)\\[.*\\].*", "$1");
                final ImageView imageCompte = headerHolder.imageCompte;
                // The icon comes from the installed authenticator whose type equals the account
                // type; with no match the image is left as it was.
                for (final AuthenticatorDescription description : AccountManager.get(imageCompte.getContext()).getAuthenticatorTypes()) {
                    if (description.type.equals(typeCompte)) {
                        imageCompte.setImageDrawable(imageCompte.getContext().getPackageManager()
                                .getDrawable(description.packageName, description.iconId, null));
                        break;
                    }
                }
                // Shows the bracketed part, "nameY" in the same example.
                headerHolder.textCompte.setText(compte.replaceAll(".*\\[(.*)\\].*", "$1"));
                return;
            }
            index++;
            for (final Calendrier calendrier : entry.getValue()) {
                if (position == index) {
                    final CalendrierViewHolder calendrierHolder = (CalendrierViewHolder) holder;
                    calendrierHolder.textViewCalendrier.setText(calendrier.getCalendarDisplayName());
                    calendrierHolder.viewCouleur.setBackgroundColor(calendrier.getCalendarColor());
                    calendrierHolder.itemView.setOnClickListener(v -> calendrierHolder.adapter.onCalendrierClick.accept(calendrier));
                    return;
                }
                index++;
            }
        }
    }

    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageCompte;
        public TextView textCompte;

        public HeaderViewHolder(@NotNull final View itemView) {
            super(itemView);
        }
    }

    public static final class CalendrierViewHolder extends RecyclerView.ViewHolder {

        public final View viewCouleur;
        public final TextView textViewCalendrier;
        @NotNull private final CalendrierTreeAdapter adapter;

        public CalendrierViewHolder(@NotNull final CalendrierTreeAdapter calendrierTreeAdapter,
                                    @NotNull final View itemView) {
            super(itemView);
            adapter = calendrierTreeAdapter;
            viewCouleur = itemView.findViewById(R.id.viewCouleur);
            textViewCalendrier = itemView.findViewById(R.id.textViewCalendrier);
        }
    }
}
