package pl.obvidor.wpam.pastseeing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.model.Place;

/**
 * Shared set-up of the app tests: the database stand-in is emptied before each test and filled
 * through its own API, photos are put into the storage stand-in and removed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /** Places in Warsaw: the castle and the palace 1.9 km apart, Wilanów 10 km away; a point 1 km from the castle. */
    static final double[] CASTLE = {52.2479, 21.0154};
    static final double[] PALACE = {52.2317, 21.0060};
    static final double[] WILANOW = {52.1650, 21.0904};
    /**
     * This is the castle moved 0.009° north. At about 111 km per degree of latitude that is 1 km,
     * which is inside 2 km but too far for a photo.
     */
    static final double[] FAR_AWAY = {52.2569, 21.0154};

    final Application mApp = RuntimeEnvironment.getApplication();
    private final List<StorageReference> mPhotos = new ArrayList<>();
    /**
     * The clock starts at the current elapsed time, so the first fix is stamped now + 31 s.
     */
    private long mLocationTime = SystemClock.elapsedRealtimeNanos();

    @Before
    public void clearDatabase() {
        // Writing null at the root removes the whole tree, so every test starts with no places and
        // no geopoints.
        DataSource.getDatabaseReference().setValue(null);
    }

    @After
    public void removePhotos() {
        for (StorageReference photo : mPhotos) {
            // This also deletes uploads that tests register through removeAfterTest.
            photo.delete();
        }
    }

    /** Adds a place with its GeoFire entry and puts its old and new photos into storage. */
    Place addPlace(String id, String name, double[] latLon, String... newPaths) {
        // A place with no new paths gets null, not an empty list, like a place that never had new
        // photos. The old photo is kept at files/<id>, for example files/zamek.
        Place place = new Place(id, "autor", "Opis: " + name, newPaths.length == 0 ? null : Arrays.asList(newPaths),
                "files/" + id, name, "https://example.org/" + id, null, "1930");
        DataSource.getDatabasePlacesReference().child(id).setValue(place);
        Map<String, Object> geoPoint = new HashMap<>();
        // These are GeoFire's fields: "g" is the geohash and "l" is [lat, lon]. Nearby searches
        // find the place only through this entry.
        geoPoint.put("g", new GeoHash(new GeoLocation(latLon[0], latLon[1])).getGeoHashString());
        geoPoint.put("l", Arrays.asList(latLon[0], latLon[1]));
        DataSource.getDatabaseGeopointsReference().child(id).setValue(geoPoint);
        putPhoto(place.filePath);
        for (String path : newPaths) {
            putPhoto(path);
        }
        return place;
    }

    void putPhoto(String path) {
        // Any bytes will do. The tests only check that the object exists.
        removeAfterTest(path).putBytes(new byte[]{1, 2, 3});
    }

    /**
     * The path is registered before anything is put there, so it is deleted even if the test fails
     * later.
     */
    StorageReference removeAfterTest(String path) {
        StorageReference photo = DataSource.getStorageReference(path);
        mPhotos.add(photo);
        return photo;
    }

    MainActivity startApp(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    MainActivity startApp() {
        return startApp(new Intent(mApp, MainActivity.class));
    }

    /** Runs what is due on the main looper, frames included. */
    void idle() {
        // 20 ms is longer than one 16.7 ms frame at 60 Hz, so callbacks posted for the next frame
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void grantLocation() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A fix from the GPS provider, each one 31 s after the one before. */
    void sendLocation(double[] latLon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLon[0]);
        location.setLongitude(latLon[1]);
        location.setTime(System.currentTimeMillis());
        // Elapsed time only ever grows here, so each fix is newer than the one before.
        mLocationTime += 31_000_000_000L;
        location.setElapsedRealtimeNanos(mLocationTime);
        // This delivers the fix to listeners of the GPS provider. idle then runs what they post.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types the name on the search screen and taps the search button; returns the search screen. */
    SearchFragment searchByName(MainActivity activity, String name) {
        SearchFragment search = (SearchFragment) shownFragment(activity);
        // The text is set directly, with no key events, so no suggestions are picked.
        search.mTextViewSearch.setText(name);
        search.mBtnSearchByName.performClick();
        idle();
        return search;
    }

    /** Taps the nearby search button and sends a fix at latLon; returns the search screen. */
    SearchFragment searchNearby(MainActivity activity, double[] latLon) {
        SearchFragment search = (SearchFragment) shownFragment(activity);
        search.mBtnSearchNearby.performClick();
        idle();
        sendLocation(latLon);
        return search;
    }

    /** Searches the place by name and taps its gallery page; returns the details screen. */
    DetailsFragment openDetails(MainActivity activity, String name) {
        searchByName(activity, name);
        // Every gallery page held by the fragment manager is tapped, so the name should match
        // exactly one place.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GalleryItemFragment) {
                ((GalleryItemFragment) fragment).mPlaceImage.performClick();
            }
        }
        idle();
        // The cast fails if the tap did not open the details screen.
        return (DetailsFragment) shownFragment(activity);
    }

    Place readPlace(String id) {
        // The one-element array lets the anonymous listener hand its result back.
        final Place[] place = new Place[1];
        DataSource.getDatabasePlacesReference().child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                place[0] = dataSnapshot.getValue(Place.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The result is null when the place is missing, or when the read has not arrived by the
        // end of idle.
        idle();
        return place[0];
    }

    /** The shown TextView (snackbar texts and buttons included) with exactly this text, or null. */
    static TextView withText(View view, String text) {
        // The search is depth-first and the first match wins. Views under a hidden parent never
        // match.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }
}
