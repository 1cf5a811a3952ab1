/*
 * Shows a splash image while the application's initialization runs in the background, then opens
 * MainActivity and closes itself.
 */
package com.dalletra.dailybread;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

public class SplashActivity extends FragmentActivity
{
    /**
     * Lives only as long as this instance. A recreated activity starts with false and runs
     * initialization again.
     */
    private boolean initStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout linearLayout = new LinearLayout(this);
        // The background is the splash image on a plain layout built in code, with no layout
        // resource.
        linearLayout.setBackgroundResource(R.mipmap.splash);
        setContentView(linearLayout);
        Log.d("splash", "onCreate");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!initStarted) {
            initStarted = true;
            initApplicationData();
        }
        Log.d("splash", "onResume");
    }

    /**
     * initialize() runs off the main thread. MainActivity starts only in onPostExecute, on the
     * main thread, after initialize() returns. This runs from the first onResume only, so a later
     * resume before finish() starts no second initialization.
     */
    private void initApplicationData()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                DailyBreadApplication.getInstance().initialize();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result)
            {
                // Runs on the main thread after initialize() returns. finish() removes the splash
                // from the back stack, so Back from MainActivity does not return here.
                Intent myIntent = new Intent(SplashActivity.this, MainActivity.class);
                overridePendingTransition(0, 0);
                SplashActivity.this.startActivity(myIntent);
                Log.d("splash", "onPostExecute finish");
                SplashActivity.this.finish();
            }
        }.execute();
    }

    @Override
    public void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * The error callbacks only log the text under the same tag; the message and token callbacks
     * below do nothing.
     */
    public void doOnRegisteredError(String error)
    {
        Log.e("Push Swoosh", error);
    }

    public void doOnUnregisteredError(String error)
    {
        Log.e("Push Swoosh", error);
    }

    public void doOnMessageReceive(String message)
    {
    }

    public void doOnRegistered(String token)
    {
    }

    public void doOnUnregistered(String token)
    {
    }
}
