/*
 * Holds one alarm's settings: time of day, title, on/off flag, per-weekday repeat flags and a list
 * of calendar restrictions. The weekday flags live in a single boolean array indexed by Jour
 * ordinal, and every named day accessor delegates to isJourActif or setJourActif.
 */
package tf.charles.droid.alarme.data;

import java.util.ArrayList;
import java.util.List;

import tf.charles.droid.alarme.misc.Jour;

public class Alarme {
    /**
     * Defaults to 12:00; the setters store any int with no range check.
     */
    private int heure = 12, minute = 0;

    private String titre;
    private boolean active = true;

    /**
     * One slot per Jour constant, all false at creation, so a new alarm repeats on no day;
     * reordering Jour changes which slot each day maps to.
     */
    private boolean[] jours = new boolean[Jour.values().length];

    private List<Restriction> restrictions = new ArrayList<>();

    /**
     * The no-arg constructor takes it from the clock, so two alarms created within the same
     * millisecond get equal ids.
     */
    private long id;

    public Alarme() {
        this(System.currentTimeMillis());
    }

    public Alarme(long id) {
        this.id = id;
    }

    public int getHeure() {
        return heure;
    }

    public long getId() {
        return id;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this alarm directly.
     */
    public List<Restriction> getRestrictions() {
        return restrictions;
    }

    public String getTitre() {
        return titre;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDimanche() {
        return isJourActif(Jour.Dimanche);
    }

    public boolean isJeudi() {
        return isJourActif(Jour.Jeudi);
    }

    public boolean isJourActif(Jour jour) {
        // A null day throws NullPointerException through ordinal().
        return jours[jour.ordinal()];
    }

    public boolean isLundi() {
        return isJourActif(Jour.Lundi);
    }

    public boolean isMardi() {
        return isJourActif(Jour.Mardi);
    }

    public boolean isMercredi() {
        return isJourActif(Jour.Mercredi);
    }

    public boolean isSamedi() {
        return isJourActif(Jour.Samedi);
    }

    public boolean isVendredi() {
        return isJourActif(Jour.Vendredi);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDimanche(boolean actif) {
        setJourActif(Jour.Dimanche, actif);
    }

    public void setHeure(int heure) {
        this.heure = heure;
    }

    public void setJeudi(boolean actif) {
        setJourActif(Jour.Jeudi, actif);
    }

    public void setJourActif(Jour jour, boolean actif) {
        jours[jour.ordinal()] = actif;
    }

    public void setLundi(boolean actif) {
        setJourActif(Jour.Lundi, actif);
    }

    public void setMardi(boolean actif) {
        setJourActif(Jour.Mardi, actif);
    }

    public void setMercredi(boolean actif) {
        setJourActif(Jour.Mercredi, actif);
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setRestrictions(List<Restriction> restrictions) {
        this.restrictions = restrictions;
    }

    public void setSamedi(boolean actif) {
        setJourActif(Jour.Samedi, actif);
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public void setVendredi(boolean actif) {
        setJourActif(Jour.Vendredi, actif);
    }
}
