/*
 * Shows one place's archival photo and lets a signed-in user add a current photo of it, but only
 * while standing near that place. A tap on the floating button or on the snackbar action starts a
 * chain: sign-in check, location permission, a one-shot location fix with a timeout, a distance
 * check against the place's stored coordinates, storage permission and file creation, then the
 * camera. The camera result is read back from the remembered file path, uploaded to storage, and
 * its storage path is appended to the place's list in the database. mPlace, mProgress,
 * mLocationManager and mCurrentPhotoPath carry state between these asynchronous callbacks.
 */
package pl.obvidor.wpam.pastseeing;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.dialogs.DetailsDialog;
import pl.obvidor.wpam.pastseeing.model.Place;
import pl.obvidor.wpam.pastseeing.presenter.DetailsFragmentPresenter;

/**
 * Implements LocationListener so that the fragment itself receives the fixes it registers for in
 * checkLocationAndTakeNewPhoto and removes again in onLocationChanged.
 */
public class DetailsFragment extends Fragment
        implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = DetailsFragment.class.getSimpleName();
    /**
     * Milliseconds, because the value goes to postDelayed, so the button appears 4 s after the
     * view is created.
     */
    public static final int FAB_SHOW_DELAY = 4000;
    /**
     * Metres, because Location.distanceTo returns metres; a fix closer than 150 m to the place
     * opens the camera, and anything farther offers navigation instead.
     */
    public static final float MAX_DISTANCE = 150f;

    /**
     * The bound views are set by ButterKnife.bind in onCreateView and cleared again by the
     * binding's unbind.
     */
    @BindView(R.id.fragment_details_container)
    public LinearLayout mContainer;
    @BindView(R.id.fragment_details_clayout)
    public CoordinatorLayout mClayout;
    @BindView(R.id.fragment_details_view_pager)
    public ViewPager mViewPager;
    @BindView(R.id.fragment_details_fab)
    public FloatingActionButton mFab;
    @BindView(R.id.fragment_details_old_photo)
    ImageView mImageViewOldPhoto;
    /**
     * Read from the arguments in onCreateView; its fileNewPaths list is replaced after each
     * successful upload.
     */
    public Place mPlace;
    public Snackbar mSnackbar;
    /**
     * The activity-result codes (1 image capture, 2 sign-in) and the permission codes (3 storage,
     * 4 location) route the callbacks in onActivityResult and onRequestPermissionsResult.
     */
    private static final int RC_SIGN_IN = 2;
    private DetailsFragmentPresenter mPresenter;
    public static final int REQUEST_PERMISSION_STORAGE = 3;
    public static final int REQUEST_PERMISSION_LOCATION = 4;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Each showProgressDialog call replaces this; the timeout runnable and onLocationChanged both
     * read it to see whether a fix is still awaited.
     */
    private ProgressDialog mProgress;
    private LocationManager mLocationManager;
    private DetailsDialog mDialog;
    /**
     * Set in createImageFile before the camera starts, and read in onActivityResult to decode the
     * photo the camera wrote there.
     */
    private String mCurrentPhotoPath;
    /**
     * Milliseconds to wait for a location fix before giving up.
     */
    private static final int LOCATION_RESULTS_MAX_DELAY = 3000;

    /**
     * Bundle keys: PLACE_KEY is used in the arguments, PHOTO_PATH_KEY in the saved instance state.
     */
    private static final String PLACE_KEY = "place_key";
    private static final String PHOTO_PATH_KEY = "photo_path_key";

    /**
     * The Place must be Serializable; putting it in the arguments lets it survive when the
     * framework recreates the fragment through the no-argument constructor.
     */
    public static DetailsFragment newInstance(Place place) {
        Log.d(TAG, "newInstance");
        DetailsFragment fragment = new DetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DetailsFragment.PLACE_KEY, place);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may outlive this fragment, so the path of its photo is kept in the state.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no photo has been started yet; onCreate then restores null.
        outState.putString(PHOTO_PATH_KEY, mCurrentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // get object passed as an argument and create view
        mPlace = (Place) getArguments().getSerializable(PLACE_KEY);
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        ButterKnife.bind(this, view);

        // initialize and set up presenter
        mPresenter = new DetailsFragmentPresenter(this);
        mPresenter.setOldImage(mPlace);
        mPresenter.setNewImages();

        // delay fab visibility
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFab.show();
            }
        }, FAB_SHOW_DELAY);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // With no current photos, the snackbar action starts the same sign-in and location chain
        // as the floating button.
        if (mPlace.fileNewPaths == null || mPlace.fileNewPaths.isEmpty()) {
            mSnackbar = Snackbar.make(getView(), "Brak aktualnych zdjęć", Snackbar.LENGTH_LONG);
            mSnackbar.setAction("DODAJ", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("DODAJE NOWE ZDJECIE");
                    // trigger camera intent
                    checkLoginAndDispatchTakePictureIntent();
                }
            });
            mSnackbar.show();
        }
    }

    /**
     * Also wired to the floating button's click by the view binding.
     */
    @OnClick(R.id.fragment_details_fab)
    public void checkLoginAndDispatchTakePictureIntent() {
        Log.d(TAG, "checkLoginAndDispatchTakePictureIntent");
        Log.d(TAG, "Authenticating");

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A signed-in user goes straight to the location step; otherwise the sign-in screen,
        // offering only the Google provider, opens, and its RC_SIGN_IN result in onActivityResult
        // resumes the chain.
        if (auth.getCurrentUser() != null) {
            Log.d(TAG, "Authenticated");
            checkLocationAndTakeNewPhoto();
        } else {
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setTheme(R.style.AuthUI)
                            .setProviders(
                                    Arrays.asList(
                                            new AuthUI.IdpConfig.Builder(GoogleAuthProvider.PROVIDER_ID)
                                                    .build()))
                            .build(),
                    RC_SIGN_IN);
        }
    }

    // show progress dialog with specified parameters
    private void showProgressDialog(String title, String message) {
        Log.d(TAG, "showProgressDialog");
        mProgress = new ProgressDialog(getContext());
        mProgress.setTitle(title);
        mProgress.setMessage(message);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    // check permission, then location and take picture
    public void checkLocationAndTakeNewPhoto() {
        Log.d(TAG, "checkLocationAndTakeNewPhoto");
        int locationPermission =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            showProgressDialog("Proszę czekać", "Wykrywanie lokalizacji użytkownika");
            // timer to cancel progress dialog
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mProgress.isShowing()) {
                        mProgress.dismiss();
                        // remove updates
                        int locationPermission =
                                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

                        if (locationPermission == PackageManager.PERMISSION_GRANTED)
                            mLocationManager.removeUpdates(DetailsFragment.this);
                        Snackbar.make(getView(), "Nie udało się wykryć lokalizacji", Snackbar.LENGTH_LONG).show();
                    }
                }
            }, LOCATION_RESULTS_MAX_DELAY);

            Log.d(TAG, "Getting location updates");
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The same listener is registered with GPS and network, with no minimum time or
            // distance, so whichever provider answers first drives the distance check.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } else {
            Log.d(TAG, "Requesting location permission");
            // Uses the fragment's requestPermissions so the answer comes back to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        }
    }

    // callback after permission response
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        // A denied request or an empty result array does nothing; a storage grant only logs, so
        // the user has to start again, while a location grant re-enters the location step.
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_PERMISSION_STORAGE granted");
                }
                break;
            }
            case REQUEST_PERMISSION_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_PERMISSION_LOCATION granted");
                    checkLocationAndTakeNewPhoto();
                }
                break;
            }
        }
    }

    /**
     * Called only from onLocationChanged after the distance check has passed.
     */
    private void dispatchTakePictureIntent() {
        Log.d(TAG, "dispatchTakePictureIntent");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // make sure there is app to take picture
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // create file (photo will go there)
            File photoFile = null;
            try {
                // Null means storage permission was just requested instead, so this attempt stops
                // here.
                photoFile = createImageFile();
                if (photoFile == null)
                    return;
            } catch (IOException ex) {
                Snackbar.make(getView(), ex.getMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }

            // proceed with taking photo
            Uri photoUri = FileProvider.getUriForFile(getContext(),
                    "pl.obvidor.wpam.pastseeing.fileprovider",
                    photoFile);
            // With EXTRA_OUTPUT the camera writes the full image into the file rather than
            // returning it in the result intent, which is why onActivityResult decodes
            // mCurrentPhotoPath.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    // create photo file, or return null if storage permission is still missing
    private File createImageFile() throws IOException {
        Log.d(TAG, "createImageFile");
        // create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The app's own pictures folder on external storage.
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;

        // check permission and ask for it, if needed
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // create file
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } else {
            // The answer arrives in the REQUEST_PERMISSION_STORAGE case of
            // onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        }

        // remember path for decoding the photo after capture
        if (image != null)
            mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    // callback after activity result (photo taken or cancelled, or user sign in)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // REQUEST_IMAGE_CAPTURE needs photo to be taken before callback
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "REQUEST_IMAGE_CAPTURE accepted");

            // manipulate photo from uri
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The file is decoded as ARGB_8888 and compressed again as JPEG at quality 100, and
            // those bytes are uploaded.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final Bitmap imageBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] dataToUpload = baos.toByteArray();

            // upload to storage
            final String filePath = "files_new/" + mPlace.id + "/" + System.currentTimeMillis();
            final StorageReference reference = DataSource.getStorageReference(filePath);
            // The upload runs asynchronously, and its listeners report back to this fragment.
            UploadTask uploadTask = reference.putBytes(dataToUpload);
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // upload file path to database: the paths are read again, so that photos others
                    // added meanwhile stay, and only the list is written back with this one added
                    final DatabaseReference pathsReference = DataSource.getDatabasePlacesReference()
                            .child(mPlace.id)
                            .child("fileNewPaths");
                    pathsReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            List<String> paths = (List<String>) dataSnapshot.getValue();
                            // Null means the place has no paths yet; otherwise the stored list is
                            // copied so it can be extended, e.g. [a, b] becomes [a, b, filePath].
                            mPlace.fileNewPaths = paths == null ? new ArrayList<String>() : new ArrayList<>(paths);
                            mPlace.fileNewPaths.add(filePath);
                            // setValue replaces the whole list node with the extended list.
                            pathsReference
                                    .setValue(mPlace.fileNewPaths)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d(TAG, "Photo added to database");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d(TAG, "Photo NOT added to database");
                                            // remove from storage
                                            reference.delete()
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            Log.d(TAG, "File removed from storage");
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            Log.d(TAG, "File NOT removed from storage: " + e.getMessage());
                                                        }
                                                    });
                                        }
                                    });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // The read of the path list was refused, and its message is shown.
                            Snackbar.make(getView(), databaseError.getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Upload failed, so neither storage nor the database changed.
                    Snackbar.make(getView(), e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });
        } else if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "User signed in");
            checkLocationAndTakeNewPhoto();
        }
    }

    /**
     * The framework recreates fragments through this public no-argument constructor; the Place
     * comes back from the arguments.
     */
    public DetailsFragment() {
        super();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Glide loads the URL asynchronously into the old-photo view, tied to this fragment's
     * lifecycle.
     */
    public void setOldImage(String url) {
        Log.d(TAG, "setOldImage");
        Glide.with(this)
                .load(url)
                .into(mImageViewOldPhoto);
    }

    /**
     * Wired to clicks on the old photo by the view binding; only the place id is handed to the
     * presenter.
     */
    @OnClick(R.id.fragment_details_old_photo)
    public void getDetails() {
        Log.d(TAG, "getDetails");
        mPresenter.showDetailsDialog(mPlace.id);
    }

    /**
     * Each call builds a new dialog for the given place and replaces mDialog.
     */
    public void showDetailsDialog(Place place) {
        Log.d(TAG, "showDetailsDialog");
        mDialog = new DetailsDialog(getActivity(), place);
        mDialog.show();
    }

    /**
     * May be called by either registered provider.
     */
    @Override
    public void onLocationChanged(final Location location) {
        Log.d(TAG, "onLocationChanged");
        // Dismissing here also disarms the timeout runnable, which acts only while the dialog is
        // showing.
        if (mProgress.isShowing())
            mProgress.dismiss();

        // update from this location only once
        int locationPermission =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Location updates removed");
            // Both providers stop at once, because the same listener was registered with each.
            mLocationManager.removeUpdates(this);
        }

        // fetch place location
        DataSource.getDatabaseGeopointsReference()
                .child(mPlace.id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Reads the place's coordinates from the "l" child as a two-item list,
                        // latitude then longitude. A place without them can't be checked.
                        final List<Double> placeLatLon = (List<Double>) dataSnapshot.child("l").getValue();
                        if (placeLatLon == null)
                            return;
                        // The provider name is left empty because only the coordinates matter to
                        // distanceTo.
                        Location placeLocation = new Location("");
                        placeLocation.setLatitude(placeLatLon.get(0));
                        placeLocation.setLongitude(placeLatLon.get(1));
                        // if distance is appropriate then take picture
                        if (location.distanceTo(placeLocation) < MAX_DISTANCE) {
                            dispatchTakePictureIntent();
                        }
                        // else offer navigation to place
                        else {
                            Snackbar.make(mClayout, "Za daleko od wybranego miejsca", Snackbar.LENGTH_LONG)
                                    .setAction("NAWIGUJ", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A maps URL with the place's latitude and longitude
                                            // as destination, opened by whatever app handles it.
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://maps.google.com/maps?daddr=" + placeLatLon.get(0) + "," + placeLatLon.get(1)));
                                            getActivity().startActivity(intent);
                                        }
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Snackbar.make(mClayout, databaseError.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * These three callbacks are required by LocationListener and are left empty.
     */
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
