/*
 * Fetches TLS client credentials from the chat API on a background thread and checks that they
 * match this account and the fixed host, port and transport. It then stores the key in Vault and
 * the certificate, authority and connection settings in the "account" preferences, and reconnects
 * the service. ready() reports whether that setup is already stored, and eligible() decides
 * whether an account may be upgraded at all. The static busy and lastTry fields are shared across
 * service instances, so at most one fetch starts per 10 minutes.
 */
package am.skynet.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;

final class SecureLink {
    static final String HOST = "center.orbit.example", TRANSPORT = "TLS";
    static final int PORT = 45061;
    /**
     * 600000 ms between fetch attempts.
     */
    static final long RETRY_MS = 10 * 60 * 1000L;
    private static volatile boolean busy;
    private static volatile long lastTry;

    private SecureLink() {}

    /**
     * True only when all five stored values are present and match; any exception, including one
     * from Vault, gives false.
     */
    static boolean ready(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        try {
            return TRANSPORT.equals(prefs.getString("transport", ""))
                    && PORT == prefs.getInt("port", 0)
                    && !prefs.getString("tls_cert", "").isEmpty()
                    && !prefs.getString("tls_ca", "").isEmpty()
                    && !Vault.get(context, "tls_key").isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    static void upgrade(SipService service) {
        // Skips when a fetch is running, a call is active, TLS is already set up, or the account
        // is not eligible.
        if (busy || service.call != null || ready(service) || !eligible(service))
            return;

        long now = SystemClock.elapsedRealtime();
        // lastTry 0 means no attempt yet, so the first call is never throttled.
        if (lastTry != 0 && now - lastTry < RETRY_MS)
            return;

        busy = true;
        lastTry = now;
        Context app = service.getApplicationContext();
        // The user is captured before the thread starts, so the response can be matched to the
        // account that asked for it.
        String user = ChatApi.user(app);

        new Thread(() -> {
            try {
                JSONObject response = ChatApi.request(app, "tls", new JSONObject());
                String certificate = response.getString("cert");
                String key = response.getString("key");
                String authority = response.getString("ca");
                String password = response.getString("password");
                // Any mismatched field or malformed PEM throws, and the catch only logs it, so
                // nothing is stored.
                if (!user.equals(response.getString("user")) || !HOST.equals(response.getString("host"))
                        || PORT != response.getInt("port") || !TRANSPORT.equals(response.getString("transport"))
                        || !pem(certificate, "CERTIFICATE") || !pem(authority, "CERTIFICATE")
                        || !key.contains("PRIVATE KEY-----") || password.isEmpty())
                    throw new IOException("bad tls response");
                // If the account changed while the request ran, the result is dropped.
                if (!user.equals(ChatApi.user(app)))
                    return;
                Vault.put(app, "tls_key", key);
                Vault.save(app, password);
                // commit() writes synchronously, so the settings are stored before the reconnect
                // is posted.
                app.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                        .putString("tls_cert", certificate).putString("tls_ca", authority)
                        .putString("host", HOST).putInt("port", PORT).putString("transport", TRANSPORT)
                        .commit();
                service.handler.post(() -> {
                    // The service may have been replaced or destroyed while the thread ran.
                    if (SipService.instance != service)
                        return;
                    // During a call the reconnect is deferred by setting reconnectAfterCall, so
                    // the call is not interrupted.
                    if (service.call == null)
                        service.connect();
                    else
                        service.reconnectAfterCall = true;
                });
            } catch (Exception e) {
                Log.w("ORBIT-SIP", "secure link not ready: " + e.getClass().getSimpleName());
            } finally {
                // Cleared on every exit path, including the early return for a changed user.
                busy = false;
            }
        }, "secure-link").start();
    }

    static boolean eligible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // The user must be nine digits with a leading 0 and a non-zero second digit, e.g.
        // "012345678"; the host is compared case-insensitively after trimming.
        return prefs.getString("user", "").matches("0[1-9][0-9]{7}")
                && HOST.equalsIgnoreCase(prefs.getString("host", "").trim());
    }

    /**
     * Null counts as empty; only the BEGIN and END markers for the label are checked, not the
     * body.
     */
    static boolean pem(String value, String label) {
        String s = value == null ? "" : value.trim();
        return s.startsWith("-----BEGIN " + label + "-----")
                && s.endsWith("-----END " + label + "-----");
    }
}
