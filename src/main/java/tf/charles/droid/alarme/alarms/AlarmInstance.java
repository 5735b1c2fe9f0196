/*
 * Holds the settings and live playback state of one ringing alarm. The constructor reads the
 * default shared preferences once: vibration and its delay, sunrise duration, ringtone URI with
 * its delay and progressive volume, moving stop button and math count. start() then runs vibration
 * and ringtone at once or posts them on a main-looper handler. doSonnerie() creates and starts a
 * MediaPlayer and, with progressive volume, posts VolumeProgressif each second to raise the
 * volume. stop() clears alarmPlaying and releases vibrator and player. Each delayed task rechecks
 * alarmPlaying, so work posted before stop() does nothing afterwards.
 */
package tf.charles.droid.alarme.alarms;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.data.Alarme;

public final class AlarmInstance {
    public final Alarme alarme;

    public final boolean vibrate;
    /**
     * In seconds, converted to milliseconds in start(); stays 0 when vibration is off.
     */
    public long delaiVibration;

    public final String alarmUri;
    /**
     * In seconds; stays 0 when the ringtone URI is blank or the setting is unreadable.
     */
    public long delaiSonnerie;
    /**
     * Seconds of sunrise; 0 when the sunrise preference is off or its value does not parse.
     */
    public long dureeAube;

    /**
     * Seconds for the volume to climb from 0 to full; 0 means the ringtone starts at full volume.
     */
    public long dureeVolProg;
    /**
     * Wall-clock milliseconds set by start(); 0 until then.
     */
    public long alarmStartTS;

    /**
     * Created by start() and set to null by stop(), so it exists only while the alarm is running.
     */
    public volatile Handler handler;
    public volatile boolean alarmPlaying;

    public volatile MediaPlayer player;

    public volatile Vibrator vibrator;

    public int moveStopButton;
    public int mathematics;

    public AlarmInstance(Alarme alarme) {
        alarmStartTS = 0;
        alarmPlaying = false;

        player = null;
        vibrator = null;

        this.alarme = alarme;

        // AlarmApp.instance must already be set; settings come from the app's default preference
        // file, read in private mode.
        Context app = AlarmApp.instance;

        SharedPreferences sharedPreferencesDefault = app.getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(
                app.getApplicationContext()
            ),
            Context.MODE_PRIVATE
        );

        vibrate = sharedPreferencesDefault.getBoolean("alarm_vibration", false);

        delaiVibration = 0;

        // The delay is parsed only when vibration is enabled; a non-numeric value falls back to 60
        // seconds.
        if ( vibrate ) {
            try {
                delaiVibration = Long.parseLong(
                        sharedPreferencesDefault.getString("alarm_vibration_delai", "60"));
            } catch (Throwable t) {
                Log.e("AlarmInstance", t.getMessage(), t);
                delaiVibration = 60;
            }
        }

        dureeAube = 0;

        // The catch sits outside the check, so an unparseable duration leaves dureeAube at 0
        // instead of falling back to the 300 default.
        try {
            if ( sharedPreferencesDefault.getBoolean("alarm_sunrise", true) ) {
                dureeAube = Long.parseLong(sharedPreferencesDefault.getString("alarm_sunrise_duree", "300"));
            }
        } catch(Throwable t) {
            Log.e("AlarmInstance", t.getMessage(), t);
        }

        alarmUri = sharedPreferencesDefault.getString("alarm_tone", "");

        delaiSonnerie = 0;
        dureeVolProg = 0;

        // Réglages de la sonnerie uniquement si une sonnerie non vide est choisie
        String trimmable = alarmUri;
        int trmmLen = trimmable.length();
        int index = 0;

        while ( index < trmmLen ) {
            int charCode = trimmable.codePointAt(index);

            if ( !Character.isWhitespace(charCode) ) {
                try {
                        // A non-numeric delay only logs and leaves delaiSonnerie at 0, so the
                        // ringtone plays immediately.
                        delaiSonnerie = Long.parseLong(
                            sharedPreferencesDefault.getString("alarm_tone_delai", "0")
                    );
                } catch(Throwable t) {
                        Log.e("AlarmInstance", t.getMessage(), t);
                }

                if ( sharedPreferencesDefault.getBoolean("alarm_volume_progressif", true) ) {
                    try {
                        dureeVolProg = Long.parseLong(
                                sharedPreferencesDefault.getString("alarm_volume_progressif_delai", "300")
                        );
                    } catch (Throwable t) {
                        Log.e("AlarmInstance", t.getMessage(), t);
                        dureeVolProg = 300;
                    }
                }

                break;
            }

            index += Character.charCount(charCode);
        }

        String movingButton = sharedPreferencesDefault.getString("moving_button", "0");

        try {
            // Stored as a string preference; any non-numeric value gives 0, as does the
            // mathematics count below.
            moveStopButton = Integer.parseInt(movingButton);
        }
        catch (NumberFormatException e) {
            moveStopButton = 0;
        }

        String mathematicsCount = sharedPreferencesDefault.getString("mathematics", "0");

        try {
            mathematics = Integer.parseInt(mathematicsCount);
        }
        catch (NumberFormatException e) {
            mathematics = 0;
        }
    }

    public void start() {
        // alarmPlaying must be true before anything runs, because doVibration and the delayed
        // tasks check it before acting.
        alarmStartTS = System.currentTimeMillis();
        alarmPlaying = true;

        // Bound to the main looper, so delayed vibration, delayed ringtone and every volume step
        // run on the main thread.
        handler = new Handler(AlarmApp.instance.getMainLooper());

        if ( vibrate ) {
            // The delay is in seconds, so the default of 60 posts the task 60000 ms ahead; the
            // task rechecks alarmPlaying because stop() may have run meanwhile.
            if ( delaiVibration > 0 ) {
                // Vibreur différé
                handler.postDelayed(
                    () -> {
                        try {
                            if (alarmPlaying) {
                                doVibration();
                            }
                        } catch (Throwable t) {
                            Log.e("AlarmInstance", t.getMessage(), t);
                        }
                    },
                    delaiVibration * 1000
                );
            }
            else {
                // Vibreur immédiat
                doVibration();
            }
        }

        // Same blank check as the constructor: a blank URI plays no sound, though vibration still
        // runs.
        if (alarmUri != null) {
            String trimmable = alarmUri;
            int trmmLen = trimmable.length();
            int index = 0;

            while ( index < trmmLen ) {
                int charCode = trimmable.codePointAt(index);

                if ( !Character.isWhitespace(charCode) ) {
                    // For example, a delay of 10 posts doSonnerie 10000 ms ahead; a delay of 0
                    // starts it at once.
                    if ( delaiSonnerie > 0 ) {
                        // Sonnerie différée
                        handler.postDelayed(
                            () -> {
                                try {
                                    if ( alarmPlaying) {
                                        doSonnerie();
                                    }
                                } catch (Throwable t) {
                                    Log.e("AlarmInstance", t.getMessage(), t);
                                }
                            },
                            delaiSonnerie * 1000
                        );
                    }
                    else {
                        // Sonnerie immédiate
                        doSonnerie();
                    }

                    break;
                }

                index += Character.charCount(charCode);
            }
        }
    }

    public void stop() {
        // Uses the same lock as doSonnerie, doVibration and VolumeProgressif, so the player is
        // never created or stepped while it is being released.
        synchronized ( this ) {
            alarmPlaying = false;

            if ( handler != null ) {
                handler.removeMessages(0);
            }

            if ( vibrator != null ) {
                vibrator.cancel();
                vibrator = null;
            }

            if ( player != null ) {
                player.stop();
                player.release();
                player = null;
            }

            // Cleared last; later calls to doSonnerie would need start() again to get a new
            // handler.
            handler = null;
        }
    }

    /**
     * The player is built, configured and started under the instance lock; if setDataSource or
     * prepare throws, it is released and set to null, so stop() and VolumeProgressif skip it.
     */
    public void doSonnerie() {
        Uri uri = Uri.parse(alarmUri);

        synchronized ( this ) {
            player = new MediaPlayer();

            // Volume progressif : démarrage silencieux
            if (dureeVolProg > 0) {
                // Progressive volume starts silent and relies on VolumeProgressif to raise it.
                player.setVolume(0.0f, 0.0f);
            } else {
                player.setVolume(1.0F, 1.0F);
            }

            try {
                player.setDataSource(AlarmApp.instance.getApplicationContext(), uri);
            } catch (IOException ioe) {
                Log.e("AlarmInstance", "Impossible de charger la sonnerie", ioe);
                player.release();
                player = null;
                return;
            }

            AudioAttributes.Builder builder = new AudioAttributes.Builder();

            // Attributes are set before prepare(), marking the sound as an alarm rather than
            // media.
            player.setAudioAttributes(
                builder.setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );

            try {
                // prepare() is synchronous and blocks the calling thread until the sound is
                // loaded.
                player.prepare();
            } catch (IOException ioe) {
                Log.e("AlarmInstance", "Impossible de préparer la sonnerie", ioe);
                player.release();
                player = null;
                return;
            }

            player.start();
        }

        // Posted outside the lock, using the handler from start(); if the player failed above, the
        // first step finds it null and stops.
        if (dureeVolProg > 0) {
            handler.postDelayed(
                new VolumeProgressif(),
                1000
            );
        }
    }

    /**
     * Volume progressif : tant que l'alarme sonne, le volume monte d'un pas chaque seconde, de 0
     * au maximum en dureeVolProg secondes.
     */
    public final class VolumeProgressif implements Runnable {
        /**
         * Starts at 1 because the first step runs one second after the ringtone starts.
         */
        public long secondes = 1;

        @Override
        public void run() {
            synchronized ( AlarmInstance.this ) {
                if ( alarmPlaying && player != null ) {
                    // With dureeVolProg 300, step 1 sets about 0.0033, step 150 sets 0.5 and step
                    // 300 sets 1.0; Math.min keeps the volume from exceeding 1.0.
                    float volume = Math.min(1.0f, (float) secondes / dureeVolProg);
                    player.setVolume(volume, volume);

                    // At secondes 300 with dureeVolProg 300 the test is false, so stepping stops
                    // after 300 runs; once the alarm stops nothing is reposted.
                    if ( secondes++ < dureeVolProg ) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        }
    }

    public void doVibration() {
        synchronized (this) {
            if ( alarmPlaying ) {
                // Fetched once per ringing and kept so stop() can cancel it.
                if ( vibrator == null ) {
                    vibrator = (Vibrator) AlarmApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                }

                long[] pattern = new long[] { 0, 200, 1800, 500, 1500, 1000, 1000, 1500, 500, 1500, 500, 1500, 500 };
                // Even indices are pauses and odd indices are buzzes in milliseconds; the first
                // pass lengthens the buzzes (200, 500, 1000), then repeat index 7 loops 1500 ms
                // buzzes with 500 ms pauses.
                vibrator.vibrate(pattern, 7);

            }
        }
    }
}
