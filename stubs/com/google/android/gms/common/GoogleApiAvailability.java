/*
 * Stand-in for Play services' GoogleApiAvailability (it needs the Play services app on a device).
 * Answers from the system property gms.absent: "true" means the services are missing; present by
 * default.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return Boolean.getBoolean("gms.absent") ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
