package lv.calbedex.CalbeDex.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;

public class DinoInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "DinoInstanceIdService";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {

    	String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        ApplicationPreferences preferences = ApplicationPreferences.getInstance();
        // setToken clears the synced flag and starts a device sync, so the new token is sent to
        // the server once a uuid is stored.
        preferences.setToken(refreshedToken);
    }

}
