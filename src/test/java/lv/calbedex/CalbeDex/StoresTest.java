/*
 * Tests the store screens against the synced data. The cities lead to store lists, or straight to
 * the store when a city has only one; the store screen shows its hours, contacts, call, mail and
 * map actions and the map view. The tests also check the seen markers and badges, a refresh in
 * place after a sync, a store list rebuilt after the activity is recreated, the nearest-stores
 * grid with its permission request and location-off warning, loading after a pause, and today's
 * hours for a store that has none.
 */
package lv.calbedex.CalbeDex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.fragments.NearestDinoFragment;
import lv.calbedex.CalbeDex.fragments.StoreFragment;
import lv.calbedex.CalbeDex.fragments.StoreMapFragment;
import lv.calbedex.CalbeDex.fragments.StoresFragment;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.City;
import lv.calbedex.CalbeDex.models.Store;
import lv.calbedex.CalbeDex.updates.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: cities, stores, a store with its map, and the nearest stores. */
// Tall enough that every row of the stand-in data is on screen.
@Config(qualifiers = "h2000dp")
public class StoresTest extends AppTestBase {

    @Test
    public void citiesOpenStoresAndAStoreWithContactsActionsAndMap() throws Exception {
        // The synced data holds six stores, which is the badge value checked below.
        sync();
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // A city with no stores is added; the cities list leaves it out.
        City empty = new City();
        empty.setId(4);
        empty.setName("Ogre");
        empty.setOrder(4);
        db.insertCities(Collections.singletonList(empty));
        MainActivity main = openMain(null);
        ListView drawer = main.findViewById(R.id.navigation);
        assertEquals("6", badge(drawer, MainActivity.FRAGMENT_STORES));

        shadowOf(drawer).performItemClick(MainActivity.FRAGMENT_STORES);
        idle();
        String isNew = app().getString(R.string.common_new);
        // Each row reads name, store count and the "new" badge while none of its stores have been
        // seen.
        assertEquals("Riga 3 " + isNew + "|Jelgava 2 " + isNew + "|Valmiera 1 " + isNew + "|", cities(list(main)));

        shadowOf(list(main)).performItemClick(0);
        idle();
        assertTrue(shown(main) instanceof StoresFragment);
        assertEquals("Riga", main.getSupportActionBar().getTitle());
        ListView stores = list(main);
        assertEquals(3, stores.getChildCount());
        assertEquals("Imanta", text(stores.getChildAt(1), R.id.store_name));
        // Before it is opened, Imanta still shows the unseen marker.
        assertEquals(View.VISIBLE, stores.getChildAt(1).findViewById(R.id.item_seen).getVisibility());

        shadowOf(stores).performItemClick(1);
        idle();
        assertTrue(shown(main) instanceof StoreFragment);
        View store = shown(main).getView();
        assertEquals("Imanta", text(store, R.id.store_title));
        assertEquals("Food and care products for dogs and cats.", text(store, R.id.description));
        assertEquals("Peteris Liepa|Dog Reksis", text(store, R.id.manager_name) + "|" + text(store, R.id.manager_pets));
        // Monday..Saturday and the holiday line above the contacts; the empty Sunday gets no row.
        String[] days = app().getResources().getStringArray(R.array.week_days);
        StringBuilder rows = new StringBuilder();
        // Indices 0 to 4 of the week-day array are the days with 10:00 - 21:00, index 5 the
        // shorter day; the empty Sunday adds no row.
        for (int i = 0; i < 5; i++) {
            rows.append(days[i]).append(": 10:00 - 21:00|");
        }
        rows.append(days[5]).append(": 10:00 - 19:00|Holidays: 10:00 - 15:00|")
                .append(app().getString(R.string.stores_contacts_phone)).append(" +37160000102|")
                .append(app().getString(R.string.stores_contacts_email)).append(" imanta@stores.example|")
                .append(app().getString(R.string.stores_contacts_address)).append(" Kurzemes prospekts 12, Riga|");
        assertEquals(rows.toString(), texts(store.findViewById(R.id.contacts_layout)));

        ShadowActivity activity = shadowOf(main);
        store.findViewById(R.id.store_make_call).performClick();
        // Each action starts its own intent, so they are read in click order from the activity's
        // queue.
        assertIntent(Intent.ACTION_DIAL, "tel:+37160000102", activity.getNextStartedActivity());
        store.findViewById(R.id.store_write_email).performClick();
        assertIntent(Intent.ACTION_SENDTO, "mailto:imanta@stores.example", activity.getNextStartedActivity());
        store.findViewById(R.id.store_drive).performClick();
        assertIntent(Intent.ACTION_VIEW, "geo:0,0?q=56.9545,24.007(Imanta)", activity.getNextStartedActivity());
        // Opening the store marks store 2 seen and lowers the stores badge from 6 to 5.
        assertEquals(1, db.getStoreById(2).getSeen());
        assertEquals("5", badge(drawer, MainActivity.FRAGMENT_STORES));

        activity.clickMenuItem(R.id.action_map);
        idle();
        assertTrue(shown(main) instanceof StoreMapFragment);
        assertEquals("Imanta", main.getSupportActionBar().getTitle());

        // Back on the lists, the seen store has lost its marker and Riga counts the rest.
        main.onBackPressed();
        main.onBackPressed();
        idle();
        assertEquals(View.GONE, list(main).getChildAt(1).findViewById(R.id.item_seen).getVisibility());
        main.onBackPressed();
        idle();
        // Riga's badge now shows +2, the stores it still has unseen, instead of the "new" text.
        assertEquals("Riga 3 +2|Jelgava 2 " + isNew + "|Valmiera 1 " + isNew + "|", cities(list(main)));

        // A city with one store opens that store.
        shadowOf(list(main)).performItemClick(2);
        idle();
        assertTrue(shown(main) instanceof StoreFragment);
        store = shown(main).getView();
        assertEquals("Valmiera", text(store, R.id.store_title));
        ViewGroup contacts = store.findViewById(R.id.contacts_layout);
        // Valmiera's contacts hold 11 rows, and the same count after the refresh shows that
        // nothing was added twice.
        assertEquals(11, contacts.getChildCount());
        assertEquals("Closed on 24.12.", ((TextView) contacts.getChildAt(7)).getText().toString());

        // A sync that changes the store shown refreshes it in place.
        Path file = data.resolve("stores.json");
        Files.writeString(file, Files.readString(file).replace("\"name\": \"Valmiera\"", "\"name\": \"Valmiera 2\""));
        // The file's modification time is set a minute ahead of now before the update service runs
        // again.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 60000));
        runService(new Intent(app(), UpdateService.class));
        settle();
        // The view that was already on screen shows the new name, without being opened again.
        assertEquals("Valmiera 2", text(store, R.id.store_title));
        assertEquals(11, contacts.getChildCount());
    }

    @Test
    public void storeListAfterRotationInflatesWithTheNewActivity() throws Exception {
        sync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.get().openFragment(MainActivity.FRAGMENT_STORES);
        idle();
        shadowOf(list(controller.get())).performItemClick(0);
        idle();
        // The list is rebuilt in the recreated activity, and the assertSame shows its rows take
        // their context from the new activity.
        MainActivity main = controller.recreate().get();
        idle();
        ListView stores = list(main);
        assertEquals(3, stores.getChildCount());
        assertEquals("Imanta", text(stores.getChildAt(1), R.id.store_name));
        assertSame(main, stores.getChildAt(1).getContext());
    }

    @Test
    public void nearestStoresAskPermissionWarnWhenLocationIsOffAndListTheSixNearest() throws Exception {
        sync();
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // A copy of store 6 under id 7, placed far away, is the seventh store, so the grid has to
        // drop one.
        Store far = db.getStoreById(6);
        far.setId(7);
        far.setName("Daugavpils");
        far.setLatitude(55.8747);
        far.setLongitude(26.5362);
        db.insertStores(Collections.singletonList(far));
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so once permission is granted the screen warns that location is
        // disabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = openMain(null);

        main.openFragment(MainActivity.FRAGMENT_NEAREST_DINO);
        idle();
        Fragment first = shown(main);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Fine and coarse location are requested together under request code 100.
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));

        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // The permission result goes through the activity, and the fragment is then replaced by a
        // new instance.
        main.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        idle();
        assertTrue(shown(main) instanceof NearestDinoFragment);
        assertNotSame(first, shown(main));
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.location_message1), shadowOf(off).getMessage().toString());
        off.dismiss();

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.openFragment(MainActivity.FRAGMENT_NEAREST_DINO);
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(56.9496);
        fix.setLongitude(24.1052);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is given a current time and elapsed clock so it counts as a fresh location.
        shadowOf(location).simulateLocation(fix);
        idle();
        GridView grid = shown(main).getView().findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            rows.append(text(grid.getChildAt(i), R.id.name)).append(' ').append(text(grid.getChildAt(i), R.id.distance)).append('|');
        }
        // Nearest first, cut to six: the far store 7 is left out.
        assertEquals("Centre 1,52 km|Purvciems 4,97 km|Imanta 6,00 km|Jelgava Pasta sala 40,66 km|Jelgava Centre 40,68 km|"
                + "Valmiera 103,25 km|", rows.toString());
        assertEquals(6, grid.getCount());

        // Today's hours of the nearest store (Centre), labelled with today's day name.
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        String[] days = app().getResources().getStringArray(R.array.week_days);
        // Index 5 is Saturday with 10:00 - 18:00; index 6, Sunday, has 10:00 - 16:00.
        String hours = today < 5 ? "9:00 - 20:00" : today == 5 ? "10:00 - 18:00" : "10:00 - 16:00";
        View nearest = grid.getChildAt(0);
        assertEquals(days[today] + ": " + hours, text(nearest, R.id.working_time));
        ShadowActivity activity = shadowOf(main);
        nearest.findViewById(R.id.stores_phone).performClick();
        assertIntent(Intent.ACTION_DIAL, "tel:+37160000101", activity.getNextStartedActivity());
        nearest.findViewById(R.id.stores_email).performClick();
        assertIntent(Intent.ACTION_SENDTO, "mailto:centre@stores.example", activity.getNextStartedActivity());
        nearest.findViewById(R.id.stores_navigation).performClick();
        assertIntent(Intent.ACTION_VIEW, "geo:0,0?q=56.9601,24.1211(Centre)", activity.getNextStartedActivity());
    }

    @Test
    public void storeListsAndNearestStoresPausedWhileLoadingLoadOnResume() throws Exception {
        sync();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        main.openFragment(MainActivity.FRAGMENT_STORES);
        pauseWhileLoading(controller);
        // After the pause, the store list still loads and shows 3.
        assertEquals("3", loaded(main));
        shadowOf(list(main)).performItemClick(0);
        pauseWhileLoading(controller);
        assertEquals("3", loaded(main));

        // The fix is kept, and so is the query that the pause cut off.
        main.openFragment(MainActivity.FRAGMENT_NEAREST_DINO);
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // One main-looper task is run so the fix is handled before the pause cuts off the query.
        shadowOf(Looper.getMainLooper()).runOneTask();
        pauseWhileLoading(controller);
        // After resuming, the grid holds the six nearest stores.
        assertEquals("6", loaded(main));
    }

    @Test
    public void todaysWorkingTimeIsEmptyOnADayWithoutHours() {
        // All seven day fields are empty and only the eighth holds a holiday line, so the result
        // is empty whatever day the test runs on.
        Store store = new Store();
        store.setWorkingTime1("");
        store.setWorkingTime2("");
        store.setWorkingTime3("");
        store.setWorkingTime4("");
        store.setWorkingTime5("");
        store.setWorkingTime6("");
        store.setWorkingTime7("");
        store.setWorkingTime8("Holidays: 10:00 - 15:00");
        assertEquals("", store.getWorkingTimeToday(app()));
    }

    private static void assertIntent(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        // Uri.fromParts keeps "@" encoded in the string form.
        assertEquals(data, intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart());
    }

    private static ListView list(MainActivity main) {
        return shown(main).getView().findViewById(R.id.list);
    }

    /** Each city row as "name count badge", the badge "" where hidden. */
    private static String cities(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View badge = row.findViewById(R.id.item_seen);
            shown.append(text(row, R.id.city_name)).append(' ').append(text(row, R.id.stores_count)).append(' ')
                    .append(badge.getVisibility() == View.VISIBLE ? text(row, R.id.item_seen) : "").append('|');
        }
        return shown.toString();
    }

    /**
     * Every child is cast to TextView, so a child of another view type would make the helper
     * throw.
     */
    private static String texts(ViewGroup group) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            shown.append(((TextView) group.getChildAt(i)).getText()).append('|');
        }
        return shown.toString();
    }
}
