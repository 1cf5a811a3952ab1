package com.dalletra.dailybread.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalletra.dailybread.DailyBreadApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase Cloud Messaging messages and shows the sender and content in a dialog.
 */
public class DailyBreadMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MessagingService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // Without a notification payload the body is empty, so the dialog text is the data map
        // followed by a space.
        String body = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : "";
        // The sender becomes the dialog title and the data map plus body becomes the message. Both
        // pass through TranslationManager.translate.
        alert(remoteMessage.getFrom(), remoteMessage.getData() + " " + body);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    protected void alert(final String msg, final String data) {
        // onMessageReceived runs on the library's worker thread and a Service has no window, so the
        // dialog is shown on the main thread over the app's screen in front; with no screen open
        // there is nothing to show it over, and only the lines logged above remain.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Activity front = DailyBreadApplication.getInstance().getFrontActivity();
                if (front == null) return;
                AlertDialog.Builder dlg = new AlertDialog.Builder(front);
                dlg.setTitle(TranslationManager.translate(msg));
                dlg.setMessage(TranslationManager.translate(data));
                // A null listener means the button only dismisses the dialog.
                dlg.setNeutralButton("OK", null);
                Log.d(TAG, "Showing alert dialog: " + data);
                dlg.create().show();
            }
        });
    }

    private void scheduleJob() {
    }
}
