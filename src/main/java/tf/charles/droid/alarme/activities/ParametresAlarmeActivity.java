/*
 * Edits one alarm: its title, time, active weekdays and calendar restrictions, which are split
 * into inclusions and exclusions. onCreate binds the views and the time and add-restriction
 * handlers. onResume, once per instance, loads the alarm JSON keyed by the "Id" extra into
 * currentAlarm and fills the controls from it. Day taps, the time picker and calendar picks then
 * change currentAlarm and the include/exclude lists. The validate menu action merges both lists
 * back into the alarm, stores it and closes the screen. btnAjouterRestriction queries the visible
 * calendars, groups them by account and shows a picker whose clicks go to CalendrierClickListener.
 */
package tf.charles.droid.alarme.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.app.TimePickerDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tf.charles.droid.alarme.misc.AlarmUtils;

import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.adapters.CalendrierTreeAdapter;
import tf.charles.droid.alarme.adapters.RestrictionsAdapter;
import tf.charles.droid.alarme.alarms.AlarmInstance;
import tf.charles.droid.alarme.alarms.AlarmService;
import tf.charles.droid.alarme.data.Alarme;
import tf.charles.droid.alarme.data.Calendrier;
import tf.charles.droid.alarme.data.Restriction;

public class ParametresAlarmeActivity extends AppCompatActivity {

    public EditText textTitre;
    public TextView textHeure;
    public TextView textLundi;
    public TextView textMardi;
    public TextView textMercredi;
    public TextView textJeudi;
    public TextView textVendredi;
    public TextView textSamedi;
    public TextView textDimanche;
    public RecyclerView recyclerViewExclusions;
    public Button buttonAjouterExclusion;
    public RecyclerView recyclerViewInclusions;
    public Button buttonAjouterInclusion;
    public RestrictionsAdapter exclusionsAdapter;
    public RestrictionsAdapter inclusionsAdapter;

    /**
     * Day state is encoded in the day labels' text color: a label in this color is active and a
     * label in darker_gray is inactive, so the two colors must differ. Black is only the starting
     * value; onCreate replaces it with the label's real color.
     */
    public int textStdColor = Color.BLACK;
    /**
     * Null means unknown. True or false comes from a permission check or a permission result. It
     * is only used to choose which dialog explains an empty calendar list.
     */
    public Boolean calendarAllowed = null;
    /**
     * Once set, later onResume calls (after a dialog, a permission prompt or a return from the
     * app) skip reloading, so in-progress edits are not overwritten by the stored alarm.
     */
    public boolean donneesChargees = false;

    /**
     * A fresh Alarme is kept when there is no valid Id, no stored JSON or a parse failure, so the
     * screen then creates a new alarm.
     */
    public Alarme currentAlarm = new Alarme();
    /**
     * These final lists are also the adapters' restrictionsList and are filled by
     * CalendrierClickListener. On validate they are copied back into the alarm.
     */
    public final ArrayList<Restriction> include = new ArrayList<>();
    public final ArrayList<Restriction> exclude = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parametres_alarme);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Lier les controles
        this.textTitre = findViewById(R.id.textTitre);
        this.textHeure = findViewById(R.id.textHeure);
        // Jours actifs
        this.textLundi = findViewById(R.id.textLundi);
        this.textMardi = findViewById(R.id.textMardi);
        this.textMercredi = findViewById(R.id.textMercredi);
        this.textJeudi = findViewById(R.id.textJeudi);
        this.textVendredi = findViewById(R.id.textVendredi);
        this.textSamedi = findViewById(R.id.textSamedi);
        this.textDimanche = findViewById(R.id.textDimanche);

        Calendar cal = Calendar.getInstance();
        // When the locale's week starts on Sunday, the Sunday label is moved to the front of its
        // row. This relies on all day labels sharing one LinearLayout parent.
        if (cal.getFirstDayOfWeek() == Calendar.SUNDAY) {
            LinearLayout linearLayout = (LinearLayout) textDimanche.getParent();
            linearLayout.removeView(textDimanche);
            linearLayout.addView(textDimanche, 0);
        }

        // The color is read right after inflation, before setupJour greys any label, so it is the
        // layout's real active color.
        this.textStdColor = this.textLundi.getCurrentTextColor();
        // Listes d'exclusions et d'inclusions
        this.recyclerViewExclusions = findViewById(R.id.recyclerViewExclusions);
        this.buttonAjouterExclusion = findViewById(R.id.buttonAjouterExclusion);
        this.recyclerViewInclusions = findViewById(R.id.recyclerViewInclusions);
        this.buttonAjouterInclusion = findViewById(R.id.buttonAjouterInclusion);

        // Créer et lier les adaptateurs
        this.exclusionsAdapter = new RestrictionsAdapter();
        this.recyclerViewExclusions.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.recyclerViewExclusions.setAdapter(this.exclusionsAdapter);
        this.inclusionsAdapter = new RestrictionsAdapter();
        this.recyclerViewInclusions.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.recyclerViewInclusions.setAdapter(this.inclusionsAdapter);

        // Écouteurs d'évènements
        this.textHeure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@Nullable View view) {
                // Ouvrir un sélecteur d'heure
                int heure = ParametresAlarmeActivity.this.currentAlarm.getHeure();
                int minute = ParametresAlarmeActivity.this.currentAlarm.getMinute();
                TimePickerDialog dlgHeure = new TimePickerDialog(ParametresAlarmeActivity.this,
                        new HeureSetListener(ParametresAlarmeActivity.this),
                        heure, minute, true);
                dlgHeure.show();
            }
        });
        this.buttonAjouterExclusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@Nullable View view) {
                btnAjouterRestriction(false);
            }
        });
        this.buttonAjouterInclusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@Nullable View view) {
                btnAjouterRestriction(true);
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Si une alarme sonne, afficher l'écran d'alarme
        AlarmInstance currentAlarm = AlarmService.currentAlarm;
        // While an alarm is ringing, the alarm screen is brought forward and everything below is
        // skipped, including the one-time load.
        if (currentAlarm != null && currentAlarm.alarmPlaying) {
            startActivity(AlarmActivity.createLaunchIntent(this));
            return;
        }

        // lookup/request permissions
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Requête pour autoriser les notifications et l'accès au calendrier
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.READ_CALENDAR}, 100);
        }
        // The calendar check runs only while the state is unknown; a recorded true or false is not
        // asked again here.
        if (calendarAllowed == null) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                // Requête pour autoriser l'accès au calendrier
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CALENDAR}, 100);
            }
            else {
                this.calendarAllowed = true;
            }
        }

        // Charger les données, une seule fois : une reprise garde les modifications en cours
        if (this.donneesChargees) {
            return;
        }
        this.donneesChargees = true;
        // A missing extra yields Long.MIN_VALUE, and any id of zero or below is treated as a new
        // alarm. For example, id 7 reads the preference key "7".
        long id = getIntent().getLongExtra("Id", Long.MIN_VALUE);
        if (id > 0L) {
            SharedPreferences prefAlarmes = getApplicationContext().getSharedPreferences("Alarmes", Context.MODE_PRIVATE);
            String json = prefAlarmes.getString(String.valueOf(id), null);
            // A missing key leaves the default alarm. Invalid JSON prints the trace, shows a toast
            // and also leaves the default.
            if (json != null) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    this.currentAlarm = mapper.readValue(json, Alarme.class);
                } catch (JsonProcessingException cause) {
                    cause.printStackTrace();
                    // Afficher un message
                    Toast.makeText(this, R.string.erreur_chargement_alarme,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        // Charger les contrôles
        this.textTitre.setText(this.currentAlarm.getTitre());
        // Jours actifs
        View.OnClickListener onClickJour = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView text = (TextView) view;
                // Inverser la couleur
                int currentColor = text.getCurrentTextColor();
                int newColor = (currentColor == ParametresAlarmeActivity.this.textStdColor)
                        ? ParametresAlarmeActivity.this.getResources().getColor(android.R.color.darker_gray,
                                ParametresAlarmeActivity.this.getTheme())
                        : ParametresAlarmeActivity.this.textStdColor;
                text.setTextColor(newColor);
                // Appliquer
                boolean state = (text.getCurrentTextColor() == ParametresAlarmeActivity.this.textStdColor);
                int id = text.getId();
                if (id == R.id.textLundi) {
                    ParametresAlarmeActivity.this.currentAlarm.setLundi(state);
                } else if (id == R.id.textMardi) {
                    ParametresAlarmeActivity.this.currentAlarm.setMardi(state);
                } else if (id == R.id.textMercredi) {
                    ParametresAlarmeActivity.this.currentAlarm.setMercredi(state);
                } else if (id == R.id.textJeudi) {
                    ParametresAlarmeActivity.this.currentAlarm.setJeudi(state);
                } else if (id == R.id.textVendredi) {
                    ParametresAlarmeActivity.this.currentAlarm.setVendredi(state);
                } else if (id == R.id.textSamedi) {
                    ParametresAlarmeActivity.this.currentAlarm.setSamedi(state);
                } else if (id == R.id.textDimanche) {
                    ParametresAlarmeActivity.this.currentAlarm.setDimanche(state);
                }
            }
        };
        setupJour(this.textLundi, onClickJour, this.currentAlarm.isLundi());
        setupJour(this.textMardi, onClickJour, this.currentAlarm.isMardi());
        setupJour(this.textMercredi, onClickJour, this.currentAlarm.isMercredi());
        setupJour(this.textJeudi, onClickJour, this.currentAlarm.isJeudi());
        setupJour(this.textVendredi, onClickJour, this.currentAlarm.isVendredi());
        setupJour(this.textSamedi, onClickJour, this.currentAlarm.isSamedi());
        setupJour(this.textDimanche, onClickJour, this.currentAlarm.isDimanche());

        // Heure
        this.textHeure.setText(String.format(java.util.Locale.getDefault(), "%02d:%02d", this.currentAlarm.getHeure(), this.currentAlarm.getMinute()));

        // Listes d'exclusions
        this.include.clear();
        this.exclude.clear();
        for (Restriction restriction : this.currentAlarm.getRestrictions()) {
            if (restriction.isEnCours()) {
                this.include.add(restriction);
            }
            else {
                this.exclude.add(restriction);
            }
        }
        // The adapters receive the same list objects, not copies, so later additions only need
        // notifyDataSetChanged.
        this.exclusionsAdapter.restrictionsList = this.exclude;
        this.exclusionsAdapter.notifyDataSetChanged();
        this.inclusionsAdapter.restrictionsList = this.include;
        this.inclusionsAdapter.notifyDataSetChanged();

    }

    /**
     * Sets the initial color with the same encoding onClickJour reads, standard for active and
     * darker_gray for inactive, and attaches the shared listener.
     */
    public final void setupJour(TextView btn, View.OnClickListener onClick, boolean alarmActive) {
        btn.setOnClickListener(onClick);
        // Couleur standard si le jour est actif, grisée sinon
        btn.setTextColor(
                alarmActive
                        ? ParametresAlarmeActivity.this.textStdColor
                        : ParametresAlarmeActivity.this.getResources().getColor(
                                android.R.color.darker_gray,
                                ParametresAlarmeActivity.this.getTheme()
                        )
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permission requests use code 100. The loop finds READ_CALENDAR by name, because its
        // index differs between the two requests. An empty result array, as when the prompt is
        // cancelled, counts as refused.
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; ++i) {
                if (android.Manifest.permission.READ_CALENDAR.equals(permissions[i])) {
                    this.calendarAllowed = grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.parametres_alarme_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle menu item selection
        int id = item.getItemId();
        // The title is read from the field only here. Restrictions are rebuilt with inclusions
        // first, then exclusions, before storing. Any other menu item goes to the default
        // handling.
        if (id == R.id.action_valider) {
            // Titre
            this.currentAlarm.setTitre(this.textTitre.getText().toString());
            // Restrictions
            this.currentAlarm.getRestrictions().clear();
            this.currentAlarm.getRestrictions().addAll(this.include);
            this.currentAlarm.getRestrictions().addAll(this.exclude);

            // Enregistrer l'alarme
            AlarmUtils.storeAlarm(this, this.currentAlarm);

            // Retour
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the calendar picker for an inclusion (true) or an exclusion (false). If the provider
     * returns nothing, or access throws, it shows an explanatory dialog instead of the picker.
     */
    public final void btnAjouterRestriction(boolean isInclusion) {
        Map<String, List<Calendrier>> calendriers = new HashMap<>();
        ArrayList<Calendrier> list = new ArrayList<>();
        String[] projection = new String[]{
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR
        };
        // The "1" argument restricts the query to calendars marked visible. Rows come back sorted
        // by account type, account name, then display name.
        String selection = CalendarContract.Calendars.VISIBLE + " = ?";
        String[] selectionArgs = new String[]{
                "1"
        };
        String sortOrder = CalendarContract.Calendars.ACCOUNT_TYPE + " ASC, " +
                CalendarContract.Calendars.ACCOUNT_NAME + " ASC, " +
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC";
        try (Cursor cursor = getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int colId = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                    // A column the provider did not return has index -1; the field is then stored
                    // as null rather than failing.
                    Integer id = (colId < 0) ? null : cursor.getInt(colId);
                    int colName = cursor.getColumnIndex(CalendarContract.Calendars.NAME);
                    String name = (colName < 0) ? null : cursor.getString(colName);
                    int colDisplayName = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                    String displayName = (colDisplayName < 0) ? null : cursor.getString(colDisplayName);
                    int colAccountType = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
                    String accountType = (colAccountType < 0) ? null : cursor.getString(colAccountType);
                    int colAccountName = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
                    String accountName = (colAccountName < 0) ? null : cursor.getString(colAccountName);
                    int colCalendarColor = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR);
                    Integer calendarColor = (colCalendarColor < 0) ? null : cursor.getInt(colCalendarColor);
                    list.add(new Calendrier(
                            id,
                            accountType,
                            accountName,
                            name,
                            displayName,
                            calendarColor
                    ));
                }
            }
        } catch (SecurityException cause) {
            cause.printStackTrace();
        }
        // loaded calendars, sort them by type/group
        for (Calendrier cal : list) {
            // Groups calendars by a key such as "T[N]" for account type T and name N; null parts
            // appear as "null" in the key. Within a group the cursor's order is kept, but HashMap
            // iteration does not preserve the sort order between groups.
            String key = cal.getAccountType() + "[" + cal.getAccountName() + "]";
            if (!calendriers.containsKey(key)) {
                calendriers.put(key, new ArrayList<>());
            }
            calendriers.get(key).add(cal);
        }
        // empty?
        if (calendriers.isEmpty()) {
            // Tell the user
            if (Boolean.TRUE.equals(this.calendarAllowed)) {
                MaterialAlertDialogBuilder dlgAlertBuilder = new MaterialAlertDialogBuilder(ParametresAlarmeActivity.this);
                dlgAlertBuilder.setTitle(R.string.dlg_cal_aucun_title);
                dlgAlertBuilder.setMessage(R.string.dlg_cal_aucun_msg);
                dlgAlertBuilder.setPositiveButton(R.string.dlg_cal_aucun_ok, null);
                dlgAlertBuilder.create().show();
            } else {
                MaterialAlertDialogBuilder dlgAlertBuilder = new MaterialAlertDialogBuilder(ParametresAlarmeActivity.this);
                dlgAlertBuilder.setTitle(R.string.dlg_cal_refus_title);
                dlgAlertBuilder.setMessage(R.string.dlg_cal_refus_msg);
                dlgAlertBuilder.setPositiveButton(R.string.dlg_cal_refus_ok, null);
                dlgAlertBuilder.create().show();
            }
        }
        else {
            // setup recycler view
            RecyclerView rcView = new RecyclerView(ParametresAlarmeActivity.this);
            rcView.setLayoutManager(new LinearLayoutManager(ParametresAlarmeActivity.this, RecyclerView.VERTICAL, false));
            // create a dialog to contain the recycler view
            MaterialAlertDialogBuilder dlgAlertBuilder = new MaterialAlertDialogBuilder(ParametresAlarmeActivity.this);
            dlgAlertBuilder.setTitle(R.string.dlg_cal_select_title);
            dlgAlertBuilder.setView(rcView);
            dlgAlertBuilder.setNegativeButton(R.string.dlg_cal_select_annuler, null);
            // The dialog is created before the adapter so the click listener can hold it and
            // dismiss it after a pick.
            final AlertDialog dlg = dlgAlertBuilder.create();
            // populate the recycler view
            CalendrierTreeAdapter adapter = new CalendrierTreeAdapter();
            // This cast holds because calendriers was created as a HashMap above.
            adapter.calendriers = (HashMap<String, List<Calendrier>>) calendriers;
            adapter.onCalendrierClick = new CalendrierClickListener(ParametresAlarmeActivity.this, isInclusion, dlg);
            rcView.setAdapter(adapter);
            // show the dialog
            dlg.show();
        }
    }
}
