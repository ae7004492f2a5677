/*
 * Handles chat attachments end to end: it turns picked photos and files into copies in app
 * storage, streams them to the HTTPS gateway, downloads incoming ones under a size cap with a
 * SHA-256 check, and builds thumbnails and metadata. Every network call goes through connect,
 * which adds Basic credentials and refuses redirects, with URLs built from BASE. Downloads and
 * camera acknowledgements share one two-thread pool. The busy and ackBusy sets keep to one running
 * task per attachment id. Received files live under files/chat-media as id.bin and are handed to
 * viewers as content URIs under AUTHORITY.
 */
package am.skynet.sip;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Медиавложения чата: фото, голосовые заметки, видео и файлы.
 *
 *   - upload(): отправка байтов в HTTPS-шлюз sip-chat.
 *   - fetch():  приём – сначала .part, проверка SHA-256, потом rename.
 *   - viewed(): подтверждение сохранения фото с камеры.
 *   - хранение: content://am.skynet.sip.media/... для внешних просмотрщиков.
 */
final class ChatMedia {
    /* --- пределы размера по типу вложения --- */
    static final int MAX_PHOTO = 10 * 1024 * 1024;
    static final int MAX_VOICE = 10 * 1024 * 1024;
    static final int MAX_VIDEO = 25 * 1024 * 1024;
    static final int MAX_FILE = 20 * 1024 * 1024;

    /* --- цвета --- */
    static final int ACCENT = 0xff6c2bd9;
    static final int INK = 0xff1a1426;
    static final int MUTED = 0xff706584;
    static final int SOFT = 0xffeee8f4;

    /** Известные MIME-типы и их расширения. */
    static final Map<String, String> TYPES = new HashMap<>();
    static {
        // Only types in this map count as known: badge labels them by their mapped extension, and
        // mimeOf accepts an extension-derived type only if it appears here.
        TYPES.put("image/jpeg", "jpg");
        TYPES.put("image/png", "png");
        TYPES.put("image/webp", "webp");
        TYPES.put("audio/mp4", "m4a");
        TYPES.put("audio/aac", "aac");
        TYPES.put("audio/ogg", "ogg");
        TYPES.put("video/mp4", "mp4");
        TYPES.put("application/pdf", "pdf");
        TYPES.put("text/plain", "txt");
        TYPES.put("application/zip", "zip");
        TYPES.put("application/msword", "doc");
        TYPES.put("application/vnd.ms-excel", "xls");
        TYPES.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "docx");
        TYPES.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        TYPES.put("application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "pptx");
    }

    /**
     * Photo and voice share the 10 MiB cap and video gets 25 MiB. Every other kind, including an
     * unknown or misspelled one, falls back to 20 MiB.
     */
    static int limit(String kind) {
        if (kind.equals("photo") || kind.equals("voice")) {
            return MAX_PHOTO;
        }
        if (kind.equals("video")) {
            return MAX_VIDEO;
        }
        return MAX_FILE;
    }

    /**
     * For an unmapped MIME the label is the text after the last dot of the name. With
     * "report.tar.gz" that gives "GZ". A dot at index 0, as in ".bashrc", or no dot at all gives
     * the generic word. Locale.US keeps the upper-casing independent of the device language.
     */
    static String badge(String mime, String name) {
        String known = TYPES.get(mime);
        if (known == null) {
            int dot = name.lastIndexOf('.');
            known = dot > 0 ? name.substring(dot + 1) : "файл";
        }
        return known.toUpperCase(Locale.US);
    }

    /* --- Хранение вложения --- */

    /** Постоянное хранилище в files: кэш система может очистить. */
    static File dir(Context context) {
        // Runs on every call, so the directory is created lazily. When it already exists, mkdirs
        // just returns false, which is ignored.
        File d = new File(context.getFilesDir(), "chat-media");
        d.mkdirs();
        return d;
    }

    /** Старые файлы из кэша переносятся в постоянное хранилище. */
    static File local(Context context, String id) {
        File current = new File(dir(context), id + ".bin");
        File legacy = new File(new File(context.getCacheDir(), "chat-media"), id + ".bin");
        // Migration happens only when the new path is missing and the old one exists. If renameTo
        // fails, the returned path does not exist and fetch downloads the attachment again.
        if (!current.exists() && legacy.exists()) {
            legacy.renameTo(current);
        }
        return current;
    }

    /** Подтверждает серверу сохранение фото с камеры 9997 после проверки
     * размера и SHA-256 сохранённого файла. */
    static void viewed(Context context, JSONObject msg, String sender) {
        String id = msg.optString("id");
        // Only a photo named camera-event.jpg from sender 9997, with a 32-char lowercase hex id,
        // is acknowledged. The id pattern also limits what reaches the file path and URL to hex
        // digits.
        if (!"9997".equals(sender)
                || !"camera-event.jpg".equals(msg.optString("name"))
                || !"photo".equals(msg.optString("kind"))
                || !id.matches("[0-9a-f]{32}")) {
            return;
        }
        SharedPreferences memory = context.getSharedPreferences("saved-camera-photos", 0);
        // Ids already confirmed are remembered in preferences. ackBusy.add returns false while
        // another task for the same id is running, so at most one acknowledgement per id is in
        // flight.
        if (memory.getBoolean(id, false) || !ackBusy.add(id)) {
            return;
        }
        // The pooled task holds only the application context, not the caller's one.
        Context app = context.getApplicationContext();
        pool.execute(() -> {
            try {
                File saved = local(app, id);
                // A missing size field (-1) or a file not yet downloaded (length 0) fails this
                // test, and the task ends without sending anything.
                if (saved.length() != msg.optLong("size", -1)) {
                    return;
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (FileInputStream in = new FileInputStream(saved)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        digest.update(buf, 0, n);
                    }
                    in.getFD().sync();
                }
                StringBuilder actual = new StringBuilder();
                for (byte b : digest.digest()) {
                    // OR-ing with 0x100 forces three hex digits, and substring(1) drops the
                    // leading 1. Byte 0x0a thus becomes "0a", not "a", keeping the digest at 64
                    // chars.
                    actual.append(Integer.toHexString(0x100 | (b & 0xff)).substring(1));
                }
                String expected = msg.optString("sha256");
                // The server value must be exactly 64 lowercase hex chars. An uppercase digest
                // would never equal the locally built lowercase one.
                if (!expected.matches("[0-9a-f]{64}")
                        || !expected.equals(actual.toString())) {
                    return;
                }
                byte[] body = new JSONObject().put("sha256", expected).toString()
                        .getBytes(StandardCharsets.UTF_8);
                HttpURLConnection request = connect(app,
                        BASE + "media/" + id + "/saved-viewed");
                try {
                    request.setRequestMethod("POST");
                    request.setDoOutput(true);
                    request.setRequestProperty("Content-Type", "application/json");
                    request.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = request.getOutputStream()) {
                        out.write(body);
                    }
                    // Only a 200 marks the id as done. Any other code, or an exception, leaves it
                    // unmarked, so a later call for the same message tries again.
                    if (request.getResponseCode() == 200) {
                        memory.edit().putBoolean(id, true).apply();
                    }
                } finally {
                    request.disconnect();
                }
            } catch (Exception ignore) {
                // Без отметки в настройках квитанция уйдёт при следующем вызове.
            } finally {
                // Runs in finally so early returns and failures also release the id for the next
                // call.
                ackBusy.remove(id);
            }
        });
    }

    /** Файл для исходящего вложения. */
    static File outgoing(Context context, String name) {
        // The name is used as given inside chat-media. Callers in this class pass timestamp-based
        // names.
        return new File(dir(context), name);
    }

    /* --- Форматирование --- */

    static String human(long bytes) {
        // Examples: 1023 gives "1023 Б". 1536 gives 1.5 KiB, printed as "2 КБ". 10485760 gives
        // "10.0 МБ", or "10,0 МБ" where the default locale uses a comma.
        if (bytes < 1024) {
            return bytes + " Б";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.getDefault(), "%.0f КБ", kb);
        }
        return String.format(Locale.getDefault(), "%.1f МБ", kb / 1024);
    }

    static String clock(int seconds) {
        // Negative input is clamped to 0. 65 gives "1:05" and 3725 gives "62:05", since there is
        // no hour field.
        if (seconds < 0) {
            seconds = 0;
        }
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    /* --- HTTP к шлюзу sip-chat --- */

    static final String BASE = "https://chat.example/api/sip-chat/";
    static final String AUTHORITY = "am.skynet.sip.media";

    /**
     * Downloads and camera acknowledgements share these two threads; a third task waits for a free
     * one.
     */
    static final ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * busy holds ids with a download in progress, and ackBusy holds ids with an acknowledgement in
     * progress. Both are synchronized because pool threads and the caller's thread touch them.
     */
    static final Set<String> busy = Collections.synchronizedSet(new HashSet<>());
    static final Set<String> ackBusy = Collections.synchronizedSet(new HashSet<>());
    /**
     * sizeOf is not overridden, so each entry counts as 1: at most 24 bitmaps whatever their pixel
     * size.
     */
    static final LruCache<String, Bitmap> thumbs = new LruCache<>(24);

    /**
     * Null becomes an empty parameter. Form encoding turns spaces into "+", so "my file.pdf"
     * becomes "my+file.pdf". UTF-8 is always available, so the catch only guards the checked
     * exception.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static HttpURLConnection connect(Context context, String url) throws Exception {
        // Missing credentials fail with a user-facing message before any socket is opened.
        String user = ChatApi.user(context);
        String password = Vault.read(context);
        if (user.isEmpty() || password.isEmpty()) {
            throw new IOException("Сохраните SIP-аккаунт в профиле");
        }
        // The built address passes through ChatApi.url before opening. The returned connection is
        // not yet connected, so callers can still set the method, headers and streaming mode.
        HttpURLConnection con = (HttpURLConnection) new URL(ChatApi.url(url)).openConnection();
        // Переадресации не выполняются: заголовок Authorization не уходит на другой адрес.
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(15000);
        con.setReadTimeout(120000);
        // The header is the Base64 of "user:password" in UTF-8. NO_WRAP keeps line breaks out of
        // the header value.
        con.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(
                        (user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return con;
    }

    static String detail(HttpURLConnection con, int code) {
        // The server's error body is used only if it is JSON with a "detail" string of 1 to 240
        // chars. A parse failure or a missing stream falls through to the status-based text.
        try (InputStream in = con.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in != null) {
                // Тело ошибки читается не больше чем на 4 КиБ.
                byte[] buf = new byte[512];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    // The check runs after each write, so up to about 4.5 KiB can be read.
                    // Anything over 4096 bytes is then not parsed at all.
                    if (out.size() > 4096) {
                        break;
                    }
                }
                if (out.size() <= 4096) {
                    String detail = new JSONObject(out.toString("UTF-8"))
                            .optString("detail", "");
                    if (!detail.isEmpty() && detail.length() <= 240) {
                        return detail;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Fixed texts for common statuses. Any other code is shown inside the generic message,
        // e.g. "(502)".
        if (code == 401) {
            return "Проверьте SIP-логин и пароль";
        }
        if (code == 413) {
            return "Файл слишком большой";
        }
        if (code == 429) {
            return "Повторите чуть позже";
        }
        return "Нет связи с чатом (" + code + ")";
    }

    static interface Progress {
        /**
         * Takes a 0–100 value. It is called on whichever thread runs the transfer, not posted to
         * the main thread.
         */
        void at(int percent);
    }

    /** Отправляет файл в шлюз и возвращает его JSON-ответ. */
    static JSONObject upload(Context context, String peer, String kind, String mime,
            String name, int seconds, int width, int height, String wave,
            File source, Progress progress) throws Exception {
        // A missing source file also has length 0 and is rejected here. Both checks happen before
        // any connection is made.
        long size = source.length();
        if (size <= 0) {
            throw new IOException("Файл пустой");
        }
        if (size > limit(kind)) {
            throw new IOException("Файл слишком большой: не больше " + human(limit(kind)));
        }
        // All metadata travels in the query string. Text fields are URL-encoded, while numbers are
        // appended as they are.
        HttpURLConnection con = connect(context, BASE + "media/upload?peer=" + encode(peer)
                + "&kind=" + encode(kind) + "&mime=" + encode(mime) + "&name=" + encode(name)
                + "&dur=" + seconds + "&w=" + width + "&h=" + height + "&wave=" + encode(wave));
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            // Потоковая передача без буферизации всего файла в памяти.
            con.setFixedLengthStreamingMode(size);
            long sent = 0;
            try (InputStream in = new FileInputStream(source);
                    OutputStream out = con.getOutputStream()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    sent += n;
                    if (progress != null) {
                        // The percentage is computed in long arithmetic: 65536 bytes sent of
                        // 200000 gives 32.
                        progress.at((int) (sent * 100 / size));
                    }
                }
                out.flush();
            }
            int code = con.getResponseCode();
            if (code != 200) {
                throw new IOException(detail(con, code));
            }
            // Ответ ограничен 64 КиБ.
            try (InputStream in = con.getInputStream();
                    ByteArrayOutputStream buffered = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                // The running total is checked before buffering, so a reply over 64 KiB fails
                // without being kept in memory.
                for (int total = 0, n; (n = in.read(buf)) != -1; ) {
                    total += n;
                    if (total > 65536) {
                        throw new IOException("Ответ слишком большой");
                    }
                    buffered.write(buf, 0, n);
                }
                return new JSONObject(buffered.toString("UTF-8"));
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * Скачивает вложение во временный .part, проверяет SHA-256 и только потом
     * переименовывает его в постоянный файл. При ошибке .part удаляется.
     */
    static File fetch(Context context, JSONObject message, Progress progress) throws Exception {
        String id = message.optString("id");
        // The id must be 32 lowercase hex chars before it is used as a file name or URL segment.
        if (!id.matches("[0-9a-f]{32}")) {
            throw new IOException("Вложение недоступно");
        }
        File file = local(context, id);
        // A non-empty local copy is reused when its length equals the declared size. Without a
        // size field, the default equals the file's own length, so any non-empty copy is reused.
        if (file.length() > 0 && file.length() == message.optLong("size", file.length())) {
            return file;
        }
        // Data goes to id.bin.part next to the final file. The final name appears only after a
        // complete, checked download.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection con = connect(context, BASE + "media/" + id);
        try {
            int code = con.getResponseCode();
            if (code != 200) {
                throw new IOException(code == 410 ? "Срок хранения вложения истёк"
                        : detail(con, code));
            }
            // The progress denominator is the larger of the declared size and Content-Length,
            // which is -1 when unknown. If both are missing it stays 0 and no progress is
            // reported.
            long length = Math.max(message.optLong("size", 0), con.getContentLengthLong());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = con.getInputStream();
                    FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long received = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    received += read;
                    // The cap is the kind's limit plus 64 KiB of slack. For a photo the download
                    // aborts once more than 10485760 + 65536 = 10551296 bytes arrive.
                    if (received > limit(message.optString("kind", "file")) + 65536) {
                        throw new IOException("Вложение слишком большое");
                    }
                    if (progress != null && length > 0) {
                        progress.at((int) (received * 100 / length));
                    }
                }
                // Flushes the data to disk before the rename below makes the file visible under
                // its final name.
                out.getFD().sync();
            }
            String expected = message.optString("sha256", "");
            // Verification runs only when the message carries a sha256. The comparison is exact
            // against the lowercase hex digest.
            if (!expected.isEmpty()) {
                StringBuilder actual = new StringBuilder();
                for (byte b : digest.digest()) {
                    actual.append(Integer.toHexString(0x100 | (b & 0xff)).substring(1));
                }
                if (!actual.toString().equals(expected)) {
                    part.delete();
                    throw new IOException("Вложение повреждено при передаче");
                }
            }
            // The rename replaces the .part with the final file. On failure the .part is removed
            // and the caller gets an error.
            if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("Не удалось сохранить вложение");
            }
            return file;
        } catch (Exception e) {
            part.delete();
            throw e;
        } finally {
            con.disconnect();
        }
    }

    /** Скачивание на фоновом пуле; один файл грузится не более чем одной задачей. */
    static interface Done {
        /**
         * Exactly one argument is non-null: the downloaded file on success, or the error text on
         * failure.
         */
        void at(File file, String error);
    }

    static void fetchAsync(Context context, JSONObject message, Handler main,
            Progress progress, Done done) {
        String id = message.optString("id");
        // If the id is already downloading, the call returns without ever invoking done. The
        // running task reports only to its own caller.
        if (!busy.add(id)) {
            return;
        }
        pool.execute(() -> {
            File file = null;
            String error = null;
            try {
                file = fetch(context, message, progress);
            } catch (Exception e) {
                // An exception with no message gets the generic no-connection text.
                error = e.getMessage() == null ? "Нет связи с чатом" : e.getMessage();
            }
            // The id is released before the result is posted, so a callback can start a new
            // download of the same id.
            busy.remove(id);
            File result = file;
            String text = error;
            // Only the final result goes to the main handler. Progress calls happen directly on
            // the pool thread.
            main.post(() -> done.at(result, text));
        });
    }

    /* --- Доступ наружу: content:// вместо FileProvider --- */

    static Uri share(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    /**
     * NEW_TASK lets a non-activity context start the viewer. The read grant covers the content
     * URI, and a missing viewer app produces a toast instead of a crash.
     */
    static void openExternally(Context context, File file, String mime, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(share(context, file), mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "На телефоне нет приложения для этого файла",
                    Toast.LENGTH_LONG).show();
        }
    }

    /* --- Миниатюры и метаданные --- */

    static int sample(int width, int height, int target) {
        // Doubles the scale until the longest side divided by it fits the target. For 4000x3000
        // with target 1200: 4000 > 1200, 2000 > 1200, 1000 fits, so the result is 4. Zero sizes
        // give 1.
        int scale = 1;
        while (Math.max(width, height) / scale > target) {
            scale *= 2;
        }
        return scale;
    }

    static Bitmap thumb(Context context, JSONObject msg, File file) {
        String id = msg.optString("id");
        // The cache is keyed by id alone. A hit is returned even when file is null.
        Bitmap cached = thumbs.get(id);
        if (cached != null) {
            return cached;
        }
        if (file == null || file.length() == 0) {
            return null;
        }
        String kind = msg.optString("kind");
        Bitmap bmp = null;
        // Decoding the bounds first lets inSampleSize shrink the image while it is read. An
        // undecodable file leaves bmp null.
        if (kind.equals("photo")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = sample(options.outWidth, options.outHeight, 1200);
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(file.getPath(), options);
        } else if (kind.equals("video")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                // Takes the frame at time 0. Any retriever failure leaves bmp null, and release is
                // attempted either way.
                bmp = retriever.getFrameAtTime(0);
            } catch (Exception ignore) {
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
        }
        // Only successes are cached, so other kinds and failed decodes are retried on every call.
        if (bmp != null) {
            thumbs.put(id, bmp);
        }
        return bmp;
    }

    /* --- Выбор и подготовка исходящего --- */

    static String nameOf(Context context, Uri uri, String fallback) {
        // For file URIs the name is the last path segment. Other URIs ask the resolver for
        // DISPLAY_NAME, and a blank name or a failure yields the fallback.
        if ("file".equals(uri.getScheme())) {
            String segment = uri.getLastPathSegment();
            return segment != null ? segment : fallback;
        }
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    return name;
                }
            }
        } catch (Exception ignore) {
        }
        return fallback;
    }

    static String mimeOf(Context context, Uri uri, String name) {
        String mime = null;
        try {
            mime = context.getContentResolver().getType(uri);
        } catch (Exception ignore) {
        }
        // Если система не дала известный MIME, пробуем определить его по расширению.
        if (mime == null || !TYPES.containsKey(mime)) {
            int dot = name.lastIndexOf('.');
            String extension = dot > 0
                    ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
            String byName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (byName != null && TYPES.containsKey(byName)) {
                mime = byName;
            }
        }
        return mime != null ? mime : "";
    }

    /**
     * The target name comes from the current millisecond time, e.g. outgoing-1700000000000.pdf
     * when ext is "pdf".
     */
    static File copy(Context context, Uri uri, String ext, int limit) throws Exception {
        File out = outgoing(context, "outgoing-" + System.currentTimeMillis()
                + (ext.isEmpty() ? "" : "." + ext));
        long total = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri);
                OutputStream dst = new FileOutputStream(out)) {
            if (in == null) {
                throw new IOException("Файл недоступен");
            }
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) != -1; ) {
                total += n;
                // The limit is checked before the chunk is written, so the partial file never
                // exceeds it. It is closed and deleted before the error.
                if (total > limit) {
                    dst.close();
                    out.delete();
                    throw new IOException("Файл слишком большой: не больше " + human(limit));
                }
                dst.write(buf, 0, n);
            }
        }
        // An empty source leaves an empty file, which is removed before reporting.
        if (total == 0) {
            out.delete();
            throw new IOException("Файл пустой");
        }
        return out;
    }

    /** Фото: масштаб до 1600 px по длинной стороне, ориентация по EXIF,
     * сжатие JPEG. */
    static File photo(Context context, Uri uri, int[] outSize) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The URI is opened three times: once for bounds, once for pixels, once for EXIF. Each
        // stream is read from its start.
        try (InputStream probe = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(probe, null, options);
        }
        // A width of 0 or less after the bounds pass means the stream was not a decodable image.
        if (options.outWidth <= 0) {
            throw new IOException("Не удалось прочитать фото");
        }
        // With target 1600, a 4032x3024 photo gets scale 4 and decodes to 1008x756. The long side
        // ends up at most 1600, often well below it.
        options.inSampleSize = sample(options.outWidth, options.outHeight, 1600);
        options.inJustDecodeBounds = false;
        Bitmap bmp;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(input, null, options);
        }
        if (bmp == null) {
            throw new IOException("Не удалось прочитать фото");
        }
        int rotation = 0;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(input);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled. Mirrored orientations and unreadable
            // EXIF leave rotation at 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (Exception ignore) {
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                    matrix, true);
            // createBitmap can return the same object, so the source is recycled only when a new
            // bitmap was made.
            if (rotated != bmp) {
                bmp.recycle();
                bmp = rotated;
            }
        }
        File out = outgoing(context, "outgoing-" + System.currentTimeMillis() + ".jpg");
        try (OutputStream dst = new FileOutputStream(out)) {
            // Re-encodes as JPEG at quality 82, whatever the source format was.
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, dst);
        }
        // Reports the final dimensions after rotation, so a portrait photo stored sideways comes
        // back with width and height swapped. The caller's array needs at least two slots.
        outSize[0] = bmp.getWidth();
        outSize[1] = bmp.getHeight();
        bmp.recycle();
        if (out.length() > MAX_PHOTO) {
            throw new IOException("Фото слишком большое");
        }
        return out;
    }

    /** [длительность сек, ширина, высота] */
    static int[] videoInfo(File file) {
        // Starts at zeros. A parse failure stops filling, so the fields after it stay 0.
        int[] info = new int[] {0, 0, 0};
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            // Milliseconds are truncated to whole seconds: 65999 ms gives 65.
            info[0] = (int) (Long.parseLong(value(retriever,
                    MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
            info[1] = Integer.parseInt(value(retriever,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info[2] = Integer.parseInt(value(retriever,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception ignore) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        return info;
    }

    static String value(MediaMetadataRetriever retriever, int key) {
        // Missing metadata becomes "0", so parsing yields 0 instead of throwing.
        String text = retriever.extractMetadata(key);
        return text == null ? "0" : text;
    }

    static String jpegName(String fileName) {
        // "IMG 1.png" becomes "IMG 1.jpg". ".png" has its dot at index 0 and becomes ".png.jpg". "
        // .heic" has a blank base and becomes "Фото.jpg".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        return (base.trim().isEmpty() ? "Фото" : base) + ".jpg";
    }
}
