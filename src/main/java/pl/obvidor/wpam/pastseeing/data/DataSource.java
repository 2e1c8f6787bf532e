/*
 * Gives the app one access point to Firebase. Each getter logs its call and builds a reference
 * from the default database or storage instance, adding fixed child nodes for places, geo points
 * and the two file folders. The places node holds place records. The geoPoints node holds GeoFire
 * locations keyed by place id, which the details dialog also reads directly.
 */
package pl.obvidor.wpam.pastseeing.data;

import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class DataSource {

    private static final String TAG = DataSource.class.getSimpleName();

    public static FirebaseDatabase getDatabase() {
        Log.d(TAG, "getDatabase");
        return FirebaseDatabase.getInstance();
    }

    public static DatabaseReference getDatabaseReference() {
        Log.d(TAG, "getDatabaseReference");
        return getDatabase().getReference();
    }

    public static DatabaseReference getDatabasePlacesReference() {
        Log.d(TAG, "getDatabasePlacesReference");
        return getDatabaseReference().child("places");
    }

    public static DatabaseReference getDatabaseGeopointsReference() {
        Log.d(TAG, "getDatabaseGeopointsReference");
        return getDatabaseReference().child("geoPoints");
    }

    public static FirebaseStorage getStorage() {
        Log.d(TAG, "getStorage");
        return FirebaseStorage.getInstance();
    }

    public static StorageReference getStorageReference() {
        Log.d(TAG, "getStorageReference");
        return getStorage().getReference();
    }

    /**
     * Takes a path relative to the storage root, so a place's filePath resolves the same way as it
     * would through child() on the root reference.
     */
    public static StorageReference getStorageReference(String path) {
        Log.d(TAG, "getStorageReference(String path)");
        return getStorage().getReference(path);
    }

    public static StorageReference getStorageFilesReference() {
        Log.d(TAG, "getStorageFilesReference");
        return getStorageReference().child("files");
    }

    public static StorageReference getStorageFilesNewReference() {
        Log.d(TAG, "getStorageFilesNewReference");
        return getStorageReference().child("files_new");
    }

    /**
     * Creates a new GeoFire object on every call, over the geoPoints node.
     */
    public static GeoFire getGeofire() {
        Log.d(TAG, "getGeofire");
        return new GeoFire(getDatabaseGeopointsReference());
    }
}
