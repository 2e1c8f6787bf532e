/*
 * Shows a place's details in a dialog with no title bar: text fields for name, year, description
 * and source link, plus a map centred on the place. onCreate fills the views and requests the map.
 * onMapReady then reads the place's location once from geoPoints by place id; when it arrives, it
 * moves the camera, adds a marker and makes a map tap open directions. Tapping the source text
 * opens its URL in a browser. The map fragment is held by the activity's fragment manager, so the
 * dismiss listener removes it again.
 */
package pl.obvidor.wpam.pastseeing.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import pl.obvidor.wpam.pastseeing.R;
import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.model.Place;

public class DetailsDialog extends Dialog
        implements android.view.View.OnClickListener, OnMapReadyCallback {

    /**
     * Zoom level the camera animates to once the place is located.
     */
    public static final int GOOGLE_MAP_INITIAL_ZOOM = 15;
    public static final String GOOGLE_MAPS_DIRECTION_URI_PREFIX = "http://maps.google.com/maps?daddr=";
    private static final String TAG = DetailsDialog.class.getSimpleName();
    /**
     * Owning activity: it supplies the fragment manager for the map and starts the browser and
     * maps intents.
     */
    Activity mActivity;
    Place mPlace;
    MapFragment mMapFragment;
    TextView mDetailsNameLabel;
    TextView mDetailsName;
    TextView mDetailsYearLabel;
    TextView mDetailsYear;
    TextView mDetailsDescriptionLabel;
    TextView mDetailsDescription;
    TextView mDetailsSourceLabel;
    TextView mDetailsSource;

    public DetailsDialog(Activity activity, Place place) {
        super(activity);
        mActivity = activity;
        mPlace = place;
        // Each dismissal removes the map fragment found in onCreate from the activity, so that
        // fragment does not outlive the dialog.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "Dialog dismissed");
                FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                transaction.remove(mMapFragment);
                transaction.commit();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_details);

        // The map is looked up in the activity's fragment manager, not among the dialog's views,
        // after setContentView has inflated the layout that holds it. getMapAsync later calls
        // onMapReady on this dialog.
        mMapFragment = (MapFragment) mActivity.getFragmentManager()
                                              .findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);

        mDetailsNameLabel = (TextView) findViewById(R.id.details_label_name);
        mDetailsName = (TextView) findViewById(R.id.details_name);
        mDetailsYearLabel = (TextView) findViewById(R.id.details_label_year);
        mDetailsYear = (TextView) findViewById(R.id.details_year);
        mDetailsDescriptionLabel = (TextView) findViewById(R.id.details_label_description);
        mDetailsDescription = (TextView) findViewById(R.id.details_description);
        mDetailsSourceLabel = (TextView) findViewById(R.id.details_label_source);
        mDetailsSource = (TextView) findViewById(R.id.details_source);

        // Adding listener to register click events on the source TextView
        mDetailsSource.setOnClickListener(this);

        // Hiding whole field if empty
        if (mPlace.year == null || mPlace.year.equals("")) {
            mDetailsYear.setVisibility(View.GONE);
            mDetailsYearLabel.setVisibility(View.INVISIBLE);
        }
        if (mPlace.description == null || mPlace.description.equals("")) {
            mDetailsDescription.setVisibility(View.GONE);
            mDetailsDescriptionLabel.setVisibility(View.GONE);
        }
        if (mPlace.url == null || mPlace.url.equals("")) {
            mDetailsSource.setVisibility(View.GONE);
            mDetailsSourceLabel.setVisibility(View.GONE);
        }

        // Setting text values from database
        mDetailsName.setText(mPlace.name);
        mDetailsYear.setText(mPlace.year);
        mDetailsDescription.setText(mPlace.description);
        mDetailsSource.setText(mPlace.url);
    }

    /**
     * Open Source link address in Internet browser
     */
    public void openSourceInBrowser() {
        Log.d(TAG, "openSourceInBrowser");
        // This is reached only through the source view, which is hidden when url is null or empty,
        // so url holds text here.
        Uri uri = Uri.parse(mPlace.url);
        // A URL stored without a scheme is opened as a web address, since no browser matches an
        // intent without one.
        if (uri.getScheme() == null)
            uri = Uri.parse("http://" + mPlace.url);
        Intent browserIntent
                = new Intent(Intent.ACTION_VIEW, uri);
        mActivity.startActivity(browserIntent);
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick");

        // Only the source TextView registers this listener; any other id is ignored.
        switch (view.getId()) {
            case R.id.details_source:
                openSourceInBrowser();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");

        // Reads the GeoFire entry stored under the place's id once, so a later change to that
        // entry does not move the map.
        DatabaseReference place
                = DataSource.getDatabaseGeopointsReference().child(mPlace.id);

        // Read from the database
        place.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // GeoFire stores the location as the list [latitude, longitude] under "l". If the
                // entry is missing, this list is null and the map is left as it is.
                List<Double> placeLatLon = (List<Double>) dataSnapshot.child("l")
                                                                      .getValue();
                if (placeLatLon == null)
                    return;
                Log.d(TAG, "Place location: " +
                        "lat = " + String.valueOf(placeLatLon.get(0)) + ", " +
                        "lon = " + String.valueOf(placeLatLon.get(1)));

                LatLng placeLatLng = new LatLng(placeLatLon.get(0),
                                                placeLatLon.get(1));
                CameraUpdate location
                        = CameraUpdateFactory.newLatLng(placeLatLng);
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(
                        GOOGLE_MAP_INITIAL_ZOOM);

                // The camera jumps to the place at once, then animates the zoom to
                // GOOGLE_MAP_INITIAL_ZOOM around it.
                googleMap.moveCamera(location);
                googleMap.animateCamera(zoom);
                googleMap.addMarker(new MarkerOptions().position(placeLatLng));

                // Built from the loaded coordinates. For example, latitude 52.1 and longitude 21.0
                // give the prefix followed by 52.1,21.0.
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                                                 Uri.parse(
                                                         GOOGLE_MAPS_DIRECTION_URI_PREFIX +
                                                                 placeLatLng.latitude +
                                                                 "," +
                                                                 placeLatLng.longitude));
                // A tap anywhere on the map starts directions, not only a tap on the marker.
                // Before the location loads, no tap listener is set.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Start Google Maps activity with route to the place
                        Log.d(TAG, "Starting Google Maps activity");
                        mActivity.startActivity(intent);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // After a failed read the map keeps its default view, with no marker and no tap
                // action.
                Log.d(TAG, "Place location not read: " + error.getMessage());
            }
        });
    }
}
