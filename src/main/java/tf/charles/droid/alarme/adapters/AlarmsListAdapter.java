/*
 * Binds each Alarme in alarmesList to a row showing its optional title, its time, weekday labels
 * greyed out on inactive days, an on/off switch, the date of its next occurrence, and a text
 * saying whether it rings once and which calendar restrictions apply. Tapping a row opens
 * ParametresAlarmeActivity with the alarm's id. A long press opens a popup menu handled by
 * AlarmsMenuItemClickListener. Flipping the switch saves the alarm through AlarmUtils and
 * refreshes its next-occurrence line, and each AlarmeViewHolder keeps the adapter so
 * bindNextOccurence can reach the hosting activity.
 */
package tf.charles.droid.alarme.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tf.charles.droid.alarme.misc.AlarmUtils;

import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.activities.ListeAlarmesActivity;
import tf.charles.droid.alarme.activities.ParametresAlarmeActivity;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.data.Restriction;
import tf.charles.droid.alarme.misc.Jour;

public final class AlarmsListAdapter extends RecyclerView.Adapter<AlarmsListAdapter.AlarmeViewHolder> {

    /**
     * Hosting activity, used for string resources, for AlarmUtils calls and, through the view
     * holders, for computing next occurrences.
     */
    public final ListeAlarmesActivity context;
    /**
     * Rows map one-to-one to this list by position, so whoever changes it must also notify the
     * adapter, as the delete menu does with notifyItemRemoved.
     */
    public ArrayList<Alarme> alarmesList = new ArrayList<>();

    public AlarmsListAdapter(final ListeAlarmesActivity context) {
        this.context = context;
    }

    @Override
    public AlarmeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarme, parent, false);
        return new AlarmeViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(final AlarmeViewHolder holder, final int position) {
        final Alarme alarme = alarmesList.get(position);

        // Set the title. Hide it if the title is missing, empty or "blank".
        holder.titre.setText(alarme.getTitre() != null ? alarme.getTitre() : "");
        // allMatch is true on an empty stream, so both "" and a title made only of whitespace hide
        // the label.
        holder.titre.setVisibility(
                alarme.getTitre() == null || alarme.getTitre().codePoints().allMatch(Character::isWhitespace) ?
                        View.GONE : View.VISIBLE
        );

        // Display the date/time of the alarm's next occurence.
        holder.bindNextOccurence(alarme);

        int jourCount = 0;

        // Make the time label.
        final String heureLabel = String.format(Locale.getDefault(), "%02d:%02d", alarme.getHeure(),
                alarme.getMinute());
        // The format pads both fields to two digits, so heure 7 and minute 5 give "07:05".
        holder.heure.setText(heureLabel);

        // Colour the day labels depending on which days the alarm is active on.
        final Jour[] jours = Jour.values();
        for (final Jour jour : jours) {
            final boolean jourActif = alarme.isJourActif(jour);
            // The holder fills jours with Monday at index 0 through Sunday at 6, so this lookup
            // relies on Jour declaring its constants in that same order; the on-screen move of
            // Sunday for Sunday-first weeks doesn't change the indexes.
            final TextView jourLabel = holder.jours[jour.ordinal()];
            // Active days take the time label's current colour, so they follow the theme, while
            // inactive ones are grey.
            jourLabel.setTextColor(jourActif ? holder.heure.getCurrentTextColor() : Color.GRAY);
            if (jourActif)
                jourCount += 1;
        }

        // The day labels are hidden if the alarm isn't active on any day.
        for (final TextView jourLabel : holder.jours) {
            jourLabel.setVisibility(jourCount == 0 ? View.GONE : View.VISIBLE);
        }

        // Some settings for the switch; a recycled row's listener must not store its former alarm.
        holder.boutonActivation.setOnCheckedChangeListener(null);
        // Because the listener was cleared just before, this doesn't save or rebind the alarm; the
        // listener for this alarm is attached at the end of binding.
        holder.boutonActivation.setChecked(alarme.isActive());

        // Show the restriction thingy if there are restrictions,
        // or if the alarm only rings once.
        boolean alarmIsReccuring = false;
        for (final Jour jour : Jour.values()) {
            // Ends true as soon as one active day is found; false means no weekday is set, which
            // is treated as a one-time alarm.
            alarmIsReccuring = alarme.isJourActif(jour);
            if (alarmIsReccuring) {
                break;
            }
        }

        // For example, an alarm active on Mondays with no restrictions hides the text, while an
        // alarm with no active day shows it even without restrictions.
        holder.restrictions.setVisibility(alarme.getRestrictions().size() > 0 || !alarmIsReccuring ? View.VISIBLE : View.GONE);

        String restrictionsText = "";

        if (!alarmIsReccuring)
            restrictionsText = context.getString(R.string.restr_sonnera_une_fois);

        // If there's any calendar-related restrictions at all,
        // display the “<x>” label along with all of the restrictions list.
        if (alarme.getRestrictions().size() > 0) {
            // Put the restrictions on their own line after any previous text.
            if (!restrictionsText.codePoints().allMatch(Character::isWhitespace))
                restrictionsText += "\n";

            // Seeded with the one-time text, if any, so the restriction summary follows it.
            final StringBuilder restrictionsStringBuilder = new StringBuilder(restrictionsText);

            final Context context = holder.itemView.getContext();
            final List<Restriction> restrictions = alarme.getRestrictions();

            if (restrictions.isEmpty()) {
                // There's no restrictions in place at all.
                restrictionsStringBuilder.append(context.getString(R.string.restr_aucune));
            } else {
                // List the calendars where there's events going on right now.
                int rCount = 0;
                StringBuilder tempStringBuilder = new StringBuilder();
                tempStringBuilder.append(context.getString(R.string.restr_sonner_uniquement));

                // First pass covers only calendars with an event in progress: the first is
                // prefixed by restr_evenement_prevu and the next ones are joined by restr_et.
                for (final Restriction r : restrictions) {
                    if (!r.isEnCours())
                        continue;

                    if (rCount > 0)
                        tempStringBuilder.append(' ').append(context.getString(R.string.restr_et)).append(' ');
                    else
                        tempStringBuilder.append(' ').append(context.getString(R.string.restr_evenement_prevu));

                    tempStringBuilder.append(' ').append(r.getCalendrier().getCalendarDisplayName());
                    rCount += 1;
                }

                // List the calendars where there is NO events going on right now.
                int noEventCount = 0;
                // Second pass covers calendars with no event in progress. With restrictions A (in
                // progress), B and C (not), the text becomes restr_sonner_uniquement,
                // restr_evenement_prevu A, restr_et, restr_aucun_evenement_prevu B, then
                // restr_ni_dans C.
                for (final Restriction r : restrictions) {
                    if (r.isEnCours())
                        continue;

                    if (noEventCount > 0) {
                        // The previous context in the string was the 'what' - use 'nor' instead of 'and'.
                        tempStringBuilder.append(context.getString(R.string.restr_ni_dans));
                    } else {
                        // restr_et links the two groups only when the first pass wrote at least
                        // one calendar.
                        if (rCount > 0)
                            tempStringBuilder.append(' ').append(context.getString(R.string.restr_et));

                        tempStringBuilder.append(' ').append(context.getString(R.string.restr_aucun_evenement_prevu));
                    }

                    tempStringBuilder.append(' ').append(r.getCalendrier().getCalendarDisplayName());
                    noEventCount += 1;
                }

                restrictionsStringBuilder.append(tempStringBuilder);
            }

            restrictionsText = restrictionsStringBuilder.toString();
        }

        holder.restrictions.setText(restrictionsText);

        // Setup the click listener of the whole item.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), ParametresAlarmeActivity.class);
            // The alarm is passed by its id under the extra key "Id", not as an object.
            intent.putExtra("Id", alarme.getId());
            v.getContext().startActivity(intent);
        });

        holder.itemView.setOnLongClickListener(v -> {
            final PopupMenu menu = new PopupMenu(v.getContext(), v);
            menu.inflate(R.menu.menu_item_alarme);
            // The position is read when the menu opens rather than taken from onBindViewHolder's
            // argument, which goes stale once earlier rows are removed without this one being
            // rebound.
            menu.setOnMenuItemClickListener(new AlarmsMenuItemClickListener(this, holder.getBindingAdapterPosition()));
            menu.show();
            return true;
        });

        // Change state on switch click.
        holder.boutonActivation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Changes the same Alarme object held in alarmesList, so the list stays in step with
            // what is stored.
            alarme.setActive(isChecked);

            // save shit
            AlarmUtils.storeAlarm(context, alarme);

            // This forces update of the "next occurence"
            holder.bindNextOccurence(alarme);
        });
    }

    @Override
    public int getItemCount() {
        return alarmesList.size();
    }

    public static final class AlarmeViewHolder extends RecyclerView.ViewHolder {

        @NonNull public final TextView titre;
        @NonNull public final TextView nextOccurence;
        @NonNull public final TextView heure;
        /**
         * Always Monday at 0 to Sunday at 6, whatever order the layout shows them in.
         */
        @NonNull public final TextView[] jours = new TextView[7];
        @NonNull public final SwitchMaterial boutonActivation;
        @NonNull public final TextView restrictions;

        @NonNull public final AlarmsListAdapter adapter;

        public AlarmeViewHolder(@NonNull final AlarmsListAdapter adapter, @NonNull final View view) {
            super(view);

            this.adapter = adapter;

            titre = view.findViewById(R.id.titre);
            nextOccurence = view.findViewById(R.id.nextOccurence);
            heure = view.findViewById(R.id.heure);
            jours[0] = view.findViewById(R.id.jourLundi);
            jours[1] = view.findViewById(R.id.jourMardi);
            jours[2] = view.findViewById(R.id.jourMercredi);
            jours[3] = view.findViewById(R.id.jourJeudi);
            jours[4] = view.findViewById(R.id.jourVendredi);
            jours[5] = view.findViewById(R.id.jourSamedi);
            jours[6] = view.findViewById(R.id.jourDimanche);

            final Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance uses the default locale, so weeks starting on Sunday get the
            // Sunday label moved in front of Monday; only the layout order changes, not the jours
            // array.
            if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
                // Move the Sunday textview to the beginning.
                final LinearLayout parent = (LinearLayout) jours[6].getParent();
                // The view is removed first because a view that still has a parent can't be added
                // again, and the insertion index is read after the removal.
                parent.removeView(jours[6]);
                parent.addView(jours[6], parent.indexOfChild(jours[0]));
            }

            boutonActivation = view.findViewById(R.id.bouton_activation);
            restrictions = view.findViewById(R.id.restrictions);
        }

        public void bindNextOccurence(@NonNull final Alarme alarme) {
            // Inactive alarms hide the label's whole parent container instead of showing an empty
            // date.
            if (alarme.isActive()) {
                final Calendar prochaineOccurence = AlarmUtils.getNextOccurence(adapter.context, alarme);
                ((View) nextOccurence.getParent()).setVisibility(View.VISIBLE);
                if (prochaineOccurence == null)  {
                    nextOccurence.setText(R.string.item_alarme_occurence);
                    nextOccurence.setTextColor(Color.GRAY);
                } else {
                    // The colour is set on both branches because rows are recycled and may still
                    // carry the grey from another alarm; colorOnSurface is resolved from the
                    // view's theme, with transparent as fallback.
                    final TypedArray colorOnSurface = nextOccurence.getContext().obtainStyledAttributes(new int[]{R.attr.colorOnSurface});
                    try {
                        nextOccurence.setTextColor(colorOnSurface.getColor(0, Color.TRANSPARENT));
                    } finally {
                        colorOnSurface.recycle();
                    }
                    // Full weekday name, two-digit day and full month name in the default locale,
                    // with no time of day.
                    final SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault());
                    nextOccurence.setText(sdf.format(prochaineOccurence.getTime()));
                }
            } else {
                ((View) nextOccurence.getParent()).setVisibility(View.GONE);
            }
        }
    }
}
