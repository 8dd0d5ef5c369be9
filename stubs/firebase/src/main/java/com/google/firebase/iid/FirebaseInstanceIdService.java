// Stands in for Google's Firebase class com.google.firebase.iid.FirebaseInstanceIdService (no server, no Play services).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /**
     * Never called in this stub; Firebase calls it when the instance ID token changes.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
