/*
 * Writes a changed order into the SOS data file before syncing, then opens the SOS entry from the
 * drawer. It checks that the rows follow the items' order, that opening clears the unseen count
 * and the badge, and that tapping a row starts a dial intent with that row's number.
 */
package lv.calbedex.CalbeDex;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.fragments.SosFragment;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the SOS phone numbers. */
public class SosTest extends AppTestBase {

    @Test
    public void sosItemsListedInOrderDialOnTapAndGetMarkedSeen() throws Exception {
        // The list follows the items' order, not their ids.
        Path soses = data.resolve("soses.json");
        // Every "order": 1 entry becomes 4, which moves that item to the end; the expected rows
        // show Emergency vet last.
        Files.writeString(soses, Files.readString(soses).replace("\"order\": 1}", "\"order\": 4}"));
        sync();
        MainActivity main = openMain(null);
        ListView drawer = main.findViewById(R.id.navigation);
        // All three SOS items are unseen after the sync.
        assertEquals("3", badge(drawer, MainActivity.FRAGMENT_SOS));

        shadowOf(drawer).performItemClick(MainActivity.FRAGMENT_SOS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof SosFragment);
        ListView list = shown(main).getView().findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(text(row, R.id.item_title)).append(' ').append(text(row, R.id.item_phone)).append('|');
        }
        assertEquals("Lost pet line +37167000002|Animal rescue +37167000003|Emergency vet +37167000001|", rows.toString());
        assertEquals("Report a lost or found animal.", text(list.getChildAt(0), R.id.item_description));
        // Opening the screen marks the items seen, so the count and the badge drop to nothing.
        assertEquals(0, DatabaseHelper.getInstance(app()).getUnseenSosItemsCount());
        assertEquals("", badge(drawer, MainActivity.FRAGMENT_SOS));

        // Position 2 is Emergency vet after the reorder, hence its number in the dial intent.
        shadowOf(list).performItemClick(2);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+37167000001", dial.getDataString());
    }
}
