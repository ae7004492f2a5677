/*
 * Tests the call rules directly rather than through the screens. It covers RegistrationRecovery's
 * retry schedule, the team-call guards and staff answer timeout in SipService, MediaRecovery's
 * audio and video recovery timing, and the CallDiag report format. Extra Linphone cores register
 * against the exchange, and the main looper's clock is advanced by hand, so delays can be asserted
 * to the millisecond. Media recovery timing is read back from the diagnostic reports the server
 * receives, so mediaRecovery brackets each call with CallDiag.begin and finish.
 */
package am.skynet.sip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import standin.Pbx;

/** Rules that run against calls and registrations on the exchange: recovery, team calls, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    @Before public void up() throws Exception { Harness.up(); Harness.account("103"); }
    @After public void down() { Harness.down(); }

    /**
     * Retry times are compared against this clock. In these tests it moves only as the main looper
     * is idled, so each difference comes out exact.
     */
    static long now() { return SystemClock.elapsedRealtime(); }

    /** The account of a Core of its own after the exchange has answered its first registration. */
    static Account register(String number, String password) {
        Core c = Factory.instance().createCore(null, null, Harness.app());
        c.start();
        Harness.phones.add(c);
        AccountParams p = c.createAccountParams();
        p.setIdentityAddress(Factory.instance().createAddress("sip:" + number + "@sip.provider.example"));
        p.setRegisterEnabled(true);
        // A wrong or unknown password makes the exchange reject the registration, and that
        // rejection is the state the returned account carries.
        c.addAuthInfo(Factory.instance().createAuthInfo(number, null, password, null, null, "sip.provider.example", null));
        Account a = c.createAccount(p);
        c.addAccount(a);
        // Three iterations let the engine send the registration and process the reply before the
        // account is returned.
        for (int i = 0; i < 3; i++) c.iterate();
        return a;
    }

    @Test public void registrationRecovery() {
        // Built with null. The test later sets cm and stopped by hand.
        RegistrationRecovery r = new RegistrationRecovery(null);
        Account ok = register("102", Harness.server.password("102")), unknown = register("1999", "x"),
                wrong = register("103", "wrong-password");
        Pbx.setEnabled("104", false);
        Account off = register("104", Harness.server.password("104"));
        // Ok schedules the next attempt 240 s later.
        r.state(ok, RegistrationState.Ok);
        assertEquals(240000, r.retry.next - now());
        // The expected delays trace a doubling backoff. An unknown user waits 5 s, then a Failed
        // with code 0 waits 10 s. The wrong password waits 300 s, yet the next unknown user gets
        // 40 s, so that failure still advanced the doubling. A disabled account also waits 300 s,
        // Progress sets 60 s, and Ok resets the count so the next failure is 5 s again.
        r.state(unknown, unknown.getState());
        assertEquals(5000, r.retry.next - now());
        r.state(ok, RegistrationState.Failed);   // no error info: code 0, not an authentication failure
        assertEquals(10000, r.retry.next - now());
        r.state(wrong, wrong.getState());
        assertEquals(300000, r.retry.next - now());
        r.state(unknown, unknown.getState());
        assertEquals(40000, r.retry.next - now());
        r.state(off, off.getState());
        assertEquals(300000, r.retry.next - now());
        r.state(ok, RegistrationState.Progress);
        assertEquals(60000, r.retry.next - now());
        r.state(ok, RegistrationState.Ok);
        r.state(unknown, unknown.getState());
        assertEquals(5000, r.retry.next - now());

        // Gives the recovery a ConnectivityManager whose active network has internet capability,
        // so network() can report true.
        r.cm = Harness.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(r.cm).setNetworkCapabilities(r.cm.getActiveNetwork(), internet);
        r.changed();   // stopped: no effect
        assertEquals(5000, r.retry.next - now());
        // Once not stopped, a network change retries after 2 s.
        r.stopped = false;
        assertTrue(r.network());
        r.changed();
        assertEquals(2000, r.retry.next - now());
    }

    @Test public void teamCallGuardsAndTimeout() {
        Harness.sip = Robolectric.buildService(SipService.class).create();
        SipService s = SipService.instance;
        Harness.until(() -> SipService.registered, 5000);
        Core client = Harness.phone("104"), staff = Harness.phone("102");
        // begin refuses while there is no call, and again while the outgoing call to 104 is only
        // ringing.
        assertFalse(s.team.begin("102", "keypad"));
        assertTrue(s.dial("104", false));
        Harness.until(() -> client.getCalls().length == 1, 5000);
        assertFalse(s.team.begin("102", "keypad"));
        Call in = client.getCalls()[0];
        in.acceptWithParams(client.createCallParams(in));
        Harness.until(() -> s.answered && s.call.getState() == Call.State.StreamsRunning, 5000);
        // With the call answered, begin still refuses 12, this account's own number 103, and 104,
        // the peer already on the call.
        for (String n : new String[]{"12", "103", "104"}) assertFalse(n, s.team.begin(n, "keypad"));
        // Video on in the current params makes begin refuse with the voice-only toast.
        s.call.getCurrentParams().setVideoEnabled(true);
        assertFalse(s.team.begin("102", "keypad"));
        assertEquals("Конференция доступна в голосовом разговоре", ShadowToast.getTextOfLatestToast());
        s.call.getCurrentParams().setVideoEnabled(false);
        assertFalse(s.team.active());

        // held keeps the client call so it can be followed through pause and resume.
        Call held = s.call;
        // Once a team call is active, a second begin is refused. The client call is paused and 102
        // rings.
        assertTrue(s.team.begin("102", "keypad"));
        assertFalse(s.team.begin("101", "keypad"));
        Harness.until(() -> held.getState() == Call.State.Paused && staff.getCalls().length == 1, 5000);
        Harness.idle(44000);   // the 8 s hold timer found the client held and did nothing
        // After 44 s no new toast has appeared and the team call is still up; it must end within
        // the next 3 s of polling.
        assertTrue(s.team.active());
        assertEquals("Конференция доступна в голосовом разговоре", ShadowToast.getTextOfLatestToast());
        // 102 never answers. The expected toast says the colleague did not answer, then 102's call
        // is gone, the client call is running again and is still s.call.
        Harness.until(() -> !s.team.active(), 3000);
        assertEquals("Сотрудник не ответил. Возвращаемся к клиенту", ShadowToast.getTextOfLatestToast());
        Harness.until(() -> staff.getCalls().length == 0 && held.getState() == Call.State.StreamsRunning, 5000);
        assertSame(held, s.call);
    }

    /** Calls 104 from a; both sides agree on video or not. */
    static Call call(Core a, Core b, boolean video) {
        CallParams p = a.createCallParams(null);
        p.setVideoEnabled(video);
        // The callee core b must be the one registered as 104, since the number dialled is fixed.
        Call out = a.inviteAddressWithParams(a.interpretUrl("104"), p);
        Harness.until(() -> b.getCalls().length == 1, 5000);
        Call in = b.getCalls()[0];
        CallParams q = b.createCallParams(in);
        q.setVideoEnabled(video);
        in.acceptWithParams(q);
        Harness.until(() -> out.getState() == Call.State.StreamsRunning, 5000);
        return out;
    }

    /** One second of the clock with the engine not iterated (no packets arrive), then a recovery tick. */
    static void second(MediaRecovery r, Core a, Call c) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        r.tick(a, c);
    }

    /** No RTP and no RTCP arrive on the audio stream. */
    static void silence(Call c) throws Exception {
        // Reflection writes 0 into the private download field of the call's audio stats object.
        Field f = CallStats.class.getDeclaredField("download");
        f.setAccessible(true);
        f.setFloat(c.getAudioStats(), 0f);
    }

    /** The report lines of the call to peer starting with text after the time column: {time, attempt}. */
    static List<long[]> events(String peer, String text) throws Exception {
        List<long[]> out = new ArrayList<>();
        for (JSONObject d : Harness.server.diags()) {
            if (!peer.equals(d.getString("peer"))) continue;
            JSONArray lines = d.getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                // Each line is trimmed and split at its first space: l[0] is the time column and
                // l[1] the rest. For example, "  6020 audio renegotiation attempt:1" gives {6020,
                // 1}; a line without "attempt:" gets 0.
                String[] l = lines.getString(i).trim().split(" ", 2);
                if (!l[1].startsWith(text)) continue;
                int at = l[1].indexOf("attempt:");
                // at + 8 skips the eight characters of "attempt:", and the value ends at the next
                // space.
                out.add(new long[]{Long.parseLong(l[0]), at < 0 ? 0 : Long.parseLong(l[1].substring(at + 8).split(" ")[0])});
            }
        }
        return out;
    }

    static void finish(String peer) {
        // Ends the current report, then waits up to 10 s for the server to hold a report for peer.
        CallDiag.finish(Harness.app(), "test");
        Harness.until(() -> Harness.server.diags().stream().anyMatch(d -> peer.equals(d.optString("peer"))), 10000);
    }

    @Test public void mediaRecovery() throws Exception {
        Core a = Harness.phone("103"), b = Harness.phone("104");
        Call c = call(a, b, false);
        // Opens a report under peer 1041 so that events can read back the recovery lines logged
        // during the loops.
        CallDiag.begin(Harness.app(), "1041", false, false);
        long t0 = now();
        MediaRecovery r = new MediaRecovery();
        r.tick(a, c);
        // 180 s of silent audio. Whenever a renegotiation takes the call out of StreamsRunning,
        // the loop waits for it to settle before the next second.
        for (int i = 0; i < 180; i++) {
            silence(c);
            second(r, a, c);
            if (c.getState() != Call.State.StreamsRunning) Harness.until(() -> c.getState() == Call.State.StreamsRunning, 5000);
        }
        for (int i = 0; i < 31; i++) { Harness.step(); second(r, a, c); }   // healthy again for 30 s
        long quiet = now() - t0;
        // Eight more silent seconds after the healthy spell.
        for (int i = 0; i < 8; i++) { silence(c); second(r, a, c); }
        finish("1041");
        List<long[]> fix = events("1041", "audio renegotiation");
        // The expected pattern has five renegotiations in the silent spell. The first comes about
        // 6 s in, the next four follow at 15, 30, 60 and 60 s, and their attempts run 1 to 5; 6 +
        // 15 + 30 + 60 + 60 = 171 s fits within 180 s. A sixth follows about 6 s after silence
        // returns, with its attempt back at 1.
        assertEquals(6, fix.size());
        long[] gaps = {15000, 30000, 60000, 60000};
        assertTrue(fix.get(0)[0] >= 6000 && fix.get(0)[0] < 7200);
        for (int i = 0; i < 5; i++) assertEquals(i + 1, fix.get(i)[1]);
        for (int i = 0; i < 4; i++) {
            long gap = fix.get(i + 1)[0] - fix.get(i)[0];
            assertTrue("gap " + gap, gap >= gaps[i] && gap < gaps[i] + 1200);
        }
        assertEquals(1, fix.get(5)[1]);
        assertTrue(fix.get(5)[0] - quiet >= 6000 && fix.get(5)[0] - quiet < 7200);

        a.getCalls()[0].terminate();
        Harness.until(() -> b.getCalls().length == 0, 5000);
        // Video call: one step lets a single picture decode, then 53 s pass with the engine not
        // iterated.
        Call v = call(a, b, true);
        CallDiag.begin(Harness.app(), "1042", false, false);
        MediaRecovery m = new MediaRecovery();
        m.tick(a, v);
        Harness.step();   // one decoded picture, then neither packets nor pictures
        for (int i = 0; i < 53; i++) second(m, a, v);
        Harness.step();   // pictures flow again
        second(m, a, v);
        for (int i = 0; i < 4; i++) second(m, a, v);
        finish("1042");
        List<long[]> stale = events("1042", "video rtp stale"), frozen = events("1042", "key frame requested blind:false frozen:true");
        assertEquals(11, stale.size());   // the last after the pictures stopped again
        // Stale-RTP lines are expected every 5 s from 5020 ms. Key frame requests come every 2 s
        // from 4020 ms with attempts 1 to 15, then slow to 42020 and 52020 (attempt 17). After
        // pictures flow and stop again, the count restarts at 1 at 57040 ms.
        for (int i = 0; i < 10; i++) assertEquals(5020 + 5000 * i, stale.get(i)[0]);
        assertEquals(18, frozen.size());
        for (int i = 0; i < 15; i++) assertArrayEquals(new long[]{4020 + 2000 * i, i + 1}, frozen.get(i));
        assertEquals(42020, frozen.get(15)[0]);
        assertEquals(52020, frozen.get(16)[0]);
        assertEquals(17, frozen.get(16)[1]);
        assertArrayEquals(new long[]{57040, 1}, frozen.get(17));
    }

    @Test public void callDiag() throws Exception {
        Context app = Harness.app();
        // Only reports marked as video (by markVideo or by the last begin argument) or flagged are
        // expected to reach the server. The key set checks that the plain voice report for 101 is
        // absent.
        CallDiag.begin(app, "101", false, false);
        CallDiag.add("voice only");
        CallDiag.finish(app, "voice");
        CallDiag.begin(app, "102", true, false);
        CallDiag.markVideo();
        CallDiag.finish(app, "upgraded");
        // The peer keeps only its digits, so "+7 (999) 123-45-67 89" becomes 799912345678. Begun
        // with true as its second argument, the report's direction is "in".
        CallDiag.begin(app, "+7 (999) 123-45-67 89", true, false);
        CallDiag.flag();
        for (int i = 1; i <= 200; i++) CallDiag.add("line " + i);
        CallDiag.add("   ");
        // Expected sanitising: each Cyrillic letter and the tab becomes "_", and the text is cut
        // to 110 characters. That leaves seven underscores, "world" and 98 y's.
        CallDiag.add("Привет\tworld" + "y".repeat(200));
        CallDiag.finish(app, "done");
        // add and finish after the report has finished are expected to send nothing more.
        CallDiag.add("after");
        CallDiag.finish(app, "again");
        CallDiag.begin(app, "104", false, true);
        CallDiag.finish(app, "video");
        Harness.until(() -> Harness.server.diags().size() >= 3, 10000);
        // The short sleep gives any extra report time to arrive before the key set is checked.
        Thread.sleep(300);
        Map<String, JSONObject> by = new HashMap<>();
        for (JSONObject d : Harness.server.diags()) by.put(d.getString("peer"), d);
        assertEquals(Set.of("102", "799912345678", "104"), by.keySet());
        JSONObject f = by.get("799912345678");
        JSONArray l = f.getJSONArray("lines");
        assertEquals(110, l.length());
        assertEquals(93, f.getInt("dropped"));
        assertEquals("in", f.getString("dir"));
        assertTrue(l.getString(0).startsWith("     0 begin direction:in video:false"));
        assertEquals("     0 line 19", l.getString(19));
        assertEquals("     0 line 113", l.getString(20));
        assertEquals("     0 _______world" + "y".repeat(98), l.getString(108));
        assertEquals("     0 finish done", l.getString(109));
        assertEquals("out", by.get("104").getString("dir"));
        // Only the begin and finish lines for the video call to 104.
        assertEquals(2, by.get("104").getJSONArray("lines").length());
        assertEquals("     0 finish upgraded", by.get("102").getJSONArray("lines").getString(1));
    }
}
