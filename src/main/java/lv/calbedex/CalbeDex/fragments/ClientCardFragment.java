/*
 * Shows the logged-in user's client card: its number, bonus, last update time, a barcode image and
 * a bonus history list, all read from MyDinoPreferences by updateLayout. The fragment is retained.
 * onResume sends users who are not logged in to the login fragment, and otherwise starts an
 * UpdateTask when the stored data is a day old. UpdateTask checks connectivity and the API's
 * /check endpoint, then POSTs selector, token and uuid to the update endpoint, stores the returned
 * fields and redraws. A non-200 or unreadable answer logs the user out and swaps in LoginFragment.
 * mUpdateTask and mShowUpdateButton are shared by the menu, the lifecycle callbacks and the task.
 */
package lv.calbedex.CalbeDex.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.helpers.EAN8Helper;
import lv.calbedex.CalbeDex.helpers.HtmlCompat;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.preferences.MyDinoPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientCardFragment extends Fragment {

    private static final String TAG = "ClientCardFragment";

    private CalbeDex mApp;
    private MainActivity mActivity;
    private MenuItem mUpdateItem;
    private ProgressBar mLoading;
    private LinearLayout mLinearLayout;
    private ScrollView mScrollView;
    private TextView mCardNumber;
    private TextView mBonus;
    private TextView mLastUpdated;
    private ImageView mBarcodeImage;
    private TextView mEmptyView;
    private LinearLayout mHistoryLayout;

    /**
     * The refresh in progress, or null. onPause, onDestroy and every exit of onPostExecute set it
     * back to null.
     */
    private UpdateTask mUpdateTask;
    /**
     * False from onPreExecute until onPostExecute. While it is false, the refresh menu item stays
     * hidden and onResume starts a new refresh.
     */
    private boolean mShowUpdateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps mUpdateTask and mShowUpdateButton across configuration changes. Because
        // onCreate runs only once, mActivity is fetched again in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mActivity = (MainActivity) getActivity();
        mApp = (CalbeDex) mActivity.getApplication();
        // True at first, so the refresh item shows until a task starts.
        mShowUpdateButton = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUpdateTask != null) {
            // cancel(true) interrupts the background work. A cancelled AsyncTask never runs
            // onPostExecute, so the resets done there do not happen.
            mUpdateTask.cancel(true);
            mUpdateTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A logged-out user is redirected before any title, analytics or network work.
        if (!MyDinoPreferences.getInstance().getIsLoggedIn()) {
            mActivity.openFragment(MainActivity.FRAGMENT_LOGIN);
        } else {
            mActivity.updateTitle(getString(R.string.navigation_client_card));
            // Analytics screen views are sent only outside development builds.
            if (!mApp.getIsDevelopmentVersion()) {
                Tracker tracker = mApp.getTracker();
                tracker.setScreenName(getString(R.string.navigation_client_card));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            // Refresh automatically when the stored data is at least one day old, or again when a
            // pause cancelled a refresh (mShowUpdateButton stays false until one ends)
            long updated = MyDinoPreferences.getInstance().getUpdated();
            // Example: stored at 10:00 one day and checked at 10:01 the next, the difference is
            // 86,460,000 ms, which is at least DAY_IN_MILLIS (86,400,000), so a refresh starts.
            long now = new Date().getTime();
            // A stored time of 0 always passes this check. A stored time later than now gives a
            // negative difference and never passes.
            if (now - updated >= DateUtils.DAY_IN_MILLIS || !mShowUpdateButton) {
                mUpdateTask = new UpdateTask();
                mUpdateTask.execute();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mUpdateTask != null) {
            // Cancelling here leaves mShowUpdateButton false, because onPostExecute never runs.
            // That is what makes the next onResume start the refresh again.
            mUpdateTask.cancel(true);
            mUpdateTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.client_card, menu);
        // Kept so the task can change its visibility later. It stays null until the menu exists,
        // and updateItemVisibility checks for that.
        mUpdateItem = menu.findItem(R.id.action_update);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu is prepared, so both drawer state and a
        // running refresh are respected.
        updateItemVisibility();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_update:
                // Hidden at once. It becomes visible again only through updateItemVisibility after
                // onPostExecute.
                mUpdateItem.setVisible(false);
                // A repeated tap while a task is held starts nothing.
                if (mUpdateTask == null) {
                    mUpdateTask = new UpdateTask();
                    mUpdateTask.execute();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_client_card, container, false);
        // The retained instance outlives its activity; each new view belongs to the current one.
        mActivity = (MainActivity) getActivity();

        mScrollView = rootView.findViewById(R.id.client_card_scroll_view);
        mLinearLayout = rootView.findViewById(R.id.client_card_no_card);
        mLoading = rootView.findViewById(R.id.client_card_loading);

        mCardNumber = rootView.findViewById(R.id.client_card_number);
        mBonus = rootView.findViewById(R.id.client_card_bonus);
        mLastUpdated = rootView.findViewById(R.id.client_card_updated);
        mBarcodeImage = rootView.findViewById(R.id.barcode_image);

        mEmptyView = rootView.findViewById(R.id.history_empty);
        mHistoryLayout = rootView.findViewById(R.id.client_card_history);

        // Fills the views from stored data right away. A task started afterwards in onResume
        // replaces this with the spinner in its onPreExecute.
        updateLayout();

        Button open_link = rootView.findViewById(R.id.client_card_open_link);
        open_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Produces "<api url>/<language>/open", which is opened in a browser through
                // ACTION_VIEW.
                String web = ((CalbeDex) mActivity.getApplication()).getApiUrl();
                web += "/" + ApplicationPreferences.getInstance().getLanguage();
                web += "/open";

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                getContext().startActivity(browserIntent);
            }
        });

        return rootView;
    }

    private void updateItemVisibility() {
        if (mUpdateItem != null) {
            // Shown only when the drawer is closed and no refresh is running.
            mUpdateItem.setVisible(!mActivity.getIsDrawerOpen() && mShowUpdateButton);
        }
    }

    private void updateLayout() {
        String client_card = MyDinoPreferences.getInstance().getClientCard();
        // An empty stored card number shows the no-card layout and leaves the card views
        // untouched.
        if (client_card.isEmpty()) {
            mScrollView.setVisibility(View.GONE);
            mLinearLayout.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
        } else {
            mScrollView.setVisibility(View.VISIBLE);
            mLinearLayout.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);

            String card_number = MyDinoPreferences.getInstance().getClientCard();
            mCardNumber.setText(card_number);

            int bonus = MyDinoPreferences.getInstance().getBonus();
            mBonus.setText(HtmlCompat.fromHtml("<b>" + Integer.toString(bonus) + "</b>"));

            long updated = MyDinoPreferences.getInstance().getUpdated();
            String updated_prefix = getString(R.string.client_card_updated);
            Locale locale;
            // Configuration.getLocales exists from API 24 (N). Older versions read the deprecated
            // single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = getResources().getConfiguration().locale;
            }
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", locale);
            // The time is formatted with the current configuration locale, in the device's default
            // time zone.
            mLastUpdated.setText(HtmlCompat.fromHtml(updated_prefix + "<br /><b>" + format.format(new Date(updated)) + "</b>"));

            String barcode = MyDinoPreferences.getInstance().getBarcode();
            EAN8Helper barcodeHelper = new EAN8Helper(getContext(), barcode, 2.3f);
            mBarcodeImage.setImageBitmap(barcodeHelper.getBarcode());

            String history = MyDinoPreferences.getInstance().getHistory();
            if (!history.isEmpty()) {
                mEmptyView.setVisibility(View.GONE);
                mHistoryLayout.setVisibility(View.VISIBLE);
                // Clears rows from an earlier call, so repeated updateLayout calls do not
                // duplicate the list.
                mHistoryLayout.removeAllViews();

                try {
                    JSONArray array = new JSONArray(history);
                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        View view = inflater.inflate(R.layout.history_item, mHistoryLayout, false);
                        // Rows 0, 2, 4 and so on get a fixed background color. Odd rows keep the
                        // layout's own background.
                        if (i % 2 == 0) {
                            view.setBackgroundColor(Color.parseColor("#62d475"));
                        }

                        // The history_item layout is expected to hold the date TextView as child 0
                        // and the bonus TextView as child 1.
                        TextView dateView = (TextView) ((ViewGroup) view).getChildAt(0);
                        String date = json.getString("date") + ":";
                        dateView.setText(date);

                        TextView bonusView = (TextView) ((ViewGroup) view).getChildAt(1);
                        int bonusValue = json.getInt("bonus");
                        // The sign is written separately from the magnitude. Bonus 5 shows "+5%",
                        // -3 shows "-3%", and 0 takes the else branch and shows "-0%".
                        bonusView.setText(HtmlCompat.fromHtml((bonusValue > 0 ? "+" : "-") + "<b>" + (bonusValue > 0 ? bonusValue : (bonusValue * -1)) + "</b>%"));

                        mHistoryLayout.addView(view);
                    }
                } catch (JSONException e) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mHistoryLayout.setVisibility(View.GONE);
                }
                mHistoryLayout.invalidate();
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mHistoryLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An inner class, so its main-thread callbacks read and write the fragment's fields and views
     * directly.
     */
    private class UpdateTask extends AsyncTask<Void, Void, String> {

        private boolean mIsNetworkAvailable;
        /**
         * Set in doInBackground and read in onPostExecute to choose between storing the data and
         * logging out.
         */
        private int mResponseCode;

        public UpdateTask() {
            super();
            mIsNetworkAvailable = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cleared before any work, so a pause that cancels this task makes onResume start a
            // new one.
            mShowUpdateButton = false;

            mScrollView.setVisibility(View.GONE);
            mLinearLayout.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // There are two gates before the update request: device connectivity, then a 200
            // answer from /check. Failing either is a plain failure, not a logout.
            if (!((CalbeDex) mActivity.getApplication()).isNetworkAvailable()) {
                mIsNetworkAvailable = false;
                return null;
            } else {
                try {
                    URL url = new URL(mApp.getApiUrl() + "/check");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    int responseCode = connection.getResponseCode();
                    connection.disconnect();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        mIsNetworkAvailable = false;
                        return null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "" + e.getMessage());
                    mIsNetworkAvailable = false;
                    return null;
                }
            }

            HttpURLConnection connection = null;
            try {
                URL url = new URL(mApp.getApiUrl() + "/" + ApplicationPreferences.getInstance().getLanguage() + "/my-dino/update");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a known length.
                connection.setChunkedStreamingMode(0);
                connection.connect();

                Uri.Builder uri_builder = new Uri.Builder();
                uri_builder.appendQueryParameter("selector", MyDinoPreferences.getInstance().getSelector());
                uri_builder.appendQueryParameter("token", MyDinoPreferences.getInstance().getToken());
                uri_builder.appendQueryParameter("uuid", ApplicationPreferences.getInstance().getUuid());
                // Builds the form body "selector=...&token=...&uuid=..." with values URL-encoded,
                // matching the Content-Type set above.
                String query = uri_builder.build().getEncodedQuery();

                OutputStream output = new BufferedOutputStream(connection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                writer.write(query);
                writer.close();
                output.close();

                mResponseCode = connection.getResponseCode();
                // The error stream is non-null when the status is an error, so error bodies are
                // read too. Otherwise the normal input stream is used.
                InputStream stream = connection.getErrorStream();
                if (stream == null) {
                    stream = connection.getInputStream();
                }

                BufferedReader reader;
                StringBuilder string_builder = new StringBuilder();

                String encoding = connection.getContentEncoding();
                // The response is decompressed only when the server reports gzip encoding.
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(stream);
                }
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while ((line = reader.readLine()) != null) string_builder.append(line);
                reader.close();

                // The server has replaced the token now. It is kept at once, so a pause that
                // cancels this task before onPostExecute does not leave the old, rejected one.
                if (mResponseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        MyDinoPreferences.getInstance().setToken(new JSONObject(string_builder.toString()).getString("token"));
                    } catch (JSONException e) {
                        // onPostExecute treats an unreadable answer as a rejection.
                    }
                }

                connection.disconnect();
                // The body is returned for any status code. onPostExecute decides by
                // mResponseCode.
                return string_builder.toString();
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Reached only after an IOException. onPostExecute treats null like no network.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // No network or a failed connection leaves stored data and the login untouched. It
            // only restores the button and redraws from the stored data.
            if (!mIsNetworkAvailable || result == null) {
                mUpdateTask = null;
                mShowUpdateButton = true;
                updateItemVisibility();
                updateLayout();
                return;
            }

            // Only a 200 status whose JSON has every required key is stored (its token already
            // is). getString throws on a missing key, which falls through to the logout below.
            // Keys written before the missing one keep their new values.
            if (mResponseCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject json = new JSONObject(result);

                    MyDinoPreferences.getInstance().setToken(json.getString("token"));
                    MyDinoPreferences.getInstance().setFirstName(json.getString("first-name"));
                    MyDinoPreferences.getInstance().setLastName(json.getString("last-name"));
                    MyDinoPreferences.getInstance().setEmail(json.getString("email"));
                    MyDinoPreferences.getInstance().setPhone(json.getString("phone"));
                    MyDinoPreferences.getInstance().setImage(json.getString("image"));

                    // Without "client-card" the stored card is cleared, so updateLayout shows the
                    // no-card view.
                    if (json.has("client-card")) {
                        JSONObject cd = json.getJSONObject("client-card");
                        MyDinoPreferences.getInstance().setClientCard(cd.getString("client-card"));
                        MyDinoPreferences.getInstance().setBarcode(cd.getString("barcode"));
                        MyDinoPreferences.getInstance().setBonus(cd.getInt("bonus"));
                    } else {
                        MyDinoPreferences.getInstance().setClientCard("");
                        MyDinoPreferences.getInstance().setBarcode("");
                        MyDinoPreferences.getInstance().setBonus(0);
                    }
                    if (json.has("history")) {
                        // History is stored as JSON text, which updateLayout parses back into
                        // rows.
                        MyDinoPreferences.getInstance().setHistory(json.getJSONArray("history").toString());
                    } else {
                        MyDinoPreferences.getInstance().setHistory("");
                    }

                    // The new timestamp restarts the one-day window that onResume checks.
                    MyDinoPreferences.getInstance().setUpdated(new Date().getTime());
                    MyDinoPreferences.getInstance().setSynced(true);
                    mUpdateTask = null;
                    mShowUpdateButton = true;
                    updateItemVisibility();
                    updateLayout();
                    return;
                } catch (JSONException e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }

            if (mApp.getIsDevelopmentVersion()) {
                Log.e(TAG, "Update: " + result);
            }

            // Reached on a non-200 status or on JSON that lacks a required key.
            MyDinoPreferences.getInstance().setIsLoggedIn(false);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginFragment()).commit();

            mUpdateTask = null;
            mShowUpdateButton = true;
            updateItemVisibility();
            // Still runs after the replace. The views belong to this retained instance, so they
            // can still be updated.
            updateLayout();
        }
    }
}
