/*
 * Drives the stored-messages screen end to end: messages are put straight into the database, the
 * notifications entry is opened from the drawer, and the list, the drawer badge and the unseen
 * count are checked after each step. The same list is then used for a two-row deletion in action
 * mode, a reload triggered by a broadcast, and leaving action mode by unselecting the last row.
 */
package lv.calbedex.CalbeDex;

import android.content.Intent;
import android.support.v7.widget.ActionBarContextView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.fragments.NotificationsFragment;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the stored push messages. */
public class NotificationsTest extends AppTestBase {

    @Test
    public void messagesNewestFirstMarkedSeenDeletedInActionModeAndReloadedOnBroadcast() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // The three rows are inserted out of date order so the list has to sort them; two share a
        // date and differ only by time.
        store(db, 1, "2026-01-05", "09:00", "Old");
        store(db, 2, "2026-02-01", "08:00", "Newest");
        store(db, 3, "2026-01-05", "18:30", "Middle");
        MainActivity main = openMain(null);
        ListView drawer = main.findViewById(R.id.navigation);
        // The badge counts all three unseen messages before the screen has been opened.
        assertEquals("3", badge(drawer, MainActivity.FRAGMENT_NOTIFICATIONS));

        shadowOf(drawer).performItemClick(MainActivity.FRAGMENT_NOTIFICATIONS);
        idle();
        assertTrue(shown(main) instanceof NotificationsFragment);
        ListView list = shown(main).getView().findViewById(R.id.list);
        // Newest comes first: 2026-02-01 beats 2026-01-05, and on that shared date 18:30 beats
        // 09:00.
        assertEquals("Newest|2026-02-01 08:00|Middle|2026-01-05 18:30|Old|2026-01-05 09:00|", rows(list));
        // The first display still shows the unseen marker, although opening the screen has already
        // marked the rows seen in the database.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_seen).getVisibility());
        assertEquals(0, db.getUnseenNotificationsCount());
        assertEquals("", badge(drawer, MainActivity.FRAGMENT_NOTIFICATIONS));

        // A long press starts the action mode with the row selected; a tap selects another.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        // Position 2 is Old, so Newest and Old are selected and the title counts 2.
        shadowOf(list).performItemClick(2);
        ActionBarContextView bar = main.findViewById(R.id.action_context_bar);
        assertEquals(app().getString(R.string.notifications_selected) + " 2", bar.getTitle().toString());
        bar.findViewById(R.id.delete).performClick();
        idle();
        // Deleting both selected rows leaves only Middle, in the list and in the database.
        assertEquals("Middle|2026-01-05 18:30|", rows(list));
        assertEquals(1, db.getAllNotifications().size());
        assertEquals(app().getString(R.string.notifications_deleted), ShadowToast.getTextOfLatestToast());

        store(db, 4, "2026-03-01", "07:00", "Pushed");
        // A new row is stored first and then announced; the broadcast makes the open fragment
        // reload it and mark it seen again.
        app().sendOrderedBroadcast(new Intent(NotificationsFragment.NOTIFICATION_RECEIVED), null);
        idle();
        assertEquals("Pushed|2026-03-01 07:00|Middle|2026-01-05 18:30|", rows(list));
        assertEquals(0, db.getUnseenNotificationsCount());
        assertEquals("", badge(drawer, MainActivity.FRAGMENT_NOTIFICATIONS));

        // Unselecting the only selected row leaves the action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        // Tapping the one selected row, Middle at position 1, clears the selection.
        shadowOf(list).performItemClick(1);
        assertEquals(AbsListView.CHOICE_MODE_NONE, list.getChoiceMode());
    }

    /**
     * Each stored message gets the text "Text " followed by its id.
     */
    private static void store(DatabaseHelper db, int id, String date, String time, String title) {
        Notification message = new Notification();
        message.setId(id);
        message.setDate(date);
        message.setTime(time);
        message.setTitle(title);
        message.setText("Text " + id);
        db.insertNotification(message);
    }

    /**
     * Only rows laid out as child views are read, so rows scrolled off screen would be missing.
     */
    private static String rows(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(((TextView) row.findViewById(R.id.item_title)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.item_date)).getText()).append('|');
        }
        return shown.toString();
    }
}
