/*
 * Loads data for the details screen from Firebase and passes it to the DetailsFragment it was
 * built with: the old photo's download URL, a full place record for the details dialog, and a
 * pager of newer photos. Each step is asynchronous, and results reach the fragment only from
 * success callbacks. A failed download or cancelled read therefore leaves the view unchanged.
 * setNewImages reads the place already stored on the fragment, so mPlace must be set first.
 */
package pl.obvidor.wpam.pastseeing.presenter;

import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;

import pl.obvidor.wpam.pastseeing.DetailsFragment;
import pl.obvidor.wpam.pastseeing.DetailsPhotoNewFragment;
import pl.obvidor.wpam.pastseeing.adapters.SearchPagerAdapter;
import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.model.Place;

public class DetailsFragmentPresenter {

    private static final String TAG
            = DetailsFragmentPresenter.class.getSimpleName();
    /**
     * Fragment whose views and place this presenter fills; set once in the constructor.
     */
    DetailsFragment mFragment;

    public DetailsFragmentPresenter(DetailsFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Resolves place.filePath from the storage root and hands the URL string to the fragment when
     * it arrives. No failure listener is added, so on error the old image is never set.
     */
    public void setOldImage(Place place) {
        Log.d(TAG, "setOldImage");

        StorageReference storageReference
                = DataSource.getStorageReference().child(place.filePath);

        // Get the download URL
        storageReference.getDownloadUrl()
                        .addOnSuccessListener(
                                new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        mFragment.setOldImage(uri.toString());
                                    }
                                });
    }

    public void showDetailsDialog(String key) {
        Log.d(TAG, "showDetailsDialog");

        // One-time read of the place under key. If no node exists, getValue returns null and that
        // null is passed on to the fragment. A cancelled read shows nothing.
        DataSource.getDatabasePlacesReference().child(key)
                                               .addListenerForSingleValueEvent(
                                                       new ValueEventListener() {
                                                           @Override
                                                           public void onDataChange(
                                                                   DataSnapshot dataSnapshot) {
                                                               Place place
                                                                       = dataSnapshot.getValue(
                                                                       Place.class);
                                                               mFragment.showDetailsDialog(
                                                                       place);
                                                           }

                                                           @Override
                                                           public void onCancelled(
                                                                   DatabaseError databaseError) {

                                                           }
                                                       });
    }

    public void setNewImages() {
        Log.d(TAG, "setNewImages");

        // A fresh, empty adapter replaces any previous one before downloads start, so pages from
        // an earlier call are dropped from the pager.
        mFragment.mViewPager.setAdapter(new SearchPagerAdapter(
                mFragment.getFragmentManager(), new ArrayList<>()));
        // Captured by every callback below, so each callback appends to this same adapter.
        final SearchPagerAdapter adapter
                = (SearchPagerAdapter) mFragment.mViewPager.getAdapter();
        final List<String> paths = mFragment.mPlace.fileNewPaths;

        // With no new paths, the pager keeps the empty adapter.
        if (paths != null && !paths.isEmpty()) {
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                final int index = i;

                // Each path gets its own download request. Pages are added in the order the URLs
                // arrive, which may differ from the order of the paths.
                StorageReference storageReference
                        = DataSource.getStorageReference().child(path);

                // Get the download URL
                storageReference.getDownloadUrl()
                                .addOnSuccessListener(
                                        new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                DetailsPhotoNewFragment f = DetailsPhotoNewFragment.newInstance(
                                                        uri.toString());
                                                adapter.addItem(f);
                                                adapter.notifyDataSetChanged();

                                                // Shows hint about gallery
                                                // view if more than one photo
                                                if (index
                                                        == (paths.size() -
                                                        1) && index > 0) {

                                                    // Shown when the URL of the last path arrives,
                                                    // whatever order it comes in, and only with two or
                                                    // more paths. With three paths index 2 triggers it;
                                                    // with one path index 0 never does.
                                                    String hint =
                                                            "Przesuń w prawo, " +
                                                                    "żeby zobaczyć " +
                                                                    "więcej zdjęć";

                                                    Snackbar.make(
                                                            mFragment.getView(),
                                                            hint,
                                                            Snackbar.LENGTH_LONG)
                                                            .show();
                                                }
                                            }
                                        });
            }
        }

    }
}
