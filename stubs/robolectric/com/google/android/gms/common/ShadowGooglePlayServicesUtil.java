// Stand-in for a device that has Google Play services (the host's part): a Robolectric shadow.
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
