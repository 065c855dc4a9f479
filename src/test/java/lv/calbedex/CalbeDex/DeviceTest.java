/*
 * Tests the device side of the app under Robolectric: registering and syncing the device, handling
 * pushed messages, refreshing the push token, and moving old settings forward on upgrade. Each
 * test changes preferences or calls a service callback directly. It then calls settle() so queued
 * work and HTTP calls finish, and reads back what the shared server recorded in its devices, forms
 * and deliveries. Started-service intents are taken from the shadow application in the order they
 * were started, so the tests also check that order.
 */
package lv.calbedex.CalbeDex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.notifications.DinoInstanceIdService;
import lv.calbedex.CalbeDex.notifications.DinoMessagingService;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.preferences.MyDinoPreferences;
import lv.calbedex.CalbeDex.updates.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 to 20: device registration and sync, push messages, token refresh, upgrade. */
public class DeviceTest extends AppTestBase {

    /**
     * Returns the last element of the server's delivery list, which is the report sent for the
     * message just handled. When nothing has been recorded the index is -1 and the call fails, so
     * callers use it only after a message.
     */
    private static Map<String, String> lastDelivery() {
        return server.getDeliveries().get(server.getDeliveries().size() - 1);
    }

    @Test
    public void installMakesUuidAndSyncsDeviceAndMyDino() throws Exception {
        // Lets startup registration run to the end, so a uuid exists and the server already holds
        // the device record keyed by it.
        settle();
        String uuid = ApplicationPreferences.getInstance().getUuid();
        assertNotNull(uuid);
        // The server keeps every device field as a string, so flags are compared as "1" and "0",
        // not as booleans.
        Map<String, String> device = server.getDevices().get(uuid);
        assertEquals("android", device.get("os"));
        assertEquals("lv", device.get("language"));
        assertEquals("1", device.get("updates"));
        assertEquals("1.0", device.get("version"));

        // Changing a preference is expected to push the device record again; the second settle
        // waits for that request before the record is read.
        ApplicationPreferences.getInstance().setNotifications(false);
        settle();
        assertEquals("0", server.getDevices().get(uuid).get("notifications"));

        MyDinoPreferences.getInstance().setSelector("selector-1");
        MyDinoPreferences.getInstance().setToken("token-1");
        MyDinoPreferences.getInstance().setIsLoggedIn(true);
        // Marking the profile unsynced while login fields are set is what should make the next
        // settle post to my-dino/sync with those fields and the device uuid.
        MyDinoPreferences.getInstance().setSynced(false);
        settle();
        Map<String, String> sync = server.getLastForm("/lv/my-dino/sync");
        assertEquals("selector-1", sync.get("selector"));
        assertEquals("token-1", sync.get("token"));
        assertEquals("1", sync.get("logged-in"));
        assertEquals(uuid, sync.get("uuid"));
    }

    @Test
    public void pushedMessagesAreStoredNotifiedAndReported() throws Exception {
        // Startup is settled first so the device is registered before the service reports
        // deliveries.
        settle();
        // Built through Robolectric so the service's onCreate runs before onMessageReceived is
        // called on it.
        DinoMessagingService service = Robolectric.buildService(DinoMessagingService.class).create().get();
        Map<String, String> message = new HashMap<>();
        message.put("type", "message");
        message.put("id", "5");
        message.put("date", "2026-12-01");
        message.put("time", "09:00");
        // The title is empty on purpose: the assertion on the notification's content title expects
        // the app name in its place.
        message.put("title", "");
        message.put("text", "Hello");
        service.onMessageReceived(new RemoteMessage(message));

        assertEquals("Hello", DatabaseHelper.getInstance(app()).getAllNotifications().get(0).getText());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 5, the id carried in the message.
        Notification shown = shadowOf(manager).getNotification(5);
        assertEquals(app().getString(R.string.app_name), shadowOf(shown).getContentTitle());
        // The saved intent of the content PendingIntent shows where a tap leads: MainActivity with
        // the open-notifications action.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.OPEN_FRAGMENT_NOTIFICATIONS, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        assertEquals("lv.calbedex.CalbeDex.intent.action.NOTIFICATION_RECEIVED", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals("5", lastDelivery().get("id"));

        // The same map is reused with only type and id changed. A download message must start
        // UpdateService without forcing, and still be reported with its type and id.
        message.put("type", "download");
        message.put("id", "9");
        service.onMessageReceived(new RemoteMessage(message));
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertFalse(update.getBooleanExtra("force", true));
        assertEquals("download", lastDelivery().get("type"));
        assertEquals("9", lastDelivery().get("id"));

        // A download message may come without an id.
        message.remove("id");
        // With no id, the last delivery cannot be picked out by id, so the number of reports is
        // counted before and after instead.
        int reports = server.getDeliveries().size();
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals(UpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(reports + 1, server.getDeliveries().size());
    }

    @Test
    public void refreshedTokenIsStoredAndSynced() throws Exception {
        settle();
        // onTokenRefresh is called directly; the following settle waits for the device sync it
        // starts.
        Robolectric.buildService(DinoInstanceIdService.class).create().get().onTokenRefresh();
        settle();
        // The token is read after the refresh, so the device record must hold the refreshed value.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, server.getDevices().get(ApplicationPreferences.getInstance().getUuid()).get("token"));
    }

    @Test
    public void upgradeMovesOldSettingsAndReloads() throws Exception {
        // Seeds the old preference file with language, updates flag, last update time and the
        // dont-show-again flag, as an install before the upgrade would have left them.
        SharedPreferences old = app().getSharedPreferences("lv.calbedex.CalbeDex", 0);
        old.edit().putString("lv.calbedex.CalbeDex.language", "ru").putBoolean("lv.calbedex.CalbeDex.updates", false)
                .putLong("lv.calbedex.CalbeDex.last_update_time", 1234L).putBoolean("dont-show-again", true).commit();
        // A stored version code of 5 in the current file is what makes the following onCreate take
        // the upgrade path.
        SharedPreferences current = app().getSharedPreferences("lv.calbedex.CalbeDex.Application", 0);
        current.edit().putInt("version-code", 5).commit();
        // Clears earlier started services so the next two taken are the ones this onCreate starts.
        shadowOf(app()).clearStartedServices();

        // Runs application startup again on the already created application, now with the seeded
        // files.
        app().onCreate();
        assertEquals("ru", ApplicationPreferences.getInstance().getLanguage());
        assertFalse(ApplicationPreferences.getInstance().getUpdates());
        assertEquals(1234L, ApplicationPreferences.getInstance().getLastUpdateTime());
        // Notifications were never in the old file, yet read true after the move.
        assertTrue(ApplicationPreferences.getInstance().getNotifications());
        assertTrue(ApplicationPreferences.getInstance().getDontShowAgain());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), current.getString("token", null));
        // Every moved key is removed, leaving the old file empty.
        assertTrue(old.getAll().isEmpty());
        assertEquals(9, ApplicationPreferences.getInstance().getVersionCode());
        // The moved language is applied to the resources' configuration at once, not only stored.
        assertEquals("ru", app().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Order matters: the forced update service is started first, then UuidService.
        Intent update = shadowOf(app()).getNextStartedService();
        assertTrue(update.getBooleanExtra("force", false));
        Intent uuid = shadowOf(app()).getNextStartedService();
        assertEquals(UuidService.class.getName(), uuid.getComponent().getClassName());
        // The test runs both recorded intents itself via the base helper, since Robolectric only
        // records startService calls; the settle then lets the update and device sync finish.
        runService(update);
        runService(uuid);
        settle();
        assertEquals("ru", server.getDevices().get(ApplicationPreferences.getInstance().getUuid()).get("language"));
        // After the forced update the database holds 6 stores, and the device record carries the
        // moved language.
        assertEquals(6, DatabaseHelper.getInstance(app()).getAllStores().size());
    }
}
