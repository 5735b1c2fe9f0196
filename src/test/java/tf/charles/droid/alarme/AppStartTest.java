/*
 * Starts the app as a device would. The application built from the manifest must be the AlarmApp
 * that set AlarmApp.instance, with both notification channels created. The launcher's
 * ListeAlarmesActivity must then come up with its list view, an action bar and the AppTheme style
 * from the manifest.
 */
package tf.charles.droid.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tf.charles.droid.alarme.activities.ListeAlarmesActivity;

/**
 * The start: Robolectric creates AlarmApp from the manifest and launches the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsOnTheAlarmList() throws Exception {
        AlarmApp app = (AlarmApp) RuntimeEnvironment.getApplication();
        assertEquals(app, AlarmApp.instance);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("alarm_soon_channel_id"));
        assertNotNull(nm.getNotificationChannel("alarm_ringing_channel_id"));

        // setup() runs create, start and resume, so the views and action bar exist when checked.
        ListeAlarmesActivity activity = Robolectric.buildActivity(ListeAlarmesActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.recycler_view));
        assertNotNull(activity.getSupportActionBar());
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // Read from the manifest's activity entry rather than from the running activity.
        assertEquals(R.style.AppTheme, info.getThemeResource());
        System.out.println("Started " + activity.getClass().getSimpleName() + " in " + app.getClass().getSimpleName());
    }
}
