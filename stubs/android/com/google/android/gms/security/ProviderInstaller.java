// Stand-in for Google Play services' ProviderInstaller, which would install an updated security
// provider from Play services. Play services runs on a phone as another program and cannot be had
// here, so this does nothing: the platform's security provider is used as it is.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {

    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
