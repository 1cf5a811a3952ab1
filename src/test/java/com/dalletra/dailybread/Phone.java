/*
 * Renames every network the test ConnectivityManager lists, WIFI for Wi-Fi and MOBILE for the
 * rest, so the type names match what the app reads.
 */
package com.dalletra.dailybread;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What a phone has around the app in the tests: its networks named as SyncManager reads them. */
public class Phone
{
    public static void nameNetworks()
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // Every type other than TYPE_WIFI, Ethernet included, gets MOBILE.
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }
}
