// Stand-in for the Facebook SDK's login activity: signs the local user in at once and returns.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    public static final String LOCAL_USER_ID = "1000";
    public static final String LOCAL_USER_NAME = "Local User";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccessToken.setCurrentAccessToken(new AccessToken(LOCAL_USER_ID));
        Profile.setCurrentProfile(new Profile(LOCAL_USER_NAME));
        setResult(RESULT_OK);
        finish();
    }
}
