/*
 * Turns a place key chosen in a gallery item into a full Place and asks the GalleryItemFragment to
 * switch to its details view. Nothing is cached, so each call makes a new one-time read from the
 * places node.
 */
package pl.obvidor.wpam.pastseeing.presenter;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import pl.obvidor.wpam.pastseeing.GalleryItemFragment;
import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.model.Place;

public class GalleryItemFragmentPresenter {

    private static final String TAG
            = GalleryItemFragmentPresenter.class.getSimpleName();
    /**
     * Fragment that receives the loaded place; set once in the constructor.
     */
    GalleryItemFragment mFragment;

    public GalleryItemFragmentPresenter(GalleryItemFragment fragment) {
        mFragment = fragment;
    }

    /**
     * If the key has no node, getValue yields null and that null is passed to the fragment. A
     * cancelled read makes no change at all, so the fragment stays where it is.
     */
    public void changeToDetailsFragment(String key) {
        Log.d(TAG, "changeToDetailsFragment");

        DataSource.getDatabasePlacesReference().child(key)
                                               .addListenerForSingleValueEvent(
                                                       new ValueEventListener() {
                                                           @Override
                                                           public void onDataChange(
                                                                   DataSnapshot dataSnapshot) {
                                                               Place place
                                                                       = dataSnapshot.getValue(
                                                                       Place.class);
                                                               mFragment.changeToDetailsFragment(
                                                                       place);
                                                           }

                                                           @Override
                                                           public void onCancelled(
                                                                   DatabaseError databaseError) {

                                                           }
                                                       });
    }
}
