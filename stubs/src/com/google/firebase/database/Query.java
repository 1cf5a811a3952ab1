// Stand-in for the Realtime Database's Query: reads of the in-process tree, optionally filtered by orderByChild/equalTo.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class Query {
    final String path;
    private final String orderBy;
    private final String equalTo;

    Query(String path, String orderBy, String equalTo) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    // Answered later on the main thread, as the real client does.
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onDataChange(new DataSnapshot(new DatabaseReference(path), read())));
    }

    private JsonElement read() {
        JsonElement node = FirebaseDatabase.get(path);
        if (node == null) {
            return null;
        }
        if (orderBy == null || equalTo == null || !node.isJsonObject()) {
            return node.deepCopy();
        }
        JsonObject matches = new JsonObject();
        for (Map.Entry<String, JsonElement> child : node.getAsJsonObject().entrySet()) {
            JsonElement value = child.getValue().isJsonObject() ? child.getValue().getAsJsonObject().get(orderBy) : null;
            // Values are compared as text, so a stored number 5 matches equalTo("5"); the Realtime
            // Database keeps numbers and strings apart.
            if (value != null && value.isJsonPrimitive() && value.getAsString().equals(equalTo)) {
                matches.add(child.getKey(), child.getValue().deepCopy());
            }
        }
        return matches.size() == 0 ? null : matches;
    }
}
