/*
 * Keeps a bounded, sanitized log of the current call in static state and, when the call ends,
 * uploads it as JSON if the call was video or flagged. begin resets the state and starts the
 * clock, add appends timestamped lines only between begin and finish, and finish builds the
 * report, clears the state and hands the upload to a background thread through ChatApi.request.
 * Every method that touches the state holds the class lock.
 */
package am.skynet.sip;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded per-call diagnostics, uploaded only for video calls or flagged calls. */
final class CallDiag {
    /**
     * clean cuts its input to this many characters before filtering; the timestamp prefix is added
     * afterwards, so a stored line can be longer.
     */
    private static final int MAX_LINE = 110;
    private static final int HEAD_LINES = 20;
    private static final int TAIL_LINES = 90;
    /**
     * The first 20 lines stay in head, and later lines go to tail, which keeps only the latest 90,
     * so a report holds at most 110 lines.
     */
    private static final ArrayList<String> head = new ArrayList<String>();
    private static final ArrayDeque<String> tail = new ArrayDeque<String>();

    /**
     * startedAt is the monotonic start time, and zero means no call is open, which makes add and
     * finish do nothing; startedWall is the wall-clock start sent in the report.
     */
    private static long startedAt = 0, startedWall = 0;
    private static String peer = "", direction = "out", appVersion = "";
    private static boolean video = false, flagged = false;
    private static int dropped = 0;

    private CallDiag() {}

    /** Permits a deliberately small, non-sensitive alphabet. */
    private static boolean plain(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
                c == '=' || " .,:;_+*/()<>%-".indexOf(c) >= 0;
    }
    /**
     * Null gives an empty string; every character outside plain becomes '_' and the edges are
     * trimmed, so "a@b" becomes "a_b".
     */
    private static String clean(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length() && i < MAX_LINE; i++) {
            char c = s.charAt(i);
            out.append(plain(c) ? c : '_');
        }
        return out.toString().trim();
    }
    /**
     * Keeps at most the first 12 digits, so a 15-digit input keeps its first 12 and drops the
     * rest.
     */
    private static String digitsOnly(String s) {
        if (s == null) return "";
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length() && digits.length() < 12; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        return digits.toString();
    }

    /**
     * Resets the buffers, the counter and the flag for a new call; if the version lookup fails,
     * the version is left empty.
     */
    static synchronized void begin(Context c, String number, boolean incoming, boolean videoFlag) {
        head.clear(); tail.clear(); dropped = 0; flagged = false;
        startedAt = SystemClock.elapsedRealtime(); startedWall = System.currentTimeMillis();
        peer = digitsOnly(number); direction = incoming ? "in" : "out"; video = videoFlag;
        try { appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { appVersion = ""; }
        add("begin direction:" + direction + " video:" + videoFlag +
                " model:" + Build.MODEL + " android:" + Build.VERSION.SDK_INT);
    }

    static synchronized void flag() { flagged = true; }
    static synchronized void markVideo() { video = true; }

    static synchronized void add(String line) {
        // Lines before begin or after finish are dropped.
        if (startedAt == 0) return;
        line = clean(line); if (line.isEmpty()) return;
        // Prefixes the milliseconds since begin, right-aligned in six columns, so 2500 ms gives "
        // 2500 text".
        line = String.format(Locale.ROOT, "%6d %s",
                SystemClock.elapsedRealtime() - startedAt, line);
        if (head.size() < HEAD_LINES) { head.add(line); return; }
        tail.add(line);
        // With 90 lines already in tail, a new line evicts the oldest one and raises dropped to
        // count it.
        while (tail.size() > TAIL_LINES) { tail.removeFirst(); dropped++; }
    }

    /**
     * The lock covers only building the report and resetting the state; the network call runs
     * afterwards on its own thread, outside the lock.
     */
    static void finish(Context ctx, String reason) {
        final JSONObject body;
        synchronized (CallDiag.class) {
            if (startedAt == 0) return;
            add("finish " + reason);
            JSONObject report = null;
            // Audio-only, unflagged calls build no report; their state is just cleared.
            if (video || flagged) {
                JSONArray lines = new JSONArray();
                for (String line : head) lines.put(line);
                for (String line : tail) lines.put(line);
                try {
                    report = new JSONObject().put("v", 1).put("started", startedWall)
                            .put("ended", System.currentTimeMillis()).put("peer", peer)
                            .put("dir", direction).put("app", clean(appVersion))
                            .put("model", clean(Build.MODEL)).put("sdk", Build.VERSION.SDK_INT)
                            .put("dropped", dropped).put("lines", lines);
                } catch (Exception e) { report = null; }
            }
            // Zeroing startedAt makes later add and finish calls no-ops until the next begin; peer
            // and dropped are reset there.
            startedAt = 0; head.clear(); tail.clear();
            video = false; flagged = false;
            body = report;
        }
        if (body == null) return;
        // The thread keeps the application context rather than the context that was passed in.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            // A failed upload is logged once and not retried.
            try { ChatApi.request(app, "diag", body); }
            catch (Exception e) { Log.w("NIMBUS-DIAG", "Call report not delivered"); }
        }, "nimbus-diag").start();
    }
}
