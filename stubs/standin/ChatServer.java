// Stand-in for the app's HTTP JSON "sip-chat" server (SMS login, chat and media, profile, caller
// card, diagnostics, update check, admin panel, business lists, TLS certificates): a small working
// replacement on 127.0.0.1 with in-memory state seeded from /standin/seed.json. Its SIP users live
// on the in-process exchange standin.Pbx; its SMS go out through standin.Sms.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer {
    static final String PREFIX = "/api/sip-chat/", PROPERTY = "am.skynet.sip.server";
    static final String PASSWORD = "[A-Za-z0-9_!@%+=.\\-]{20,80}", ALPHABET =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    static final int PAGE = 40, EVENTS = 500;
    static final long CODE_MS = 5 * 60 * 1000L;

    /** A SIP user of the directory. role: "staff", "custom" (a device) or "client". */
    public static final class User {
        public final String number, role;
        final int seq;
        public volatile String name;
        public volatile boolean admin, owner, blocked;
        User(String number, String role, String name, int seq) { this.number = number; this.role = role; this.name = name; this.seq = seq; }
        boolean staff() { return role.equals("staff"); }
        public boolean isAdmin() { return admin || owner; }
        String shown() { return name == null || name.isEmpty() ? number : name; }
    }

    /** A chat message; deleted = deleted for everyone, hidden = numbers that deleted it for themselves. */
    public static final class Message {
        public final long id, ts;
        public final String sender, recipient, kind, body;
        final Media media;
        public volatile long deliveredAt, readAt;
        public volatile boolean deleted;
        public final Set<String> hidden = ConcurrentHashMap.newKeySet();
        Message(long id, long ts, String sender, String recipient, String kind, String body, Media media) {
            this.id = id; this.ts = ts; this.sender = sender; this.recipient = recipient; this.kind = kind;
            this.body = body; this.media = media;
        }
        public String mediaId() { return media == null ? "" : media.id; }
        boolean seenBy(String who) { return !deleted && !hidden.contains(who) && (sender.equals(who) || recipient.equals(who)); }
        String peerOf(String who) { return sender.equals(who) ? recipient : sender; }
        JSONObject json() throws Exception {
            JSONObject o = new JSONObject().put("id", id).put("sender", sender).put("recipient", recipient).put("kind", kind)
                    .put("body", body).put("ts", ts).put("delivered_at", deliveredAt).put("read_at", readAt);
            return media == null ? o : o.put("media", media.json());
        }
    }

    /** An uploaded attachment. */
    static final class Media {
        String id, uploader, kind, name, mime, wave, sha256;
        int duration, width, height;
        byte[] data;
        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("kind", kind).put("name", name).put("mime", mime).put("size", data.length)
                    .put("sha256", sha256).put("duration", duration).put("width", width).put("height", height).put("wave", wave);
        }
    }

    /** A hunt group; immutable, replaced as a whole on save. days: 0=Mon..6=Sun, start/end "HH:mm" (end < start: overnight). */
    public static final class Group {
        public final String number, name, start, end;
        public final Set<Integer> days;
        public final List<String> members;
        public final boolean allDay, enabled;
        public final int timeout;
        Group(String number, String name, Set<Integer> days, boolean allDay, String start, String end, boolean enabled, List<String> members, int timeout) {
            this.number = number; this.name = name; this.days = days; this.allDay = allDay; this.start = start; this.end = end;
            this.enabled = enabled; this.members = members; this.timeout = timeout;
        }
        public boolean open(ZonedDateTime t) {
            int day = t.getDayOfWeek().getValue() - 1, now = t.getHour() * 60 + t.getMinute();
            if (allDay) return days.contains(day);
            int s = minutes(start), e = minutes(end);
            if (s < e) return days.contains(day) && now >= s && now < e;
            return days.contains(day) && now >= s || days.contains((day + 6) % 7) && now < e;
        }
        JSONObject json() throws Exception {
            return new JSONObject().put("number", number).put("name", name).put("days", new JSONArray(days)).put("all_day", allDay)
                    .put("start", start).put("end", end).put("enabled", enabled).put("members", new JSONArray(members)).put("timeout", timeout);
        }
    }

    /** A shared missed call of a group. status: "new", "claimed" or "done"; started in epoch seconds. */
    public static final class Missed {
        public final String id, src, group;
        public final long started;
        public volatile String owner = "", status = "new";
        Missed(String id, String src, String group, long started) { this.id = id; this.src = src; this.group = group; this.started = started; }
        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("src", src).put("owner", owner).put("status", status).put("started", started);
        }
    }

    static final class Challenge {
        final String phone, code; final long expires; int attempts;
        Challenge(String phone, String code, long expires) { this.phone = phone; this.code = code; this.expires = expires; }
    }

    /** A refused request: HTTP code plus the {"detail"} text. */
    static final class Fail extends Exception {
        final int code;
        Fail(int code, String detail) { super(detail); this.code = code; }
    }

    /** Time of messages, codes, missed calls and group schedules (the app says groups run on Yerevan time). */
    private final Clock clock = Clock.system(ZoneId.of("Asia/Yerevan"));

    final HttpServer http;
    final ExecutorService pool;
    final String origin;
    final Certs certs;
    final AtomicInteger seq = new AtomicInteger();
    final AtomicLong missedIds = new AtomicLong();
    // Read by the exchange's hooks without this server's lock (they may run while Pbx holds its own).
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Group> groups = new ConcurrentHashMap<>();
    final List<Missed> missed = new CopyOnWriteArrayList<>();
    final Map<String, String> secrets = new ConcurrentHashMap<>();
    final List<JSONObject> diags = new CopyOnWriteArrayList<>();
    // Guarded by this.
    final TreeMap<Long, Message> messages = new TreeMap<>();
    final Map<String, Message> byClientId = new HashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final Map<String, JSONObject> billing = new HashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    final Function<String, Pbx.Hunt> hunt = this::hunt;
    final BiConsumer<String, String> unanswered = this::unanswered;
    long nextMessage = 1;
    String version = "", updateUrl = "";

    /** Starts a server on a free loopback port, provisions the seeded SIP users on Pbx and sets the server property. */
    public static ChatServer start() throws Exception { return new ChatServer(); }

    ChatServer() throws Exception {
        certs = new Certs();
        seed(new JSONObject(new String(read(seedStream(), 1 << 20), StandardCharsets.UTF_8)));
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "sip-chat-server"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        Pbx.groups = hunt;
        Pbx.unanswered = unanswered;
        System.setProperty(PROPERTY, origin);
        System.out.println("[sip-chat] listening on " + origin + " with " + users.size() + " users");
    }

    public String origin() { return origin; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (Pbx.groups == hunt) Pbx.groups = null;
        if (Pbx.unanswered == unanswered) Pbx.unanswered = null;
        if (origin.equals(System.getProperty(PROPERTY))) System.clearProperty(PROPERTY);
    }

    // ---- State for tests ----

    public User user(String number) { return users.get(number); }
    /** The SIP password this server last set for the number (seed, SMS login, admin, TLS), or null. */
    public String password(String number) { return secrets.get(number); }
    /** Received call diagnostics reports, each with "user" (the reporter) added. */
    public List<JSONObject> diags() { return new ArrayList<>(diags); }
    public List<Missed> missed() { return new ArrayList<>(missed); }
    public Group group(String number) { return groups.get(number); }
    public synchronized List<Message> messages() { return new ArrayList<>(messages.values()); }
    /** Stores a text message as if `from` had sent it. */
    public synchronized Message post(String from, String to, String text) { return add(from, to, "text", text, "", null); }
    /** Adds a shared missed call as the exchange does when nobody in the group answered. */
    public Missed miss(String group, String caller) {
        Missed m = new Missed(String.valueOf(missedIds.incrementAndGet()), caller, group, clock.millis() / 1000);
        missed.add(0, m);
        System.out.println("[sip-chat] missed group call " + group + " from " + caller + " (id " + m.id + ")");
        return m;
    }

    // ---- Seed and exchange hooks ----

    static InputStream seedStream() throws Exception {
        InputStream s = ChatServer.class.getResourceAsStream("/standin/seed.json");
        return s != null ? s : new FileInputStream(new File("stubs/standin/seed.json"));
    }

    void seed(JSONObject seed) throws Exception {
        for (String role : new String[]{"staff", "custom", "client"}) {
            JSONArray rows = seed.optJSONArray(role.equals("client") ? "clients" : role);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject o = rows.getJSONObject(i);
                User u = addUser(o.getString("number"), role, o.optString("name"), o.getString("password"));
                u.owner = o.optBoolean("owner");
                u.admin = o.optBoolean("admin");
            }
        }
        JSONArray rows = seed.optJSONArray("billing");
        for (int i = 0; rows != null && i < rows.length(); i++) billing.put(rows.getJSONObject(i).getString("phone"), rows.getJSONObject(i));
        rows = seed.optJSONArray("groups");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject o = rows.getJSONObject(i);
            groups.put(o.getString("number"), group(o.getString("number"), o));
        }
        JSONObject update = seed.optJSONObject("update");
        if (update != null) { version = update.optString("version"); updateUrl = update.optString("url"); }
    }

    User addUser(String number, String role, String name, String password) {
        User u = new User(number, role, name, seq.incrementAndGet());
        users.put(number, u);
        Pbx.provision(number, password);
        secrets.put(number, password);
        return u;
    }

    void setPassword(String number, String password) { Pbx.setPassword(number, password); secrets.put(number, password); }

    Pbx.Hunt hunt(String number) {
        Group g = groups.get(number);
        if (g == null) return null;
        List<String> ring = new ArrayList<>();
        if (g.enabled && g.open(ZonedDateTime.now(clock))) for (String m : g.members) {
            User u = users.get(m);
            if (u != null && !u.blocked) ring.add(m);
        }
        return new Pbx.Hunt(ring, g.timeout);
    }

    void unanswered(String group, String caller) { miss(group, caller); }

    // ---- HTTP ----

    void handle(HttpExchange x) {
        int code = 200;
        Object out;
        try {
            out = route(x);
        } catch (Fail f) {
            code = f.code;
            out = detail(f.getMessage());
            // An unread upload body is drained so that the client sees this answer, not a broken pipe.
            try (InputStream rest = x.getRequestBody()) { rest.transferTo(OutputStream.nullOutputStream()); } catch (Exception ignored) {}
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = detail("Внутренняя ошибка сервера");
        }
        try {
            byte[] body;
            if (out instanceof Media) {
                body = ((Media) out).data;
                x.getResponseHeaders().set("Content-Type", ((Media) out).mime);
            } else {
                body = out.toString().getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        } catch (Exception ignored) {
        } finally {
            x.close();
        }
    }

    static JSONObject detail(String text) {
        try { return new JSONObject().put("detail", text); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    Object route(HttpExchange x) throws Exception {
        String full = x.getRequestURI().getRawPath(), method = x.getRequestMethod();
        if (!full.startsWith(PREFIX)) throw new Fail(404, "Адрес не найден");
        String path = full.substring(PREFIX.length());
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        boolean post = method.equals("POST");
        if (!post && !method.equals("GET")) throw new Fail(405, "Метод не поддерживается");
        if (path.startsWith("login/")) {
            if (!post) throw new Fail(405, "Метод не поддерживается");
            JSONObject body = json(x), out;
            String[] sms = new String[2];
            synchronized (this) { out = login(path.substring(6), body, sms); }
            // Sent outside the lock: Sms hands the text to the app's SMS Retriever.
            if (sms[0] != null) { System.out.println("[sip-chat] SMS to " + sms[0] + ": " + sms[1]); Sms.send(sms[0], sms[1]); }
            return out;
        }
        if (path.equals("update")) return new JSONObject().put("version", version).put("url", updateUrl);
        String me = auth(x);
        if (path.equals("media/upload")) {
            if (!post) throw new Fail(405, "Метод не поддерживается");
            return upload(me, q, x);
        }
        JSONObject body = post ? json(x) : null;
        String key = (post ? "POST " : "GET ") + path;
        synchronized (this) {
            if (path.startsWith("media/")) return media(me, path.substring(6), body);
            switch (key) {
                case "GET sync": return sync(me, number(q.get("after"), -1));
                case "GET thread": return thread(me, q.getOrDefault("peer", ""), number(q.get("before"), 0));
                case "POST send": return send(me, body);
                case "POST read": return read(me, body);
                case "POST delivered": return delivered(me, body);
                case "POST delete": return delete(me, body);
                case "GET profile": return profile(me);
                case "POST profile": return profile(me, body);
                case "GET caller": return caller(me, q.getOrDefault("phone", ""));
                case "POST diag": return diag(me, body);
                case "POST tls": return tls(me);
                case "GET admin/me": return adminMe(me);
                case "GET admin/overview": return overview(admin(me));
                case "POST admin/action": return action(admin(me), body);
                case "GET business/staff": return business(staff(me), false);
                case "GET business": return business(staff(me), true);
                case "POST business/action": return businessAction(staff(me), body);
                default: throw new Fail(404, "Адрес не найден");
            }
        }
    }

    String auth(HttpExchange x) throws Exception {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                String user = colon < 0 ? "" : pair.substring(0, colon);
                if (colon > 0 && users.containsKey(user) && Pbx.authenticate(user, pair.substring(colon + 1))) return user;
            } catch (IllegalArgumentException ignored) {}
        }
        throw new Fail(401, "Проверьте SIP-логин и пароль");
    }

    static byte[] read(InputStream in, int limit) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) != -1; ) {
                b.write(buf, 0, n);
                if (b.size() > limit) throw new Fail(413, "Запрос слишком большой");
            }
            return b.toByteArray();
        }
    }

    static JSONObject json(HttpExchange x) throws Exception {
        String text = new String(read(x.getRequestBody(), 1 << 20), StandardCharsets.UTF_8).trim();
        try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); }
        catch (Exception e) { throw new Fail(400, "Некорректный запрос"); }
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static long number(String value, long fallback) {
        try { return value == null || value.isEmpty() ? fallback : Long.parseLong(value.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    static int minutes(String hhmm) { return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3)); }

    static String randomPassword() {
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 24; i++) b.append(ALPHABET.charAt(Certs.RANDOM.nextInt(ALPHABET.length())));
            String s = b.toString();
            if (s.chars().distinct().count() >= 8 && !s.matches("[0-9]+")) return s;
        }
    }

    static boolean validPassword(String p) { return p.matches(PASSWORD) && !p.matches("[0-9]+") && p.chars().distinct().count() >= 8; }

    // ---- SMS login (no Basic auth) ----

    /** request fills sms with {phone, text} to send once the lock is released. */
    JSONObject login(String action, JSONObject body, String[] sms) throws Exception {
        long now = clock.millis();
        challenges.values().removeIf(c -> c.expires < now - CODE_MS);
        if (action.equals("request")) {
            String phone = body.optString("phone").trim();
            if (!phone.matches("0[1-9][0-9]{7}")) throw new Fail(400, "Введите 9 цифр, например 091234567");
            User u = users.get(phone);
            if (u != null && (u.blocked || !u.role.equals("client"))) throw new Fail(403, "Вход по SMS для этого номера закрыт");
            challenges.values().removeIf(c -> c.phone.equals(phone));
            String challenge = hex(16), code = String.format("%08d", Certs.RANDOM.nextInt(100_000_000));
            challenges.put(challenge, new Challenge(phone, code, now + CODE_MS));
            sms[0] = phone;
            sms[1] = "NOVA SIP code: " + code;
            return new JSONObject().put("challenge", challenge);
        }
        if (!action.equals("verify")) throw new Fail(404, "Адрес не найден");
        Challenge c = challenges.get(body.optString("challenge"));
        if (c == null || c.expires < now) {
            if (c != null) challenges.remove(body.optString("challenge"));
            throw new Fail(400, "Код устарел. Запросите новый SMS-код");
        }
        if (!c.code.equals(body.optString("code").trim())) {
            if (++c.attempts >= 5) {
                challenges.remove(body.optString("challenge"));
                throw new Fail(429, "Слишком много попыток. Запросите новый SMS-код");
            }
            throw new Fail(400, "Неверный код. Проверьте SMS и попробуйте ещё раз");
        }
        challenges.remove(body.optString("challenge"));
        String password = randomPassword();
        User u = users.get(c.phone);
        if (u == null) addUser(c.phone, "client", "", password);
        else { Pbx.provision(c.phone, password); secrets.put(c.phone, password); }
        return new JSONObject().put("user", c.phone).put("password", password).put("host", "sip.provider.example")
                .put("port", 5060).put("transport", "UDP");
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        Certs.RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(Character.forDigit((v >> 4) & 15, 16)).append(Character.forDigit(v & 15, 16));
        return s.toString();
    }

    // ---- Chat ----

    boolean canChat(String a, String b) {
        User x = users.get(a), y = users.get(b);
        return x != null && y != null && !a.equals(b) && (x.staff() || y.staff());
    }

    Message add(String from, String to, String kind, String body, String clientId, Media m) {
        Message msg = new Message(nextMessage++, clock.millis(), from, to, kind, body, m);
        messages.put(msg.id, msg);
        if (!clientId.isEmpty()) byClientId.put(from + "\n" + clientId, msg);
        return msg;
    }

    static String preview(String kind, Media m) {
        switch (kind) {
            case "photo": return "Фото";
            case "video": return "Видео";
            case "voice": return "Голосовое сообщение";
            default: return "Файл: " + m.name;
        }
    }

    JSONObject sync(String me, long after) throws Exception {
        JSONArray events = new JSONArray();
        long cursor = nextMessage - 1;
        if (after >= 0) for (Message m : messages.tailMap(after, false).values()) {
            if (!m.seenBy(me)) continue;
            events.put(m.json());
            if (events.length() == EVENTS) { cursor = m.id; break; }
        }
        Map<String, Message> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (Message m : messages.values()) {
            if (!m.seenBy(me)) continue;
            String peer = m.peerOf(me);
            last.put(peer, m);
            if (m.recipient.equals(me) && m.readAt == 0) unread.merge(peer, 1, Integer::sum);
        }
        List<Message> order = new ArrayList<>(last.values());
        order.sort(Comparator.comparingLong((Message m) -> m.id).reversed());
        JSONArray conversations = new JSONArray();
        for (Message m : order) {
            String peer = m.peerOf(me);
            User u = users.get(peer);
            conversations.put(new JSONObject().put("peer", peer).put("name", u == null ? peer : u.shown())
                    .put("unread", unread.getOrDefault(peer, 0)).put("body", m.body).put("kind", m.kind).put("id", m.id)
                    .put("sender", m.sender).put("recipient", m.recipient).put("ts", m.ts)
                    .put("delivered_at", m.deliveredAt).put("read_at", m.readAt));
        }
        JSONArray clients = new JSONArray();
        for (User u : sorted()) if (!u.blocked && canChat(me, u.number))
            clients.put(new JSONObject().put("number", u.number).put("name", u.shown()));
        return new JSONObject().put("cursor", cursor).put("events", events).put("conversations", conversations).put("clients", clients);
    }

    JSONObject thread(String me, String peer, long before) throws Exception {
        if (!canChat(me, peer)) throw new Fail(404, "У номера пока нет чата");
        List<Message> all = new ArrayList<>();
        for (Message m : (before > 0 ? messages.headMap(before, false) : messages).values())
            if (m.seenBy(me) && m.peerOf(me).equals(peer)) all.add(m);
        int from = Math.max(0, all.size() - PAGE);
        JSONArray page = new JSONArray();
        for (Message m : all.subList(from, all.size())) page.put(m.json());
        User u = users.get(peer);
        return new JSONObject().put("peer", peer).put("name", u.shown()).put("messages", page).put("has_more", from > 0);
    }

    JSONObject send(String me, JSONObject body) throws Exception {
        String peer = body.optString("peer"), clientId = body.optString("client_id"), kind = body.optString("kind", "text");
        Message old = clientId.isEmpty() ? null : byClientId.get(me + "\n" + clientId);
        if (old != null) return old.json();
        if (!canChat(me, peer)) throw new Fail(404, "У номера пока нет чата");
        if (kind.equals("text")) {
            String text = body.optString("body");
            if (text.trim().isEmpty()) throw new Fail(400, "Пустое сообщение");
            if (text.length() > 4000) throw new Fail(400, "Сообщение длиннее 4000 символов");
            return add(me, peer, "text", text, clientId, null).json();
        }
        Media m = media.get(body.optString("media_id"));
        if (m == null || !m.uploader.equals(me)) throw new Fail(400, "Вложение не найдено");
        if (!m.kind.equals(kind)) throw new Fail(400, "Тип вложения не совпадает");
        return add(me, peer, kind, preview(kind, m), clientId, m).json();
    }

    JSONObject read(String me, JSONObject body) throws Exception {
        String peer = body.optString("peer");
        long last = body.optLong("last"), now = clock.millis();
        int unread = 0;
        for (Message m : messages.values()) {
            if (!m.seenBy(me) || !m.recipient.equals(me) || !m.sender.equals(peer) || m.readAt != 0) continue;
            if (m.id <= last) { m.readAt = now; if (m.deliveredAt == 0) m.deliveredAt = now; } else unread++;
        }
        return new JSONObject().put("peer", peer).put("unread", unread);
    }

    JSONObject delivered(String me, JSONObject body) throws Exception {
        JSONArray ids = body.optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Message m = messages.get(ids.optLong(i));
            if (m != null && m.seenBy(me) && m.recipient.equals(me) && m.deliveredAt == 0) m.deliveredAt = clock.millis();
        }
        return new JSONObject();
    }

    JSONObject delete(String me, JSONObject body) throws Exception {
        Message m = messages.get(body.optLong("id"));
        if (m == null || !m.seenBy(me)) throw new Fail(404, "Сообщение не найдено");
        if (body.optBoolean("everyone")) {
            if (!m.sender.equals(me)) throw new Fail(403, "Удалить у всех можно только своё сообщение");
            m.deleted = true;
        } else m.hidden.add(me);
        return new JSONObject().put("id", m.id);
    }

    Object upload(String me, Map<String, String> q, HttpExchange x) throws Exception {
        String kind = q.getOrDefault("kind", ""), peer = q.getOrDefault("peer", "");
        int limit = kind.equals("photo") || kind.equals("voice") ? 10 << 20 : kind.equals("video") ? 25 << 20 : 20 << 20;
        // The body is read to the end even when too large, so the client gets the 413 instead of a broken pipe.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long size = 0;
        try (InputStream in = x.getRequestBody()) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) != -1; size += n) if (size + n <= limit) { data.write(buf, 0, n); sha.update(buf, 0, n); }
        }
        if (!kind.matches("photo|video|voice|file")) throw new Fail(400, "Неизвестный тип вложения");
        if (size > limit) throw new Fail(413, "Файл слишком большой");
        if (size == 0) throw new Fail(400, "Файл пустой");
        synchronized (this) {
            if (!canChat(me, peer)) throw new Fail(404, "У номера пока нет чата");
            Media m = new Media();
            m.id = hex(16);
            m.uploader = me; m.kind = kind;
            m.name = q.getOrDefault("name", "").trim();
            if (m.name.isEmpty()) m.name = kind;
            if (m.name.length() > 120) m.name = m.name.substring(0, 120);
            m.mime = q.getOrDefault("mime", "").matches("[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*") ? q.get("mime") : "application/octet-stream";
            m.duration = (int) Math.max(0, number(q.get("dur"), 0));
            m.width = (int) Math.max(0, number(q.get("w"), 0));
            m.height = (int) Math.max(0, number(q.get("h"), 0));
            m.wave = q.getOrDefault("wave", "").matches("[1-9]{0,40}") ? q.get("wave") : "";
            m.data = data.toByteArray();
            m.sha256 = hex(sha.digest());
            media.put(m.id, m);
            return m.json();
        }
    }

    boolean mayRead(String me, Media m) {
        if (m.uploader.equals(me)) return true;
        for (Message msg : messages.values()) if (msg.media == m && msg.seenBy(me)) return true;
        return false;
    }

    Object media(String me, String rest, JSONObject body) throws Exception {
        String[] parts = rest.split("/");
        Media m = media.get(parts[0]);
        if (m == null || !mayRead(me, m)) throw new Fail(404, "Вложение не найдено");
        if (parts.length == 1 && body == null) {
            return m;
        }
        if (parts.length == 2 && parts[1].equals("saved-viewed") && body != null) {
            if (!m.sha256.equals(body.optString("sha256"))) throw new Fail(400, "Контрольная сумма не совпадает");
            System.out.println("[sip-chat] " + me + " saved " + m.name + " (" + m.id + ")");
            return new JSONObject().put("id", m.id);
        }
        throw new Fail(404, "Адрес не найден");
    }

    // ---- Profile, caller card, diagnostics, TLS ----

    JSONObject profile(String me) throws Exception {
        return new JSONObject().put("user", me).put("name", users.get(me).name);
    }

    JSONObject profile(String me, JSONObject body) throws Exception {
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw new Fail(400, "Укажите имя");
        if (name.length() > 100) throw new Fail(400, "Имя длиннее 100 символов");
        users.get(me).name = name;
        return profile(me);
    }

    JSONObject caller(String me, String phone) throws Exception {
        staff(me);
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.startsWith("374") && digits.length() == 11) digits = "0" + digits.substring(3);
        JSONObject row = billing.get(digits);
        if (row == null) return new JSONObject().put("status", "not_found");
        return new JSONObject(row.toString()).put("status", "found");
    }

    JSONObject diag(String me, JSONObject body) throws Exception {
        JSONObject report = new JSONObject(body.toString()).put("user", me);
        diags.add(report);
        JSONArray lines = body.optJSONArray("lines");
        System.out.println("[sip-chat] diag from " + me + ": peer=" + body.optString("peer") + " dir=" + body.optString("dir")
                + " app=" + body.optString("app") + " model=" + body.optString("model") + " sdk=" + body.optInt("sdk")
                + " dropped=" + body.optInt("dropped") + " lines=" + (lines == null ? 0 : lines.length()));
        for (int i = 0; lines != null && i < lines.length(); i++) System.out.println("[sip-chat]   " + lines.optString(i));
        return new JSONObject();
    }

    JSONObject tls(String me) throws Exception {
        String[] issued = certs.issue(me);
        String password = randomPassword();
        setPassword(me, password);
        Pbx.tls(me, issued[0]);
        return new JSONObject().put("user", me).put("cert", issued[0]).put("key", issued[1]).put("ca", certs.caPem)
                .put("password", password).put("host", "center.orbit.example").put("port", 45061).put("transport", "TLS");
    }

    // ---- Admin ----

    List<User> sorted() {
        List<User> all = new ArrayList<>(users.values());
        all.sort(Comparator.comparingInt(u -> u.seq));
        return all;
    }

    User staff(String me) throws Fail {
        User u = users.get(me);
        if (!u.staff()) throw new Fail(403, "Доступ разрешён только сотрудникам");
        return u;
    }

    User admin(String me) throws Fail {
        User u = users.get(me);
        if (!u.staff() || !u.isAdmin()) throw new Fail(403, "Раздел доступен только администраторам");
        return u;
    }

    static String status(User u) {
        if (u.blocked) return "offline";
        return Pbx.busy(u.number) ? "busy" : Pbx.registered(u.number) ? "online" : "offline";
    }

    JSONObject adminMe(String me) throws Exception {
        User u = users.get(me);
        return new JSONObject().put("user", me).put("name", u.name).put("admin", u.staff() && u.isAdmin()).put("owner", u.staff() && u.owner);
    }

    /** An answered live call with a staff or device party: {call, operator, peer}. */
    List<Object[]> operatorCalls() {
        List<Object[]> out = new ArrayList<>();
        for (Pbx.Active a : Pbx.calls()) {
            if (a.started <= 0) continue;
            User from = users.get(a.from), to = users.get(a.to);
            boolean f = from != null && !from.role.equals("client"), t = to != null && !to.role.equals("client");
            if (f || t) out.add(new Object[]{a, f ? a.from : a.to, f ? a.to : a.from});
        }
        return out;
    }

    JSONObject overview(User me) throws Exception {
        JSONArray list = new JSONArray(), calls = new JSONArray(), groupList = new JSONArray();
        for (User u : sorted()) if (!u.role.equals("client"))
            list.put(new JSONObject().put("number", u.number).put("name", u.shown()).put("status", status(u)).put("blocked", u.blocked)
                    .put("owner", u.owner).put("admin", u.isAdmin()).put("custom", u.role.equals("custom")));
        long now = System.currentTimeMillis();
        for (Object[] c : operatorCalls()) {
            Pbx.Active a = (Pbx.Active) c[0];
            calls.put(new JSONObject().put("id", a.id).put("operator", c[1]).put("peer", c[2]).put("duration", Math.max(0, (now - a.started) / 1000)));
        }
        List<Group> all = new ArrayList<>(groups.values());
        all.sort(Comparator.comparing((Group g) -> g.number.length()).thenComparing(g -> g.number));
        for (Group g : all) groupList.put(g.json());
        return new JSONObject().put("user", me.number).put("owner", me.owner).put("users", list).put("calls", calls).put("groups", groupList);
    }

    User target(String number, String role) throws Fail {
        User u = users.get(number);
        if (u == null || !u.role.equals(role)) throw new Fail(400, role.equals("custom") ? "SIP-устройство не найдено" : "Сотрудник не найден");
        return u;
    }

    JSONObject action(User me, JSONObject body) throws Exception {
        String action = body.optString("action"), target = body.optString("target").trim();
        if (target.isEmpty()) throw new Fail(400, "Не указан номер");
        switch (action) {
            case "password": {
                User u = users.get(target);
                if (u == null || u.role.equals("client")) throw new Fail(400, "Пользователь не найден");
                if (u.owner && !me.owner) throw new Fail(403, "Пароль владельца меняет только владелец");
                String password = body.optString("password");
                if (!validPassword(password)) throw new Fail(400, "Пароль: 20–80 латинских букв, цифр и _!@%+=.-, минимум 8 разных символов");
                setPassword(target, password);
                break;
            }
            case "grant": case "revoke": {
                if (!me.owner) throw new Fail(403, "Права администратора меняет только владелец");
                User u = target(target, "staff");
                if (u.owner) throw new Fail(400, "Права владельца изменить нельзя");
                if (u.blocked && action.equals("grant")) throw new Fail(400, "Сначала восстановите доступ пользователю");
                u.admin = action.equals("grant");
                break;
            }
            case "delete": case "restore": {
                User u = target(target, "staff");
                if (u.owner) throw new Fail(403, "Доступ владельца отключить нельзя");
                if (u.number.equals(me.number)) throw new Fail(400, "Нельзя отключить собственный доступ");
                if (u.isAdmin() && !me.owner) throw new Fail(403, "Доступ администратора меняет только владелец");
                u.blocked = action.equals("delete");
                Pbx.setEnabled(u.number, !u.blocked);
                break;
            }
            case "create_user": {
                if (!target.matches("[1-9][0-9]{2,5}")) throw new Fail(400, "Внутренний номер: от 3 до 6 цифр");
                if (users.containsKey(target) || groups.containsKey(target)) throw new Fail(400, "Номер " + target + " уже занят");
                String name = name(body), password = body.optString("password");
                if (!validPassword(password)) throw new Fail(400, "Пароль: 20–80 латинских букв, цифр и _!@%+=.-, минимум 8 разных символов");
                addUser(target, "custom", name, password);
                break;
            }
            case "edit_user": {
                User u = target(target, "custom");
                String name = name(body), password = body.optString("password");
                if (!password.isEmpty() && !validPassword(password)) throw new Fail(400, "Пароль: 20–80 латинских букв, цифр и _!@%+=.-, минимум 8 разных символов");
                u.name = name;
                if (!password.isEmpty()) setPassword(target, password);
                break;
            }
            case "disable_user": case "restore_user": {
                User u = target(target, "custom");
                u.blocked = action.equals("disable_user");
                Pbx.setEnabled(u.number, !u.blocked);
                break;
            }
            case "create_group": case "save_group": {
                if (!target.matches("[1-9][0-9]{2,5}")) throw new Fail(400, "Номер группы: от 3 до 6 цифр");
                if (action.equals("create_group") && (users.containsKey(target) || groups.containsKey(target)))
                    throw new Fail(400, "Номер " + target + " уже занят");
                if (action.equals("save_group") && !groups.containsKey(target)) throw new Fail(400, "Группа не найдена");
                groups.put(target, group(target, body));
                break;
            }
            case "delete_group":
                if (groups.remove(target) == null) throw new Fail(400, "Группа не найдена");
                break;
            case "listen": case "whisper": case "barge": {
                String id = body.optString("call_id");
                Object[] call = null;
                for (Object[] c : operatorCalls()) if (((Pbx.Active) c[0]).id.equals(id) && c[1].equals(target)) call = c;
                if (call == null) throw new Fail(400, "Звонок уже завершён");
                if (me.number.equals(call[1]) || me.number.equals(call[2])) throw new Fail(400, "Это ваш собственный звонок");
                if (Pbx.busy(me.number)) throw new Fail(400, "Сначала завершите свой звонок");
                if (!Pbx.monitor(id, me.number, action)) throw new Fail(400, "Не удалось подключиться: ваш SIP не в сети");
                break;
            }
            case "transfer": {
                String id = body.optString("call_id"), destination = body.optString("destination");
                Object[] call = null;
                for (Object[] c : operatorCalls()) if (((Pbx.Active) c[0]).id.equals(id) && c[1].equals(target)) call = c;
                if (call == null) throw new Fail(400, "Звонок уже завершён");
                User d = users.get(destination);
                if (d == null || d.role.equals("client") || destination.equals(target) || destination.equals(call[2]) || !status(d).equals("online"))
                    throw new Fail(400, "Сотрудник недоступен для перевода");
                if (!Pbx.transfer(id, target, destination)) throw new Fail(400, "Не удалось перевести звонок");
                break;
            }
            default:
                throw new Fail(400, "Неизвестное действие");
        }
        System.out.println("[sip-chat] admin " + me.number + ": " + action + " " + target);
        return new JSONObject();
    }

    static String name(JSONObject body) throws Fail {
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw new Fail(400, "Введите имя");
        if (name.length() > 100) throw new Fail(400, "Имя длиннее 100 символов");
        return name;
    }

    /** Validates a group as DirectoryUi sends it. */
    Group group(String number, JSONObject o) throws Exception {
        String name = o.optString("name").trim(), start = o.optString("start", "09:00"), end = o.optString("end", "18:00");
        boolean allDay = o.optBoolean("all_day");
        int timeout = o.optInt("timeout", 30);
        if (name.isEmpty()) throw new Fail(400, "Введите название группы");
        Set<Integer> days = new TreeSet<>();
        JSONArray d = o.optJSONArray("days"), m = o.optJSONArray("members");
        for (int i = 0; d != null && i < d.length(); i++) {
            int day = d.optInt(i, -1);
            if (day < 0 || day > 6) throw new Fail(400, "Дни недели: от 0 (Пн) до 6 (Вс)");
            days.add(day);
        }
        List<String> members = new ArrayList<>();
        for (int i = 0; m != null && i < m.length(); i++) {
            String member = m.optString(i);
            User u = users.get(member);
            if (u == null || u.role.equals("client")) throw new Fail(400, "Участник " + member + " не найден");
            if (!members.contains(member)) members.add(member);
        }
        if (days.isEmpty() || members.isEmpty()) throw new Fail(400, "Выберите дни недели и участников");
        if (!start.matches("([01][0-9]|2[0-3]):[0-5][0-9]") || !end.matches("([01][0-9]|2[0-3]):[0-5][0-9]"))
            throw new Fail(400, "Время в формате ЧЧ:ММ");
        if (!allDay && start.equals(end)) throw new Fail(400, "Выберите другое окончание или 24 часа");
        if (timeout < 10 || timeout > 90) throw new Fail(400, "Длительность вызова: от 10 до 90 секунд");
        return new Group(number, name, days, allDay, start, end, o.optBoolean("enabled", true), members, timeout);
    }

    // ---- Business ----

    JSONObject business(User me, boolean withMissed) throws Exception {
        JSONArray staff = new JSONArray();
        for (User u : sorted()) if (u.staff() && !u.blocked)
            staff.put(new JSONObject().put("number", u.number).put("name", u.shown()).put("status", status(u)));
        JSONObject out = new JSONObject().put("staff", staff).put("can_view_status", true);
        if (withMissed) {
            JSONArray list = new JSONArray();
            for (Missed m : missed) list.put(m.json());
            out.put("missed", list);
        }
        return out;
    }

    JSONObject businessAction(User me, JSONObject body) throws Exception {
        String id = body.optString("id"), action = body.optString("action");
        Missed m = null;
        for (Missed x : missed) if (x.id.equals(id)) m = x;
        if (m == null) throw new Fail(404, "Звонок не найден");
        boolean other = !m.owner.isEmpty() && !m.owner.equals(me.number);
        switch (action) {
            case "claim":
                if (other || m.status.equals("done")) throw new Fail(409, "Этот звонок уже обрабатывает другой сотрудник");
                m.owner = me.number; m.status = "claimed";
                break;
            case "done":
                if (other) throw new Fail(409, "Этот звонок уже обрабатывает другой сотрудник");
                m.owner = me.number; m.status = "done";
                break;
            case "release":
                if (!m.owner.equals(me.number) || m.status.equals("done")) throw new Fail(409, "Этот звонок уже обрабатывает другой сотрудник");
                m.owner = ""; m.status = "new";
                break;
            default:
                throw new Fail(400, "Неизвестное действие");
        }
        return m.json();
    }
}
