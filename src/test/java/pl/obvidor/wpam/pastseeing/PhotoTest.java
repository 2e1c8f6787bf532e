/*
 * Robolectric tests of adding a new photo from the details screen. Each test goes through the FAB,
 * a faked sign-in result, the location permission and a GPS fix, and ends with either a camera
 * request or a message. openCameraAtCastle plays the whole successful path up to the camera. The
 * tests answer its request with RESULT_OK, sometimes after a recreation or a concurrent database
 * write, then read the stored place back to check the new path and the uploaded file.
 */
package pl.obvidor.wpam.pastseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.firebase.ui.auth.AuthUI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.model.Place;

/** Add a new photo: sign-in, location permission, distance check, camera and upload. */
public class PhotoTest extends AppTestSupport {

    /** Taps the FAB once it shows and answers the sign-in screen with RESULT_OK. */
    private void signIn(MainActivity activity, DetailsFragment details) {
        // The looper is moved on by FAB_SHOW_DELAY before the FAB is expected to be visible.
        idleFor(DetailsFragment.FAB_SHOW_DELAY);
        assertEquals(View.VISIBLE, details.mFab.getVisibility());
        details.mFab.performClick();
        // The FAB tap must start sign-in for a result, and receiveResult matches RESULT_OK to that
        // request's code.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * With a camera app and storage permission: details of the castle, sign-in, the location grant
     * and a fix on the spot; the camera's file then holds a JPEG. Returns the camera request.
     */
    private ShadowActivity.IntentForResult openCameraAtCastle(MainActivity activity) throws IOException {
        // Storage permission is granted, and a ResolveInfo is registered for ACTION_IMAGE_CAPTURE
        // so the package manager finds an app that can take the photo.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the folders it serves for the process; each test has folders of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        DetailsFragment details = openDetails(activity, "Zamek Królewski");

        signIn(activity, details);
        // The location permission is asked only after sign-in. It is granted both in the shadow
        // application and through the activity's result callback so that later checks agree.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        grantLocation();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // A fix exactly at the castle is within range, which leads on to the camera request.
        sendLocation(CASTLE);

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output is a FileProvider URI under the app's authority. Its last segment is taken as
        // the file name in the external Pictures folder, and the test writes the image to that
        // file.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pl.obvidor.wpam.pastseeing.fileprovider", output.getAuthority());
        File photo = new File(mApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(photo)) {
            // No camera runs, so the test itself writes a small 8x8 JPEG to the file the camera
            // would fill.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return capture;
    }

    private void assertUploaded(String path) {
        // A new path must be files_new/zamek/ followed by digits. A successful download URL shows
        // the file is in storage, and removeAfterTest has it deleted after the test.
        assertTrue(path, path.matches("files_new/zamek/\\d+"));
        assertTrue(removeAfterTest(path).getDownloadUrl().isSuccessful());
    }

    @Test
    public void signedInUserNearPlaceTakesPhotoThatIsUploaded() throws IOException {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        MainActivity activity = startApp();

        ShadowActivity.IntentForResult capture = openCameraAtCastle(activity);
        // Null result data is enough, because the photo was already written to the EXTRA_OUTPUT
        // file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();

        Place place = readPlace("zamek");
        assertEquals(1, place.fileNewPaths.size());
        assertUploaded(place.fileNewPaths.get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoTakenWhileAppWasRecreatedIsUploaded() throws IOException {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        // The controller is kept so the same activity can be recreated while the camera is open.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        ShadowActivity.IntentForResult capture = openCameraAtCastle(app.get());
        // The recreated activity gets the result through callOnActivityResult with the original
        // request code. It must still upload, so the pending photo and place have to survive the
        // recreation.
        MainActivity recreated = app.recreate().get();
        idle();
        shadowOf(recreated).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        idle();

        assertUploaded(readPlace("zamek").fileNewPaths.get(0));
    }

    @Test
    public void photoAddedByAnotherUserMeanwhileIsKept() throws IOException {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        MainActivity activity = startApp();

        ShadowActivity.IntentForResult capture = openCameraAtCastle(activity);
        // Another write sets fileNewPaths between the camera opening and its result. The upload
        // must append to the stored list rather than overwrite it with a list read earlier.
        DataSource.getDatabasePlacesReference().child("zamek").child("fileNewPaths")
                .setValue(Collections.singletonList("files_new/zamek/1"));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();

        List<String> paths = readPlace("zamek").fileNewPaths;
        // The path written meanwhile stays first and the new upload comes second.
        assertEquals(2, paths.size());
        assertEquals("files_new/zamek/1", paths.get(0));
        assertUploaded(paths.get(1));
    }

    @Test
    public void tooFarFromPlaceOffersNavigation() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        grantLocation();
        MainActivity activity = startApp();
        DetailsFragment details = openDetails(activity, "Zamek Królewski");

        signIn(activity, details);
        // This fix counts as too far, so a message with a navigation action appears instead of the
        // camera.
        sendLocation(FAR_AWAY);

        assertNotNull(withText(activity, "Za daleko od wybranego miejsca"));
        // The action is found by its shown capitalised label, and its intent navigates to the
        // castle's coordinates.
        withText(activity, "NAWIGUJ").performClick();
        assertEquals("http://maps.google.com/maps?daddr=52.2479,21.0154",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noLocationFixWithin3SecondsSaysSo() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        grantLocation();
        MainActivity activity = startApp();
        DetailsFragment details = openDetails(activity, "Zamek Królewski");

        signIn(activity, details);
        // No fix is sent, and once 3000 ms pass the app must give up with the no-location message.
        idleFor(3000);

        assertNotNull(withText(activity, "Nie udało się wykryć lokalizacji"));
    }

    @Test
    public void placeWithoutGeoPointTakesNoPhoto() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        // With the geo point gone the distance cannot be checked, so even a fix on the castle must
        // start no camera.
        DataSource.getDatabaseGeopointsReference().child("zamek").setValue(null);
        grantLocation();
        MainActivity activity = startApp();
        DetailsFragment details = openDetails(activity, "Zamek Królewski");

        signIn(activity, details);
        sendLocation(CASTLE);

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
