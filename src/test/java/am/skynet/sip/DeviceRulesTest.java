package am.skynet.sip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.util.Size;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.PayloadType;
import org.linphone.core.VideoDefinition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import standin.SoftKeyStore;

/** Rules of the server client, media files, the TLS upgrade and the camera size, against a tiny server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    HttpServer http;
    final List<String> hits = new CopyOnWriteArrayList<>();
    volatile Object[] reply = {200, "{}"};
    volatile int ackCode = 200;
    final Context app = Harness.app();

    @Before public void up() throws Exception {
        SoftKeyStore.install();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            try {
                String path = x.getRequestURI().toString().replaceFirst("^/api/sip-chat/", "");
                String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                hits.add(x.getRequestMethod() + " " + path + (in.isEmpty() ? "" : " " + in));
                Object[] r = path.equals("delivered") ? new Object[]{ackCode, "{}"} : path.equals("elsewhere") ? new Object[]{200, "{}"} : reply;
                byte[] b = r[1] instanceof byte[] ? (byte[]) r[1] : r[1].toString().getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().add("Location", "/api/sip-chat/elsewhere");
                x.sendResponseHeaders((int) r[0], b.length);
                x.getResponseBody().write(b);
            } catch (Exception ignored) {
            } finally { x.close(); }
        });
        http.start();
        System.setProperty("am.skynet.sip.server", "http://127.0.0.1:" + http.getAddress().getPort());
        account("103");
    }

    @After public void down() throws Exception {
        field("lastTry").setLong(null, 0);   // other tests' upgrades are not held back
        System.clearProperty("am.skynet.sip.server");
        http.stop(0);
    }

    void account(String user) throws Exception {
        app.getSharedPreferences("account", 0).edit().putString("user", user).putString("host", "center.orbit.example")
                .putInt("port", 5060).putString("transport", "UDP").commit();
        Vault.save(app, "old-password");
    }

    void answer(int code, Object body) { reply = new Object[]{code, body}; }

    static String error(Callable<?> c) {
        try { c.call(); return "no error"; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void chatApiErrors() throws Exception {
        app.getSharedPreferences("account", 0).edit().putString("user", "").commit();
        assertEquals("Сохраните SIP-аккаунт в профиле", error(() -> ChatApi.request(app, "sync?after=0", null)));
        assertTrue(hits.isEmpty());
        account("103");
        String detail = "{\"detail\":\"Нельзя удалить владельца\"}";
        int[] codes = {401, 403, 404, 409, 429, 500, 302};
        String[] texts = {"Проверьте SIP-логин и пароль", "Доступ разрешён только сотрудникам NIMBUS",
                "У номера пока нет чата NIMBUS", "Этот звонок уже обрабатывает другой сотрудник", "Повторите чуть позже",
                "Нет связи с чатом (500)", "Нет связи с чатом (302)"};
        for (int i = 0; i < codes.length; i++) {
            answer(codes[i], detail);
            assertEquals(texts[i], error(() -> ChatApi.request(app, "sync?after=0", null)));
        }
        // Only admin 400 and 403 replies give the server's own short detail.
        answer(403, detail);
        assertEquals("Нельзя удалить владельца", error(() -> ChatApi.request(app, "admin/users", null)));
        answer(400, "{\"detail\":\"" + "д".repeat(240) + "\"}");
        assertEquals("д".repeat(240), error(() -> ChatApi.request(app, "admin/users", new JSONObject())));
        answer(400, "{\"detail\":\"" + "д".repeat(241) + "\"}");
        assertEquals("Нет связи с чатом (400)", error(() -> ChatApi.request(app, "admin/users", null)));
        answer(404, detail);
        assertEquals(texts[2], error(() -> ChatApi.request(app, "admin/users", null)));
        answer(403, "{\"detail\":\"Нельзя\",\"pad\":\"" + "p".repeat(4100) + "\"}");
        assertEquals(texts[1], error(() -> ChatApi.request(app, "admin/users", null)));
    }

    @Test public void chatApiBodiesAndAcks() throws Exception {
        String pad = "{\"a\":\"" + "x".repeat(2_000_000 - 8) + "\"}";
        answer(200, pad);
        assertEquals(2_000_000 - 8, ChatApi.request(app, "profile", null).getString("a").length());
        answer(200, pad + " ");
        assertEquals("Ответ слишком большой", error(() -> ChatApi.request(app, "profile", null)));

        answer(200, "{\"messages\":[{\"id\":1,\"recipient\":\"103\"},{\"id\":2,\"recipient\":\"104\"},"
                + "{\"id\":3,\"recipient\":\"103\",\"delivered_at\":5},{\"id\":4,\"recipient\":\"103\",\"read_at\":7},"
                + "{\"id\":0,\"recipient\":\"103\"}],\"events\":[{\"id\":6,\"recipient\":\"103\"},{\"id\":1,\"recipient\":\"103\"}],"
                + "\"conversations\":[{\"id\":7,\"recipient\":\"103\"}]}");
        hits.clear();
        ChatApi.request(app, "sync?after=0", null);
        ChatApi.request(app, "thread?peer=104", null);
        ChatApi.request(app, "conversations", null);
        ackCode = 500;
        assertEquals(7, ChatApi.request(app, "sync?after=1", null).getJSONArray("conversations").getJSONObject(0).getInt("id"));
        String ack = "POST delivered {\"ids\":[1,6,7]}";
        assertEquals(List.of("GET sync?after=0", ack, "GET thread?peer=104", ack, "GET conversations", "GET sync?after=1", ack), hits);
    }

    static String sha(byte[] b) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }

    @Test public void chatMediaLimitsNamesAndDownload() throws Exception {
        assertEquals(10 << 20, ChatMedia.limit("photo"));
        assertEquals(10 << 20, ChatMedia.limit("voice"));
        assertEquals(25 << 20, ChatMedia.limit("video"));
        assertEquals(20 << 20, ChatMedia.limit("file"));
        File f = new File(app.getCacheDir(), "voice.m4a");
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength((10 << 20) + 1); }
        assertTrue(error(() -> ChatMedia.upload(app, "104", "voice", "audio/mp4", "v.m4a", 3, 0, 0, "", f, null)).startsWith("Файл слишком большой: не больше 10"));
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(0); }
        assertEquals("Файл пустой", error(() -> ChatMedia.upload(app, "104", "voice", "audio/mp4", "v.m4a", 3, 0, 0, "", f, null)));
        assertTrue(hits.isEmpty());

        assertEquals("JPG", ChatMedia.badge("image/jpeg", "scan.pdf"));
        assertEquals("GZ", ChatMedia.badge("application/gzip", "report.tar.gz"));
        assertEquals("ФАЙЛ", ChatMedia.badge("application/x-foo", ".bashrc"));
        assertEquals("ФАЙЛ", ChatMedia.badge("application/x-foo", "README"));
        assertEquals("a.b.jpg", ChatMedia.jpegName("a.b.png"));
        assertEquals(".hidden.jpg", ChatMedia.jpegName(".hidden"));
        assertEquals("Фото.jpg", ChatMedia.jpegName("  .png"));
        Robolectric.setupContentProvider(ChatMediaProvider.class, ChatMedia.AUTHORITY);
        assertEquals("image/jpeg", ChatMedia.mimeOf(app, uri("x.jpg"), "x.bin"));
        assertEquals("application/octet-stream", ChatMedia.mimeOf(app, uri("x.qqq"), "x.qqq"));
        assertEquals("application/pdf", ChatMedia.mimeOf(app, uri("x.qqq"), "Report.PDF"));
        assertEquals("", ChatMedia.mimeOf(app, Uri.fromFile(new File("/sdcard/notes")), "notes"));

        byte[] data = "hello media".getBytes(StandardCharsets.UTF_8);
        String[] ids = new String[6];
        for (int i = 0; i < ids.length; i++) ids[i] = "a".repeat(31) + i;
        answer(200, data);
        JSONObject ok = new JSONObject().put("id", ids[0]).put("kind", "photo").put("size", data.length).put("sha256", sha(data));
        assertArrayEquals(data, Files.readAllBytes(ChatMedia.fetch(app, ok, null).toPath()));
        assertArrayEquals(data, Files.readAllBytes(ChatMedia.fetch(app, ok, null).toPath()));
        assertEquals(1, hits.size());   // the second one came from the saved file
        JSONObject bad = new JSONObject(ok.toString()).put("id", ids[1]).put("sha256", sha(new byte[1]));
        assertEquals("Вложение повреждено при передаче", error(() -> ChatMedia.fetch(app, bad, null)));
        File lost = ChatMedia.local(app, ids[1]);
        assertFalse(lost.exists() || new File(lost.getPath() + ".part").exists());
        assertTrue(ChatMedia.fetch(app, new JSONObject().put("id", ids[2]).put("kind", "file"), null).exists());
        answer(200, new byte[(10 << 20) + 65537]);
        assertEquals("Вложение слишком большое", error(() -> ChatMedia.fetch(app, new JSONObject().put("id", ids[3]).put("kind", "photo"), null)));
        assertFalse(new File(ChatMedia.local(app, ids[3]).getPath() + ".part").exists());
        answer(410, "{\"detail\":\"gone\"}");
        assertEquals("Срок хранения вложения истёк", error(() -> ChatMedia.fetch(app, new JSONObject().put("id", ids[4]), null)));
        int n = hits.size();
        assertEquals("Вложение недоступно", error(() -> ChatMedia.fetch(app, new JSONObject().put("id", "../" + ids[5]), null)));
        assertEquals(n, hits.size());
    }

    static Uri uri(String name) { return new Uri.Builder().scheme("content").authority(ChatMedia.AUTHORITY).appendPath(name).build(); }

    static void refused(ChatMediaProvider p, String name, String mode) {
        try { p.openFile(uri(name), mode); fail(name + " " + mode); } catch (FileNotFoundException expected) {}
    }

    @Test public void mediaProvider() throws Exception {
        ChatMediaProvider p = Robolectric.setupContentProvider(ChatMediaProvider.class, ChatMedia.AUTHORITY);
        // The descriptors are closed through their streams: closing a ParcelFileDescriptor needs java.io opened to Robolectric.
        try (FileOutputStream o = new FileOutputStream(p.openFile(uri("outgoing-1.jpg"), "w").getFileDescriptor())) { o.write("abc".getBytes()); }
        try (Cursor c = p.query(uri("outgoing-1.jpg"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("outgoing-1.jpg", c.getString(0));
            assertEquals(3, c.getLong(1));
        }
        new FileOutputStream(p.openFile(uri("outgoing-1.jpg"), "rw").getFileDescriptor()).close();
        assertEquals(0, new File(ChatMedia.dir(app), "outgoing-1.jpg").length());
        refused(p, "outgoing-1.jpg", "wa");
        String saved = "b".repeat(32) + ".bin";
        Files.write(new File(ChatMedia.dir(app), saved).toPath(), new byte[]{1});
        new FileInputStream(p.openFile(uri(saved), "r").getFileDescriptor()).close();
        for (String mode : new String[]{"w", "wt", "rw"}) refused(p, saved, mode);
        refused(p, "missing.jpg", "r");
        for (String name : new String[]{"..", "x".repeat(81), "../" + saved}) {
            refused(p, name, "r");
            assertNull(name, p.query(uri(name), null, null, null, null));
        }
        try (Cursor c = p.query(uri("x".repeat(80)), null, null, null, null)) { assertNotNull(c); }
        assertEquals("image/jpeg", p.getType(uri("x.JPG")));
        assertEquals("audio/mp4", p.getType(uri("v.m4a")));
        assertEquals("application/octet-stream", p.getType(uri(".m4a")));
    }

    static Field field(String name) throws Exception {
        Field f = SecureLink.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs upgrade with this last try; false when it started no fetch, else waits for the fetch to end. */
    static boolean upgrade(SipService s, long lastTry) throws Exception {
        field("lastTry").setLong(null, lastTry);
        SecureLink.upgrade(s);
        if (field("lastTry").getLong(null) == lastTry) return false;
        for (long end = System.currentTimeMillis() + 10000; field("busy").getBoolean(null); Thread.sleep(5))
            assertTrue(System.currentTimeMillis() < end);
        return true;
    }

    @Test public void secureLink() throws Exception {
        String cert = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----", key = "-----BEGIN PRIVATE KEY-----\nMIIE\n-----END PRIVATE KEY-----";
        assertTrue(SecureLink.pem(" \n" + cert + "\n", "CERTIFICATE"));
        assertFalse(SecureLink.pem(cert, "PRIVATE KEY"));
        assertFalse(SecureLink.pem("-----BEGIN CERTIFICATE-----", "CERTIFICATE"));
        assertFalse(SecureLink.pem(null, "CERTIFICATE"));
        account("0123456789");
        assertFalse(SecureLink.eligible(app));
        account("091234567");
        app.getSharedPreferences("account", 0).edit().putString("host", " Center.ORBIT.example ").commit();
        assertTrue(SecureLink.eligible(app));
        account("091234567");

        SipService s = Robolectric.buildService(SipService.class).get();
        JSONObject good = new JSONObject().put("user", "091234567").put("host", SecureLink.HOST).put("port", 45061)
                .put("transport", "TLS").put("cert", cert).put("ca", cert).put("key", key).put("password", "new-password");
        String[][] spoilt = {{"user", "091234568"}, {"host", "sip.provider.example"}, {"port", "5061"}, {"transport", "UDP"},
                {"cert", "MIIB"}, {"ca", key}, {"key", "-----BEGIN KEY-----"}, {"password", ""}};
        for (String[] b : spoilt) {
            answer(200, new JSONObject(good.toString()).put(b[0], b[1]).toString());
            assertTrue(upgrade(s, 0));
            assertFalse(b[0], SecureLink.ready(app));
            assertEquals("old-password", Vault.read(app));
        }
        assertEquals(8, hits.size());
        answer(200, good.toString());
        long now = android.os.SystemClock.elapsedRealtime();
        assertFalse(upgrade(s, now - SecureLink.RETRY_MS + 1));
        assertTrue(upgrade(s, now - SecureLink.RETRY_MS));
        assertTrue(SecureLink.ready(app));
        assertEquals("new-password", Vault.read(app));
        assertEquals(key, Vault.get(app, "tls_key"));
        assertEquals("TLS", app.getSharedPreferences("account", 0).getString("transport", ""));
        assertFalse(upgrade(s, 0));   // already set up
        account("103");
        assertFalse(upgrade(s, 0));   // not eligible
    }

    static void camera(CameraManager m, String id, int facing, int... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.LENS_FACING, facing);
        StreamConfigurationMapBuilder b = StreamConfigurationMapBuilder.newBuilder();
        for (int i = 0; i < sizes.length; i += 2) b.addOutputSize(ImageFormat.YUV_420_888, new Size(sizes[i], sizes[i + 1]));
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, b.build());
        shadowOf(m).addCamera(id, c);
    }

    static String chosen(Core core) {
        VideoQuality.apply(Harness.app(), core);
        VideoDefinition d = core.getPreferredVideoDefinition();
        return (d == null ? "none" : d.getWidth() + "x" + d.getHeight()) + "@" + (int) core.getPreferredFramerate();
    }

    @Test public void videoQuality() {
        CameraManager m = app.getSystemService(CameraManager.class);
        camera(m, "0", CameraCharacteristics.LENS_FACING_FRONT, 1920, 1080, 720, 1280, 800, 600, 720, 480, 640, 480, 352, 288);
        camera(m, "1", CameraCharacteristics.LENS_FACING_BACK, 1000, 700, 700, 500);
        Core core = Factory.instance().createCore(null, null, app);
        core.setVideoDevice("FrontFacingCamera");
        PayloadType[] codecs = core.getVideoPayloadTypes();
        PayloadType av1 = null;
        for (PayloadType t : codecs) if (t.getMimeType().equals("AV1")) av1 = t;
        assertEquals("640x480@30", chosen(core));   // AV1's ceiling is the smallest
        av1.enable(false);
        assertEquals("1280x720@30", chosen(core));  // 720x1280 taken as landscape
        core.setVideoDevice("BackFacingCamera");
        assertEquals("700x500@30", chosen(core));   // nothing supported: the smallest size, within the ceiling
        av1.enable(true);
        core.setPreferredVideoDefinition(null);
        core.setPreferredFramerate(0);
        assertEquals("none@30", chosen(core));      // the smallest exceeds 640x480
        core.setVideoDevice("FrontFacingCamera");
        for (PayloadType t : codecs) t.enable(false);
        assertEquals("640x480@30", chosen(core));   // no codec: 640x480 at 30 fps
    }
}
