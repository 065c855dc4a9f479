/*
 * Walks one start-up through the splash screen, the handoff to the main screen and image loading,
 * then records the result. Both screenshots are taken from the same decor view, and the closed one
 * comes first because opening the drawer changes that view. save draws a view at its laid-out
 * size, and print walks its tree depth first.
 */
package lv.calbedex.CalbeDex;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.activities.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine (not part of the test run): launches the launcher activity
 * against the API server stand-in, answers the first-run language dialog with its default, and
 * ends on the main screen, which it saves as target/app-start.png (and with the drawer open as
 * target/app-start-drawer.png) and prints.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through creation to visible, so any dialog it opens is
        // already showing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without an alert dialog, idleFor moves the paused main looper's clock on by three
        // seconds and runs every task that falls due in that span.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        settle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        settle();
        // Images load on the image loader's own threads.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = main.getWindow().getDecorView();
        save(screen, "target/app-start.png");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // One second of looper time lets the drawer finish opening before the second screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(screen, "target/app-start-drawer.png");
        print(screen);
    }

    private static void save(View view, String file) throws Exception {
        // At w360dp-h640dp and xhdpi's density of 2, a full-screen view measures 720 by 1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("| " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
