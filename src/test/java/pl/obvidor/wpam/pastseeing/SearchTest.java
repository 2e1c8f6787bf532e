/*
 * Robolectric tests of the search screen: name suggestions, search by name and search nearby.
 * Places go in through addPlace before the app starts, and searches are driven by typed text,
 * button taps and GPS fixes. The checks read the pager's page count and the shown texts. The
 * nearby tests also run the looper past LOCATION_RESULTS_MAX_DELAY to see whether the no-results
 * message appears.
 */
package pl.obvidor.wpam.pastseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.PagerAdapter;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

import pl.obvidor.wpam.pastseeing.data.DataSource;

/** Start, search by name, search nearby. */
public class SearchTest extends AppTestSupport {

    @Test
    public void startShowsSearchScreenOfferingEveryPlaceName() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        addPlace("palac", "Pałac Kultury", PALACE);

        SearchFragment search = (SearchFragment) shownFragment(startApp());

        // The suggestions are collected into a set, so the check ignores their order and any
        // duplicates.
        ListAdapter names = search.mTextViewSearch.getAdapter();
        Set<Object> offered = new HashSet<>();
        for (int i = 0; i < names.getCount(); i++) {
            offered.add(names.getItem(i));
        }
        assertEquals(Set.of("Zamek Królewski", "Pałac Kultury"), offered);
    }

    @Test
    public void searchByNameShowsOnePageWithNameAndOldPhoto() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        addPlace("palac", "Pałac Kultury", PALACE);
        MainActivity activity = startApp();

        SearchFragment search = searchByName(activity, "Zamek Królewski");

        PagerAdapter pages = search.getViewPager().getAdapter();
        assertEquals(1, pages.getCount());
        GalleryItemFragment page = (GalleryItemFragment) pages.instantiateItem(search.getViewPager(), 0);
        assertEquals("Zamek Królewski", page.mPlaceName.getText().toString());
        String photoUrl = page.getArguments().getString("PHOTO_URL");
        // The page's photo URL is a file: URL ending in files/zamek, the filePath addPlace stored
        // for the castle.
        assertTrue(photoUrl, photoUrl.startsWith("file:") && photoUrl.endsWith("/files/zamek"));
    }

    @Test
    public void searchByUnknownNameSaysNotFound() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        MainActivity activity = startApp();

        // Zamek is only a prefix of the stored name, and it yields the not-found message naming
        // the query and no pages.
        SearchFragment search = searchByName(activity, "Zamek");
        assertNotNull(withText(activity, "Nie znaleziono Zamek"));
        assertEquals(0, search.getViewPager().getAdapter().getCount());
    }

    @Test
    public void searchLeavesOutPlacesMissingFromDatabase() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        addPlace("palac", "Pałac Kultury", PALACE);
        addPlace("kolumna", "Kolumna", FAR_AWAY);
        // Kolumna keeps its GeoFire entry but loses its place record. Its point is within range of
        // CASTLE, so without the filter it would be a third page next to the castle and the
        // palace.
        DataSource.getDatabasePlacesReference().child("kolumna").setValue(null);
        grantLocation();
        MainActivity activity = startApp();

        SearchFragment search = searchNearby(activity, CASTLE);
        assertEquals(2, search.getViewPager().getAdapter().getCount());

        // The same rule holds for name search: once the castle's record is gone, its name yields
        // no page.
        DataSource.getDatabasePlacesReference().child("zamek").setValue(null);
        searchByName(activity, "Zamek Królewski");
        assertEquals(0, search.getViewPager().getAdapter().getCount());
    }

    @Test
    public void searchNearbyShowsEachPlaceWithin2KmAndHint() {
        addPlace("zamek", "Zamek Królewski", CASTLE);
        addPlace("palac", "Pałac Kultury", PALACE);
        addPlace("wilanow", "Wilanów", WILANOW);
        grantLocation();
        MainActivity activity = startApp();

        // From the castle the palace is within 2 km and Wilanów is not, so the pager should hold
        // exactly two pages.
        SearchFragment search = searchNearby(activity, CASTLE);

        assertEquals(2, search.getViewPager().getAdapter().getCount());
        assertNotNull(withText(activity, "Przesuń w prawo, żeby zobaczyć więcej zdjęć"));
        // Even after the longest wait the no-places message must not show, because results
        // arrived.
        idleFor(SearchFragment.LOCATION_RESULTS_MAX_DELAY);
        assertNull(withText(activity, "Nie znaleziono miejsc w pobliżu"));
    }

    @Test
    public void searchNearbyWithoutPermissionAsksForIt() {
        MainActivity activity = startApp();
        SearchFragment search = (SearchFragment) shownFragment(activity);
        ShadowActivity shadow = shadowOf(activity);

        // Without the permission the tap requests ACCESS_FINE_LOCATION. The test feeds the result
        // straight into onRequestPermissionsResult, once granted and once denied, and each answer
        // has its own message.
        search.mBtnSearchNearby.performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(withText(activity, "Udostępniono lokalizację"));

        search.mBtnSearchNearby.performClick();
        request = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(withText(activity, "Musisz udostępnić lokalizację"));
    }

    @Test
    public void searchNearbyWithNothingWithin10SecondsSaysNoneFound() {
        addPlace("palac", "Pałac Kultury", PALACE);
        grantLocation();
        MainActivity activity = startApp();

        // No place lies within range of 52.30, 20.90, so once LOCATION_RESULTS_MAX_DELAY passes
        // the search gives up with the none-found message and empty results.
        SearchFragment search = searchNearby(activity, new double[]{52.30, 20.90});
        idleFor(SearchFragment.LOCATION_RESULTS_MAX_DELAY);

        assertNotNull(withText(activity, "Nie znaleziono miejsc w pobliżu"));
        assertTrue(search.getSearchResults().isEmpty());
    }
}
