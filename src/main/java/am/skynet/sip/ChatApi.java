/*
 * Sends authenticated JSON requests to the chat API and caches contact names. request builds the
 * address, letting url swap its origin, adds Basic auth from the saved user and the Vault secret,
 * POSTs when a body is given and GETs otherwise, and turns failures into IOException messages for
 * the user. Successful sync and thread responses trigger ackDelivered, which sends a nested
 * "delivered" request on the same thread. name and names read and write a cached number-to-name
 * map, and saved contacts take precedence.
 */
package am.skynet.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared SIP Basic Auth client for chat and administration requests. */
final class ChatApi {
    static String user(Context c) {
        return c.getSharedPreferences("account", 0).getString("user", "");
    }

    /**
     * The one place that reads the server setting: the system property "am.skynet.sip.server"
     * (an origin such as http://127.0.0.1:8080) replaces the scheme and host of an API address.
     */
    static String url(String address) {
        String origin = System.getProperty("am.skynet.sip.server");
        return origin == null || origin.isEmpty() ? address : address.replaceFirst("^https://[^/]+", origin);
    }

    static JSONObject request(Context c, String path, JSONObject body) throws Exception {
        String user = user(c), secret = Vault.read(c);
        // A missing user or secret fails before any connection is opened.
        if (user.isEmpty() || secret.isEmpty()) throw new IOException("Сохраните SIP-аккаунт в профиле");
        HttpURLConnection connection = (HttpURLConnection) new URL(url(
                "https://center.nimbus.example/api/sip-chat/" + path)).openConnection();
        // Redirects are not followed, so a 3xx response ends up as a non-200 error showing its
        // code.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                (user + ":" + secret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        try {
            // Without a body the request stays a GET.
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Only admin paths answering 400 or 403 try the server's detail text; if none is
            // usable, the generic messages below apply.
            if (code != 200 && path.startsWith("admin/") && (code == 403 || code == 400)) {
                String detail = null;
                // Admin errors use a short server-provided detail when the body carries one.
                try (InputStream s = connection.getErrorStream(); ByteArrayOutputStream b =
                        new ByteArrayOutputStream()) {
                    if (s != null) {
                        byte[] tmp = new byte[512];
                        int n;
                        while ((n = s.read(tmp)) != -1) {
                            b.write(tmp, 0, n);
                            // Reading stops once more than 4096 bytes arrive, and the size check
                            // then skips parsing, so oversized error bodies give no detail.
                            if (b.size() > 4096) break;
                        }
                    }
                    if (b.size() <= 4096) {
                        String value = new JSONObject(b.toString("UTF-8")).optString("detail", "");
                        // A detail is used only if it is non-empty and at most 240 characters
                        // long.
                        if (!value.isEmpty() && value.length() <= 240) detail = value;
                    }
                } catch (Exception ignored) {}
                if (detail != null) throw new IOException(detail);
            }
            // Maps known status codes to specific messages; any other code, including 400 or 403
            // without a detail, gives a generic message with the number.
            if (code != 200) throw new IOException(
                    code == 401 ? "Проверьте SIP-логин и пароль"
                            : code == 403 ? "Доступ разрешён только сотрудникам NIMBUS"
                            : code == 404 ? "У номера пока нет чата NIMBUS"
                            : code == 409 ? "Этот звонок уже обрабатывает другой сотрудник"
                            : code == 429 ? "Повторите чуть позже" : "Нет связи с чатом (" + code + ")");
            // Responses above 2 MB are rejected.
            try (InputStream s = connection.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                byte[] tmp = new byte[4096]; int n;
                while ((n = s.read(tmp)) != -1) {
                    b.write(tmp, 0, n);
                    // The body is rejected as soon as the buffer passes 2,000,000 bytes, without
                    // reading further.
                    if (b.size() > 2_000_000) throw new IOException("Ответ слишком большой");
                }
                JSONObject response = new JSONObject(b.toString("UTF-8"));
                // Messages fetched by sync and thread requests are acknowledged as delivered.
                if (path.startsWith("sync?") || path.startsWith("thread?")) ackDelivered(c, user, response);
                return response;
            }
        } finally {
            // Runs on success, on error codes and on exceptions alike.
            connection.disconnect();
        }
    }

    /** Reports unread messages addressed to the current user as delivered. */
    static void ackDelivered(Context c, String user, JSONObject response) {
        try {
            // Skips the acknowledgement if the saved account changed after the request read its
            // user.
            if (!user.equals(user(c))) return;
            LinkedHashSet<Long> ids = new LinkedHashSet<>();
            // The set removes ids that appear in more than one array and keeps their first-seen
            // order.
            for (String name : new String[]{"messages", "events", "conversations"}) {
                JSONArray rows = response.optJSONArray(name);
                if (rows == null) continue;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    // A row counts when it is addressed to the current user, has zero or missing
                    // delivered_at and read_at, and has a positive id; optLong gives 0 for missing
                    // fields.
                    if (row != null && user.equals(row.optString("recipient")) &&
                            row.optLong("delivered_at") == 0 && row.optLong("read_at") == 0 &&
                            row.optLong("id") > 0) ids.add(row.optLong("id"));
                }
            }
            // The "delivered" path matches neither "sync?" nor "thread?", so this nested request
            // triggers no further acknowledgement.
            if (!ids.isEmpty()) request(c, "delivered", new JSONObject().put("ids", new JSONArray(ids)));
        } catch (Exception ignored) {}
    }

    static String name(Context c, String number) {
        // A saved contact name wins over the cached caller name, and the number itself is the last
        // fallback.
        return c.getSharedPreferences("contacts", 0).getString(number,
                c.getSharedPreferences("caller_names", 0).getString(number, number));
    }

    static void names(Context c, JSONArray rows) {
        if (rows == null) return;
        SharedPreferences.Editor e = c.getSharedPreferences("caller_names", 0).edit();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            // Rows with the same number overwrite earlier ones; apply writes the batch
            // asynchronously.
            if (o != null) e.putString(o.optString("number"), o.optString("name"));
        }
        e.apply();
    }
}
