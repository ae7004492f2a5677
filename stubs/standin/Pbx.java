// Stand-in for the SIP exchange (PBX) the app registers with: an in-process switch that joins every
// org.linphone.core.Core in this JVM. Users, registrations, calls, group hunting, monitoring and transfers.
// All static and thread-safe; events reach a Core only through its queue (fired from that Core's iterate()).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import org.linphone.core.Call;
import org.linphone.core.Call.State;
import org.linphone.core.Core;

public final class Pbx {
    private Pbx() {}

    /** A live call as the exchange sees it; started is 0 until answered. */
    public static final class Active {
        public final String id, from, to;
        public final long started;
        Active(String id, String from, String to, long started) { this.id = id; this.from = from; this.to = to; this.started = started; }
    }

    /** Members of a group to ring at once, and how long before the call counts as unanswered. */
    public static final class Hunt {
        public final List<String> members;
        public final int timeoutSeconds;
        public Hunt(List<String> members, int timeoutSeconds) { this.members = List.copyOf(members); this.timeoutSeconds = timeoutSeconds; }
    }

    /** Set by the server: for a dialed number, null when it is no group, else the members to ring now. */
    public static volatile Function<String, Hunt> groups;
    /** Set by the server: (groupNumber, callerNumber) when a group call ends with nobody answering. */
    public static volatile BiConsumer<String, String> unanswered;

    private static final class User { String password; boolean enabled = true; }

    /** One leg: the Call object on one Core, or on the exchange's side nothing. */
    private static final class Leg {
        final Call call; final Core core; final String self;
        Session session; boolean hold, offer, done, monitor;
        Leg(Call call, Core core, String self) { this.call = call; this.core = core; this.self = self; }
    }

    /** A call between a caller leg and the callee leg that answered (while ringing: the ringing legs). */
    private static final class Session {
        final String id, from, dialed; String to;
        Leg caller, callee; final List<Leg> ringing = new ArrayList<>(); final List<Leg> monitors = new ArrayList<>();
        long started, deadline; boolean hunt, done;
        Session(String from, String to) { this.id = String.valueOf(++nextId); this.from = from; this.to = this.dialed = to; }
        Leg peer(Leg l) { return l == caller ? callee : l == callee ? caller : null; }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> certs = new HashMap<>();
    private static final Map<String, Core> registrations = new HashMap<>();
    private static final Map<Call, Leg> legs = new IdentityHashMap<>();
    private static final List<Session> sessions = new ArrayList<>();
    private static final List<Runnable> hooks = new ArrayList<>();
    private static int nextId;

    // ---- users and state (server and tests) ----
    public static void reset() {
        synchronized (LOCK) { users.clear(); certs.clear(); registrations.clear(); legs.clear(); sessions.clear(); hooks.clear(); }
        groups = null; unanswered = null;
    }
    public static void provision(String number, String password) {
        synchronized (LOCK) { users.computeIfAbsent(number, n -> new User()).password = password; }
    }
    public static void setPassword(String number, String password) {
        synchronized (LOCK) { User u = users.get(number); if (u != null) u.password = password; }
    }
    /** Disabled: its calls end now, and its registration fails with 403 on the next refresh. */
    public static void setEnabled(String number, boolean enabled) {
        synchronized (LOCK) {
            User u = users.get(number);
            if (u == null) return;
            u.enabled = enabled;
            if (!enabled) for (Leg l : new ArrayList<>(legs.values())) if (number.equals(l.self)) endLeg(l, true, State.End, "Forbidden");
        }
        flush();
    }
    public static boolean authenticate(String number, String password) {
        synchronized (LOCK) { User u = users.get(number); return u != null && u.enabled && u.password != null && u.password.equals(password); }
    }
    public static boolean registered(String number) { synchronized (LOCK) { return registrations.containsKey(number); } }
    /** A party of a live call, ringing or up (monitoring included). */
    public static boolean busy(String number) {
        synchronized (LOCK) { for (Leg l : legs.values()) if (!l.done && number.equals(l.self)) return true; return false; }
    }
    public static List<Active> calls() {
        synchronized (LOCK) {
            List<Active> out = new ArrayList<>();
            for (Session s : sessions) out.add(new Active(s.id, s.from, s.to, s.started));
            return out;
        }
    }
    /** An issued TLS client certificate: TLS registration of number then needs an AuthInfo carrying the same certificate. */
    public static void tls(String number, String certPem) { synchronized (LOCK) { certs.put(number, certPem); } }

    /**
     * The exchange calls admin (IncomingReceived on the admin's Core, remote = the operator: the answering party, or the
     * caller when only the caller is a user); answered, the admin is joined to the call. Mode is listen, whisper or barge.
     */
    public static boolean monitor(String callId, String admin, String mode) {
        synchronized (LOCK) {
            Session s = find(callId);
            Core core = registrations.get(admin);
            if (s == null || s.callee == null || core == null || !enabled(admin) || admin.equals(s.from) || admin.equals(s.to)) return false;
            String operator = users.containsKey(s.to) || !users.containsKey(s.from) ? s.to : s.from;
            Leg m = new Leg(core.pbxIncoming(operator, false), core, admin);
            m.monitor = true; m.session = s;
            legs.put(m.call, m);
            s.monitors.add(m);
            m.call.pbxState(1, State.IncomingReceived, "Incoming call (" + mode + ")", false, false, null);
            return true;
        }
    }

    /** Blind transfer: the operator's leg ends and the other party is now called through to destination. */
    public static boolean transfer(String callId, String operator, String destination) {
        synchronized (LOCK) {
            Session s = find(callId);
            if (s == null || s.callee == null) return false;
            Leg op = operator.equals(s.caller.self) ? s.caller : operator.equals(s.callee.self) ? s.callee : null;
            Core target = registrations.get(destination);
            if (op == null || target == null || !enabled(destination) || destination.equals(operator)) return false;
            Leg client = s.peer(op);
            if (destination.equals(client.self)) return false;
            s.caller = s.callee = null;
            close(s);
            endLeg(op, true, State.End, "Call transferred");
            Session n = new Session(client.self, destination);
            client.session = n; n.caller = client;
            sessions.add(n);
            Leg ring = new Leg(target.pbxIncoming(client.self, client.offer), target, destination);
            ring.session = n; legs.put(ring.call, ring); n.ringing.add(ring);
            ring.call.pbxState(1, State.IncomingReceived, "Incoming call", false, client.offer, null);
            return true;
        }
    }

    // ---- engine side: called by the org.linphone.core stand-in ----
    /** 200, or 401 wrong password, 403 disabled (or TLS certificate mismatch), 404 unknown. */
    public static int register(Core core, String number, String password, boolean tls, String cert) {
        synchronized (LOCK) {
            User u = users.get(number);
            int code = u == null ? 404 : !u.enabled ? 403 : u.password == null || !u.password.equals(password) ? 401
                    : tls && certs.containsKey(number) && !pem(certs.get(number)).equals(pem(cert)) ? 403 : 200;
            if (code == 200) registrations.put(number, core);
            else if (registrations.get(number) == core) registrations.remove(number);
            return code;
        }
    }
    public static void unregister(Core core) { synchronized (LOCK) { registrations.values().removeIf(c -> c == core); } }
    /** The Core stops: unregistered, and its legs end without telling it (the other parties get End). */
    public static void detach(Core core) {
        synchronized (LOCK) {
            registrations.values().removeIf(c -> c == core);
            for (Leg l : new ArrayList<>(legs.values())) if (l.core == core) endLeg(l, false, State.End, "Call terminated");
        }
        flush();
    }

    /** Runs deadlines (group ring timeouts); every Core's iterate() calls it. */
    public static void tick() {
        synchronized (LOCK) {
            long now = clock();
            for (Session s : new ArrayList<>(sessions)) {
                if (s.hunt && s.callee == null && !s.done && s.deadline > 0 && now >= s.deadline) {
                    // Ending the caller cancels the ringing legs and reports the group as unanswered.
                    endLeg(s.caller, true, State.Error, "Request Timeout");
                }
            }
        }
        flush();
    }

    public static void invite(Call call, String from, String to, boolean video) {
        Function<String, Hunt> g = groups;
        Hunt hunt = g == null || to == null ? null : g.apply(to);
        synchronized (LOCK) {
            Session s = new Session(from, to);
            Leg a = new Leg(call, call.getCore(), from);
            a.offer = video; a.session = s; s.caller = a;
            legs.put(call, a); sessions.add(s);
            call.pbxState(1, State.OutgoingProgress, "Call in progress", null, null, null);
            if (from == null || !registrations.containsKey(from) || registrations.get(from) != call.getCore() || !enabled(from)) {
                endLeg(a, true, State.Error, "Forbidden");
            } else {
                List<String> targets = hunt != null ? hunt.members : List.of(to);
                for (String member : targets) {
                    Core core = registrations.get(member);
                    if (core == null || member.equals(from) || !enabled(member) || legsOf(core) >= core.getMaxCalls()) continue;
                    Leg b = new Leg(core.pbxIncoming(from, video), core, member);
                    b.session = s; legs.put(b.call, b); s.ringing.add(b);
                    b.call.pbxState(1, State.IncomingReceived, "Incoming call", false, video, null);
                }
                s.hunt = hunt != null;
                if (s.ringing.isEmpty()) {
                    Core core = hunt == null ? registrations.get(to) : null;
                    endLeg(a, true, State.Error, hunt != null ? "Temporarily Unavailable" : core == null ? "Not Found" : "Busy Here");
                } else {
                    if (hunt != null && hunt.timeoutSeconds > 0) s.deadline = clock() + hunt.timeoutSeconds * 1000L;
                    call.pbxState(2, State.OutgoingRinging, "Remote ringing", null, null, null);
                }
            }
        }
        flush();
    }

    public static void accept(Call call, boolean video) {
        synchronized (LOCK) {
            Leg b = legs.get(call);
            if (b == null || b.done) return;
            Session s = b.session;
            if (b.monitor) {
                b.call.pbxState(1, State.Connected, "Connected", false, false, null);
                b.call.pbxState(2, State.StreamsRunning, "Streams running", false, false, null);
                return;
            }
            if (s == null || s.callee != null || !s.ringing.contains(b)) return;
            s.ringing.remove(b);
            for (Leg other : new ArrayList<>(s.ringing)) { s.ringing.remove(other); endLeg(other, true, State.End, "Call completed elsewhere"); }
            s.callee = b; s.to = b.self; s.started = System.currentTimeMillis(); s.deadline = 0;
            Leg a = s.caller;
            b.offer = video;
            boolean agreed = a.offer && video;
            if (a.call.getState() == State.OutgoingInit || a.call.getState() == State.OutgoingProgress
                    || a.call.getState() == State.OutgoingRinging || a.call.getState() == State.Idle) {
                a.call.pbxState(1, State.Connected, "Connected", agreed, video, null);
            }
            a.call.pbxState(2, steady(a, b), "Streams running", agreed, video, b.self);
            b.call.pbxState(1, State.Connected, "Connected", agreed, a.offer, null);
            b.call.pbxState(2, steady(b, a), "Streams running", agreed, a.offer, null);
        }
        flush();
    }

    /** Terminate or decline from the Core that owns call; its own End was already fired. */
    public static void hangup(Call call) {
        synchronized (LOCK) { Leg l = legs.get(call); if (l != null) endLeg(l, false, State.End, "Call terminated"); }
        flush();
    }

    /** A re-INVITE (update, pause, resume). False when there is no other party to answer it. */
    public static boolean reinvite(Call call, boolean video, boolean hold) {
        synchronized (LOCK) {
            Leg l = legs.get(call);
            if (l == null || l.done || l.session == null) return false;
            Leg p = l.session.peer(l);
            if (p == null) return false;
            l.hold = hold; l.offer = video;
            if (hold) {
                l.call.pbxState(2, State.Paused, "Call paused", null, null, null);
                if (!p.hold) p.call.pbxState(1, State.PausedByRemote, "Call paused by remote", null, null, null);
            } else {
                p.call.pbxState(1, State.UpdatedByRemote, "Call updated by remote", null, video, null);
            }
            return true;
        }
    }

    /** The answer to the re-INVITE call is in UpdatedByRemote for: both legs settle with the agreed video. */
    public static void answerUpdate(Call call, boolean video) {
        synchronized (LOCK) {
            Leg l = legs.get(call);
            if (l == null || l.done || l.session == null) return;
            Leg p = l.session.peer(l);
            if (p == null) return;
            boolean agreed = p.offer && video;
            l.offer = video;
            l.call.pbxState(1, steady(l, p), "Streams running", agreed, p.offer, null);
            p.call.pbxState(1, steady(p, l), "Streams running", agreed, video, null);
        }
    }

    /** Attended transfer: original's party is joined with second's party; the transferor's two legs then end. */
    public static int transfer(Call original, Call second) {
        synchronized (LOCK) {
            Leg o = legs.get(original), t = legs.get(second);
            if (o == null || t == null || o.done || t.done || o.session == null || t.session == null || o.core != t.core) return -1;
            Leg c = o.session.peer(o), e = t.session.peer(t);
            if (c == null || e == null || c == e) return -1;
            Session so = o.session, st = t.session;
            so.caller = so.callee = st.caller = st.callee = null;
            close(so); close(st);
            Session n = new Session(c.self, e.self);
            n.caller = c; n.callee = e; n.started = System.currentTimeMillis();
            c.session = e.session = n;
            sessions.add(n);
            boolean agreed = c.offer && e.offer;
            c.call.pbxState(1, steady(c, e), "Call transferred", agreed, e.offer, e.self);
            e.call.pbxState(1, steady(e, c), "Call transferred", agreed, c.offer, c.self);
            original.pbxTransfer(1, State.OutgoingProgress);
            original.pbxTransfer(2, State.Connected);
            o.session = t.session = null;
            endLeg(o, true, State.End, "Call transferred", 3);
            endLeg(t, true, State.End, "Call transferred", 3);
            return 0;
        }
    }

    public static void dtmf(Call call, char digit) {
        synchronized (LOCK) {
            Leg l = legs.get(call);
            Leg p = l == null || l.session == null ? null : l.session.peer(l);
            if (p != null && !p.done) p.call.pbxDtmf(digit);
        }
    }

    // ---- internals (LOCK held) ----
    private static State steady(Leg l, Leg peer) { return l.hold ? State.Paused : peer != null && peer.hold ? State.PausedByRemote : State.StreamsRunning; }
    private static boolean enabled(String number) { User u = users.get(number); return u != null && u.enabled; }
    private static int legsOf(Core core) { int n = 0; for (Leg l : legs.values()) if (l.core == core && !l.done) n++; return n; }
    private static Session find(String id) { for (Session s : sessions) if (s.id.equals(id)) return s; return null; }
    private static java.lang.reflect.Method androidClock;
    private static boolean plainJvm;
    /** Ring timeouts follow android.os.SystemClock when it works (Robolectric's clock), else the JVM's. */
    private static long clock() {
        if (!plainJvm) {
            try {
                if (androidClock == null) androidClock = Class.forName("android.os.SystemClock").getMethod("elapsedRealtime");
                return (Long) androidClock.invoke(null);
            } catch (Throwable noAndroid) { plainJvm = true; }
        }
        return System.nanoTime() / 1_000_000;
    }
    private static String pem(String s) { return s == null ? "" : s.replace("\r", "").trim(); }

    private static void close(Session s) {
        if (s.done) return;
        s.done = true;
        sessions.remove(s);
        for (Leg m : new ArrayList<>(s.monitors)) endLeg(m, true, State.End, "Call ended");
        s.monitors.clear();
    }

    private static void endLeg(Leg l, boolean notify, State how, String why) { endLeg(l, notify, how, why, 1); }

    /** Ends one leg (notify: tell its own Core) and what depends on it: the other party, ringing legs, the session. */
    private static void endLeg(Leg l, boolean notify, State how, String why, int delay) {
        if (l == null || l.done) return;
        l.done = true;
        legs.remove(l.call);
        if (notify) {
            l.call.pbxState(delay, how, why, null, null, null);
            l.call.pbxState(delay + 1, State.Released, "Call released", null, null, null);
        }
        Session s = l.session;
        if (s == null || s.done) return;
        if (l.monitor) { s.monitors.remove(l); return; }
        if (l == s.caller) {
            List<Leg> ringing = new ArrayList<>(s.ringing);
            s.ringing.clear();
            close(s);
            for (Leg r : ringing) endLeg(r, true, State.End, "Call cancelled");
            endLeg(s.callee, true, State.End, "Call ended by remote");
            if (s.callee == null && s.hunt) hook(s.dialed, s.from);
        } else if (s.ringing.remove(l)) {
            if (s.ringing.isEmpty() && s.callee == null) {
                close(s);
                endLeg(s.caller, true, how == State.Error ? State.Error : State.End, how == State.End && !notify ? "Call declined" : why);
                if (s.hunt) hook(s.dialed, s.from);
            }
        } else if (l == s.callee) {
            close(s);
            endLeg(s.caller, true, State.End, "Call ended by remote");
        }
    }

    private static void hook(String group, String caller) {
        BiConsumer<String, String> h = unanswered;
        if (h != null) hooks.add(() -> h.accept(group, caller));
    }

    /** Runs the server's hooks outside the lock. */
    private static void flush() {
        List<Runnable> run;
        synchronized (LOCK) { if (hooks.isEmpty()) return; run = new ArrayList<>(hooks); hooks.clear(); }
        for (Runnable r : run) r.run();
    }
}
