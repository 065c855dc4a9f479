package lv.calbedex.CalbeDex;

import android.app.IntentService;
import android.content.Intent;

import java.util.UUID;

import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;

/**
 * Makes the device's uuid once. Storing it starts the device sync with the server.
 */
public class UuidService extends IntentService {

    public UuidService() {
        super("UuidService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ApplicationPreferences.getInstance().getUuid() == null) {
            ApplicationPreferences.getInstance().setUuid(UUID.randomUUID().toString());
        }
    }
}
