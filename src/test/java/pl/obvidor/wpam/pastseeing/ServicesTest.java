/*
 * Robolectric tests check that the location services post a notification for a nearby place that
 * has not been seen. Each test seeds places and location permission through the shared test base,
 * runs a service through Robolectric and feeds it location fixes. It then reads the posted
 * notifications from the shadow NotificationManager and reads which place each one opens from its
 * PendingIntent's saved intent. The default shared preferences are the state the assertions set
 * ("visited_places") or read ("notifiedIds").
 */
package pl.obvidor.wpam.pastseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import pl.obvidor.wpam.pastseeing.services.GeofenceService;
import pl.obvidor.wpam.pastseeing.services.LocationService;

/** LocationService started by MainActivity, GeofenceService. */
public class ServicesTest extends AppTestSupport {

    private ShadowNotificationManager notifications() {
        return shadowOf(notificationManager());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts the LocationService that MainActivity started, and moves 1 km onto the castle. */
    private List<Notification> moveOntoCastleWithLocationService() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        grantLocation();
        startApp();
        // startApp launches MainActivity; the next started service must be LocationService, and
        // the service is then built from that same intent so it gets whatever extras the activity
        // set.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        // The first fix, far away, only gives a starting position and must post nothing; the move
        // onto the castle is what the service should react to.
        sendLocation(FAR_AWAY);
        assertTrue(notifications().getAllNotifications().isEmpty());
        sendLocation(CASTLE);
        return notifications().getAllNotifications();
    }

    @Test
    public void locationServiceNotifiesUnvisitedPlaceAfterMoving500m() {
        // Wilanów exists before the service starts, but only the castle is reached, so exactly one
        // notification is expected.
        addPlace("wilanow", "Wilanów", WILANOW);
        List<Notification> shown = moveOntoCastleWithLocationService();

        assertEquals(1, shown.size());
        assertEquals("Czy widziałeś to miejsce?", shadowOf(shown.get(0)).getContentText());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("zamek", opens.getStringExtra("id"));

        // The next notification opens its own place, not the one before.
        sendLocation(WILANOW);
        // After the move to Wilanów, the first notification shown must carry the Wilanów id, not
        // the castle's.
        Notification next = notifications().getAllNotifications().get(0);
        assertEquals("wilanow", shadowOf(next.contentIntent).getSavedIntent().getStringExtra("id"));
    }

    @Test
    public void locationServiceDoesNotNotifyVisitedPlace() {
        // commit() writes synchronously, so the castle is already marked visited when the service
        // starts.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putStringSet("visited_places", Collections.singleton("zamek")).commit();

        assertTrue(moveOntoCastleWithLocationService().isEmpty());
    }

    @Test
    public void destroyedLocationServiceNotifiesNothing() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        grantLocation();
        // The service is created and destroyed without a start command, so later fixes must reach
        // no listener.
        Robolectric.buildService(LocationService.class).create().destroy();

        sendLocation(FAR_AWAY);
        sendLocation(CASTLE);
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void geofenceServiceNotifiesEachPlaceOnce() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        grantLocation();
        GeofenceService service = Robolectric.buildService(GeofenceService.class,
                new Intent(mApp, GeofenceService.class)).create().startCommand(0, 1).get();
        // GeofenceService does its work on its own looper, kept in the private field
        // mServiceLooper; it must be idled by hand before the first fix.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();

        sendLocation(PALACE);
        // The worker looper runs first, then idle(), so any work the worker hands on also finishes
        // before the check.
        shadowOf(worker).idle();
        idle();
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("zamek", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("id"));
        Set<String> notified = PreferenceManager.getDefaultSharedPreferences(mApp).getStringSet("notifiedIds", null);
        assertEquals(Collections.singleton("zamek"), notified);

        // With the shown notifications cleared, a second fix on the castle must post nothing,
        // because the castle is now in notifiedIds.
        notificationManager().cancelAll();
        sendLocation(CASTLE);
        shadowOf(worker).idle();
        idle();
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
