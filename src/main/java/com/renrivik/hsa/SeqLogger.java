/*
 * Each level method writes to logcat first and then calls post, which builds a JSON event from a
 * UTC timestamp, a level name, the message, an optional stack trace and four tag fields. The tag
 * fields and the URL are static fields filled by the setters without locking, so a value set on
 * one thread is attached to events sent later from any thread. Until setApiUrl gets a non-empty
 * URL, post returns at once and events reach logcat only.
 */
package com.renrivik.hsa;

import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs to logcat and posts each event, off the calling thread, to the Seq server's raw ingestion
 * endpoint in compact JSON (CLEF), tagged with app, device uuid, account and actor. A failed post
 * is only written to logcat.
 */
public class SeqLogger {
    private static final String TAG = "SeqLogger";
    private static final MediaType CLEF = MediaType.parse("application/vnd.serilog.clef");
    private static final OkHttpClient client = new OkHttpClient();

    private static String apiUrl = "";
    private static String app = "";
    private static String uuid = "";
    private static String acc = "";
    private static String actor = "";

    public static void setApiUrl(String url) { apiUrl = url; }
    public static void setApp(String a) { app = a; }
    public static void setUUID(String u) { uuid = u; }
    public static void setACC(String a) { acc = a; }
    public static void setActor(String a) { actor = a; }

    public static void Debug(String msg) {
        Log.d(TAG, msg);
        post("Debug", msg, null);
    }

    public static void Info(String msg) {
        // The level names sent are not the method names: Info sends Information.
        Log.i(TAG, msg);
        post("Information", msg, null);
    }

    public static void Warning(String msg) {
        Log.w(TAG, msg);
        post("Warning", msg, null);
    }

    public static void Error(String msg) {
        Log.e(TAG, msg);
        post("Error", msg, null);
    }

    public static void Error(String msg, Throwable e) {
        Log.e(TAG, msg, e);
        post("Error", msg, e);
    }

    private static void post(String level, String msg, Throwable e) {
        if (apiUrl == null || apiUrl.isEmpty()) {
            return;
        }
        try {
            // A new formatter is made on every call because SimpleDateFormat keeps mutable state
            // and post may run on several threads at once; the literal Z in the pattern is right
            // only because the next line sets the zone to UTC.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject event = new JSONObject();
            event.put("@t", fmt.format(new Date()));
            event.put("@l", level);
            event.put("@mt", msg);
            if (e != null) {
                // The whole trace, causes included, goes in as one string.
                event.put("@x", Log.getStackTraceString(e));
            }
            event.put("App", app);
            event.put("UUID", uuid);
            event.put("ACC", acc);
            event.put("Actor", actor);
            // The path is appended to apiUrl as given; a malformed URL makes the builder throw
            // IllegalArgumentException, which the catch below turns into a logcat warning.
            Request request = new Request.Builder()
                    .url(apiUrl + "/api/events/raw?clef")
                    .post(RequestBody.create(CLEF, event.toString()))
                    .build();
            // enqueue returns at once and the callbacks run on OkHttp's own threads, so the caller
            // never waits on the network.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException ex) {
                    Log.w(TAG, "post to Seq failed: " + ex.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // A response of any status, error statuses included, is only closed, which
                    // hands its connection back to the client's pool.
                    response.close();
                }
            });
        } catch (JSONException | RuntimeException ex) {
            Log.w(TAG, "post to Seq failed: " + ex.getMessage());
        }
    }
}
