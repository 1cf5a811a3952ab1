// Stand-in for the Facebook SDK's GraphRequest: a POST is written to the outbox folder (system property stubs.facebook.outbox, default target/outbox).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static int count;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * Token and method are ignored: every request is written out as a post, with no sign-in check.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    // Writes <name>.txt (the graph path, then the message) and <name>.png (the "source" bytes, if any),
    // then answers the callback on the main thread.
    public void executeAsync() {
        FacebookRequestError error = null;
        try {
            File outbox = new File(System.getProperty("stubs.facebook.outbox", "target/outbox"));
            outbox.mkdirs();
            String name = "post-" + System.currentTimeMillis() + "-" + (++count);
            String text = graphPath + "\n" + parameters.getString("message", "") + "\n";
            write(new File(outbox, name + ".txt"), text.getBytes(StandardCharsets.UTF_8));
            byte[] source = parameters.getByteArray("source");
            if (source != null) {
                write(new File(outbox, name + ".png"), source);
            }
        } catch (IOException e) {
            error = new FacebookRequestError(e.getMessage());
        }
        final GraphResponse response = new GraphResponse(error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private static void write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
