/*
 * Hosts one container that shows either the search screen or the details of a single place, and
 * starts LocationService on every creation. Details come from a Place object or from a place id,
 * which is looked up in the database first. The two fragment fields work as a flag for which
 * screen is showing. Back presses and taps on the logo both return from details to search.
 */
package pl.obvidor.wpam.pastseeing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.model.Place;
import pl.obvidor.wpam.pastseeing.services.LocationService;

public class MainActivity extends AppCompatActivity implements SearchFragment.searchFragmentActionListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    @BindView(R.id.fragment_container)
    FrameLayout mFragmentContainer;

    @BindView(R.id.app_logo)
    ImageView mAppLogo;

    /**
     * This field and the next act as a pair: after either set method runs, exactly one of them is
     * non-null, and goToMainScreen reads them to tell which screen is showing.
     */
    private SearchFragment mSearchFragment;
    private DetailsFragment mDetailsFragment;
    /**
     * Holds the last place shown, whether it was passed in or loaded by id.
     */
    private Place mPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // The search screen is shown only when the layout provides the container.
        if (mFragmentContainer != null) {
            setSearchFragment();
        }
        // This runs on every onCreate, including when the activity is recreated.
        startService(new Intent(this, LocationService.class));
        // A notification opens the activity with the id of the place to show.
        String id = getIntent().getStringExtra("id");
        // When an id is present, its details are loaded and later replace the search screen that
        // was just added.
        if (id != null)
            setDetailsFragment(id);
    }

    @Override
    public void onSearchResultsReceived(List<Place> places) {
        Log.d(TAG, "onSearchResultsReceived");
        for (Place p : places) {
            Log.d(TAG, "Found place: " + p.id);
        }
    }

    /**
     * Returns at once. The details appear later, on the database callback, through the Place
     * overload.
     */
    public void setDetailsFragment(String id) {
        Log.d(TAG, "setDetailsFragment(String id)");
        // Loads the place once and then opens its details. If the place is missing, or the load
        // is cancelled or fails, nothing is shown and no message is given.
        DataSource.getDatabasePlacesReference().child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue returns null when nothing is stored under the id, so an unknown id
                // shows nothing.
                mPlace = dataSnapshot.getValue(Place.class);
                if (mPlace != null)
                    setDetailsFragment(mPlace);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Swaps whatever fragment is in the container for a new details fragment. Clearing
     * mSearchFragment marks details as the current screen.
     */
    public void setDetailsFragment(Place place) {
        Log.d(TAG, "setDetailsFragment(Place place)");
        mPlace = place;

        mSearchFragment = null;
        mDetailsFragment = DetailsFragment.newInstance(place);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, mDetailsFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Always builds a fresh search fragment, so any earlier search text and results are not kept.
     */
    public void setSearchFragment() {
        Log.d(TAG, "setSearchFragment");
        mDetailsFragment = null;

        mSearchFragment = SearchFragment.newInstance();

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, mSearchFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The default back handling is not called. On details this shows search; on search it does
     * nothing.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        goToMainScreen();
    }

    @OnClick(R.id.app_logo)
    public void goToMainScreen() {
        Log.d(TAG, "goToMainScreen");
        if (mSearchFragment != null) {

        }
        // Only the details screen leads back. A fresh search fragment replaces it.
        if (mDetailsFragment != null)
            setSearchFragment();
    }
}
