/*
 * Tests the settings screen through its list rows, found by their keys rather than by position.
 * The helpers tap a row or build its view again from the adapter to read the description it shows,
 * and dialogs are answered by pressing the positive button and running the main looper. The tests
 * cover a language change with its forced update, the notification and update toggles that are
 * sent to the server, "update now" running while the screen is stopped, marking everything read,
 * copying the uuid and the version row.
 */
package lv.calbedex.CalbeDex;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.activities.SettingsActivity;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.SettingsItem;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.updates.UpdateService;

import static lv.calbedex.CalbeDex.activities.SettingsActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the main screen's menu, against the stand-in. */
public class SettingsTest extends AppTestBase {

    /**
     * Language change from the settings screen: the Russian choice is stored, applied to the
     * configuration and followed by a forced update that fetches Russian offers; the rows then
     * show their texts in the new language, and Back returns to the main screen.
     */
    @Test
    public void languageChangeAppliesLocaleUpdatesAndRebuildsMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Settings covers the main screen, as on the device.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The notifications row text is read before the change so it can be compared with the text
        // afterwards.
        String latvian = row(settings, SETTINGS_KEY_NOTIFICATIONS);

        tap(settings, SETTINGS_KEY_LANGUAGE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 of the language list is the choice the later assertions expect to be "ru".
        shadowOf(dialog.getListView()).performItemClick(1);
        positive(dialog);
        assertEquals("ru", ApplicationPreferences.getInstance().getLanguage());
        assertEquals("ru", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The update is only queued here; settle() below lets it run and reach the server.
        Intent update = shadowOf(app()).peekNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("force", false));
        settle();
        assertTrue(server.getRequests().contains("GET /ru/offers"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The rows read their texts again in the new language.
        assertEquals(app().getResources().getStringArray(R.array.languages_items)[1], row(settings, SETTINGS_KEY_LANGUAGE));
        assertNotEquals(latvian, row(settings, SETTINGS_KEY_NOTIFICATIONS));
        assertEquals(app().getString(R.string.settings_notifications_enabled), row(settings, SETTINGS_KEY_NOTIFICATIONS));
        assertTrue(row(settings, SETTINGS_KEY_MARK_AS_READ).startsWith(app().getString(R.string.settings_new_content) + " "));

        settings.onBackPressed();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP brings back the existing main screen instead of stacking a new one on top.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void togglesStoreAndSyncAndUpdateNowFetchesWhenUpdatesOff() throws Exception {
        settle();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The server keeps device settings under this uuid, so it is read before the toggles.
        String uuid = ApplicationPreferences.getInstance().getUuid();

        tap(settings, SETTINGS_KEY_NOTIFICATIONS);
        settle();
        assertFalse(ApplicationPreferences.getInstance().getNotifications());
        // The toggle reaches the server as the string "0", not only the stored preference.
        assertEquals("0", server.getDevices().get(uuid).get("notifications"));
        assertEquals(app().getString(R.string.settings_notifications_disabled), row(settings, SETTINGS_KEY_NOTIFICATIONS));
        tap(settings, SETTINGS_KEY_UPDATES);
        settle();
        assertFalse(ApplicationPreferences.getInstance().getUpdates());
        assertEquals("0", server.getDevices().get(uuid).get("updates"));

        // "Update now" fetches even with automatic updates off.
        assertEquals(app().getString(R.string.settings_never), row(settings, SETTINGS_KEY_LAST_UPDATE_TIME));
        // Only requests made after this point count, so earlier syncs cannot satisfy the checks
        // below.
        int before = server.getRequests().size();
        tap(settings, SETTINGS_KEY_LAST_UPDATE_TIME);
        // The user leaves while it runs, and it ends before the user is back.
        controller.pause().stop();
        settle();
        // The progress dialog must already be closed once the screen is resumed, although the
        // update ended while the screen was stopped.
        controller.restart().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<String> requests = server.getRequests().subList(before, server.getRequests().size());
        assertTrue(requests.contains("GET /status"));
        assertTrue(requests.contains("GET /lv/stores"));
        long time = ApplicationPreferences.getInstance().getLastUpdateTime();
        // The stored time must be less than a minute old, showing it was set by this run.
        assertTrue(System.currentTimeMillis() - time < 60000);
        // The row formats the stored millis as day, month, year and time, the same pattern used
        // here.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(time)), row(settings, SETTINGS_KEY_LAST_UPDATE_TIME));
    }

    @Test
    public void markAllAsReadUuidCopyAndVersion() throws Exception {
        sync();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int unseen = DatabaseHelper.getInstance(app()).getUnseenCount();
        assertTrue(unseen > 0);
        String prefix = app().getString(R.string.settings_new_content);
        // The row reads the prefix, a space, and the database's current unseen count.
        assertEquals(prefix + " " + unseen, row(settings, SETTINGS_KEY_MARK_AS_READ));
        tap(settings, SETTINGS_KEY_MARK_AS_READ);
        settle();
        assertEquals(prefix + " 0", row(settings, SETTINGS_KEY_MARK_AS_READ));

        String uuid = ApplicationPreferences.getInstance().getUuid();
        tap(settings, SETTINGS_KEY_UUID);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(uuid, shadowOf(dialog).getMessage().toString());
        positive(dialog);
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        // The uuid shown in the dialog is the one placed on the clipboard.
        assertEquals(uuid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Matcher version = Pattern.compile("android:versionName=\"([^\"]+)\"")
                .matcher(Files.readString(Paths.get("src/main/AndroidManifest.xml")));
        assertTrue(version.find());
        assertEquals(version.group(1), row(settings, SETTINGS_KEY_VERSION));
    }

    /** Presses the dialog's positive button; its listener runs when the main looper idles. */
    private static void positive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row is found by comparing its key with each adapter item in turn, so a change in row
     * order does not break the tests.
     */
    private static int position(SettingsActivity settings, String key) {
        ListView list = settings.findViewById(R.id.settings);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((SettingsItem) list.getItemAtPosition(i)).getKey())) {
                return i;
            }
        }
        // An AssertionError names the key when no row has it, which fails the test rather than
        // clicking a wrong row.
        throw new AssertionError("No row " + key);
    }

    private static void tap(SettingsActivity settings, String key) {
        shadowOf((ListView) settings.findViewById(R.id.settings)).performItemClick(position(settings, key));
    }

    /** The description the row shows, as the list's adapter binds it. */
    private static String row(SettingsActivity settings, String key) {
        ListView list = settings.findViewById(R.id.settings);
        // Building a fresh view with a null convertView binds the current data even for rows not
        // laid out on screen.
        View row = list.getAdapter().getView(position(settings, key), null, list);
        TextView description = row.findViewById(R.id.s_description);
        // Rows use one of two layouts; when the first description id is missing, the second is
        // tried.
        if (description == null) {
            description = row.findViewById(R.id.cb_description);
        }
        return description.getText().toString();
    }
}
