/*
 * Keeps app-wide settings in a private SharedPreferences file and mirrors the device's settings to
 * the backend. Most setters store their value, clear a "synced" flag and call sync. Once a uuid is
 * stored, sync starts a background PUT with the messaging token, language, notification and update
 * switches and the app version. On success the flag is set and MyDinoPreferences.sync runs next,
 * so account data is pushed only after the device record exists. init must run with the CalbeDex
 * application before any accessor, since each one reads the preferences opened there.
 */
package lv.calbedex.CalbeDex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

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
import java.util.zip.GZIPInputStream;

import lv.calbedex.CalbeDex.CalbeDex;

public class ApplicationPreferences {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile ApplicationPreferences sInstance = null;
    /**
     * Holds only the newest sync task so a later sync can cancel it.
     */
    private ApplicationSyncTask mSyncTask = null;
    private SharedPreferences mApplication;
    private CalbeDex mApp;

    private ApplicationPreferences() {}
    public static ApplicationPreferences getInstance() {
        // Two checks: the outer one skips locking once the instance exists, and the inner one
        // stops two threads that both saw null from each creating an instance.
        if(sInstance == null) {
            synchronized(ApplicationPreferences.class) {
                if(sInstance == null) {
                    sInstance = new ApplicationPreferences();
                }
            }
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        // The context must be the CalbeDex application object, or this cast fails. It is also kept
        // for network checks and the API url.
        mApp = (CalbeDex) context;
        // The MyDino data lives in a different file, so the "synced" key here is independent of
        // the one in MyDinoPreferences.
        mApplication = context.getSharedPreferences("lv.calbedex.CalbeDex.Application", Context.MODE_PRIVATE);
    }

    public int getVersionCode() {
        // Returns 0 until a version code has been stored.
        return mApplication.getInt("version-code", 0);
    }
    public void setVersionCode(int versionCode) {
        mApplication.edit().putInt("version-code", versionCode).apply();
        // apply updates the in-memory values at once, so the sync call below already sees the new
        // value and the cleared flag.
        mApplication.edit().putBoolean("synced", false).apply();
        // Without a stored uuid nothing is sent yet; the change waits, marked unsynced, until the
        // uuid arrives.
        sync();
    }

    public String getUuid() {
        return mApplication.getString("uuid", null);
    }
    public void setUuid(String uuid) {
        // Storing the uuid is what first makes sync possible. It is also the path segment of the
        // PUT.
        mApplication.edit().putString("uuid", uuid).apply();
        mApplication.edit().putBoolean("synced", false).apply();
        sync();
    }

    public String getLanguage() {
        // Falls back to "lv" when no language has been chosen.
        return mApplication.getString("language", "lv");
    }
    public void setLanguage(String language) {
        mApplication.edit().putString("language", language).apply();
        mApplication.edit().putBoolean("synced", false).apply();
        sync();
    }

    public boolean getUpdates() {
        return mApplication.getBoolean("updates", true);
    }
    public void setUpdates(boolean updates) {
        mApplication.edit().putBoolean("updates", updates).apply();
        mApplication.edit().putBoolean("synced", false).apply();
        sync();
    }

    public long getLastUpdateTime() {
        return mApplication.getLong("last-update-time", 0);
    }
    public void setLastUpdateTime(long time) {
        // Unlike most setters, this neither clears "synced" nor syncs, since the value is not part
        // of the upload.
        mApplication.edit().putLong("last-update-time", time).apply();
    }

    public boolean getFirstRun() {
        // First run lasts until a language is explicitly stored. The "lv" default returned by
        // getLanguage does not end it.
        return (mApplication.contains("language")) ? false : true;
    }

    public boolean getNotifications() {
        return mApplication.getBoolean("notifications", true);
    }
    public void setNotifications(boolean notifications) {
        mApplication.edit().putBoolean("notifications", notifications).apply();
        mApplication.edit().putBoolean("synced", false).apply();
        sync();
    }

    /**
     * Private because only the sync task reads it. It is null until setToken runs.
     */
    private String getToken() {
        return mApplication.getString("token", null);
    }
    public void setToken(String token) {
        // DinoInstanceIdService calls this on each token refresh, so a new token is pushed at once
        // when a uuid already exists.
        mApplication.edit().putString("token", token).apply();
        mApplication.edit().putBoolean("synced", false).apply();
        sync();
    }

    public boolean getDontShowAgain() {
        return mApplication.getBoolean("dont-show-again", false);
    }
    public void setDontShowAgain(boolean dontShowAgain) {
        // Local-only flag: it does not clear "synced" and does not sync.
        mApplication.edit().putBoolean("dont-show-again", dontShowAgain).apply();
    }

    public void sync() {

        // A sync starts only when a uuid exists and the last successful upload has been
        // invalidated by a setter.
        if (mApplication.getString("uuid", null) != null) {

            if (!mApplication.getBoolean("synced", false)) {

                // A task cancelled while running has its onCancelled called instead of
                // onPostExecute. So after two setters in a row only the second task can set
                // "synced", even if the first request reached the server.
                if (mSyncTask != null)
                    mSyncTask.cancel(true);

                mSyncTask = new ApplicationSyncTask();
                mSyncTask.execute();
            }
        }
    }


    /**
     * Synchronizes device data with backend database by sending PUT request to api url.
     * Sent parameters:
     * os = "android"
     * token = The device registration token for Firebase cloud messaging purposes
     * language = ISO code of application language
     * notifications = "1" if enabled or "0" if disabled
     * updates = "1" if enabled or "0" if disabled
     * version = application version name
     */
    private class ApplicationSyncTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "ApplicationSyncTask";

        @Override
        protected Boolean doInBackground(Void... params) {

            // With no network it returns false at once, leaving "synced" false until some later
            // setter triggers sync again.
            if (!mApp.isNetworkAvailable())
                return false;

            InputStream in;
            BufferedWriter writer;
            BufferedReader reader;
            HttpURLConnection connection = null;
            StringBuilder string_builder;

            try {
                // The device record is addressed by uuid; sync guarantees the uuid was non-null
                // when the task was started.
                URL url = new URL(mApp.getApiUrl() + "/devices/" + getUuid());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.connect();

                // Get the stored device registration token.
                String token = getToken();

                // Get version name from android manifest.
                String version = "";
                // If the package lookup fails, the version stays an empty string instead of
                // aborting the sync.
                try {
                    PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
                    version = info.versionName;
                }
                catch (PackageManager.NameNotFoundException e) {}

                // Create uri builder to write parameters.
                String query;
                Uri.Builder uri_builder = new Uri.Builder();
                uri_builder.appendQueryParameter("os", "android");
                // A missing token is sent as an empty value, so the parameter is always present.
                uri_builder.appendQueryParameter("token", (token == null) ? "" : token);
                uri_builder.appendQueryParameter("language", getLanguage());
                uri_builder.appendQueryParameter("notifications", (getNotifications()) ? "1" : "0");
                uri_builder.appendQueryParameter("updates", (getUpdates()) ? "1" : "0");
                uri_builder.appendQueryParameter("version", version);
                // Example: no token, language "lv", notifications on, updates off and version
                // "1.2" give
                // "os=android&token=&language=lv&notifications=1&updates=0&version=1.2".
                query = uri_builder.build().getEncodedQuery();

                // Write the parameters and send the request.
                OutputStream output = new BufferedOutputStream(connection.getOutputStream());
                writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                writer.write(query);
                writer.close();
                output.close();

                // Read the error stream if present, otherwise the input stream.
                int responseCode = connection.getResponseCode();
                in = connection.getErrorStream();
                if (in == null)
                    in = connection.getInputStream();

                // Catch the HTTP response return data and read the stream.
                string_builder = new StringBuilder();
                String encoding = connection.getContentEncoding();
                // Accept-Encoding was set by hand, so gzip bodies are unwrapped here instead of by
                // the connection.
                if (encoding != null && encoding.equalsIgnoreCase("gzip"))
                    in = new GZIPInputStream(in);
                reader = new BufferedReader(new InputStreamReader(in));
                for (String line; (line = reader.readLine()) != null;) {
                    string_builder.append(line);
                }

                // Close the stream.
                reader.close();
                String json = string_builder.toString();
                connection.disconnect();

                // Both 200 and 201 count as success, so updating an existing record and creating a
                // new one are accepted alike.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    return true;
                }
                else {
                    // The response body is logged, and "synced" stays false for a later attempt.
                    Log.e(ApplicationPreferences.ApplicationSyncTask.TAG, json);
                }

            } catch (IOException e) {

                Log.e(ApplicationPreferences.ApplicationSyncTask.TAG, "" + e.getMessage());
            } finally {
                // Also on an I/O error, so the socket is not left open.
                if (connection != null)
                    connection.disconnect();
            }

            // Reached after an I/O error or any other status, and it leaves the flag unchanged.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Runs on the main thread once doInBackground returns, and only if the task was not
            // cancelled.
            super.onPostExecute(success);

            if (success) {
                mApplication.edit().putBoolean("synced", true).apply();
                // The account sync is chained here so it runs only after the device record has
                // been stored on the backend.
                MyDinoPreferences.getInstance().sync();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
