/*
 * Runs as a worker-thread service that, once fine location permission is granted, subscribes to
 * GPS and network location updates and keeps its thread looping so those callbacks arrive here.
 * Each fix is stored in mLocation and, depending on mLocationState, starts a GeoFire radius query
 * against the geopoints database reference. In one mode the query's initial keys are gathered,
 * randomly cut to at most 30 and turned into enter-only circular Geofence objects kept in
 * mGeofences. In the other mode the first key not yet in the stored notified-id set produces a
 * notification that opens MainActivity with that key, and the key is then added to the set.
 */
package pl.obvidor.wpam.pastseeing.services;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.location.Geofence;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import pl.obvidor.wpam.pastseeing.MainActivity;
import pl.obvidor.wpam.pastseeing.R;
import pl.obvidor.wpam.pastseeing.data.DataSource;

public class GeofenceService extends IntentService implements LocationListener {

    /**
     * Preference key of the string set holding every place key already notified, which keeps one
     * place from being announced twice across runs.
     */
    private static final String STORAGE_NOTIFIED_IDS = "notifiedIds";

    /**
     * Modes read by onLocationChanged to choose between collecting geofences and posting a
     * notification.
     */
    private static final int LOCATION_STATE_INITIAL = 1;
    private static final int LOCATION_STATE_GEOFENCES = 2;

    /**
     * Zero time and zero distance ask both providers for every fix they produce, so each fix
     * starts a new database query.
     */
    private static final int LOCATION_UPDATE_MIN_TIME = 0;
    private static final int LOCATION_UPDATE_MIN_DIST = 0;

    /**
     * GeoFire radii are in kilometres, so queries cover 10 km around the fix; at most 30 of the
     * results are turned into geofences.
     */
    private static final double GEOFIRE_INITIAL_SEARCH_RADIUS = 10.0;
    private static final float  GEOFIRE_SEARCH_RADIUS = 10.0f;
    private static final int    GEOFIRE_INITIAL_MAX_RESULTS = 30;

    /**
     * Radius in metres of each circular geofence built from a found place.
     */
    private static final float GEOFENCE_RADIUS_METERS = 150;

    /**
     * Starts in the notifying mode.
     */
    int mLocationState = LOCATION_STATE_GEOFENCES;

    LocationManager mLocationManager;
    Location mLocation;

    /**
     * Filled by addGeoFences; entries accumulate across queries and nothing here clears them.
     */
    List<Geofence> mGeofences = new ArrayList<>();

    final private static String TAG="GeofenceService";

    public GeofenceService() {
        super("GeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent fired");

        // Without fine location permission nothing is registered and the intent is handled with no
        // effect.
        int permissionStatus = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if ( permissionStatus == PackageManager.PERMISSION_GRANTED) {
            mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            // Listeners registered without an explicit looper are called on this worker thread's
            // looper.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DIST, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DIST, this);
            // Runs this thread's message loop so the location callbacks keep being delivered;
            // onHandleIntent does not return until the looper quits.
            Looper.loop();
        }
    }

    /**
     * Trims the given map in place by removing random keys until at most
     * GEOFIRE_INITIAL_MAX_RESULTS remain, then returns that same map. For example, 35 found places
     * lose 5 random entries, while 12 are left untouched. The key list is rebuilt on each pass
     * because the map shrinks.
     */
    private Map<String, GeoLocation> filterFoundPlaces (final Map<String, GeoLocation> places) {
        Random random = new Random();
        while (places.size() > GEOFIRE_INITIAL_MAX_RESULTS) {
            List<String> keys = new ArrayList<>(places.keySet());
            String randomKey = keys.get(random.nextInt(keys.size()));
            places.remove(randomKey);
        }

        return places;
    }

    /**
     * Builds one geofence per map entry, with the place key as request id and its coordinates as
     * centre, reacting only to entry and never expiring, and appends each one to mGeofences.
     */
    private void addGeoFences(final Map<String, GeoLocation> places) {
        List<String> ids = new ArrayList<>(places.keySet());
        for(int i = 0; i < places.size(); i++) {
            String key = ids.get(i);
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(key)
                    .setCircularRegion(places.get(key).latitude, places.get(key).longitude, GEOFENCE_RADIUS_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build();

            mGeofences.add(geofence);
        }
    }

    /**
     * Collects every key reported in the query's initial load, then on onGeoQueryReady detaches
     * the listener and passes the results through filterFoundPlaces and addGeoFences. Needs
     * mLocation to be set, which onLocationChanged does before calling here.
     */
    private void getNearbyPlaces() {
        final Map<String, GeoLocation> geoQueryResults = new HashMap<String, GeoLocation>();
        Log.d(TAG, "getNearbyPlaces fired");
        final DatabaseReference geoFireReference = DataSource.getDatabaseGeopointsReference();
        final GeoFire geoFire = new GeoFire(geoFireReference);
        GeoLocation center = new GeoLocation(mLocation.getLatitude(), mLocation.getLongitude());
        final GeoQuery geoQuery = geoFire.queryAtLocation(center, GEOFIRE_INITIAL_SEARCH_RADIUS);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                // Keys only accumulate here, and exits and moves are ignored, so the map reflects
                // the initial load.
                geoQueryResults.put(key, location);
            }

            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {

            }

            @Override
            public void onGeoQueryReady() {
                Log.d(TAG, "onGeoQueryReady fired");
                // Removing listeners first stops later key events from changing the map while it
                // is being filtered.
                geoQuery.removeAllListeners();
                Map<String, GeoLocation> geoQueryFilteredResults = filterFoundPlaces(geoQueryResults);
                addGeoFences(geoQueryFilteredResults);
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {

            }
        });
    }

    /**
     * Shows one notification for the first key the query reports within the radius that was not
     * notified yet. Each key gets notified only once, with its id kept in the stored notified set.
     */
    private void notifyIfFoundPlacesNearby() {
        Log.d(TAG, "getNearbyPlaces fired");
        final DatabaseReference geoFireReference = DataSource.getDatabaseGeopointsReference();
        final GeoFire geoFire = new GeoFire(geoFireReference);
        GeoLocation center = new GeoLocation(mLocation.getLatitude(), mLocation.getLongitude());
        final GeoQuery geoQuery = geoFire.queryAtLocation(center, GEOFIRE_INITIAL_SEARCH_RADIUS);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                // Keys already notified are passed over. Listeners are removed on the first key not
                // notified yet, which gets the notification.
                SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Set<String> notifiedIds = storage.getStringSet(STORAGE_NOTIFIED_IDS, null);
                if (notifiedIds == null) {
                    notifiedIds = new HashSet<>();
                } else {
                    // the set returned by SharedPreferences must not be modified in place
                    notifiedIds = new HashSet<>(notifiedIds);
                }

                if (!notifiedIds.contains(key)) {
                    geoQuery.removeAllListeners();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.ic_place_black_24dp)
                            .setContentTitle("Wyszukaj miejsca w pobliżu!");

                    Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                    resultIntent.putExtra("id", key);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(resultIntent);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras, so the notification opens MainActivity with this key.
                    // Notification id 0 likewise replaces any earlier notification posted here.
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(resultPendingIntent);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(0, builder.build());
                    // The key is stored only after the notification is posted; commit writes
                    // synchronously, so the next fix's query already sees it.
                    notifiedIds.add(key);
                    SharedPreferences.Editor editor = storage.edit();
                    editor.putStringSet(STORAGE_NOTIFIED_IDS, notifiedIds);
                    editor.commit();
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
                // Once the initial load is reported the query is detached, so keys entering later
                // are ignored. If every key found was already notified, no notification is shown
                // for this fix.
                geoQuery.removeAllListeners();
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {

            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged fired: " + mLocationState);

        // Stored before dispatch because both query methods read mLocation to centre their query.
        mLocation = location;

        // Any other state value does nothing.
        switch (mLocationState) {
            case LOCATION_STATE_INITIAL:
                getNearbyPlaces();
                break;

            case LOCATION_STATE_GEOFENCES:
                notifyIfFoundPlacesNearby();
                break;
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
}
