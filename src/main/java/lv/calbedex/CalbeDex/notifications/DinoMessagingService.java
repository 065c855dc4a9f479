/*
 * Handles incoming Firebase Cloud Messaging data payloads. Each payload that has a "type" key is
 * first reported to the backend as delivered. After that, a "download" type starts UpdateService,
 * and a "message" type is saved to the local database and shown as a system notification. The
 * delivery report is a blocking form-encoded POST that carries the device uuid from
 * ApplicationPreferences, so that singleton must already be initialised. Payloads without a type
 * are ignored.
 */
package lv.calbedex.CalbeDex.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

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
import java.util.Map;
import java.util.zip.GZIPInputStream;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Notification;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.updates.UpdateService;

public class DinoMessagingService extends FirebaseMessagingService {

    private static final String TAG = "DinoMessagingService";

    /**
     * Called when message is received.
     *
     * @param message FCM message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Only the data map is read. Any notification part of the RemoteMessage is not used here.
        final Map<String, String> data = message.getData();

        String type = data.get("type");
        // A download message may carry no id.
        String id = data.get("id");

        // A payload with no type is dropped silently, with no delivery report and no other effect.
        if (type != null) {

            // Delivery is reported before the message is acted on, for both types. The call blocks
            // until the POST finishes or fails, and failures are only logged, so handling
            // continues either way.
            sendNotificationDelivered((CalbeDex) getApplication(), type, id);

            if (type.equals("download")) {

                // If download start service.
                Intent i = new Intent(getApplicationContext(), UpdateService.class);
                i.putExtra("force", false);
                startService(i);
            }
            else if (type.equals("message")) {

                // If message get/set parameters and create notification in notifications center.
                String date = data.get("date").toString();
                String time = data.get("time").toString();
                String title = data.get("title").toString();
                String text = data.get("text").toString();
                Notification notification = new Notification();
                // The id must parse as an int. The same value is used as the database row id, the
                // extra passed to MainActivity and the system notification id.
                notification.setId(Integer.valueOf(id));
                notification.setDate(date);
                notification.setTime(time);
                notification.setTitle(title);
                notification.setText(text);
                // The row is inserted before the notification and the broadcast go out, so
                // anything reacting to either can already read it from the database.
                DatabaseHelper.getInstance(this).insertNotification(notification);

                // Create and send notification to notification center.
                NotificationManager notificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent i = new Intent(this, MainActivity.class);
                i.setAction("lv.calbedex.CalbeDex.intent.action.OPEN_FRAGMENT_NOTIFICATIONS");
                i.putExtra("notification-id", Integer.valueOf(id));
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all of
                // these notifications and replaces its extras with this message's id.
                PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setSmallIcon(R.drawable.ic_stat_notification);
                builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
                builder.setAutoCancel(true);
                // An empty title falls back to the app name, so the notification never shows a
                // blank heading.
                if (title.equals(""))
                    title = getString(R.string.app_name);
                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setContentIntent(pi);
                // Posting with an id already in the shade replaces that notification instead of
                // adding a second one.
                notificationManager.notify(Integer.valueOf(id), builder.build());
                // Sent after the insert, so a receiver can reload the notification list and see
                // the new row. No receiver permission is required.
                sendOrderedBroadcast(new Intent("lv.calbedex.CalbeDex.intent.action.NOTIFICATION_RECEIVED"), null);
            }
        }

    }


    /**
     * Sends a POST request to log delivered notifications and updates.
     * Params:
     * uuid = Universally Unique Identifier.
     * type = "message" or "download".
     * id = Unique message or download identifier.
     */
    public static void sendNotificationDelivered(CalbeDex app, String type, String id) {

        InputStream in;
        BufferedWriter writer;
        BufferedReader reader;
        HttpURLConnection connection = null;
        StringBuilder string_builder;

        try {
	        // The delivery endpoint hangs off the API base url supplied by the CalbeDex
	        // application object.
	        URL url = new URL(app.getApiUrl() + "/notifications/delivered");
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Accept-Encoding", "gzip");
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setUseCaches(false);
	        connection.setDoOutput(true);
	        // A chunk length of 0 selects the default chunk size, so the body length need not be
	        // known before writing.
	        connection.setChunkedStreamingMode(0);
	        connection.connect();

	        String query;
            Uri.Builder uri_builder = new Uri.Builder();
            uri_builder.appendQueryParameter("uuid", ApplicationPreferences.getInstance().getUuid());
            uri_builder.appendQueryParameter("type", type);
            uri_builder.appendQueryParameter("id", id);
            // For type "message", id "42" and uuid "u1", this yields the body
            // "uuid=u1&type=message&id=42", with values percent-encoded.
            query = uri_builder.build().getEncodedQuery();

	        OutputStream output = new BufferedOutputStream(connection.getOutputStream());
	        writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
	        writer.write(query);
	        writer.close();
	        output.close();

            // Reading the status completes the request. getErrorStream returns a body only for
            // error statuses and null otherwise, which is why the success stream is the fallback.
            int responseCode = connection.getResponseCode();
            in = connection.getErrorStream();
            if (in == null) {
                in = connection.getInputStream();
            }

	        string_builder = new StringBuilder();
	        // Because Accept-Encoding was set by hand, the connection does not decompress for us,
	        // so a gzip response must be unwrapped here before reading text.
	        String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip"))
                in = new GZIPInputStream(in);
	        reader = new BufferedReader(new InputStreamReader(in));
	        // Lines are joined without separators. The body is only used for the error log.
	        for (String line; (line = reader.readLine()) != null;) {
	            string_builder.append(line);
	        }

	        reader.close();
	        connection.disconnect();

            // Any status other than 200 is treated as a failure, but it is only logged and never
            // retried.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(DinoMessagingService.TAG, "" + string_builder.toString());
            }
        } catch (IOException e) {

            // Prefixing with "" turns a null exception message into the text "null", so Log.e
            // always gets a string.
            Log.e(DinoMessagingService.TAG, "" + e.getMessage());
        } finally {
            // Also on an I/O error, so the socket is not left open.
            if (connection != null)
                connection.disconnect();
        }
    }


}
