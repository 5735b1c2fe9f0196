/*
 * Days Monday first; each ordinal indexes Alarme's per-day flag array.
 */
package tf.charles.droid.alarme.misc;

public enum Jour {
    Lundi,
    Mardi,
    Mercredi,
    Jeudi,
    Vendredi,
    Samedi,
    Dimanche;

    Jour() {
    }
}
