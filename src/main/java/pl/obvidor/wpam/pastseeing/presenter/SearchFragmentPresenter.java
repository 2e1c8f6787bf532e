/*
 * Drives the search screen. It reads places from Firebase, stores them as search results on the
 * SearchFragment, then builds a pager with one gallery item per result, each showing the photo
 * behind its download URL. setImages reads the results back from the fragment, so setSearchResults
 * must run before it, as both search methods do. A separate one-time read of all places builds the
 * name-to-id map for autocomplete. Reads and downloads are asynchronous and act only on success;
 * cancelled reads are ignored.
 */
package pl.obvidor.wpam.pastseeing.presenter;

import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.obvidor.wpam.pastseeing.GalleryItemFragment;
import pl.obvidor.wpam.pastseeing.SearchFragment;
import pl.obvidor.wpam.pastseeing.adapters.SearchPagerAdapter;
import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.model.Place;

public class SearchFragmentPresenter {
    private static final String TAG
            = SearchFragmentPresenter.class.getSimpleName();
    private SearchFragment mSearchFragment;

    public SearchFragmentPresenter(SearchFragment searchFragment) {
        mSearchFragment = searchFragment;
    }

    /**
     * A key with no node gives an empty result list, and setImages then leaves the pager empty.
     */
    public void setSearchResultById(String key) {
        Log.d(TAG, "setSearchResultById");

        DatabaseReference placeRef
                = DataSource.getDatabasePlacesReference().child(key);

        // One-time read of a single place. The result list holds just that place, or nothing if
        // the key is missing.
        placeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Place place = dataSnapshot.getValue(Place.class);
                List<Place> places = new ArrayList<Place>();
                if (place != null)
                    places.add(place);
                mSearchFragment.setSearchResults(places);
                setImages();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    public void setSearchResultByIds(String[] keys) {
        Log.d(TAG, "setSearchResultByIds");
        // Shared by all the callbacks below. Places are appended in arrival order, not key order;
        // keys missing from the database are left out.
        final List<Place> places = new ArrayList<>();
        // A one-element array serves as a counter the anonymous listeners can increment, since
        // captured locals must be final.
        final int[] answers = {0};

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            DatabaseReference placeRef
                    = DataSource.getDatabasePlacesReference().child(key);

            placeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Place place = dataSnapshot.getValue(Place.class);
                    if (place != null) {
                        Log.d(TAG, "Found place: " + place.name);
                        places.add(place);
                    }
                    // The fragment gets the growing list after every answer, not only the last, so
                    // results show up as they arrive.
                    mSearchFragment.setSearchResults(places);

                    // To run setImages() only once - on the last answer, whichever key it is for
                    if (++answers[0] == keys.length) {
                        // A cancelled read never increments the counter, so after any cancellation
                        // this is not reached. With an empty keys array no read starts, and it is
                        // not reached either.
                        setImages();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });
        }

    }

    public void setAutocompleteList() {
        Log.d(TAG, "setAutocompleteList");

        // Read from the database
        DataSource.getDatabasePlacesReference().addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // If two places share a name, the one iterated later overwrites the
                        // earlier id.
                        Map<String, String> nameId = new HashMap<>();

                        for (DataSnapshot placeSnapshot : dataSnapshot.getChildren()) {
                            String id = placeSnapshot.getKey();
                            Place place = placeSnapshot.getValue(Place.class);
                            String name = place.name;

                            nameId.put(name, id);

                            Log.d(TAG, "Set autocomplete item: " + name + " (" + id + ")");
                        }

                        mSearchFragment.setAutocompleteList(nameId);
                        Log.d(TAG, "Autocomplete list setting finished");
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {}
                });
    }

    public void setImages() {
        Log.d(TAG, "setImages");
        // The results list is read once here, and the callbacks below use this same list for the
        // size check.
        final List<Place> places = mSearchFragment.getSearchResults();
        // Replaces the pager adapter with an empty one. Items are appended as each download URL
        // arrives, so pager order follows arrival, not result order.
        final SearchPagerAdapter adapter
                = (SearchPagerAdapter) setViewPagerAdapter(new ArrayList<Fragment>());

        for (int i = 0; i < places.size(); i++) {
            final int index = i;
            final Place place = places.get(i);
            StorageReference storageReference
                    = DataSource.getStorageReference(place.filePath);

            // Get the download URL
            storageReference.getDownloadUrl()
                            .addOnSuccessListener(
                                    new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri uri) {
                                            Log.d(TAG, "Place " + place.name + " download URL: " + uri.toString());

                                            Fragment f = GalleryItemFragment.newInstance(
                                                    place.id, place.name,
                                                    uri.toString());
                                            adapter.addItem(f);
                                            adapter.notifyDataSetChanged();

                                            // Shows hint about gallery view if
                                            // more than one photo
                                            if (index == (places.size() - 1) && index > 0) {
                                                // Shown when the last result's URL arrives, whatever
                                                // order it comes in, and only with two or more
                                                // results. For 3 results index 2 triggers it; for 1
                                                // result index 0 does not. The keyboard is hidden at
                                                // the same moment.
                                                Snackbar.make(mSearchFragment.getView(),
                                                        "Przesuń w prawo, żeby zobaczyć więcej zdjęć",
                                                        Snackbar.LENGTH_LONG)
                                                        .show();

                                                mSearchFragment.hideKeyboard();
                                            }
                                        }
                                    });
        }
    }

    /**
     * Detaches the current adapter, installs a new SearchPagerAdapter over the given list and
     * returns the attached adapter, which callers cast back to SearchPagerAdapter.
     */
    public PagerAdapter setViewPagerAdapter(List<Fragment> fragments) {
        Log.d(TAG, "setViewPagerAdapter");

        mSearchFragment.getViewPager().setAdapter(null);
        mSearchFragment.getViewPager().setAdapter(
                new SearchPagerAdapter(mSearchFragment.getFragmentManager(),
                        fragments));
        return mSearchFragment.getViewPager().getAdapter();
    }

}
