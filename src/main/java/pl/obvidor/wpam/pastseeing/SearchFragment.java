/*
 * Runs the search screen, which finds places by an exact name from an autocomplete list or near
 * the device's location. A name search looks up the id in mAutocompleteList and passes it to the
 * presenter. A nearby search checks the permission, clears old results, arms a 10 s timeout and
 * shows a blocking progress dialog. It then asks the GPS and network providers for updates. The
 * first fix stops the updates and runs a 2 km GeoFire query, whose found ids go to the presenter.
 * setSearchResults stores results and passes them to the host activity through
 * searchFragmentActionListener.
 */
package pl.obvidor.wpam.pastseeing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.obvidor.wpam.pastseeing.adapters.SearchPagerAdapter;
import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.model.Place;
import pl.obvidor.wpam.pastseeing.presenter.SearchFragmentPresenter;

public class SearchFragment extends Fragment implements LocationListener {

    private static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Given to queryAtLocation as the query radius, so nearby means within 2 km of the fix.
     */
    private static final float LOCATION_QUERY_RADIUS = 2f;  // in km
    /**
     * After 10000 ms, that is 10 s, a nearby search with no results is ended with a message.
     */
    public static final int LOCATION_RESULTS_MAX_DELAY = 10000;    // in milliseconds
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 1;

    @BindView(R.id.textview_search_autocomplete)
    public AutoCompleteTextView mTextViewSearch;

    @BindView(R.id.button_search_by_name)
    Button mBtnSearchByName;

    @BindView(R.id.button_search_nearby)
    Button mBtnSearchNearby;

    @BindView(R.id.view_pager_gallery)
    ViewPager mViewPager;

    /**
     * Built anew in each onCreateView, tied to this fragment.
     */
    public SearchFragmentPresenter mPresenter;

    /**
     * Set in onAttach. Null before that, so setSearchResults needs the fragment attached.
     */
    private searchFragmentActionListener mListener;

    private List<Place> mSearchResults = new ArrayList<>();

    /**
     * Maps display names to place ids. It stays empty until the presenter supplies it, so until
     * then searchByName finds no name.
     */
    private Map<String, String> mAutocompleteList = new HashMap<>();

    private ProgressDialog mProgress;
    private Location mLocation;
    private LocationManager mLocationManager;
    /**
     * Non-null while a GeoFire query is running. onLocationChanged starts a query only when it is
     * null, so a fix that arrives while one runs does not start another.
     */
    private GeoQuery mGeoQuery;

    public SearchFragment() {
        // Required empty public constructor
    }

    public static SearchFragment newInstance() {
        Log.d(TAG, "newInstance");
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ButterKnife.bind(this, view);

        // The presenter is asked for the name-to-id map here. setAutocompleteList receives it.
        mPresenter = new SearchFragmentPresenter(this);

        mPresenter.setAutocompleteList();
        // The pager starts with an empty adapter that has no pages.
        initializeViewPager();

        clearSearchBoxOnFocus();

        return view;
    }

    @OnClick(R.id.button_search_by_name)
    public void searchByName() {
        Log.d(TAG, "searchByName");
        hideKeyboard();
        String name = mTextViewSearch.getText().toString();
        // This is an exact key match. For example, "Zamek" finds nothing if the key is "zamek",
        // and neither does an empty box.
        String id = mAutocompleteList.get(name);
        if (id != null)
            mPresenter.setSearchResultById(id);
        else
            Snackbar.make(getView(), "Nie znaleziono " + name, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be cancelled by the user. In a nearby search only the first found key or
     * the timeout dismisses it. Each call replaces mProgress with a new dialog.
     */
    private void showProgressDialog(String title, String message) {
        Log.d(TAG, "showProgressDialog");
        mProgress = new ProgressDialog(getContext());
        mProgress.setTitle(title);
        mProgress.setMessage(message);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    @OnClick(R.id.button_search_nearby)
    public void searchNearby() {
        Log.d(TAG, "searchNearby");
        int locationPermission = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        if(locationPermission == PackageManager.PERMISSION_GRANTED) {
            // Clearing first means the timeout sees only results from this search, not earlier
            // ones.
            mSearchResults.clear();
            // The timeout is scheduled before the dialog is created. By the time it runs, 10 s
            // later, mProgress is set. It acts only if the dialog is still up and no results
            // arrived, which means no key was ever entered.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mProgress.isShowing() && mSearchResults.isEmpty()) {
                        Log.d(TAG, "No nearby places found");
                        mProgress.dismiss();
                        int locationPermission = ContextCompat.checkSelfPermission(getActivity(),
                                android.Manifest.permission.ACCESS_FINE_LOCATION);
                        if(locationPermission == PackageManager.PERMISSION_GRANTED) {
                            mLocationManager.removeUpdates(SearchFragment.this);
                        }
                        Snackbar.make(getView(), "Nie znaleziono miejsc w pobliżu", Snackbar.LENGTH_LONG).show();
                    }
                }
            }, LOCATION_RESULTS_MAX_DELAY);
            showProgressDialog("Proszę czekać", "Wyszukiwanie w pobliżu");
            Log.d(TAG, "Obtaining location...");
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // A minimum time and distance of 0 report every fix. That is enough, because the first
            // fix from either provider removes the updates.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } else {
            // Granting permission does not start the search. The user has to tap the button again.
            requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.d(TAG, "onRequestPermissionResult");
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION: {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "ACCESS_FINE_LOCATION granted");
                    Snackbar snackbar = Snackbar.make(getView(), "Udostępniono lokalizację", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    Log.d(TAG, "ACCESS_FINE_LOCATION denied");
                    Snackbar snackbar = Snackbar.make(getView(), "Musisz udostępnić lokalizację",
                            Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback interface, or attaching throws.
        // MainActivity implements it.
        if (context instanceof searchFragmentActionListener) {
            mListener = (searchFragmentActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement searchFragmentActionListener");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged");
        Log.d(TAG, "Found location: lat:" + location.getLatitude() +
                ", lon:" + location.getLongitude());
        mLocation = location;
        int locationPermission = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Location updates removed");
            // Updates stop on the first fix, so a search uses one location only.
            mLocationManager.removeUpdates(this);
        }
        if (mGeoQuery == null) {
            // A new list per query, filled by onKeyEntered and read once in onGeoQueryReady.
            final List<String> placesIds = new ArrayList<>();
            GeoLocation center = new GeoLocation(mLocation.getLatitude(), mLocation.getLongitude());
            mGeoQuery = DataSource.getGeofire().queryAtLocation(center, LOCATION_QUERY_RADIUS);
            // Kept for the listener, which may still be called after mGeoQuery is cleared.
            final GeoQuery geoQuery = mGeoQuery;
            mGeoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                @Override
                public void onKeyEntered(String key, GeoLocation location) {
                    // The first place found closes the dialog. That keeps the timeout from
                    // reporting nothing found.
                    if (mProgress.isShowing())
                        mProgress.dismiss();
                    System.out.println(key);
                    placesIds.add(key);
                }

                @Override
                public void onKeyExited(String key) {

                }

                // Exits and moves are ignored, because the query is dropped as soon as the initial
                // set is ready.
                @Override
                public void onKeyMoved(String key, GeoLocation location) {

                }

                @Override
                public void onGeoQueryReady() {
                    Log.d(TAG, "All places found");
                    // Passes every id found, possibly zero, to the presenter. Stopping and clearing
                    // the query then allows the next search to start a new one.
                    mPresenter.setSearchResultByIds(placesIds.toArray(new String[0]));
                    geoQuery.removeAllListeners();
                    mGeoQuery = null;
                }

                @Override
                public void onGeoQueryError(DatabaseError error) {
                    // The query is dropped as on ready, so the next search starts a new one; the
                    // timeout reports when nothing was found.
                    geoQuery.removeAllListeners();
                    mGeoQuery = null;
                }
            });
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
     * Keeps the given list itself, not a copy, and passes it straight on to the host.
     */
    public void setSearchResults(List<Place> places) {
        Log.d(TAG, "setSearchResults(List<Place> places");
        mSearchResults = places;
        mListener.onSearchResultsReceived(mSearchResults);
    }

    /**
     * Returns the same list object that is held here.
     */
    public List<Place> getSearchResults() {
        Log.d(TAG, "getSearchResults");
        return mSearchResults;
    }

    /**
     * The dropdown lists only the names, the map's keys. The ids stay in the map for searchByName.
     */
    public void setAutocompleteList(Map<String, String> list) {
        Log.d(TAG, "setAutocompleteList");
        mAutocompleteList = list;
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_dropdown_item_1line,
                        mAutocompleteList.keySet().toArray(new String[mAutocompleteList.size()]));
        mTextViewSearch.setAdapter(adapter);
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Implemented by the host activity, which gets each result list from setSearchResults.
     */
    public interface searchFragmentActionListener {
        void onSearchResultsReceived(List<Place> places);
    }

    public void hideKeyboard() {
        Log.d(TAG, "hideKeyboard");
        // When no view has focus, there is no window token, and nothing is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initializeViewPager() {
        Log.d(TAG, "initializeViewPager");
        mViewPager.setAdapter(new SearchPagerAdapter(getFragmentManager(), new ArrayList<Fragment>()));
    }

    /**
     * Acts on each click of the box, not on focus changes. Any text is cleared so a new name can
     * be typed.
     */
    private void clearSearchBoxOnFocus() {
        Log.d(TAG, "clearSearchBoxOnFocus");
        mTextViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mTextViewSearch.getText().toString().equals(""))
                    mTextViewSearch.setText("");
            }
        });
    }
}
