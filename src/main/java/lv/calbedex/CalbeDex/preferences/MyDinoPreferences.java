/*
 * Stores account fields as plain key/value pairs: selector, token, names, image, history, contact
 * data, card, barcode and bonus. It also uploads the selector and token with the device uuid.
 * Unlike ApplicationPreferences, ordinary setters here never cause network work; only setSynced
 * and sync do. sync starts a POST only when the "synced" flag is false and both selector and token
 * are non-empty. ApplicationPreferences calls sync after each successful device sync, which is how
 * a login saved before a uuid existed gets sent later.
 */
package lv.calbedex.CalbeDex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * This holds My Dino account data in its own preferences file. As with ApplicationPreferences,
 * init must run first and must receive the CalbeDex application.
 */
public class MyDinoPreferences {

    /**
     * volatile for the same double-checked lock as in ApplicationPreferences.
     */
    private static volatile MyDinoPreferences sInstance = null;
    /**
     * Kept so a newer sync can cancel the one still running.
     */
    private MyDinoSyncTask mSyncTask = null;
    private SharedPreferences mMyDino;
    private CalbeDex mApp;

    private MyDinoPreferences() {}
    public static MyDinoPreferences getInstance() {
        // The outer check avoids locking once the instance exists, and the inner one stops a
        // second instance being created.
        if(sInstance == null) {
            synchronized(MyDinoPreferences.class) {
                if(sInstance == null) {
                    sInstance = new MyDinoPreferences();
                }
            }
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        mApp = (CalbeDex) context;
        // This is a separate file from ApplicationPreferences, so its "synced" key is independent.
        mMyDino = context.getSharedPreferences("lv.calbedex.CalbeDex.MyDino", Context.MODE_PRIVATE);
    }

    public String getSelector() {
        // An empty string stands for no selector, and sync checks for exactly that.
        return mMyDino.getString("selector", "");
    }
    public void setSelector(String selector) {
        mMyDino.edit().putString("selector", selector).apply();
    }

    public String getToken() {
        // Like the selector, an empty token makes sync skip the upload.
        return mMyDino.getString("token", "");
    }
    public void setToken(String token) {
        mMyDino.edit().putString("token", token).apply();
    }

    public boolean getIsLoggedIn() {
        // Defaults to false and is sent to the backend as "logged-in".
        return mMyDino.getBoolean("isLoggedIn", false);
    }
    public void setIsLoggedIn(boolean isLoggedIn) {
        mMyDino.edit().putBoolean("isLoggedIn", isLoggedIn).apply();
    }

    public String getFirstName() {
        return mMyDino.getString("firstName", "");
    }
    public void setFirstName(String firstName) {
        mMyDino.edit().putString("firstName", firstName).apply();
    }

    public String getLastName() {
        return mMyDino.getString("lastName", "");
    }
    public void setLastName(String lastName) {
        mMyDino.edit().putString("lastName", lastName).apply();
    }

    public String getImage() {
        return mMyDino.getString("image", "");
    }
    public void setImage(String image) {
        mMyDino.edit().putString("image", image).apply();
    }

    public String getHistory() {
        return mMyDino.getString("history", "");
    }
    public void setHistory(String history) {
        mMyDino.edit().putString("history", history).apply();
    }

    public long getUpdated() {
        // Returns 0 until an update time has been stored.
        return mMyDino.getLong("updated", 0);
    }
    public void setUpdated(long time) {
        mMyDino.edit().putLong("updated", time).apply();
    }

    public String getEmail() {
        return mMyDino.getString("email", "");
    }
    public void setEmail(String email) {
        mMyDino.edit().putString("email", email).apply();
    }

    public void setPhone(String phone) {
        mMyDino.edit().putString("phone", phone).apply();
    }

    public String getClientCard() {
        return mMyDino.getString("clientCard", "");
    }
    public void setClientCard(String clientCard) {
        mMyDino.edit().putString("clientCard", clientCard).apply();
    }

    public String getBarcode() {
        return mMyDino.getString("barcode", "");
    }
    public void setBarcode(String barcode) {
        mMyDino.edit().putString("barcode", barcode).apply();
    }

    public int getBonus() {
        // Returns 0 until a bonus value has been stored.
        return mMyDino.getInt("bonus", 0);
    }
    public void setBonus(int bonus) {
        mMyDino.edit().putInt("bonus", bonus).apply();
    }

    public String getUsername() {
        return mMyDino.getString("username", "");
    }
    public void setUsername(String username) {
        mMyDino.edit().putString("username", username).apply();
    }

    public void setSynced(boolean synced) {
        // Without a device uuid the flag is forced to false, so a login recorded early stays
        // pending. For example, with no uuid, setSynced(true) stores false.
        synced = (ApplicationPreferences.getInstance().getUuid() == null) ? false : synced;
        mMyDino.edit().putBoolean("synced", synced).apply();
        // With the flag true nothing is sent. With false, an upload starts if both selector and
        // token are set.
        sync();
    }

    public void sync() {

        if (!mMyDino.getBoolean("synced", false)) {

            String selector = getSelector();
            String token = getToken();

            // Both credentials are required. For example, a stored selector with an empty token
            // starts no request.
            if (!selector.equals("") && !token.equals("")) {

                if (mSyncTask != null)
                    mSyncTask.cancel(true);

                mSyncTask = new MyDinoSyncTask();
                mSyncTask.execute();
            }
        }
    }


    /**
     * Synchronize my dino data and application uuid with backend database api url.
     * Parameters send:
     * selector = Username, email or phone number
     * token = My Dino token provided by the portal
     * logged-in = 1 if checked as "Save my account on this device"
     * uuid = Unique device identifier.
     */
    private class MyDinoSyncTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "MyDinoSyncTask";

        @Override
        protected Boolean doInBackground(Void... params) {

            // Offline returns false, leaving "synced" false until sync is called again, such as
            // after the next device sync.
            if (!mApp.isNetworkAvailable())
                return false;

            InputStream in;
            BufferedWriter writer;
            BufferedReader reader;
            HttpURLConnection connection = null;
            StringBuilder string_builder;

            try {
                // The path includes the app language. With the default it is the API url followed
                // by "/lv/my-dino/sync".
                URL url = new URL(mApp.getApiUrl() + "/" + ApplicationPreferences.getInstance().getLanguage() + "/my-dino/sync");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.connect();

                // Create uri builder to write parameters.
                String query;
                Uri.Builder uri_builder = new Uri.Builder();
                // Values are read when the task runs, not when sync was called, so edits made in
                // between are included.
                uri_builder.appendQueryParameter("selector", MyDinoPreferences.getInstance().getSelector());
                uri_builder.appendQueryParameter("token", MyDinoPreferences.getInstance().getToken());
                uri_builder.appendQueryParameter("logged-in", (MyDinoPreferences.getInstance().getIsLoggedIn()) ? "1" : "0");
                // The uuid ties the account to the device record that ApplicationSyncTask stores
                // on the backend.
                uri_builder.appendQueryParameter("uuid", ApplicationPreferences.getInstance().getUuid());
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
                // Accept-Encoding was set by hand, so a gzip body must be unwrapped here before it
                // is read as text.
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

                // Both 200 and 400 return true, so onPostExecute marks the data synced in either
                // case and it is not resent. Any other status returns false.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    return true;
                }
                else {
                    // The body is logged and the flag stays false, so a later sync retries.
                    Log.e(MyDinoPreferences.MyDinoSyncTask.TAG, json);
                }

            } catch (IOException e) {

                Log.e(MyDinoPreferences.MyDinoSyncTask.TAG, "" + e.getMessage());
            } finally {
                // Also on an I/O error, so the socket is not left open.
                if (connection != null)
                    connection.disconnect();
            }

            // Reached after an I/O error or an unaccepted status, and it leaves "synced"
            // unchanged.
            return false;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean success) {

            super.onPostExecute(success);

            if (success) {
                // Runs on the main thread. It sets only this file's flag and starts no further
                // sync.
                mMyDino.edit().putBoolean("synced", true).apply();
            }
        }
    }
}
