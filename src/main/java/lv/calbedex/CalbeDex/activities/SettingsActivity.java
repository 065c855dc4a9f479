/*
 * Builds the settings screen as a list of SettingsItem rows (section headers, checkboxes and plain
 * rows) from ApplicationPreferences and the database, and handles taps by row type and key.
 * Checkbox taps are written straight back to preferences. Plain rows can start a forced
 * UpdateService run, show the UUID with a copy button, mark all content read in a background task,
 * or change the app language. A forced update shows a blocking progress dialog until the
 * update-completed broadcast arrives; the receiver then refreshes the last-update row and
 * dismisses the dialog. After a language change, both back and up return to MainActivity.
 */
package lv.calbedex.CalbeDex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.adapters.SettingsAdapter;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.SettingsItem;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.updates.UpdateService;

/**
 * Rows are found by their key string, both in onItemClick and through SettingsAdapter.getItemByKey
 * when text is refreshed, so every row that is later looked up must have its key set in
 * getSettingsItems.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Row keys matched by the switch in onItemClick and passed to getItemByKey; the values only
     * need to differ from one another.
     */
    public static final String SETTINGS_KEY_LAST_UPDATE_TIME = "last_update_time";
    public static final String SETTINGS_KEY_NOTIFICATIONS = "notifications";
    public static final String SETTINGS_KEY_UPDATES = "updates";
    public static final String SETTINGS_KEY_MARK_AS_READ = "mark_as_read";
    public static final String SETTINGS_KEY_UUID = "uuid";
    public static final String SETTINGS_KEY_VERSION = "version";
    public static final String SETTINGS_KEY_LANGUAGE = "language";

    private CalbeDex mApp;
    private ListView mListView;
    private SettingsAdapter mSettingsAdapter;
    /**
     * Radio position chosen in the open language dialog. The list listener updates it on each tap,
     * and the OK listener compares it with the position that was checked when the dialog opened.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static int selectedLanguageId;
    /**
     * Set by languageChanged; makes back navigation reopen MainActivity instead of just closing
     * this screen.
     */
    private boolean languageChanged;
    /**
     * Non-null only while a forced update started from this screen is running; updateReceiver
     * dismisses the dialog and clears this field.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mApp = (CalbeDex) getApplication();

        mListView = (ListView) findViewById(R.id.settings);

        // The item list is built only once. Later changes edit those same SettingsItem objects and
        // call notifyDataSetChanged rather than rebuilding the list.
        mSettingsAdapter = new SettingsAdapter(this, getSettingsItems());
        mListView.setAdapter(mSettingsAdapter);
        mListView.setOnItemClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        languageChanged = false;

        // Kept until onDestroy, so a completion that arrives while this screen is away still
        // dismisses the progress dialog.
        registerReceiver(updateReceiver, new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED"));
    }

    @Override
    protected void onResume() {

        super.onResume();
        setTitle(R.string.action_settings);

        // Screen views go to the analytics tracker only in non-development builds, and each resume
        // counts as one view.
        if (!mApp.getIsDevelopmentVersion()) {
            Tracker tracker = mApp.getTracker();
            tracker.setScreenName(getString(R.string.action_settings));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two must stay symmetric.
        unregisterReceiver(updateReceiver);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When the completion is sent as an ordered broadcast, this stops it from reaching
            // lower-priority receivers.
            abortBroadcast();


            // A stored time of 0 means no update has finished yet. Any other value is taken as
            // epoch milliseconds and shown as day.month.year hours:minutes:seconds in the current
            // locale, the same way getSettingsItems shows it.
            long last_update_time = ApplicationPreferences.getInstance().getLastUpdateTime();
            SettingsItem item = mSettingsAdapter.getItemByKey(SETTINGS_KEY_LAST_UPDATE_TIME);

            if (last_update_time == 0) {
                item.setDescription(getString(R.string.settings_never));
            } else {
                Locale locale;
                // From Android N the configuration holds a locale list whose first entry is the
                // primary locale; older versions expose only the single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = getResources().getConfiguration().getLocales().get(0);
                } else {
                    //noinspection deprecation
                    locale = getResources().getConfiguration().locale;

                }
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", locale);
                item.setDescription(sdf.format(new Date(last_update_time)));
            }
            // The adapter holds this same item object, but the row keeps showing its old text
            // until the list is told to rebind.
            mSettingsAdapter.notifyDataSetChanged();

            // Null when no forced update was started here. Clearing the field lets a later forced
            // update create a fresh dialog.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position counts header rows as well. The returned object is the one the adapter
        // holds, so changes made to it show up after notifyDataSetChanged.
        final SettingsItem item = (SettingsItem) mListView.getItemAtPosition(position);

        final String key = item.getKey();

        // Dispatches on the view type set in getSettingsItems. Header rows (type 0) fall to
        // default and do nothing.
        switch (item.getViewType()) {
            // checkbox item
            case 1:
                // The checkbox in the tapped row's view is toggled first, then its state is copied
                // into the model so a rebound row shows the same state. Only the updates and
                // notifications keys are written to preferences.
                CheckBox cb = (CheckBox) view.findViewById(R.id.cb_checked);
                cb.toggle();
                item.setChecked(cb.isChecked());
                mSettingsAdapter.notifyDataSetChanged();
                if (key.equals(SETTINGS_KEY_UPDATES)) {
                    ApplicationPreferences.getInstance().setUpdates(cb.isChecked());
                } else if (key.equals(SETTINGS_KEY_NOTIFICATIONS)) {
                    ApplicationPreferences.getInstance().setNotifications(cb.isChecked());
                }
                break;
            case 2:
                switch (key) {
                    // Starts UpdateService with force set to true and blocks input with a
                    // non-cancelable progress dialog; only updateReceiver dismisses it, when the
                    // completion broadcast arrives.
                    case SETTINGS_KEY_LAST_UPDATE_TIME:
                        Intent i = new Intent(this, UpdateService.class);
                        i.putExtra("force", true);
                        startService(i);
                        mProgressDialog = new ProgressDialog(this);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setTitle(getString(R.string.update_title));
                        mProgressDialog.setMessage(getString(R.string.update_message));
                        mProgressDialog.show();
                        break;
                    case SETTINGS_KEY_UUID:
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.settings_uuid);
                        // The UUID is read from preferences again, both for the message and at
                        // copy time.
                        builder.setMessage(ApplicationPreferences.getInstance().getUuid());
                        builder.setPositiveButton(R.string.settings_copy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // From Honeycomb the content clipboard takes a labelled ClipData;
                                // before that, only the text clipboard with setText is available.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("uuid", ApplicationPreferences.getInstance().getUuid());
                                    clipboard.setPrimaryClip(clip);
                                } else {
                                    //noinspection deprecation
                                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(ApplicationPreferences.getInstance().getUuid());
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.settings_cancel, null);

                        builder.show();
                        break;
                    case SETTINGS_KEY_MARK_AS_READ:
                        // A new task is created for each tap because an AsyncTask instance can be
                        // executed only once.
                        MarkAllAsReadTask task = new MarkAllAsReadTask(this);
                        task.execute();
                        break;
                    case SETTINGS_KEY_LANGUAGE:
                        // items holds display names and values holds the stored language codes,
                        // paired by position. The stored code's index in values picks the radio
                        // button to pre-check. For example, if the stored code is values[1], item
                        // 1 is checked and its label is items[1].
                        final String[] items = getResources().getStringArray(R.array.languages_items);
                        final String[] values = getResources().getStringArray(R.array.languages_values);

                        String lang = ApplicationPreferences.getInstance().getLanguage();

                        // indexOf gives -1 when the stored code is not in values. No item then
                        // starts checked, and pressing OK without picking one changes nothing,
                        // because both positions stay -1.
                        final int checkedItem = Arrays.asList(values).indexOf(lang);
                        selectedLanguageId = checkedItem;

                        AlertDialog.Builder languageBuilder = new AlertDialog.Builder(this);
                        languageBuilder.setTitle(R.string.settings_language_choose);
                        languageBuilder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedLanguageId = which;
                            }
                        });
                        languageBuilder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("ConstantConditions")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the language that was already checked skips all work.
                                // Otherwise the row text, the stored code and the app locale are
                                // changed before languageChanged refreshes the rest of the screen.
                                if (checkedItem != selectedLanguageId) {
                                    item.setDescription(items[selectedLanguageId]);
                                    String language = values[selectedLanguageId];
                                    ApplicationPreferences.getInstance().setLanguage(language);
                                    mApp.updateLocale(language);
                                    languageChanged();
                                }
                            }
                        });
                        languageBuilder.setNegativeButton(R.string.settings_cancel, null);
                        languageBuilder.show();
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing MainActivity in the task,
     * this screen included, instead of stacking a new MainActivity on top.
     */
    private void returnToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action-bar up arrow enabled in onCreate.
            case android.R.id.home:
                returnToMainActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // After a language change, MainActivity is reopened through returnToMainActivity rather
        // than simply resumed from behind this screen.
        if (languageChanged) {
            returnToMainActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets the back-navigation flag, then re-reads every text that was copied into an item as a
     * string when the list was built, plus the action bar title, so they follow the language just
     * chosen. It then starts the same forced update, behind the same blocking dialog, as the
     * last-update row.
     */
    private void languageChanged() {

        languageChanged = true;

        // A stored timestamp is reformatted by updateReceiver once the forced update started below
        // finishes, so only the never label is reset here.
        if (ApplicationPreferences.getInstance().getLastUpdateTime() == 0) {
            mSettingsAdapter.getItemByKey(SETTINGS_KEY_LAST_UPDATE_TIME).setDescription(getString(R.string.settings_never));
        }

        mSettingsAdapter.getItemByKey(SETTINGS_KEY_NOTIFICATIONS).setEnabledText(getString(R.string.settings_notifications_enabled));
        mSettingsAdapter.getItemByKey(SETTINGS_KEY_NOTIFICATIONS).setDisabledText(getString(R.string.settings_notifications_disabled));

        mSettingsAdapter.getItemByKey(SETTINGS_KEY_UPDATES).setEnabledText(getString(R.string.settings_updates_enabled));
        mSettingsAdapter.getItemByKey(SETTINGS_KEY_UPDATES).setDisabledText(getString(R.string.settings_updates_disabled));

        // The text is the localized prefix, a space and the current unseen count; for example,
        // with three unseen items it is the prefix followed by " 3".
        String description = getString(R.string.settings_new_content) + " " + DatabaseHelper.getInstance(this).getUnseenCount();
        mSettingsAdapter.getItemByKey(SETTINGS_KEY_MARK_AS_READ).setDescription(description);

        ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
        }
        mSettingsAdapter.notifyDataSetChanged();

        // The service intent uses the application context, while the progress dialog needs this
        // activity as its window context.
        Intent i = new Intent(getApplicationContext(), UpdateService.class);
        i.putExtra("force", true);
        startService(i);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(getString(R.string.update_title));
        mProgressDialog.setMessage(getString(R.string.update_message));
        mProgressDialog.show();
    }

    /**
     * Builds the rows in display order: language, notifications, updates with the last-update
     * time, content with mark-as-read, and about with UUID and version. Titles are passed as
     * resource ids, but descriptions and checkbox texts are resolved to strings here, which is why
     * languageChanged has to set those again.
     */
    private List<SettingsItem> getSettingsItems() {

        List<SettingsItem> items = new ArrayList<>();

        // View types: 0 = section header, 1 = checkbox item, 2 = plain item
        SettingsItem header0 = new SettingsItem(0);
        header0.setTitle(R.string.settings_language);
        items.add(header0);

        SettingsItem item0 = new SettingsItem(2);
        item0.setTitle(R.string.settings_language_choose);

        String lang = ApplicationPreferences.getInstance().getLanguage();
        String[] languages_items = getResources().getStringArray(R.array.languages_items);
        String[] languages_values = getResources().getStringArray(R.array.languages_values);

        // The stored language code is expected to be one of languages_values; its position picks
        // the matching display name from languages_items.
        item0.setDescription(languages_items[Arrays.asList(languages_values).indexOf(lang)]);
        item0.setKey(SETTINGS_KEY_LANGUAGE);
        items.add(item0);

        SettingsItem header1 = new SettingsItem(0);
        header1.setTitle(R.string.settings_notifications);
        items.add(header1);

        SettingsItem item1 = new SettingsItem(1);
        item1.setTitle(R.string.settings_notifications_allow);
        item1.setEnabledText(getString(R.string.settings_notifications_enabled));
        item1.setDisabledText(getString(R.string.settings_notifications_disabled));
        item1.setKey(SETTINGS_KEY_NOTIFICATIONS);
        item1.setChecked(ApplicationPreferences.getInstance().getNotifications());
        items.add(item1);

        SettingsItem header2 = new SettingsItem(0);
        header2.setTitle(R.string.settings_updates);
        items.add(header2);

        SettingsItem item2 = new SettingsItem(1);
        item2.setTitle(R.string.settings_updates_allow);
        item2.setEnabledText(getString(R.string.settings_updates_enabled));
        item2.setDisabledText(getString(R.string.settings_updates_disabled));
        item2.setKey(SETTINGS_KEY_UPDATES);
        item2.setChecked(ApplicationPreferences.getInstance().getUpdates());
        items.add(item2);

        SettingsItem item3 = new SettingsItem(2);
        item3.setTitle(R.string.settings_updates_last);
        long last_update_time = ApplicationPreferences.getInstance().getLastUpdateTime();
        String description;
        if (last_update_time == 0) {
            description = getString(R.string.settings_never);
        } else {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = getResources().getConfiguration().locale;

            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", locale);
            description = sdf.format(new Date(last_update_time));
        }
        item3.setDescription(description);
        item3.setKey(SETTINGS_KEY_LAST_UPDATE_TIME);
        items.add(item3);

        SettingsItem header3 = new SettingsItem(0);
        header3.setTitle(R.string.settings_content);
        items.add(header3);

        SettingsItem item4 = new SettingsItem(2);
        item4.setTitle(R.string.settings_mark_as_read);
        item4.setDescription(getString(R.string.settings_new_content) + " " + DatabaseHelper.getInstance(this).getUnseenCount());
        item4.setKey(SETTINGS_KEY_MARK_AS_READ);
        items.add(item4);

        SettingsItem header4 = new SettingsItem(0);
        header4.setTitle(R.string.settings_about);
        items.add(header4);

        // A null UUID shows "-" and leaves the row disabled. The version row is always disabled,
        // and onItemClick has no case for its key.
        String uuid = ApplicationPreferences.getInstance().getUuid();
        String versionName = getAppVersion();

        SettingsItem item5 = new SettingsItem(2);
        item5.setTitle(R.string.settings_uuid);
        item5.setDescription(uuid != null ? uuid : "-");
        item5.setEnabled(uuid != null);
        item5.setKey(SETTINGS_KEY_UUID);
        items.add(item5);

        SettingsItem item6 = new SettingsItem(2);
        item6.setTitle(R.string.settings_app_version);
        item6.setDescription(versionName);
        item6.setEnabled(false);
        item6.setKey(SETTINGS_KEY_VERSION);
        items.add(item6);


        return items;
    }

    /**
     * Falls back to "(unknown)" when the package lookup throws NameNotFoundException.
     */
    private String getAppVersion() {
        String versionName = "(unknown)";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    /**
     * Marks all content read off the main thread behind a non-cancelable dialog, then writes the
     * new unseen count into the mark-as-read row. As an inner class it uses the activity's adapter
     * and getString directly.
     */
    class MarkAllAsReadTask extends AsyncTask<Void, Void, Integer> {

        private Context mContext;
        private ProgressDialog mDialog;

        MarkAllAsReadTask(Context context) {
            mContext = context;
            mDialog = new ProgressDialog(context);
            mDialog.setCancelable(false);
            mDialog.setTitle(context.getString(R.string.update_title));
            mDialog.setMessage(context.getString(R.string.please_wait));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // The count is read back from the database after the update, so the row shows whatever
            // is still unseen.
            DatabaseHelper.getInstance(mContext).markAllAsRead();
            return DatabaseHelper.getInstance(mContext).getUnseenCount();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the adapter and row text can be changed
            // here.
            String description = getString(R.string.settings_new_content) + " " + result;
            mSettingsAdapter.getItemByKey(SETTINGS_KEY_MARK_AS_READ).setDescription(description);
            mSettingsAdapter.notifyDataSetChanged();

            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }
}
