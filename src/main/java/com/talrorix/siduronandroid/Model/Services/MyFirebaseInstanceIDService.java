/*
 * When Firebase reports a refreshed instance ID token, the code reads the current token and writes
 * it to the debug log and to standard output, and does nothing else with it.
 */
package com.talrorix.siduronandroid.Model.Services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static String logTag = "Registration";

    //region Life cycle

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The same token goes to both the debug log and standard output.
        Log.d(logTag, "Refreshed token: " + refreshedToken);
        System.out.println("Registration.onTokenRefresh TOKEN: " + refreshedToken);
    }

    //endregion
}
