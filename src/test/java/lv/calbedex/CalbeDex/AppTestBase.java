package lv.calbedex.CalbeDex;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import apiserver.ApiServer;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.updates.UpdateService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API server stand-in, which serves a copy of
 * stubs/api/data that each test starts from. The app's own start (CalbeDex.onCreate) reads the
 * server's address from the calbedex.api.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;
    protected static Path data;

    @BeforeClass
    public static void startServer() throws IOException {
        data = Files.createTempDirectory("api-data");
        copyData();
        server = new ApiServer(data);
        server.start(0);
        System.setProperty("calbedex.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetApp() throws Exception {
        // The database singleton outlives the Application that Robolectric makes for each test.
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DatabaseHelper) instance.get(null)).close();
            instance.set(null, null);
        }
        copyData();
        // Background work runs on the calling thread; its results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void copyData() throws IOException {
        Path source = Paths.get("stubs/api/data");
        try (var files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    protected static CalbeDex app() {
        return (CalbeDex) RuntimeEnvironment.getApplication();
    }

    /** A forced sync with the server, as on the first run. */
    protected static void sync() throws Exception {
        runService(new Intent(app(), UpdateService.class).putExtra("force", true));
        settle();
    }

    /** The main screen as the launcher opens it, with the services it starts run. */
    protected static MainActivity openMain(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
    }

    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A drawer row's badge, "" while it is hidden. */
    protected static String badge(ListView drawer, int row) {
        TextView count = drawer.getChildAt(row).findViewById(R.id.item_text3);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /**
     * Runs the pending opening of a screen, whose load's result then waits on the main looper, and
     * pauses and resumes the activity before that result arrives.
     */
    protected static void pauseWhileLoading(ActivityController<MainActivity> controller) {
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.pause().resume();
        idle();
    }

    /** The rows of the shown screen's list or grid, with " loading" while its progress bar shows. */
    protected static String loaded(MainActivity main) {
        View view = shown(main).getView();
        AdapterView<?> list = view.findViewById(view.findViewById(R.id.list) != null ? R.id.list : R.id.grid);
        return list.getCount() + (view.findViewById(R.id.loading).getVisibility() == View.VISIBLE ? " loading" : "");
    }

    /**
     * Plays the host: runs each service the app started, then delivers what waits on the main
     * looper, until nothing is left.
     */
    protected static void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                idle();
                return;
            }
            runService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    protected static void runService(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(service, new ContextWrapper((Context) base.get(service)) {
            @Override
            public void sendOrderedBroadcast(Intent broadcast, String permission) {
                super.sendOrderedBroadcast(broadcast, permission);
                // Android hands ordered broadcasts to a receiver one at a time.
                shadowOf(Looper.getMainLooper()).idle();
            }
        });
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }
}
