// Stand-in for the Facebook SDK's FacebookSdk: nothing to set up for the local sign-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
