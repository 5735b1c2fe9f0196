/*
 * Pairs a Calendrier with an enCours flag, as held in an Alarme's restriction list; the no-arg
 * constructor leaves calendrier null and enCours false.
 */
package tf.charles.droid.alarme.data;

public class Restriction {
    private Calendrier calendrier;
    private boolean enCours;

    public Restriction() {
    }

    public Restriction(Calendrier calendrier, boolean enCours) {
        this.calendrier = calendrier;
        this.enCours = enCours;
    }

    public Calendrier getCalendrier() {
        return this.calendrier;
    }

    public boolean isEnCours() {
        return this.enCours;
    }

    public void setCalendrier(Calendrier calendrier) {
        this.calendrier = calendrier;
    }

    public void setEnCours(boolean enCours) {
        this.enCours = enCours;
    }
}
