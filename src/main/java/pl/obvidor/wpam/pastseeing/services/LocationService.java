/*
 * Runs as a long-lived started service that watches GPS and network location. After the user has
 * moved far enough, it looks for a nearby place not yet marked as visited and posts a notification
 * that opens MainActivity with that place's id. Location updates are registered in onCreate and
 * removed in onDestroy. Each fix is compared with a reference point, mLocationLastNotification, to
 * decide whether to query GeoFire. Visited ids come from a string set in default shared
 * preferences.
 */
package pl.obvidor.wpam.pastseeing.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DatabaseError;

import java.util.HashSet;
import java.util.Set;

import pl.obvidor.wpam.pastseeing.MainActivity;
import pl.obvidor.wpam.pastseeing.R;
import pl.obvidor.wpam.pastseeing.data.DataSource;

public class LocationService extends Service implements LocationListener {

    private static final String TAG = "LocationService";
    /**
     * Preference key of the string set of place ids treated as visited; placeAlreadyVisited only
     * reads it.
     */
    private static final String VISITED_PLACES = "visited_places";

    /**
     * Providers deliver updates at most about every 30 seconds and after 500 m of movement; the
     * 500 m value is also the distance threshold in onLocationChanged.
     */
    private static final long LOCATION_UPDATE_MIN_TIME = 30 * 1000; //30 seconds
    private static final float LOCATION_UPDATE_MIN_DIST = 500; //500 meters
    /**
     * GeoFire radius in kilometres.
     */
    private static final double GEO_QUERY_RADIUS = 2;

    private LocationManager mLocationManager;
    private SharedPreferences mStorage;
    private SharedPreferences.Editor mStorageEditor;

    private Location mLocationCurrent;
    /**
     * Reference point for the distance check: set to the first fix, then moved to the coordinates
     * of each place that gets a notification.
     */
    private Location mLocationLastNotification;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        mStorage = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        mStorageEditor = mStorage.edit();

        // Without fine location permission no updates are requested and the service stays idle.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DIST, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DIST, this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand called");

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the updates again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this listener from both providers so no callbacks reach a destroyed service.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocationCurrent = location;
        // The first fix becomes the reference, so its own distance is 0 and it never starts a
        // query.
        if (mLocationLastNotification == null) {
            mLocationLastNotification = location;
        }

        // With the reference at a place and the user 620 m away, 620 ≥ 500 starts a query, while
        // at 480 m nothing happens. If no unvisited place is found the reference stays where it
        // is, so every later fix at least 500 m away queries again.
        if ( mLocationCurrent.distanceTo(mLocationLastNotification) >= LOCATION_UPDATE_MIN_DIST) {
            checkForUnseenPlacesNearby();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Queries GeoFire around the current fix and acts on the initial keys only, since
     * onGeoQueryReady detaches the listener.
     */
    private void checkForUnseenPlacesNearby() {
        GeoFire geofire = DataSource.getGeofire();
        GeoLocation geoLocation = new GeoLocation(mLocationCurrent.getLatitude(), mLocationCurrent.getLongitude());
        final GeoQuery geoQuery = geofire.queryAtLocation(geoLocation, GEO_QUERY_RADIUS);

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                // Visited places are passed over. Listeners are removed on the first place not
                // visited yet, which gets the notification.
                if (placeAlreadyVisited(key)) {
                    Log.d(TAG, key + "was already visited");
                } else {
                    Log.d(TAG, key + "was NOT visited yet");
                    geoQuery.removeAllListeners();
                    // Moves the reference point to the place itself rather than to the user's fix,
                    // so the next query needs 500 m of distance from this place.
                    mLocationLastNotification.setLatitude(location.latitude);
                    mLocationLastNotification.setLongitude(location.longitude);
                    showNotification(key);
                }
            }

            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {

            }

            @Override
            public void onGeoQueryReady() {
                geoQuery.removeAllListeners();
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {

            }
        });
    }

    /**
     * Posts an auto-cancelling notification; id 0 makes each new one replace the previous
     * notification from this service.
     */
    private void showNotification(String placeId) {
        Intent intent = new Intent (this, MainActivity.class);
        intent.putExtra("id", placeId);
        // Request code 0 matches the PendingIntent of an earlier notification; FLAG_UPDATE_CURRENT
        // puts this place's "id" into it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("PastSeeing")
                .setContentText("Czy widziałeś to miejsce?")
                .setSmallIcon(R.drawable.ic_place_black_24dp)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }

    /**
     * Returns true only when the id is in the stored set; with no set stored, every place counts
     * as unvisited.
     */
    private boolean placeAlreadyVisited(String id) {
        Set<String> visitedPlaces = mStorage.getStringSet(VISITED_PLACES, null);
        if (visitedPlaces == null) {
            visitedPlaces = new HashSet<>();
        }
        return visitedPlaces.contains(id);
    }
}
