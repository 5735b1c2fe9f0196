package tf.charles.droid.alarme.activities;

import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tf.charles.droid.alarme.misc.AlarmUtils;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.activities.preferences.SettingsActivity;
import tf.charles.droid.alarme.adapters.AlarmsListAdapter;
import tf.charles.droid.alarme.alarms.AlarmService;

/**
 * Une activité pour lister les alarmes.
 * On lance une autre activité si on veut créer ou modifier une alarme.
 */
public class ListeAlarmesActivity extends AppCompatActivity {
    public AlarmsListAdapter alarmsListAdapter;

    /* Pour sélection d'une période où il n'y a pas d'alarme */
    public BottomSheetDialog periodeVacancesDlg;
    public Calendar noAlarmUntil = Calendar.getInstance();
    public FloatingActionButton fabVacances;
    public RecyclerView recyclerView;
    public boolean batteryWarningShown;

    public final boolean needsUnrestrictedBattery() {
        PowerManager pm = getSystemService(PowerManager.class);
        ActivityManager am = getSystemService(ActivityManager.class);
        // isBackgroundRestricted exists only from API 28. A missing system service counts as no
        // restriction.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am != null && am.isBackgroundRestricted()) ||
               pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Créé l'activité et configure l'ensemble avec toutes les fonctionnalités et fabs nécessaires.
     * Vérifie l'état de l'alarme.
     * @param savedInstanceState Instance existant de l'état sauvegardée
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the flag keeps a rotation from showing the battery dialog a second time.
        batteryWarningShown = savedInstanceState != null &&
                              savedInstanceState.getBoolean("battery_warning_shown");
        setContentView(R.layout.activity_liste_alarmes);

        /* Barre d'outils */
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /* Bandeau Play Store : uniquement si l'APK a été installé depuis le Play Store */
        View playStoreNotice = findViewById(R.id.play_store_notice);
        boolean fromPlayStore = false;
        try {
            String installer, self = getPackageName();
            // getInstallSourceInfo needs API 30. Older versions use getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                installer = getPackageManager().getInstallSourceInfo(self)
                                               .getInstallingPackageName();
            else
                installer = getPackageManager().getInstallerPackageName(self);
            // The literal comes first, so a null installer (sideloaded APK) simply gives false.
            fromPlayStore = "com.android.vending".equals(installer);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException |
                 SecurityException ignored) {}
        // Any lookup failure leaves fromPlayStore false and the banner hidden.
        playStoreNotice.setVisibility(fromPlayStore ? View.VISIBLE : View.GONE);
        findViewById(R.id.play_store_notice_github).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                                       Uri.parse("https://github.com/grrosminet/Alarme"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_browser_available, Toast.LENGTH_LONG).show();
            }
        });
        SharedPreferences noticePrefs = getSharedPreferences("play_store_notice",
                                                             MODE_PRIVATE);
        // By default the banner content is expanded unless the user collapsed it before.
        updatePlayStoreNotice(noticePrefs.getBoolean("collapsed", false));
        findViewById(R.id.play_store_notice_toggle).setOnClickListener(view -> {
            /* Replie le bandeau s'il est affiché, le déplie sinon */
            boolean collapsed = findViewById(R.id.play_store_notice_content).getVisibility()
                                == View.VISIBLE;
            updatePlayStoreNotice(collapsed);
            getSharedPreferences("play_store_notice", MODE_PRIVATE).edit()
                .putBoolean("collapsed", collapsed).apply();
        });

        /* Instanciation d'un adapter pour la liste d'alarmes à afficher. */
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        /* Obtient l'adpteur */
        alarmsListAdapter = new AlarmsListAdapter(this);
        recyclerView.setAdapter(alarmsListAdapter);

        /* On va lancer un activité pour créer une alarme */
        findViewById(R.id.fab_ajouter_alarme).setOnClickListener(view -> {
            Intent intent = new Intent(this, ParametresAlarmeActivity.class);
            startActivity(intent);
        });

        /* On va mettre en place une pério pendant laquelle il n'y aura pas d'alarme */
        fabVacances = findViewById(R.id.fab_vacances);
        fabVacances.setOnClickListener(view -> {
            BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);

            // The field holds the sheet from the latest click, and the picker callbacks read it.
            // Each click builds a new sheet and replaces the previous one.
            periodeVacancesDlg = dialog;
            View view2 = getLayoutInflater().inflate(R.layout.periode_vacances_picker, null);
            periodeVacancesDlg.setContentView(view2);

            TextView tvDate = view2.findViewById(R.id.tv_date);
            TextView tvTime = view2.findViewById(R.id.tv_time);
            TextView btnCancel = view2.findViewById(R.id.btn_cancel);
            TextView btnOk = view2.findViewById(R.id.btn_ok);

            tvDate.setOnClickListener(v2 -> {
                DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    (view3, year, month, dayOfMonth) -> {
                        // This keeps the hour and minute already chosen. The month is 0-11, as the
                        // picker gives it and Calendar expects.
                        noAlarmUntil.set(year, month, dayOfMonth); // mois 0-11
                        // Mise à jour de l'affichage de la date dans la boîte
                        View v = periodeVacancesDlg.findViewById(R.id.bottom_sheet);
                        // If the sheet root is not found, the value is still set but the texts
                        // stay stale until the next refresh.
                        if (v != null)
                            updateDateTimeText((TextView)v.findViewById(R.id.tv_date),
                                               (TextView)v.findViewById(R.id.tv_time));
                    },
                    noAlarmUntil.get(Calendar.YEAR),
                    noAlarmUntil.get(Calendar.MONTH),
                    noAlarmUntil.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            });

            tvTime.setOnClickListener(v2 -> {
                TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                (view3, hourOfDay, minute) -> {
                    noAlarmUntil.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    noAlarmUntil.set(Calendar.MINUTE, minute);
                    // Mise à jour de l'affichage de l'heure dans la boîte
                    View v = periodeVacancesDlg.findViewById(R.id.bottom_sheet);
                    if (v != null)
                        updateDateTimeText((TextView)v.findViewById(R.id.tv_date),
                                           (TextView)v.findViewById(R.id.tv_time));
                    },
                    noAlarmUntil.get(Calendar.HOUR_OF_DAY),
                    noAlarmUntil.get(Calendar.MINUTE),
                    true);
                timePickerDialog.show();
            });

            btnCancel.setOnClickListener(v2 -> {
                // Cancel does not dismiss and does not save. It resets the picker to today at
                // 00:00:00.000, which is already past (at 14:30 it is 14.5 hours ago), so the
                // texts turn gray until a new date is chosen.
                noAlarmUntil = Calendar.getInstance();
                noAlarmUntil.set(Calendar.HOUR_OF_DAY, 0);
                noAlarmUntil.set(Calendar.MINUTE, 0);
                noAlarmUntil.set(Calendar.SECOND, 0);
                noAlarmUntil.set(Calendar.MILLISECOND, 0);
                updateDateTimeText(tvDate, tvTime);
            });

            btnOk.setOnClickListener(v2 -> {
                // Only OK stores the period. Every other path leaves the stored value unchanged.
                AlarmApp.instance.setNoAlarmUntil(noAlarmUntil.getTimeInMillis());
                periodeVacancesDlg.dismiss();
            });

            // This runs on every dismissal, whether by OK, back or swipe. updateFabVacances then
            // reloads noAlarmUntil from AlarmApp, so a date or time picked without pressing OK is
            // discarded.
            periodeVacancesDlg.setOnDismissListener(dialog2 -> {
                /* Mise à jour de l'alarme, de la liste d'alarmes et du bouton */
                AlarmApp.instance.updateAlarm();
                alarmsListAdapter.notifyDataSetChanged();
                updateFabVacances();
            });

            // Fill the texts before showing, so the sheet opens with the current value and color.
            updateDateTimeText(tvDate, tvTime);
            periodeVacancesDlg.show();
        });

        /* Prise en compte initiale de l'état de l'alarme */
        AlarmApp.instance.updateAlarm();
    }

    /**
     * Appelée si un menu a été créé.
     * @param menu Menu à créer
     * @return true si le menu a été créé
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        /* Création du menu (toolbar) */
        getMenuInflater().inflate(R.menu.liste_alarmes_toolbar, menu);
        return true;
    }

    /**
     * Appelée si un item du menu a été activé.
     * @param item Item sélectionné du menu
     * @return true si un traitement a été effectué (false=sélection ignorée)
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_battery) {
            if (needsUnrestrictedBattery())
                showBatteryOptimizationDialog();
            else
                Toast.makeText(this, R.string.battery_optimization_disabled,
                               Toast.LENGTH_LONG).show();
            return true;
        } else if (item.getItemId() == R.id.action_github) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                                       Uri.parse("https://github.com/grrosminet/Alarme"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_browser_available, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_license) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.license_title);
            builder.setMessage(getText(R.string.project_license_text));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
            return true;
        }
        // Items not handled here, such as home navigation, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appelée lors d'un reprise processus.
     */
    @Override
    public final void onResume() {
        super.onResume();

        /* Si l'alarme sonne toujours on basculera sur l'activité associée */
        if (AlarmService.currentAlarm != null && AlarmService.currentAlarm.alarmPlaying) {
            /* On lance l'activité associée à l'alarme */
            Intent intent = AlarmActivity.createLaunchIntent(this);
            startActivity(intent);
            return;
        }

        /* On recharge les paramètres des alarmes, elles ont pu être modifiées dans l'autre
         * activité */
        alarmsListAdapter.alarmesList =
            AlarmUtils.loadAllAlarms(alarmsListAdapter.context);
        alarmsListAdapter.notifyDataSetChanged();

        /* On met correctement l'aspect du bouton */
        updateFabVacances();

        /* Mais si l'alarme ne sonne pas, on peut rester sur cette activité */
        /* On vérifie qu'on n'a pas à signaler une question règlement de batterie */
        if (!needsUnrestrictedBattery()) {
            /* On n'en a pas besoin, on peut en reprévoir un si besoin. */
            batteryWarningShown = false;
            return;
        }
        // The dialog shows at most once while the restriction lasts. This includes coming back
        // from the settings screen it opens.
        if (!batteryWarningShown) {
            /* On informe l'utilisateur des optimisations de batterie actives */
            showBatteryOptimizationDialog();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Stored before super so it is included in the saved state.
        outState.putBoolean("battery_warning_shown", batteryWarningShown);
        super.onSaveInstanceState(outState);
    }

    public final void showBatteryOptimizationDialog() {
        // Set before showing, so the onResume that follows a return from settings does not reopen
        // the dialog.
        batteryWarningShown = true;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.battery_optimization_title);
        builder.setMessage(getText(R.string.battery_optimization_message));
        builder.setPositiveButton(R.string.battery_optimization_settings,
                                  (dialog, which) -> {
            // Check again at click time, because the state may have changed while the dialog was
            // open.
            if (!needsUnrestrictedBattery()) {
                Toast.makeText(this, R.string.battery_optimization_disabled,
                               Toast.LENGTH_LONG).show();
                return;
            }

            /* Essaie l'écran système adapté à la situation, puis la liste des optimisations
             * de batterie, puis la fiche de l'application. */
            Intent intent = null;
            ActivityManager am = getSystemService(ActivityManager.class);
            // Background restriction is handled on the app details screen. Otherwise ask directly
            // to ignore battery optimizations. Each launch may fail with no handler or a refused
            // start, and then the next screen is tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am != null && am.isBackgroundRestricted()) {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                try {
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {}
            } else {
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:" + getPackageName()));
                try {
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {}
            }

            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {}

            // Last resort. If even this fails, the user gets a toast instead of a crash.
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException ignored) {
                Toast.makeText(this, R.string.battery_settings_unavailable,
                               Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(R.string.battery_optimization_later, null);
        builder.create().show();
    }

    public final void updateDateTimeText(TextView tvDate, TextView tvTime) {
        // Formats follow the device locale. Times use a 24-hour clock, for example 07:05.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        tvDate.setText(dateFormat.format(noAlarmUntil.getTime()));
        tvTime.setText(timeFormat.format(noAlarmUntil.getTime()));

        // Compared with the current time: past is gray, future is green rgb(0, 127, 0).
        if (noAlarmUntil.getTimeInMillis() < System.currentTimeMillis()) {
            /* Période écoulée */
            tvDate.setTextColor(Color.GRAY);
            tvTime.setTextColor(Color.GRAY);
        } else {
            tvDate.setTextColor(Color.rgb(0, 127, 0));
            tvTime.setTextColor(Color.rgb(0, 127, 0));
        }
    }

    /**
     * Si une durée sans alarme a été spécifiée, colore de manière adaptée.
     * Si elle est déjà terminée, remet la couleur comme elle était au départ.
     */
    public final void updateFabVacances() {
        // Reset noAlarmUntil from the stored value, overwriting any unsaved picker edits.
        noAlarmUntil.setTimeInMillis(AlarmApp.instance.getNoAlarmUntil());

        // A period already over gets the theme's primary color back. A running period gets the
        // same green as the date and time texts.
        if (noAlarmUntil.getTimeInMillis() < System.currentTimeMillis()) {
            /* Période écoulée */
            fabVacances.setBackgroundTintList(ColorStateList.valueOf(
                MaterialColors.getColor(fabVacances, R.attr.colorPrimary)));
        } else {
            /* Une période en cours, on colore spécifiquement */
            fabVacances.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0, 127, 0)));
        }
    }

    public final void updatePlayStoreNotice(boolean collapsed) {
        findViewById(R.id.play_store_notice_content)
            .setVisibility(collapsed ? View.GONE : View.VISIBLE);
        View toggle = findViewById(R.id.play_store_notice_toggle);
        // An expanded banner turns the arrow 180°. The description names the action the next tap
        // will perform.
        toggle.setRotation(collapsed ? 0f : 180f);
        toggle.setContentDescription(
            getString(collapsed ? R.string.play_store_notice_expand
                                : R.string.play_store_notice_collapse));
    }
}
