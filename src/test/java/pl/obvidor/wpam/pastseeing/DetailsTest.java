/*
 * Robolectric tests of the details screen, its place dialog and starting the app with a place id.
 * Each test builds its data with addPlace, starts MainActivity and drives it through the
 * AppTestSupport helpers. It then checks the shown fragment, views, dialog texts and started
 * intents. idle() follows each tap so that the work the tap posts to the main looper has run
 * before the checks.
 */
package pl.obvidor.wpam.pastseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.obvidor.wpam.pastseeing.data.DataSource;
import pl.obvidor.wpam.pastseeing.dialogs.DetailsDialog;
import pl.obvidor.wpam.pastseeing.model.Place;

/** Details, back to search, place details dialog, a place named by a notification. */
public class DetailsTest extends AppTestSupport {

    @Test
    public void tappingGalleryPageShowsDetailsWithPageForEachNewPhoto() {
        addPlace("zamek", "Zamek Królewski", CASTLE, "files_new/zamek/1", "files_new/zamek/2");
        MainActivity activity = startApp();

        DetailsFragment details = openDetails(activity, "Zamek Królewski");

        assertEquals("zamek", details.mPlace.id);
        // Two new paths were given, so the pager has two pages, and instantiating index 1 checks
        // that the last one is a new-photo page too.
        assertEquals(2, details.mViewPager.getAdapter().getCount());
        assertTrue(details.mViewPager.getAdapter().instantiateItem(details.mViewPager, 1) instanceof DetailsPhotoNewFragment);
        // withText looks only at shown views, so a hidden hint would not pass.
        assertNotNull(withText(activity, "Przesuń w prawo, żeby zobaczyć więcej zdjęć"));
    }

    @Test
    public void placeWithoutNewPhotosOffersToAddOne() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        MainActivity activity = startApp();

        DetailsFragment details = openDetails(activity, "Zamek Królewski");

        // With no new paths addPlace stores fileNewPaths as null, so the details screen has to
        // cope with a missing list and show zero pages.
        assertEquals(0, details.mViewPager.getAdapter().getCount());
        // In place of pages, the screen shows a no-photos text and an add button, and the button
        // is found by its capitalised label.
        assertNotNull(withText(activity, "Brak aktualnych zdjęć"));
        assertNotNull(withText(activity, "DODAJ"));
    }

    @Test
    public void backAndLogoLeadFromDetailsToSearch() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        MainActivity activity = startApp();

        openDetails(activity, "Zamek Królewski");
        activity.onBackPressed();
        idle();
        assertTrue(shownFragment(activity) instanceof SearchFragment);

        // The second openDetails starts from the search screen that back led to, so both routes
        // are checked from the same state.
        openDetails(activity, "Zamek Królewski");
        activity.findViewById(R.id.app_logo).performClick();
        idle();
        assertTrue(shownFragment(activity) instanceof SearchFragment);
    }

    @Test
    public void backAndLogoDoNothingOnSearchScreen() {
        MainActivity activity = startApp();
        Fragment search = shownFragment(activity);

        activity.onBackPressed();
        activity.findViewById(R.id.app_logo).performClick();
        idle();

        // assertSame demands the very same SearchFragment instance, not a fresh one, and the
        // activity must not be finishing after back.
        assertSame(search, shownFragment(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void oldPhotoTapShowsPlaceDialogWithMapNavigationAndSource() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        MainActivity activity = startApp();
        DetailsFragment details = openDetails(activity, "Zamek Królewski");

        details.mImageViewOldPhoto.performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DetailsDialog);
        assertEquals("Zamek Królewski", ((TextView) dialog.findViewById(R.id.details_name)).getText().toString());
        assertEquals("1930", ((TextView) dialog.findViewById(R.id.details_year)).getText().toString());
        assertEquals("Opis: Zamek Królewski", ((TextView) dialog.findViewById(R.id.details_description)).getText().toString());

        // getMapAsync hands the map over in a callback, so a one-element array carries it out of
        // the lambda and idle() lets the callback run.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        // Delta 0 means the camera must sit exactly on the coordinates the place's geo point
        // holds.
        assertEquals(CASTLE[0], map[0].getCameraTarget().latitude, 0);
        assertEquals(CASTLE[1], map[0].getCameraTarget().longitude, 0);
        assertEquals(DetailsDialog.GOOGLE_MAP_INITIAL_ZOOM, map[0].getZoom(), 0);
        assertEquals(CASTLE[0], map[0].getMarkers().get(0).getPosition().latitude, 0);

        // The click lands at 0,0, yet the navigation target is the castle, so any map click
        // navigates to the place rather than to the clicked point.
        map[0].click(new LatLng(0, 0));
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("http://maps.google.com/maps?daddr=52.2479,21.0154", navigation.getDataString());

        // Tapping the source opens the url that addPlace stored for the place.
        dialog.findViewById(R.id.details_source).performClick();
        assertEquals("https://example.org/zamek", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void placeDialogHidesEmptyYearDescriptionAndSource() {
        Place place = addPlace("zamek", "Zamek Królewski", CASTLE);
        // Year and url become empty strings and the description becomes null, so the dialog is
        // checked for both empty and null values.
        place.year = "";
        place.description = null;
        place.url = "";
        // The changed place overwrites the record addPlace wrote, and the GeoFire entry stays.
        DataSource.getDatabasePlacesReference().child("zamek").setValue(place);
        MainActivity activity = startApp();

        openDetails(activity, "Zamek Królewski").mImageViewOldPhoto.performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.details_name).isShown());
        // Each value and its label must be hidden together; only the name stays shown.
        for (int id : new int[]{R.id.details_year, R.id.details_label_year, R.id.details_description,
                R.id.details_label_description, R.id.details_source, R.id.details_label_source}) {
            assertFalse(dialog.findViewById(id).isShown());
        }
    }

    @Test
    public void placeDialogCopesWithoutGeoPointAndWithSourceWithoutScheme() {
        Place place = addPlace("zamek", "Zamek Królewski", CASTLE);
        place.url = "example.org/zamek";
        DataSource.getDatabasePlacesReference().child("zamek").setValue(place);
        // With the geo point removed the dialog has no location, and it must still open and show
        // the name.
        DataSource.getDatabaseGeopointsReference().child("zamek").setValue(null);
        MainActivity activity = startApp();

        openDetails(activity, "Zamek Królewski").mImageViewOldPhoto.performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Zamek Królewski", ((TextView) dialog.findViewById(R.id.details_name)).getText().toString());
        dialog.findViewById(R.id.details_source).performClick();
        assertEquals("http://example.org/zamek", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void startedWithPlaceIdShowsThatPlacesDetails() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        addPlace("palac", "Pałac Kultury", PALACE);

        // The id extra makes the app open that place's details on start instead of the search
        // screen.
        MainActivity activity = startApp(new Intent(mApp, MainActivity.class).putExtra("id", "palac"));

        assertEquals("Pałac Kultury", ((DetailsFragment) shownFragment(activity)).mPlace.name);
    }

    @Test
    public void startedWithIdOfMissingPlaceStaysOnSearch() {
        // No place exists for this id, so the app has to stay on search rather than show empty
        // details.
        MainActivity activity = startApp(new Intent(mApp, MainActivity.class).putExtra("id", "palac"));

        assertTrue(shownFragment(activity) instanceof SearchFragment);
    }
}
