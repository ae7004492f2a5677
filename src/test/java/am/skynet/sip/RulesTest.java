/*
 * Checks the plain rule classes without Robolectric: how CallGuard cleans a number and the order
 * in which it picks the reason to refuse a call; SpeedDial over an in-memory Store keyed per
 * account; T9 normalizing, word splitting and match ranks; and the delays RegistrationRetry
 * schedules. Each test builds its own inputs, so nothing is shared between them.
 */
package am.skynet.sip;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The pure rules of the first commit: call checks, speed dial, T9 search, the registration backoff. */
public class RulesTest {
    @Test public void callGuard() {
        // Clean keeps digits, * and #, and only a leading plus: a plus in the middle or at the end
        // is dropped, and a lone plus leaves nothing.
        assertEquals("+79991234", CallGuard.clean("+7 (999) 12-34"));
        assertEquals("1234", CallGuard.clean("12+34"));
        assertEquals("+1*#", CallGuard.clean(" a+1*#+"));
        assertEquals("", CallGuard.clean("+"));
        assertEquals("", CallGuard.clean(null));
        String forty = "1234567890".repeat(4);
        // Forty digits pass unchanged, but the same forty with a leading plus (41 characters)
        // clean to empty.
        assertEquals(forty, CallGuard.clean(forty));
        assertEquals("", CallGuard.clean("+" + forty));

        // The order decides the reason: empty, bad, self, repeat, busy, offline.
        assertEquals(CallGuard.EMPTY, CallGuard.check("", "101", true, false, 2000, 1000));
        assertEquals(CallGuard.BAD, CallGuard.check("12a", "101", true, false, 2000, 1000));
        assertEquals(CallGuard.SELF, CallGuard.check("101", "101", true, false, 2000, 1000));
        // With the third flag set, a gap of 1499 ms after the last time (2499 − 1000) is a REPEAT;
        // 1500 ms, or a clock that went back from 1000 to 999, falls through to BUSY.
        assertEquals(CallGuard.REPEAT, CallGuard.check("102", "101", true, false, 2499, 1000));
        assertEquals(CallGuard.BUSY, CallGuard.check("102", "101", true, false, 2500, 1000));
        assertEquals(CallGuard.BUSY, CallGuard.check("102", "101", true, false, 999, 1000));
        assertEquals(CallGuard.OFFLINE, CallGuard.check("102", "", false, false, 1, 0));
        // An empty or null own number never yields SELF; with the third flag clear, the fourth
        // flag decides between OFFLINE and OK.
        assertEquals(CallGuard.OK, CallGuard.check("+*102#", null, false, true, 1, 0));

        assertEquals("Номер не указан", CallGuard.message(CallGuard.EMPTY));
        assertEquals("Проверьте номер", CallGuard.message(CallGuard.BAD));
        assertEquals("Это ваш собственный номер", CallGuard.message(CallGuard.SELF));
        assertEquals("Сначала завершите текущий звонок", CallGuard.message(CallGuard.BUSY));
        assertEquals("Сначала подключитесь в профиле", CallGuard.message(CallGuard.OFFLINE));
        // REPEAT and OK have no message, so the caller shows nothing for them.
        assertEquals("", CallGuard.message(CallGuard.REPEAT));
        assertEquals("", CallGuard.message(CallGuard.OK));
    }

    @Test public void speedDial() {
        Map<String, String> m = new HashMap<>();
        // A map-backed Store lets the test count the entries SpeedDial writes.
        SpeedDial.Store s = new SpeedDial.Store() {
            public String get(String k) { return m.get(k); }
            public void put(String k, String v) { m.put(k, v); }
            public void remove(String k) { m.remove(k); }
        };
        // Keys 1 and 23, a null key, a blank account, a number with letters, and the spaced
        // account with a dashed number are all refused, and nothing is written.
        for (String k : new String[]{"1", "23", null}) assertFalse(SpeedDial.assign(s, "101", k, "102", "x"));
        assertFalse(SpeedDial.assign(s, " ", "2", "102", "x"));
        assertFalse(SpeedDial.assign(s, "101", "2", "abc", "x"));
        assertFalse(SpeedDial.assign(s, " 101 ", "2", "1-0-1", "x"));
        assertTrue(m.isEmpty());

        assertTrue(SpeedDial.assign(s, "101", "5", "+7 (999) 12", " Аня "));
        assertTrue(SpeedDial.assign(s, "101", "3", "+799912", null));
        assertEquals("+799912", SpeedDial.number(s, "101", "5"));
        assertEquals("Аня", SpeedDial.label(s, "101", "5"));
        assertEquals("", SpeedDial.label(s, "101", "3"));
        // Two assignments give four entries, a number and a name each, even when the name was null
        // and reads back as empty.
        assertEquals(4, m.size());
        assertEquals("", SpeedDial.number(s, "102", "5"));
        // Both slot 3 and slot 5 hold +799912 after cleaning; holder answers 3 for the spaced and
        // dashed form, and nothing for another account.
        assertEquals("3", SpeedDial.holder(s, "101", " +7 999-12"));
        assertEquals("", SpeedDial.holder(s, "102", "+799912"));
        assertEquals("2", SpeedDial.free(s, "101"));
        for (String k : "2456789".split("")) SpeedDial.assign(s, "101", k, "104", "");
        // Filling 2, 4, 5, 6, 7, 8 and 9 next to 3 leaves no free slot; clearing 3 frees it and
        // removes its name entry as well.
        assertEquals("", SpeedDial.free(s, "101"));
        SpeedDial.clear(s, "101", "3");
        assertEquals("3", SpeedDial.free(s, "101"));
        assertNull(m.get(SpeedDial.nameKey("101", "3")));

        // On key 0 the last flag decides between NONE and PLUS; key 1 is never a slot, an empty
        // account gives NOACCOUNT, a free slot offers ASSIGN and a taken one calls.
        assertEquals(SpeedDial.NONE, SpeedDial.longPress(s, "101", "0", true));
        assertEquals(SpeedDial.PLUS, SpeedDial.longPress(s, null, "0", false));
        assertEquals(SpeedDial.NONE, SpeedDial.longPress(s, "101", "1", false));
        assertEquals(SpeedDial.NOACCOUNT, SpeedDial.longPress(s, "", "2", false));
        assertEquals(SpeedDial.ASSIGN, SpeedDial.longPress(s, "101", "3", false));
        assertEquals(SpeedDial.CALL, SpeedDial.longPress(s, "101", "2", false));
    }

    @Test public void t9() {
        // Normalizing lowercases, maps ё to е and strips accents; null gives an empty string.
        assertEquals("елка", T9.normalize("Ёлка"));
        assertEquals("emile", T9.normalize("ÉMILE"));
        assertEquals("", T9.normalize(null));
        // Words split on anything that is not a letter or digit, and the Armenian ligature և
        // becomes two letters.
        assertEquals(Arrays.asList("ann", "marie", "r2d2"), T9.words("Ann-Marie, R2D2"));
        assertEquals(Arrays.asList("արամ", "եւ"), T9.words("Արամ և"));

        String n = "Anna Petrova", p = "+374 91 234567";
        assertEquals(0, T9.match(n, p, "+3749"));
        assertEquals(0, T9.match(n, p, "3"));
        assertEquals(T9.NONE, T9.match(n, p, "9"));
        assertEquals(1, T9.match(n, p, "91 23"));
        // On the keypad 2662 spells anna and 7 the p of petrova, so a whole word followed by the
        // start of the next gives rank 2; lower ranks are better matches.
        assertEquals(2, T9.match(n, p, "26627"));
        assertEquals(3, T9.match(n, p, "7387"));
        assertEquals(4, T9.match(n, p, "27"));
        assertEquals(T9.NONE, T9.match(n, p, "28"));
        // Queries that fit nowhere, including only * and #, return NONE.
        assertEquals(T9.NONE, T9.match(n, p, "*#"));
        assertEquals(2, T9.match("Иван Ёж", "", "422533"));
        assertEquals(2, T9.match("Արամ", "", "2826"));
        assertEquals(0, T9.match(n, p, "Anna p"));
        assertEquals(1, T9.match(n, p, "petr"));
        assertEquals(2, T9.match(n, p, "nap"));
        assertEquals(3, T9.match(n, p, "x 345"));
        assertEquals(T9.NONE, T9.match(n, p, "x 999"));
        // A blank or null query matches every contact, while zz matches none.
        assertTrue(T9.hit(n, p, " "));
        assertTrue(T9.hit(n, p, null));
        assertFalse(T9.hit(n, p, "zz"));
    }

    @Test public void registrationRetry() {
        RegistrationRetry r = new RegistrationRetry();
        long[] waits = {5, 10, 20, 40, 80, 160, 160};
        // Failures double the wait from 5 s up to a cap of 160 s, counted from the failure time of
        // 1000 ms.
        for (long w : waits) { r.failed(1000, false); assertEquals(1000 + w * 1000, r.next); }
        r.connected(0);
        // Once connected, the next action is planned 240 s ahead, and the doubling starts again at
        // 5 s.
        assertEquals(240000, r.next);
        r.failed(0, false);
        assertEquals(5000, r.next);
        r.failed(0, true);
        // A refused login waits 300 s, yet still advances the doubling, so the next plain failure
        // waits 20 s rather than 10 s.
        assertEquals(300000, r.next);
        r.failed(0, false);
        assertEquals(20000, r.next);
        r.networkChanged(7000);
        // A network change brings the next try to 2 s after it, 9000 here.
        assertEquals(9000, r.next);
        assertFalse(r.due(8999, true, false));
        assertTrue(r.due(9000, true, false));
        assertFalse(r.due(9000, false, false));
        // A try is due only at or after the planned time, with the second flag set and the third
        // clear.
        assertFalse(r.due(9000, true, true));
        r.attempted(9000);
        // An attempt plans the next one 60 s later.
        assertEquals(69000, r.next);
    }
}
