/*
 * Runs UpdateService under Robolectric against the local API server and checks what each sync
 * does. Every test starts the service through update(), which returns the single UPDATE_COMPLETED
 * broadcast of that run. The test then checks the per-table count arrays in that broadcast, the
 * rows left in DatabaseHelper, and the requests the server logged. The second test edits the
 * server's stores.json between two runs, so the tests depend on the order of their own steps.
 */
package lv.calbedex.CalbeDex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Store;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.updates.UpdateService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: UpdateService's sync of the API tables into the database. */
public class SyncTest extends AppTestBase {

    /**
     * Returns this run's UPDATE_COMPLETED intent, or null if the run sent none; force is passed as
     * the "force" extra.
     */
    private static Intent update(boolean force) throws Exception {
        // Broadcasts from earlier runs stay in the shadow's list, so only the ones after this
        // count belong to this run.
        int before = shadowOf(app()).getBroadcastIntents().size();
        runService(new Intent(app(), UpdateService.class).putExtra("force", force));
        settle();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent done = null;
        for (Intent intent : sent.subList(before, sent.size())) {
            if (UpdateService.UPDATE_COMPLETED.equals(intent.getAction())) {
                // Each run reports its end once.
                assertNull(done);
                done = intent;
            }
        }
        return done;
    }

    @Test
    public void syncFillsEveryTableAndReportsPerTableCounts() throws Exception {
        // A forced first sync, so every table is fetched and every count is in the first slot.
        Intent done = update(true);
        assertTrue(done.getBooleanExtra("updated", false));
        assertArrayEquals(new int[] { 2, 0, 0, 1 }, done.getIntArrayExtra("offers"));
        assertArrayEquals(new int[] { 4, 0, 0 }, done.getIntArrayExtra("offersGroups"));
        assertArrayEquals(new int[] { 6, 0, 0 }, done.getIntArrayExtra("offersItems"));
        assertArrayEquals(new int[] { 3, 0, 0 }, done.getIntArrayExtra("offersAdverts"));
        assertArrayEquals(new int[] { 3, 0, 0 }, done.getIntArrayExtra("cities"));
        assertArrayEquals(new int[] { 6, 0, 0 }, done.getIntArrayExtra("stores"));
        assertArrayEquals(new int[] { 3, 0, 0 }, done.getIntArrayExtra("hotnews"));
        assertArrayEquals(new int[] { 3, 0, 0 }, done.getIntArrayExtra("soses"));

        DatabaseHelper db = DatabaseHelper.getInstance(app());
        assertEquals(1, db.getActiveOffer().getId());
        assertEquals("Dry dog food", db.getAllOfferItems(1, 1).get(0).getName());
        // The server's port is not fixed, so the expected image URL is built from baseUrl().
        assertEquals(server.baseUrl() + "/images/store.png", db.getStoreById(6).getImage());
        assertEquals(3, db.getAllSosItems().size());
        assertNotNull(db.getUpdatedTime("offers-items"));
        assertTrue(ApplicationPreferences.getInstance().getLastUpdateTime() > 0);
        assertTrue(server.getRequests().contains("GET /lv/offers/adverts"));
    }

    @Test
    public void secondSyncWritesOnlyTheChangedRows() throws Exception {
        update(true);
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // Store 3 is marked seen before the second sync, so the test can tell whether the sync
        // rewrote that row.
        Store seen = db.getStoreById(3);
        seen.setSeen(1);
        db.updateStore(seen);

        // The server's stores change: store 1 renamed, store 2 gone, store 7 new.
        Path file = data.resolve("stores.json");
        JSONArray stores = new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        stores.getJSONObject(0).put("name", "Centre 2");
        JSONObject added = new JSONObject(stores.getJSONObject(5).toString()).put("id", 7);
        stores.remove(1);
        stores.put(added);
        Files.write(file, stores.toString().getBytes(StandardCharsets.UTF_8));
        // Moves the file's modified time a minute ahead, so /status reports stores as newer than
        // at the first sync. cities.json keeps its time and is not fetched.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 60000));
        // Baseline, so only the requests of the second run are checked.
        int requests = server.getRequests().size();

        // Not forced, so only tables whose status time changed are downloaded.
        Intent done = update(false);
        // Each of the three counts is 1, matching one renamed, one removed and one added store.
        assertArrayEquals(new int[] { 1, 1, 1 }, done.getIntArrayExtra("stores"));
        assertArrayEquals(new int[] { 0, 0, 0 }, done.getIntArrayExtra("cities"));
        List<String> made = server.getRequests().subList(requests, server.getRequests().size());
        assertTrue(made.contains("GET /lv/stores"));
        assertFalse(made.contains("GET /lv/cities"));
        assertEquals("Centre 2", db.getStoreById(1).getName());
        assertNull(db.getStoreById(2));
        assertEquals("Valmiera", db.getStoreById(7).getName());
        // An unchanged row is not rewritten, so it stays seen.
        assertEquals(1, db.getStoreById(3).getSeen());
        assertEquals(6, db.getAllStores().size());
    }

    @Test
    public void nothingIsFetchedWhenUpdatesAreOffOrThereIsNoNetwork() throws Exception {
        settle();
        ApplicationPreferences.getInstance().setUpdates(false);
        int requests = server.getRequests().size();
        // The default of true means a missing "updated" extra also fails the check.
        assertFalse(update(false).getBooleanExtra("updated", true));

        ApplicationPreferences.getInstance().setUpdates(true);
        // Even a forced run must stop when there is no active network.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(update(true).getBooleanExtra("updated", true));

        // Neither run reached /status, and no store rows were written.
        assertFalse(server.getRequests().subList(requests, server.getRequests().size()).contains("GET /status"));
        assertEquals(0, DatabaseHelper.getInstance(app()).getAllStores().size());
    }
}
