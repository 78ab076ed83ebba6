package company.greenergrass.fertilizer.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * The Java surface of the push plugin. Everything is read-and-clear-by-poll.
 *
 * {@link #onToken} and {@link #onReceived} are called from the FCM service.
 */
public final class FertilizerPush {
    private static final String TAG = "FertilizerPush";

    /** The key that marks a payload as the host's. */
    static final String KIND = "kind";

    /** The latest device token; null until Firebase hands one over. */
    private static volatile String token;

    /** The last token-retrieval failure, cleared when read. */
    private static volatile String tokenError;

    /** Foreground deliveries waiting to be read, oldest first. */
    private static final ConcurrentLinkedQueue<String> received = new ConcurrentLinkedQueue<>();

    private FertilizerPush() {
    }

    /**
     * Starts Firebase. Returns {@code "ok"} or why not — every failure is reported
     * rather than thrown.
     */
    public static String start() {
        try {
            // A null currentActivity throws here and is returned as text by the catch.
            Context ctx = UnityPlayer.currentActivity.getApplicationContext();

            // An already initialised default app counts as success, so repeated calls are
            // harmless.
            if (!FirebaseApp.getApps(ctx).isEmpty()) return "ok";

            FirebaseApp app = FirebaseApp.initializeApp(ctx);

            // initializeApp returns null when no default Firebase options can be loaded.
            if (app == null) return "no_config";
            return "ok";
        } catch (Throwable e) {
            Log.w(TAG, "Firebase did not start", e);
            return String.valueOf(e);
        }
    }

    /** Fetches the FCM token: the first lands asynchronously, every refresh via {@link #onToken}. */
    public static void requestToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // On failure or a null result the stored token is left unchanged.
                if (task.isSuccessful() && task.getResult() != null) {
                    onToken(task.getResult());
                } else {
                    // getException is null for a successful task, so a null result is recorded as
                    // the text "null".
                    tokenError = String.valueOf(task.getException());
                }
            });
        } catch (Throwable e) {
            tokenError = String.valueOf(e);
        }
    }

    /** The latest device token; null until one lands. */
    public static String token() {
        return token;
    }

    /** The last token-retrieval failure, clearing it; null when none. */
    public static String takeTokenError() {
        String e = tokenError;
        tokenError = null;
        return e;
    }

    /** The oldest foreground delivery as JSON of its data entries, clearing it; null when none. */
    public static String takeReceived() {
        // Non-blocking. Returns null when the queue is empty.
        return received.poll();
    }

    /**
     * The push the host was launched by, as JSON of its data entries (null when nothing
     * was tapped). The taken entries are removed from the intent.
     */
    public static String takeTapped() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            Intent intent = activity != null ? activity.getIntent() : null;
            Bundle extras = intent != null ? intent.getExtras() : null;

            // Only an intent carrying kind counts as a tapped push. Otherwise the extras are left
            // untouched.
            if (extras == null || extras.getString(KIND) == null) return null;

            JSONObject data = new JSONObject();

            /* Remove the taken keys so the tap is reported only once. */
            List<String> taken = new ArrayList<>();

            // Removal waits until after the loop, so the key set is not changed while it is
            // iterated.
            for (String key : extras.keySet()) {
                if (!isData(key)) continue;

                Object value = extras.get(key);

                // Non-string values are skipped and stay in the intent.
                if (value instanceof String) {
                    data.put(key, value);
                    taken.add(key);
                }
            }

            // kind is among the removed keys, so a second call finds no kind and returns null.
            for (String key : taken) intent.removeExtra(key);

            return data.toString();
        } catch (Throwable e) {
            Log.w(TAG, "Could not read the tapped push", e);
            return null;
        }
    }

    /** Called from {@link FertilizerPushService#onNewToken}. */
    static void onToken(String t) {
        // The latest token wins. Earlier values are not kept.
        token = t;
    }

    /**
     * Called from {@link FertilizerPushService#onMessageReceived}: a payload without
     * {@code kind} is never kept.
     */
    static void onReceived(Map<String, String> data) {
        if (data == null || data.get(KIND) == null) return;

        try {
            JSONObject json = new JSONObject();

            for (Map.Entry<String, String> e : data.entrySet()) {
                // Null values are dropped. kind is always kept, since it passes isData and was
                // checked non-null.
                if (isData(e.getKey()) && e.getValue() != null) json.put(e.getKey(), e.getValue());
            }

            // The queue is unbounded. Deliveries accumulate until takeReceived drains them.
            received.add(json.toString());
        } catch (Throwable e) {
            Log.w(TAG, "Could not keep a push", e);
        }
    }

    /** Firebase adds its own bookkeeping keys; only the host's payload is kept. */
    private static boolean isData(String key) {
        // Prefix match: "google.message_id" and "gcm.n.title" are dropped, while "fromX" is kept.
        return key != null
                && !key.startsWith("google.")
                && !key.startsWith("gcm.")
                && !key.equals("from")
                && !key.equals("collapse_key");
    }
}
