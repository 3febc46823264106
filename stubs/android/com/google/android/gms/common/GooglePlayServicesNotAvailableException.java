// Stand-in for Google Play services' exception for a phone without Play services. Play services
// runs on a phone as another program and cannot be had here; the ProviderInstaller stand-in
// declares this exception but never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
