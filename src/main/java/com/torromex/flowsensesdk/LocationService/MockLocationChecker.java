/*
 * Reads the FSAllowMockLocation flag from default shared preferences, false when unset.
 * GetInstantLocation uses it to accept fixes that fail its mock or altitude check.
 */
package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class MockLocationChecker {
    public static boolean isAllowed (Context applicationContext) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return pref.getBoolean("FSAllowMockLocation", false);
    }

}
