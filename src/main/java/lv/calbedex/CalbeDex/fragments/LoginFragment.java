/*
 * Shows a login form and sends the entered credentials through a background task that first checks
 * the API's check endpoint, then posts a form-encoded login request. On success the task stores
 * the returned profile, card and history in MyDinoPreferences and opens the client card. onResume
 * also opens the client card when preferences already say logged in; otherwise it sets the title
 * and, outside development builds, sends an analytics screen view. The login button's click
 * handler creates and starts a LoginTask, and the password field's Done action triggers that same
 * click. onPause cancels a running task, so AsyncTask calls onCancelled, which closes the progress
 * dialog, instead of onPostExecute.
 */
package lv.calbedex.CalbeDex.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Date;
import java.util.zip.GZIPInputStream;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.preferences.MyDinoPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form screen. When the stored state already says logged in, it goes straight to the client
 * card, the same target used after a successful login.
 */
public class LoginFragment extends Fragment {
    /**
     * Set in onCreate by casting the host activity, so the fragment must be hosted by a
     * MainActivity or the cast throws ClassCastException; onResume uses it for navigation and the
     * title.
     */
    private MainActivity mMainActivity;

    /**
     * Holds only the most recently started task; onPause cancels that one and clears the
     * reference.
     */
    private LoginTask mLoginTask;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        mMainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so coming back to this screen while logged in moves straight on
        // to the client card.
        if (MyDinoPreferences.getInstance().getIsLoggedIn()) {
            mMainActivity.openFragment(MainActivity.FRAGMENT_CLIENT_CARD);
        } else {
            mMainActivity.updateTitle(getString(R.string.login_title));
            mMainActivity.updateTitle(getString(R.string.login_title));

            CalbeDex app = (CalbeDex) mMainActivity.getApplication();
            // Analytics hits are sent only when the app is not a development build.
            if (!app.getIsDevelopmentVersion()) {
                Tracker tracker = app.getTracker();
                tracker.setScreenName(getString(R.string.login_title));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mLoginTask != null) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        final EditText username = (EditText) rootView.findViewById(R.id.username);
        final EditText password = (EditText) rootView.findViewById(R.id.password);
        final Button login = (Button) rootView.findViewById(R.id.login);

        // Prefilled with the stored username, which onPostExecute writes after each successful
        // login.
        username.setText(MyDinoPreferences.getInstance().getUsername());

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action is consumed; any other action returns false, so
                // the system's default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field texts are read at click time. getContext() is the host activity, which
                // LoginTask casts to MainActivity.
                mLoginTask = new LoginTask(getContext(), username.getText().toString(), password.getText().toString());
                mLoginTask.execute();

                InputMethodManager input = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the progress dialog and any result dialog are not
                // covered.
                input.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        return rootView;
    }

    /**
     * Inner, non-static class, so onPostExecute can call the fragment's getString. doInBackground
     * returns the raw response body or null, and mIsNetworkAvailable and mResponseCode carry the
     * rest of the outcome to onPostExecute.
     */
    class LoginTask extends AsyncTask<Void, Void, String> {
        private static final String TAG = "LoginTask";

        private ProgressDialog mProgressDialog;
        private MainActivity mActivity;
        private Context mContext;
        private CalbeDex mApp;

        private String mUsername;
        private String mPassword;

        private int mResponseCode;
        /**
         * Starts true and is set false when there is no connectivity, when the check request fails
         * or when it returns anything other than 200. While it is false, onPostExecute shows the
         * network dialog and ignores the result.
         */
        private boolean mIsNetworkAvailable;

        LoginTask(Context context, String username, String password){
            mContext = context;
            mActivity = (MainActivity) context;
            mApp = (CalbeDex) mActivity.getApplication();

            mUsername = username;
            mPassword = password;

            mProgressDialog = new ProgressDialog(context);
            // Not cancelable, so the user cannot dismiss it while the request runs; only
            // onPostExecute or onCancelled closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(context.getString(R.string.login_message));

            mIsNetworkAvailable = true;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            mProgressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Two gates come before the login request: device connectivity first, then a plain GET
            // to the check endpoint that must answer 200.
            if (!mApp.isNetworkAvailable()) {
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
                // The path includes the current language, e.g. language "en" gives the API base
                // followed by "/en/my-dino/login".
                URL url = new URL(mApp.getApiUrl() + "/" + ApplicationPreferences.getInstance().getLanguage() + "/my-dino/login");
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                // Asks for a gzip-compressed response; the body is unwrapped further down only
                // when the Content-Encoding header actually says gzip.
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setUseCaches(false);
                connection.setDoOutput(true);

                // Chunk length 0 selects the default chunk size, so the body is streamed without a
                // precomputed Content-Length.
                connection.setChunkedStreamingMode(0);
                connection.connect();

                // Uri.Builder is used only to percent-encode the form fields; getEncodedQuery
                // yields "username=...&password=...&uuid=...", with for example a space in a value
                // encoded as %20.
                Uri.Builder uri_builder = new Uri.Builder();
                uri_builder.appendQueryParameter("username", mUsername);
                uri_builder.appendQueryParameter("password", mPassword);
                uri_builder.appendQueryParameter("uuid", ApplicationPreferences.getInstance().getUuid());
                String query = uri_builder.build().getEncodedQuery();

                OutputStream output = new BufferedOutputStream(connection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                writer.write(query);
                // Closing the writer flushes the body; the response code is read only after the
                // whole body has been sent.
                writer.close();
                output.close();
                mResponseCode = connection.getResponseCode();

                // The error stream is non-null when the server answered with an error status and
                // sent a body. Reading it first lets an error body be read like a success body, so
                // onPostExecute can pull the server's error message out of it.
                InputStream stream = connection.getErrorStream();
                if (stream == null) {
                    stream = connection.getInputStream();
                }

                StringBuilder string_builder = new StringBuilder();
                String encoding = connection.getContentEncoding();
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(stream);
                }

                // Lines are joined without separators, which keeps a JSON body intact; the reader
                // decodes with the platform's default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    string_builder.append(inputLine);
                }
                reader.close();
                connection.disconnect();

                return string_builder.toString();
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage());
            } finally {
                // Also covers the IOException path, where the connection is not disconnected
                // inside the try block.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only after an IOException. mIsNetworkAvailable stays true, so onPostExecute
            // shows the generic error message.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed first, so it is closed on every path, including the early return after a
            // successful login.
            mProgressDialog.dismiss();

            if (!mIsNetworkAvailable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.login_error);
                builder.setMessage(R.string.login_network_is_not_available);
                builder.setPositiveButton(R.string.login_close, null);
                builder.show();
            } else {
                // All keys read with getString are required. A missing one throws JSONException,
                // the login is undone and the code falls through to the error dialog. A body that
                // could not be read (null) goes to the error dialog too.
                if (mResponseCode == HttpURLConnection.HTTP_OK && result != null) {
                    try {
                        JSONObject json = new JSONObject(result);

                        MyDinoPreferences.getInstance().setSelector(json.getString("selector"));
                        MyDinoPreferences.getInstance().setToken(json.getString("token"));
                        MyDinoPreferences.getInstance().setIsLoggedIn(true);
                        MyDinoPreferences.getInstance().setUsername(mUsername);
                        MyDinoPreferences.getInstance().setFirstName(json.getString("first-name"));
                        MyDinoPreferences.getInstance().setLastName(json.getString("last-name"));
                        MyDinoPreferences.getInstance().setEmail(json.getString("email"));
                        MyDinoPreferences.getInstance().setPhone(json.getString("phone"));
                        MyDinoPreferences.getInstance().setImage(json.getString("image"));

                        // The client card is optional; without it the card, barcode and bonus are
                        // reset to empty strings and 0, so card values stored earlier are
                        // overwritten.
                        if(json.has("client-card")) {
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
                            // The history array is stored as its JSON text for later parsing.
                            MyDinoPreferences.getInstance().setHistory(json.getJSONArray("history").toString());
                        } else {
                            MyDinoPreferences.getInstance().setHistory("");
                        }

                        // Records the time of this fetch in milliseconds since the epoch.
                        MyDinoPreferences.getInstance().setUpdated(new Date().getTime());
                        MyDinoPreferences.getInstance().setSynced(true);

                        // Returning here skips the error handling below.
                        mActivity.openFragment(MainActivity.FRAGMENT_CLIENT_CARD);
                        return;
                    } catch (JSONException e) {
                        // Only the logged-in flag is reset; any fields written before the key that
                        // failed stay stored.
                        MyDinoPreferences.getInstance().setIsLoggedIn(false);
                        Log.e(TAG, e.getMessage());
                    }
                }

                if (mApp.getIsDevelopmentVersion()) {
                    Log.e(TAG, "Login: " + (result != null ? result : "(null)"));
                }

                // Expects an error body of the form {"error":{"message":"..."}}, whose message
                // text is shown as is. A 200 response that failed to parse, a body that is not
                // JSON, or one without that key falls back to the generic login_error_000 text.
                String message = null;
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        message = json.getJSONObject("error").getString("message");
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                if(message == null){
                    message = getString(R.string.login_error_000);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.login_error);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.login_close, null);
                builder.show();
            }
        }
    }
}
