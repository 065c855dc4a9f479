/*
 * Tests the launcher activity. On a first run it asks for a language, applies it and starts a
 * forced update behind a progress dialog before going on to the main screen. With a language
 * already stored it starts an ordinary update and moves on after three seconds or at the first
 * touch. A push message passed in launch extras is stored, reported to the server, and opens the
 * notifications screen. The stored language is also applied when the application is created and
 * can be switched later.
 */
package lv.calbedex.CalbeDex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.activities.SplashActivity;
import lv.calbedex.CalbeDex.fragments.NotificationsFragment;
import lv.calbedex.CalbeDex.fragments.OffersFragment;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Notification;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.updates.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 3 and 21: the launcher activity and the app's language at start. */
public class StartTest extends AppTestBase {

    @Test
    public void firstRunAsksLanguageUpdatesAndOpensMainScreen() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no language stored yet, the splash screen opens the language dialog at once; its
        // third entry is English.
        assertEquals("English", dialog.getListView().getAdapter().getItem(2));
        // A touch does not skip the language choice.
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The item click goes straight through the list view, selecting English before the
        // positive button is pressed.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("en", ApplicationPreferences.getInstance().getLanguage());
        assertEquals("en", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The update is the second service started in this test, and it is forced.
        Intent update = shadowOf(app()).getAllStartedServices().get(1);
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("force", false));
        // Nothing is opened while the update is running.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The user leaves while the update runs, and it ends before the user is back.
        controller.pause().stop();
        settle();
        controller.restart().resume();
        assertFalse(progress.isShowing());
        assertFalse(dialog.isShowing());
        // Only after the update has finished and the screen has resumed does the main screen
        // start.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(6, DatabaseHelper.getInstance(app()).getAllStores().size());
        assertTrue(server.getRequests().contains("GET /en/stores"));
    }

    @Test
    public void laterStartOpensOffersAfterThreeSecondsOrATouch() throws Exception {
        ApplicationPreferences.getInstance().setLanguage("lv");
        sync();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 2900 ms nothing has started; the next 100 ms reach the 3000 ms mark, when the main
        // screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        // Passing true as the default means the extra must be present and set to false, not merely
        // absent.
        assertFalse(update.getBooleanExtra("force", true));
        assertTrue(shown(openMain(main)) instanceof OffersFragment);

        SplashActivity touched = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A touch on a fresh splash starts the main screen at once, without waiting for the timer.
        touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(MainActivity.class.getName(), shadowOf(touched).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushedMessageFromLauncherIsStoredReportedAndShown() throws Exception {
        ApplicationPreferences.getInstance().setLanguage("lv");
        settle();
        // All extras are strings; the id "7" is stored as the number 7.
        Intent launch = new Intent(app(), SplashActivity.class).putExtra("type", "message").putExtra("id", "7")
                .putExtra("date", "2026-12-01").putExtra("time", "10:00").putExtra("title", "Sale").putExtra("text", "All -50%");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        settle();

        Notification stored = DatabaseHelper.getInstance(app()).getAllNotifications().get(0);
        assertEquals(7, stored.getId());
        assertEquals("Sale", stored.getTitle());
        // The latest delivery report carries the message type, its id and this device's uuid.
        Map<String, String> delivery = server.getDeliveries().get(server.getDeliveries().size() - 1);
        assertEquals("message", delivery.get("type"));
        assertEquals("7", delivery.get("id"));
        assertEquals(ApplicationPreferences.getInstance().getUuid(), delivery.get("uuid"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent main = shadowOf(splash).getNextStartedActivity();
        // The action on the intent tells the main screen to open notifications instead of the
        // default screen.
        assertEquals(MainActivity.OPEN_FRAGMENT_NOTIFICATIONS, main.getAction());
        MainActivity activity = openMain(main);
        assertTrue(shown(activity) instanceof NotificationsFragment);
        ListView list = shown(activity).getView().findViewById(R.id.list);
        assertEquals(stored.getId(), ((Notification) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void storedLanguageIsAppliedAtStart() {
        ApplicationPreferences.getInstance().setLanguage("ru");
        // Running onCreate again applies the stored "ru" both to the resources' configuration and
        // to the default Locale.
        app().onCreate();
        assertEquals("ru", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ru", Locale.getDefault().getLanguage());
        String russian = app().getString(R.string.navigation_offers);

        app().updateLocale("lv");
        assertEquals("lv", Locale.getDefault().getLanguage());
        // After switching to "lv" the same string resource resolves to different text.
        assertFalse(russian.equals(app().getString(R.string.navigation_offers)));
    }
}
