/*
 * Tests the main screen's drawer, offer groups, offer items, partner adverts and hot news, using
 * data synced from JSON files in the test data directory. Some tests edit those files before
 * sync() to change what the app receives. They then open MainActivity through the base helpers and
 * read rows straight from ListView and AbsListView children; the h1200dp qualifier keeps every row
 * laid out, so child indexes match item positions. Drawer badges are flattened by badges() into
 * one pipe-joined string. Lifecycle tests pause the activity while a screen is loading, or
 * recreate it, and check the screen still fills from the resumed or new activity.
 */
package lv.calbedex.CalbeDex;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.fragments.HotnewsFragment;
import lv.calbedex.CalbeDex.fragments.ImageFragment;
import lv.calbedex.CalbeDex.fragments.OffersFragment;
import lv.calbedex.CalbeDex.fragments.OffersItemsFragment;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Notification;
import lv.calbedex.CalbeDex.models.OfferAdvert;
import lv.calbedex.CalbeDex.models.OfferGroup;
import lv.calbedex.CalbeDex.preferences.MyDinoPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 to 8: the drawer with its badges, offers, offer items and hot news. The screen is tall
 * enough that every offer item and hot news row of the stand-in data is shown.
 */
@Config(qualifiers = "h1200dp")
public class DrawerAndOffersTest extends AppTestBase {

    /**
     * Covers the header for a guest and for a logged-in profile, badges refreshed by a broadcast
     * and by a sync, and opening a screen from the drawer.
     */
    @Test
    public void drawerShowsProfileAndUnseenBadgesThatRefreshAndOpenScreens() throws Exception {
        // The database is filled before the activity opens, so the first badges already come from
        // the synced files.
        sync();
        MainActivity main = openMain(null);
        ListView drawer = main.findViewById(R.id.navigation);
        // Child 0 is the header row; with nobody logged in it shows the guest label and hides the
        // email view.
        assertEquals(app().getString(R.string.navigation_guest), text(drawer.getChildAt(0), R.id.name));
        assertEquals(View.GONE, drawer.getChildAt(0).findViewById(R.id.email).getVisibility());
        // Offers: 6 unseen items + 2 unseen adverts; hot news without the future one.
        assertEquals("8|2|||6||3", badges(drawer));

        // The login is set only in preferences; the header keeps its old text until the broadcast
        // below makes the drawer reload.
        MyDinoPreferences.getInstance().setIsLoggedIn(true);
        MyDinoPreferences.getInstance().setFirstName("Anna");
        MyDinoPreferences.getInstance().setLastName("Ozola");
        MyDinoPreferences.getInstance().setEmail("anna@example.com");
        Notification message = new Notification();
        message.setId(9);
        message.setDate("2026-01-01");
        message.setTime("10:00");
        message.setTitle("Hi");
        message.setText("Hello");
        DatabaseHelper.getInstance(app()).insertNotification(message);
        // The notification-received broadcast, run by idle(), refreshes both the header and the
        // badges; the fourth badge goes from hidden to 1 for the inserted notification.
        app().sendOrderedBroadcast(new Intent("lv.calbedex.CalbeDex.intent.action.NOTIFICATION_RECEIVED"), null);
        idle();
        assertEquals("Anna Ozola", text(drawer.getChildAt(0), R.id.name));
        assertEquals("anna@example.com", text(drawer.getChildAt(0), R.id.email));
        assertEquals("8|2||1|6||3", badges(drawer));

        // A new SOS item on the server reaches the badge through the sync's UPDATE_COMPLETED.
        Path soses = data.resolve("soses.json");
        // Inserts a fourth SOS entry at the front of the JSON array by replacing the first "[".
        Files.writeString(soses, Files.readString(soses).replaceFirst("\\[", "[{\"id\": 4, \"name\": \"Poison line\", "
                + "\"text\": \"\", \"phone\": \"+37167000004\", \"order\": 4},"));
        // The modification time is moved one minute ahead together with the edit. The next sync
        // then delivers the new entry, and the last badge goes from 3 to 4 once the
        // update-completed broadcast is handled.
        Files.setLastModifiedTime(soses, FileTime.fromMillis(System.currentTimeMillis() + 60000));
        sync();
        idle();
        assertEquals("8|2||1|6||4", badges(drawer));

        // Position 2 is the second row after the header, the hot news entry.
        shadowOf(drawer).performItemClick(2);
        idle();
        assertTrue(shown(main) instanceof HotnewsFragment);
    }

    /**
     * Checks the group rows' ids, names, counts and seen badges, then opens the partners' adverts.
     */
    @Test
    public void offersListGroupsWithCountsAndOpensPartnersPage() throws Exception {
        sync();
        MainActivity main = openMain(null);
        // Offers is the screen shown when MainActivity opens without an intent action.
        ListView list = shown(main).getView().findViewById(R.id.list);
        String count = app().getString(R.string.offers_count) + " ";
        // Each expected row is the group id, name, count label and unseen badge joined by spaces.
        // The partners' group carries id -1 and comes last after the real groups.
        String[] rows = { "0 All offers " + count + "6 +6", "1 Dogs " + count + "3 +3", "2 Cats " + count + "3 +3",
                "-1 Partners " + count + "2 +2" };
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i], ((OfferGroup) list.getItemAtPosition(i)).getId() + " " + text(row, R.id.offer_name)
                    + " " + text(row, R.id.offer_item_count) + " " + text(row, R.id.item_seen));
            // Only the first row shows the offer info view.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.offer_info).getVisibility());
        }

        // Position 3 is the partners' row; it opens OffersFragment with adverts 1 and 2.
        shadowOf(list).performItemClick(3);
        idle();
        assertTrue(shown(main) instanceof OffersFragment);
        assertEquals("1 2", advertIds(shown(main).getView().findViewById(R.id.grid)));
    }

    @Test
    public void otherOfferTypeShowsAdvertsWithOfferImageFirst() throws Exception {
        Path offers = data.resolve("offers.json");
        // Switches offer 1 from type 1 to type 2 in the JSON before syncing.
        Files.writeString(offers, Files.readString(offers).replace("{\"id\": 1, \"type\": 1,", "{\"id\": 1, \"type\": 2,"));
        sync();
        MainActivity main = openMain(null);
        AbsListView grid = shown(main).getView().findViewById(R.id.grid);
        // For a type 2 offer the grid starts with an extra entry of id -1 that carries the offer's
        // image, followed by the adverts.
        assertEquals("-1 1 2", advertIds(grid));
        OfferAdvert first = (OfferAdvert) grid.getItemAtPosition(0);
        assertEquals(server.baseUrl() + "/images/offer.png", first.getImage());
        // Showing the offer's image and the adverts marks them all seen: a type 2 offer counts as one.
        assertEquals(1, DatabaseHelper.getInstance(app()).getActiveOffer().getSeen());
        // Splitting the badges on "|" and taking element 0 reads the offers badge, now hidden.
        assertEquals("", badges(main.findViewById(R.id.navigation)).split("\\|")[0]);

        shadowOf(grid).performItemClick(0);
        idle();
        assertTrue(shown(main) instanceof ImageFragment);
        // Tapping the offer image entry passes its id -1 to ImageFragment as advertId.
        assertEquals(-1, shown(main).getArguments().getInt("advertId"));
    }

    /**
     * Checks one item row's prices, discount block, footer chips and details dialog, then a
     * one-price row and a row with no price.
     */
    @Test
    public void groupShowsItsItemsWithPricesDiscountFooterAndMarksThemSeen() throws Exception {
        sync();
        MainActivity main = openMain(null);
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        ListView groups = shown(main).getView().findViewById(R.id.list);
        // Position 1 is the first real group, which holds 3 items.
        shadowOf(groups).performItemClick(1);
        idle();
        assertTrue(shown(main) instanceof OffersItemsFragment);
        AbsListView grid = shown(main).getView().findViewById(R.id.list);
        assertEquals(3, grid.getCount());
        assertEquals(3, grid.getChildCount());
        assertEquals(3, db.getUnseenOffersItemsCount(1));
        // After the group is opened, the drawer's offers badge reads 5, down from 8.
        assertEquals("5", badges(main.findViewById(R.id.navigation)).split("\\|")[0]);

        View item = grid.getChildAt(0);
        assertEquals("Dry dog food", text(item, R.id.name));
        assertEquals("Adult, chicken", text(item, R.id.description));
        // Prices use a comma as the decimal separator; the second price carries the euro sign and
        // is struck through.
        assertEquals("12,50", text(item, R.id.price1_eur));
        assertEquals("€ 15,00", text(item, R.id.price2_eur));
        assertTrue((((TextView) item.findViewById(R.id.price2_eur)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("-20%", text(item, R.id.discount));
        assertEquals("until 31.12.", text(item, R.id.discount_to));
        assertEquals("with the client card", text(item, R.id.discount_text));
        ViewGroup footer = item.findViewById(R.id.footer);
        StringBuilder chips = new StringBuilder();
        for (int i = 0; i < footer.getChildCount(); i++) {
            chips.append(((TextView) footer.getChildAt(i)).getText()).append('|');
        }
        // Each chip's text is followed by "|". The last chip holds the discount's start and end
        // dates on two lines.
        assertEquals("1 kg|2 kg|new|A|B|01.12.\n31.12.|", chips.toString());

        // The more button opens a dialog with the item's name and its full description.
        item.findViewById(R.id.more).performClick();
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Dry dog food", dialog.getTitle().toString());
        assertEquals("Complete food for adult dogs of all breeds.", dialog.getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).dismiss();

        // One price: the euro sign alone, not struck through; no discount block. No price: no price block.
        View oneprice = grid.getChildAt(1);
        assertEquals("3,99", text(oneprice, R.id.price1_eur));
        assertEquals("€", text(oneprice, R.id.price2_eur));
        assertEquals(0, ((TextView) oneprice.findViewById(R.id.price2_eur)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(View.GONE, oneprice.findViewById(R.id.discount_layout).getVisibility());

        // Back returns to the group list, and position 0 opens all offers with 6 items.
        main.onBackPressed();
        idle();
        groups = shown(main).getView().findViewById(R.id.list);
        shadowOf(groups).performItemClick(0);
        idle();
        grid = shown(main).getView().findViewById(R.id.list);
        assertEquals(6, grid.getCount());
        // The sixth row is built straight from the adapter, so the check does not depend on it
        // being a laid-out child.
        View noprice = grid.getAdapter().getView(5, null, grid);
        assertEquals(View.GONE, noprice.findViewById(R.id.price_layout).getVisibility());
    }

    @Test
    public void hotNewsShowsActiveItemsOpensLinkAndMarksSeen() throws Exception {
        sync();
        // The hot-news action on the start intent opens that screen directly instead of offers.
        MainActivity main = openMain(new Intent(app(), MainActivity.class).setAction(MainActivity.OPEN_FRAGMENT_HOT_NEWS));
        assertTrue(shown(main) instanceof HotnewsFragment);
        ListView list = shown(main).getView().findViewById(R.id.list);
        // Two rows are listed; the hot news item dated in the future is left out.
        assertEquals(2, list.getCount());
        assertEquals("Grooming week", text(list.getChildAt(0), R.id.item_title));
        assertEquals("Free claw trimming for every dog and cat this week.", text(list.getChildAt(0), R.id.item_text));
        assertEquals("New aquarium corner", text(list.getChildAt(1), R.id.item_title));
        // The second item has no link, so its open-link button is hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.open_link).getVisibility());

        list.getChildAt(0).findViewById(R.id.open_link).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link opens in a browser through an ACTION_VIEW intent built from the server's base
        // URL.
        assertEquals(server.baseUrl() + "/lv/open", browser.getDataString());

        // Showing the list marks every hot news item seen, so the database count is 0 and badge 1
        // is hidden.
        assertEquals(0, DatabaseHelper.getInstance(app()).getUnseenHotnewsItemsCount());
        assertEquals("", badges(main.findViewById(R.id.navigation)).split("\\|")[1]);
    }

    @Test
    public void screensPausedWhileLoadingLoadOnResumeAndImageStaysZoomable() throws Exception {
        sync();
        // Built through a controller so the test can pause and resume the activity around each
        // load.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        StringBuilder shown = new StringBuilder();
        // Opens each screen in turn, pauses while its data is loading, and records how many rows
        // it shows after resume.
        for (int screen : new int[] { MainActivity.FRAGMENT_HOT_NEWS, MainActivity.FRAGMENT_NOTIFICATIONS,
                MainActivity.FRAGMENT_SOS, MainActivity.FRAGMENT_OFFERS }) {
            main.openFragment(screen);
            pauseWhileLoading(controller);
            shown.append(loaded(main)).append('|');
        }
        // That is 2 hot news rows, 0 notifications, 3 SOS entries and 4 offer groups.
        assertEquals("2|0|3|4|", shown.toString());
        // A group's items, then the partners' adverts.
        shadowOf((ListView) shown(main).getView().findViewById(R.id.list)).performItemClick(1);
        pauseWhileLoading(controller);
        assertEquals("3", loaded(main));
        main.onBackPressed();
        idle();
        shadowOf((ListView) shown(main).getView().findViewById(R.id.list)).performItemClick(3);
        pauseWhileLoading(controller);
        // Position 3 of the groups is the partners' row, showing 2 adverts.
        assertEquals("2", loaded(main));

        shadowOf((AbsListView) shown(main).getView().findViewById(R.id.grid)).performItemClick(0);
        pauseWhileLoading(controller);
        assertTrue(shown(main) instanceof ImageFragment);
        // A touch listener on the advert image is what keeps the shown image zoomable after the
        // resume.
        assertNotNull(shadowOf((View) main.findViewById(R.id.advert_image)).getOnTouchListener());
    }

    @Test
    public void screensRecreatedWithTheActivityInflateRowsWithTheNewOne() throws Exception {
        sync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        for (int screen : new int[] { MainActivity.FRAGMENT_HOT_NEWS, MainActivity.FRAGMENT_OFFERS,
                MainActivity.FRAGMENT_STORES }) {
            controller.get().openFragment(screen);
            idle();
            // recreate() returns a new MainActivity; the screen must be rebuilt for it.
            MainActivity main = controller.recreate().get();
            idle();
            // The first row's context must be the new activity, not the destroyed one.
            assertSame(main, ((ViewGroup) shown(main).getView().findViewById(R.id.list)).getChildAt(0).getContext());
        }
    }

    /** The shown badge of each drawer row after the header, "" where hidden, joined by "|". */
    private static String badges(ListView drawer) {
        // Starts at child 1 to skip the header. With the drawer used above, "8|2|||6||3" reads as
        // seven rows, two of them with a hidden badge and one with the value 3.
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i < drawer.getChildCount(); i++) {
            TextView count = drawer.getChildAt(i).findViewById(R.id.item_text3);
            shown.append(i > 1 ? "|" : "").append(count.getVisibility() == View.VISIBLE ? count.getText() : "");
        }
        return shown.toString();
    }

    /**
     * Uses getCount() and getItemAtPosition(), so every advert in the adapter is listed in adapter
     * order, not only laid-out children.
     */
    private static String advertIds(AbsListView grid) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            ids.append(i > 0 ? " " : "").append(((OfferAdvert) grid.getItemAtPosition(i)).getId());
        }
        return ids.toString();
    }
}
