package tf.charles.droid.alarme.misc;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.data.Restriction;

/**
 * Stockage des alarmes (préférences "Alarmes", une entrée JSON par alarme, clé = id) et calcul de
 * leur prochaine occurrence.
 */
public final class AlarmUtils {
    /**
     * Nombre de jours parcourus pour trouver une occurrence qui respecte jours et restrictions.
     */
    private static final int JOURS_RECHERCHE = 366;

    private AlarmUtils() {
    }

    /**
     * Every stored alarm, in creation (id) order. An unreadable entry is removed.
     */
    public static ArrayList<Alarme> loadAllAlarms(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("Alarmes", Context.MODE_PRIVATE);
        ObjectMapper mapper = new ObjectMapper();
        ArrayList<Alarme> alarmes = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                alarmes.add(mapper.readValue(String.valueOf(entry.getValue()), Alarme.class));
            } catch (JsonProcessingException e) {
                Log.e("AlmUtl", e.getMessage(), e);
                // Alarme illisible : suppression
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
        alarmes.sort(Comparator.comparingLong(Alarme::getId));
        return alarmes;
    }

    /**
     * Writes the alarm under its id, then reschedules.
     */
    public static void storeAlarm(Context context, Alarme alarme) {
        try {
            String json = new ObjectMapper().writeValueAsString(alarme);
            context.getApplicationContext().getSharedPreferences("Alarmes", Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(alarme.getId()), json).apply();
        } catch (JsonProcessingException e) {
            Log.e("AlmUtl", e.getMessage(), e);
        }
        AlarmApp.instance.updateAlarm();
    }

    /**
     * The next time the alarm rings, at heure:minute:00.000, after now and after the no-alarm
     * period, on an active day (any day for a one-shot alarm) where every restriction holds; null
     * when none is found within JOURS_RECHERCHE days.
     */
    public static Calendar getNextOccurence(Context context, Alarme alarme) {
        long apres = Math.max(System.currentTimeMillis(), AlarmApp.instance.getNoAlarmUntil());
        boolean uneFois = true;
        for (Jour jour : Jour.values()) {
            uneFois &= !alarme.isJourActif(jour);
        }
        Calendar occurence = Calendar.getInstance();
        occurence.setTimeInMillis(apres);
        for (int i = 0; i < JOURS_RECHERCHE; i++) {
            occurence.set(Calendar.HOUR_OF_DAY, alarme.getHeure());
            occurence.set(Calendar.MINUTE, alarme.getMinute());
            occurence.set(Calendar.SECOND, 0);
            occurence.set(Calendar.MILLISECOND, 0);
            // Calendar.MONDAY (2) .. SATURDAY (7), SUNDAY (1) : Lundi .. Dimanche
            Jour jour = Jour.values()[(occurence.get(Calendar.DAY_OF_WEEK) + 5) % 7];
            if (occurence.getTimeInMillis() > apres && (uneFois || alarme.isJourActif(jour))
                    && restrictionsRespectees(context, alarme, occurence.getTimeInMillis())) {
                return occurence;
            }
            occurence.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    /**
     * An inclusion (enCours) needs an event in progress at that time in its calendar, an exclusion
     * needs none.
     */
    private static boolean restrictionsRespectees(Context context, Alarme alarme, long moment) {
        for (Restriction restriction : alarme.getRestrictions()) {
            if (restriction.isEnCours() != evenementEnCours(context, restriction.getCalendrier().getId(), moment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether an event instance of the calendar covers the moment. A calendar that can't be read
     * has none.
     */
    private static boolean evenementEnCours(Context context, int calendrierId, long moment) {
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uri, moment);
        ContentUris.appendId(uri, moment + 1);
        String[] projection = {CalendarContract.Instances.BEGIN, CalendarContract.Instances.END};
        try (Cursor cursor = context.getContentResolver().query(uri.build(), projection,
                CalendarContract.Instances.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendrierId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getLong(0) <= moment && moment < cursor.getLong(1)) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            Log.e("AlmUtl", e.getMessage(), e);
        }
        return false;
    }
}
