/*
 * Shows a splash screen that asks for the app language on first run, and otherwise moves on to
 * MainActivity after three seconds or at the first touch. On first run, confirming a language
 * stores it, updates the app locale and starts a forced UpdateService run behind a progress
 * dialog; the update-completed broadcast then moves on to MainActivity. On later runs, a launch
 * intent carrying a message is stored as a Notification, reported as delivered in the background,
 * and MainActivity is opened with the notifications-screen action. Each move to MainActivity also
 * starts UpdateService with force set to false.
 */
package lv.calbedex.CalbeDex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Arrays;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Notification;
import lv.calbedex.CalbeDex.notifications.DinoMessagingService;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.updates.UpdateService;

public class SplashActivity extends Activity {

    private Handler mHandler;
    /**
     * Posted from onResume with a three-second delay and removed in onPause and goToMainActivity,
     * so the wait restarts on each resume.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            goToMainActivity();
        }
    };

    private ProgressDialog mProgressDialog;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private static int selectedLanguageId;
    /**
     * Read once in onCreate; it decides between the language dialog and the timer/touch path for
     * this instance's whole life.
     */
    private boolean mFirstRun;
    /**
     * The receiver is registered only on first run, once, and kept until onDestroy so that a
     * completion arriving while the screen is away is not missed. This flag keeps onResume from
     * registering it twice and onDestroy from unregistering one that was never registered, which
     * would throw.
     */
    private boolean isRegistered = false;
    /**
     * Intent action passed on to MainActivity; it is set only when a message from the extras has
     * been stored.
     */
    private String mAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mHandler = new Handler();
        mFirstRun = ApplicationPreferences.getInstance().getFirstRun();

        if (mFirstRun) {
            showLanguageDialog();
        } else {
            // Store a message passed in the intent extras and open the notifications screen
            if (getIntent().getExtras() != null) {
                Bundle b = getIntent().getExtras();
                String type = b.getString("type");
                String id = b.getString("id");
                // Only a type of "message" with both type and id present is handled. The id must
                // be a decimal integer, since Integer.valueOf throws NumberFormatException for
                // anything else.
                if (type != null && id != null) {
                    if (type.equals("message")) {
                        String date = b.getString("date");
                        String time = b.getString("time");
                        String title = b.getString("title");
                        String text = b.getString("text");

                        // The delivery report runs on a background thread, while the notification
                        // is inserted synchronously just below.
                        DeliveredTask task = new DeliveredTask((CalbeDex) getApplication(), type, id);
                        task.execute();

                        Notification notification = new Notification();
                        notification.setId(Integer.valueOf(id));
                        notification.setDate(date);
                        notification.setTime(time);
                        notification.setTitle(title);
                        notification.setText(text);
                        DatabaseHelper.getInstance(this).insertNotification(notification);

                        mAction = "lv.calbedex.CalbeDex.intent.action.OPEN_FRAGMENT_NOTIFICATIONS";
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A touch skips the wait only after first run; on first run the language dialog has to be
        // answered.
        if (!mFirstRun) {
            goToMainActivity();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!mFirstRun) {
            mHandler.postDelayed(mRunnable, 3000);
        }

        if (mFirstRun && !isRegistered) {
            registerReceiver(updateReceiver, new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED"));
            isRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegistered) {
            unregisterReceiver(updateReceiver);
            isRegistered = false;
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When the completion is sent as an ordered broadcast, this stops lower-priority
            // receivers from getting it.
            abortBroadcast();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            goToMainActivity();
        }
    };

    private void goToMainActivity() {

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }

        // After finish has run, isFinishing returns true, so a later touch, timer or broadcast
        // does not launch MainActivity a second time.
        if (!isFinishing()) {
            Intent i = new Intent(getApplicationContext(), UpdateService.class);
            i.putExtra("force", false);
            startService(i);

            Intent main = new Intent(this, MainActivity.class);
            if (mAction != null) {
                main.setAction(mAction);
            }
            startActivity(main);
            finish();
        }
    }

    private void updateData() {
        Intent i = new Intent(getApplicationContext(), UpdateService.class);
        i.putExtra("force", true);
        startService(i);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(getString(R.string.update_title));
        mProgressDialog.setMessage(getString(R.string.update_message));
        mProgressDialog.show();
    }

    private void showLanguageDialog() {
        final String[] items = getResources().getStringArray(R.array.languages_items);
        final String[] values = getResources().getStringArray(R.array.languages_values);

        // The dialog pre-checks the "lv" entry. If values lacks it, indexOf gives -1, no item
        // shows checked, and selectedLanguageId falls back to 0, so OK picks the first language.
        int defaultItem = Arrays.asList(values).indexOf("lv");
        selectedLanguageId = Math.max(defaultItem, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setTitle(R.string.choose_language);
        builder.setCancelable(false);
        builder.setSingleChoiceItems(items, defaultItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedLanguageId = which;
            }
        });
        builder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Holds the last radio position tapped, or the default set when the dialog opened.
                String language = values[selectedLanguageId];
                ApplicationPreferences.getInstance().setLanguage(language);
                ((CalbeDex) getApplication()).updateLocale(language);
                if (mFirstRun) {
                    updateData();
                } else {
                    goToMainActivity();
                }
            }
        });
        builder.show();
    }

    /**
     * Sends the delivery report for one message off the main thread; it returns no result and
     * touches no views.
     */
    class DeliveredTask extends AsyncTask<Void, Void, Void> {

        private CalbeDex mApp;
        private String mType;
        private String mId;

        DeliveredTask(CalbeDex app, String type, String id) {
            mApp = app;
            mType = type;
            mId = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Report the notification as delivered
            DinoMessagingService.sendNotificationDelivered(mApp, mType, mId);

            return null;
        }
    }
}
