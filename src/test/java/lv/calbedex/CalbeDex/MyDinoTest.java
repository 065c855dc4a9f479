/*
 * Tests login, the client card and logout through MainActivity against the shared server. It
 * checks what the server received (forms and request counts) as well as what MyDinoPreferences and
 * the card screen hold. login() fills the form and taps the button, and drawerHeader() taps the
 * header and confirms its dialog; both settle before returning. Network failures come from
 * stopping the server and later starting it again on the same port, once with a bare HttpServer
 * answering in between. The barcode check compares pixels sampled by modules() with the module
 * string that ean8() builds from table L.
 */
package lv.calbedex.CalbeDex;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.fragments.ClientCardFragment;
import lv.calbedex.CalbeDex.fragments.LoginFragment;
import lv.calbedex.CalbeDex.fragments.OffersFragment;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.preferences.MyDinoPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, client card and logout, driven through the main screen against the stand-in. */
public class MyDinoTest extends AppTestBase {

    /**
     * Matched against the server's request list, whose entries take the form "METHOD path".
     */
    private static final String UPDATE = "POST /lv/my-dino/update";
    // EAN left-half codes of the digits 0-9; right-half codes are their inverse.
    private static final String[] L = { "0001101", "0011001", "0010011", "0111101", "0100011",
            "0110001", "0101111", "0111011", "0110111", "0001011" };

    @Test
    public void loginFromDrawerStoresProfileAndShowsCard() throws Exception {
        MainActivity main = openMain(null);
        // Counting update requests before login lets the card check below show that the card
        // opened without another update call.
        int updates = count(UPDATE);
        // For a logged-out user, confirming the header dialog opens the login screen.
        drawerHeader(main);
        assertTrue(shown(main) instanceof LoginFragment);
        login(main, "anna", "secret1");

        Map<String, String> form = server.getLastForm("/lv/my-dino/login");
        assertEquals("anna", form.get("username"));
        assertEquals("secret1", form.get("password"));
        assertEquals(ApplicationPreferences.getInstance().getUuid(), form.get("uuid"));
        MyDinoPreferences p = MyDinoPreferences.getInstance();
        assertTrue(p.getIsLoggedIn());
        assertEquals("Anna", p.getFirstName());
        assertEquals("Berzina", p.getLastName());
        assertEquals("4012 3455", p.getClientCard());
        assertEquals("40123455", p.getBarcode());
        assertEquals(5, p.getBonus());
        // The stored history is a string that must contain the -3 entry.
        assertTrue(p.getHistory().contains("-3"));

        // The card screen with fresh data shows it without asking the server again.
        assertTrue(shown(main) instanceof ClientCardFragment);
        assertEquals(updates, count(UPDATE));
        assertEquals("4012 3455", text(main, R.id.client_card_number));
        assertEquals("5", text(main, R.id.client_card_bonus));
        // The card's updated line must end with the stored update time, formatted as day, month,
        // year and time to seconds.
        assertTrue(text(main, R.id.client_card_updated).endsWith(
                new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(p.getUpdated()))));
        // The barcode drawn on the card must match the EAN-8 modules of the stored barcode digits.
        assertEquals(ean8("40123455"), modules(main));
        ViewGroup history = main.findViewById(R.id.client_card_history);
        assertEquals(3, history.getChildCount());
        // Each history row keeps its signed percent in its second child view.
        assertEquals("+5%", ((TextView) ((ViewGroup) history.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("-3%", ((TextView) ((ViewGroup) history.getChildAt(1)).getChildAt(1)).getText().toString());

        main.findViewById(R.id.client_card_open_link).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.baseUrl() + "/lv/open", web.getDataString());
    }

    @Test
    public void cardShownAfterRotationTitlesTheNewActivity() throws Exception {
        // Logs in, then recreates the activity to check that the card and its action bar title
        // belong to the new activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.get().openFragment(MainActivity.FRAGMENT_LOGIN);
        settle();
        login(controller.get(), "anna", "secret1");
        MainActivity main = controller.recreate().get();
        settle();
        assertTrue(shown(main) instanceof ClientCardFragment);
        assertEquals(app().getString(R.string.navigation_client_card), main.getSupportActionBar().getTitle());
    }

    @Test
    public void cardRefreshesWhenOldOrAskedAndLogsOutWhenRejected() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        main.openFragment(MainActivity.FRAGMENT_LOGIN);
        settle();
        login(main, "anna", "secret1");
        Path accounts = data.resolve("accounts.json");
        // Changes the account's barcode and bonus on the server, so only a real update request can
        // show the new values.
        Files.writeString(accounts, Files.readString(accounts, StandardCharsets.UTF_8)
                .replace("\"barcode\": \"40123455\", \"bonus\": 5", "\"barcode\": \"87654325\", \"bonus\": 7"));

        // A day-old card refreshes when shown.
        MyDinoPreferences p = MyDinoPreferences.getInstance();
        // Sets the update time 2 × 86,400,000 ms, two days, into the past, which is old enough for
        // opening the card to refresh it.
        p.setUpdated(System.currentTimeMillis() - 2 * 86400000L);
        String token = p.getToken();
        int updates = count(UPDATE);
        main.openFragment(MainActivity.FRAGMENT_CLIENT_CARD);
        settle();
        assertEquals(updates + 1, count(UPDATE));
        // Each accepted update replaces the stored token, so a changed token shows that an update
        // ran.
        assertNotEquals(token, p.getToken());
        // The update time is reset to within the last minute.
        assertTrue(System.currentTimeMillis() - p.getUpdated() < 60000);
        assertEquals("7", text(main, R.id.client_card_bonus));
        assertEquals(ean8("87654325"), modules(main));

        // The menu action refreshes too.
        token = p.getToken();
        shadowOf(main).clickMenuItem(R.id.action_update);
        settle();
        assertEquals(updates + 2, count(UPDATE));
        assertNotEquals(token, p.getToken());

        // A refresh paused before its answer arrives runs again on resume.
        shadowOf(main).clickMenuItem(R.id.action_update);
        // Pausing while the request runs and resuming raises the count by 2, the paused request
        // plus the one rerun on resume. The card then ends with loading hidden and content shown.
        pauseWhileLoading(controller);
        assertEquals(updates + 4, count(UPDATE));
        assertTrue(p.getIsLoggedIn());
        assertEquals(View.GONE, main.findViewById(R.id.client_card_loading).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.client_card_scroll_view).getVisibility());

        // A rejected update logs out to the login screen.
        p.setToken("bogus");
        shadowOf(main).clickMenuItem(R.id.action_update);
        settle();
        assertFalse(p.getIsLoggedIn());
        assertTrue(shown(main) instanceof LoginFragment);

        // An account without a card gets the no-card view.
        login(main, "janis", "secret2");
        assertTrue(shown(main) instanceof ClientCardFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.client_card_no_card).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.client_card_scroll_view).getVisibility());
    }

    @Test
    public void loginErrorsShowServerMessageOrNetworkDialog() throws Exception {
        MainActivity main = openMain(null);
        main.openFragment(MainActivity.FRAGMENT_LOGIN);
        settle();
        login(main, "anna", "wrong");
        // A rejected login shows the server's own message in a dialog and keeps the login screen.
        assertEquals("Wrong username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(MyDinoPreferences.getInstance().getIsLoggedIn());
        assertTrue(shown(main) instanceof LoginFragment);

        // The server is restarted in finally, so later steps still have it even if login throws.
        int port = stopStandIn();
        try {
            login(main, "anna", "secret1");
        } finally {
            server.start(port);
        }
        assertEquals(app().getString(R.string.login_network_is_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(MyDinoPreferences.getInstance().getIsLoggedIn());

        // A server that answers 200 but ends before the gzip body: the read fails without a message.
        port = stopStandIn();
        // A bare HttpServer takes the freed port on the loopback address.
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        cut.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of -1 tells HttpServer to send no body, so the gzip header announces a
            // stream that never comes and reading it fails.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        cut.start();
        try {
            login(main, "anna", "secret1");
        } finally {
            cut.stop(0);
            server.start(port);
        }
        // Such a failure, carrying no server message, falls back to the generic login error text.
        assertEquals(app().getString(R.string.login_error_000),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(MyDinoPreferences.getInstance().getIsLoggedIn());
    }

    @Test
    public void logoutEndsSessionAndClearsDeviceEvenOffline() throws Exception {
        MainActivity main = openMain(null);
        // Runs the same logout once with the server up and once with it stopped.
        for (boolean online : new boolean[] { true, false }) {
            main.openFragment(MainActivity.FRAGMENT_LOGIN);
            settle();
            login(main, "anna", "secret1");
            int sessions = server.getSessionCount();
            int logouts = count("POST /lv/my-dino/logout");
            // Port 0 is only a placeholder when online; the port is used only to restart after an
            // offline run.
            int port = online ? 0 : stopStandIn();
            try {
                drawerHeader(main);
            } finally {
                if (!online) {
                    server.start(port);
                }
            }
            // Server-side effects are checked only online, where the logout request can arrive and
            // end one session.
            if (online) {
                assertEquals(logouts + 1, count("POST /lv/my-dino/logout"));
                assertEquals(sessions - 1, server.getSessionCount());
            }
            MyDinoPreferences p = MyDinoPreferences.getInstance();
            assertFalse(p.getIsLoggedIn());
            // The profile fields are cleared to empty strings, and the app returns to offers.
            assertEquals("", p.getFirstName());
            assertEquals("", p.getLastName());
            assertEquals("", p.getClientCard());
            assertTrue(shown(main) instanceof OffersFragment);
        }
    }

    @Test
    public void logoutEndingWhileAwayOpensOffersOnReturn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle();
        main.openFragment(MainActivity.FRAGMENT_LOGIN);
        settle();
        login(main, "anna", "secret1");
        shadowOf((ListView) main.findViewById(R.id.navigation)).performItemClick(0);
        // Confirms the logout dialog without settling, so nothing after the tap has run yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tap starts the logout; its result is delivered after the user has left.
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop();
        // The logout finishes while the activity is stopped, so offers can only be opened once it
        // restarts and resumes.
        idle();
        assertFalse(MyDinoPreferences.getInstance().getIsLoggedIn());
        controller.restart().resume();
        idle();
        assertTrue(shown(main) instanceof OffersFragment);
    }

    /** Taps the drawer's header row and the dialog's positive button (log in or log out). */
    private static void drawerHeader(MainActivity main) throws Exception {
        // Position 0 is the header row; its dialog's positive button logs in or out depending on
        // the current state.
        shadowOf((ListView) main.findViewById(R.id.navigation)).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void login(MainActivity main, String username, String password) throws Exception {
        ((EditText) main.findViewById(R.id.username)).setText(username);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.login).performClick();
        settle();
    }

    /** Stops the stand-in and returns its port, so the test can start it again there. */
    private static int stopStandIn() {
        // The greedy pattern deletes everything up to the last colon, so a base URL ending in
        // ":8080" gives 8080.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        return port;
    }

    private static int count(String request) {
        // Counts exact matches of the full "METHOD path" string in the server's request list.
        return Collections.frequency(server.getRequests(), request);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The dark (1) and light (0) modules across the middle of the barcode bars. */
    private static String modules(MainActivity main) {
        ImageView image = main.findViewById(R.id.barcode_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The barcode is taken as 81 equal modules; integer division gives the module width. For
        // example, 243 px gives width 3, samples at x = 1, 4, 7 and so on, and the row y = 45.
        int width = bitmap.getWidth() / 81;
        StringBuilder sb = new StringBuilder();
        for (int m = 0; m < 81; m++) {
            sb.append(bitmap.getPixel(m * width + width / 2, width * 15) == Color.BLACK ? '1' : '0');
        }
        return sb.toString();
    }

    /** The EAN-8 modules of the digits with guards and seven-module quiet zones. */
    private static String ean8(String digits) {
        // Seven zeros of quiet zone, then the start guard.
        StringBuilder sb = new StringBuilder("0000000101");
        for (int i = 0; i < 8; i++) {
            // The digit's char value minus '0' indexes table L.
            String code = L[digits.charAt(i) - '0'];
            // The centre guard goes before the fifth digit, splitting left and right halves.
            if (i == 4) {
                sb.append("01010");
            }
            // The right half swaps 0 and 1 through a temporary 'x' so that no digit is changed
            // twice.
            sb.append(i < 4 ? code : code.replace('0', 'x').replace('1', '0').replace('x', '1'));
        }
        // End guard and quiet zone. In total 10 + 28 + 5 + 28 + 10 = 81 modules, the count
        // modules() samples.
        return sb.append("1010000000").toString();
    }
}
