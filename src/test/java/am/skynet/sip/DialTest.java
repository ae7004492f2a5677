package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 4: outgoing calls from the keypad, the call screen, hang-up, history, redial, refusals, tel: links, hints. */
@RunWith(RobolectricTestRunner.class)
public class DialTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    /** The account's main screen, registered. */
    static MainActivity open(String user) throws Exception {
        account(user);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> SipService.registered, 10000);
        return a;
    }

    /** The digit keys' letters: a key is named by its digit, a space and its letters (the avatar may show a bare "1"). */
    static final String[] KEYS = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+"};

    /** Taps the digit keys of number on the keypad, then (if call) the call button. */
    static void dial(MainActivity a, String number, boolean call) {
        for (char c : number.toCharArray()) tap(a, c + " " + KEYS[c == '0' ? 10 : c - '1']);
        if (call) tap(a, "  Позвонить");
    }

    /** The other party's ringing call. */
    static Call ringing(Core phone) {
        until(() -> phone.getCalls().length == 1 && phone.getCalls()[0].getState() == Call.State.IncomingReceived, 8000);
        return phone.getCalls()[0];
    }

    /** Clears the keypad's number: a long press on the delete key. */
    static void clear(MainActivity a) {
        find(a, "Удалить цифру; удерживайте, чтобы очистить номер").performLongClick();
        step();
    }

    static void answer(Core phone) {
        Call in = ringing(phone);
        in.acceptWithParams(phone.createCallParams(in));
    }

    /** Dials number from the keypad and lets the other party answer: the call screen with its timer running. */
    static void talk(MainActivity a, Core phone, String number) {
        dial(a, number, true);
        answer(phone);
        until(() -> screen(a).contains("● Разговор"), 8000);
    }

    @Test public void keypadCallTimerHangupHistoryAndRedial() throws Exception {
        MainActivity a = open("103");
        Core phone = phone("104");
        talk(a, phone, "104");
        assertTrue(screen(a).contains("Завершить"));
        until(() -> screen(a).contains("00:02"), 10000);
        tap(a, "Завершить");
        until(() -> phone.getCalls().length == 0 && SipService.instance.call == null, 8000);
        assertTrue(screen(a).contains("Набрать номер"));
        // A call hung up here is flagged: its diagnostics reach the server.
        until(() -> server.diags().size() == 1, 8000);
        assertEquals("104", server.diags().get(0).optString("peer"));
        assertEquals("out", server.diags().get(0).optString("dir"));

        tap(a, "Звонки");
        tap(a, "Тигран Акопян");
        String history = screen(a);
        assertTrue(history, history.contains("Сегодня"));
        assertTrue(history, history.matches("(?s).*↗  Исходящий · 0 мин [2-9] сек.*"));

        // Redial: the cleared keypad takes the last number, the second tap calls it.
        tap(a, "Клавиши");
        clear(a);
        assertEquals("", a.number);
        tap(a, "  Позвонить");
        assertNotNull(find(a, "104"));
        tap(a, "  Позвонить");
        ringing(phone).terminate();
        until(() -> SipService.instance.call == null, 8000);
        // Ended by the other side, not flagged, no video: no new report (given a second to arrive).
        long later = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > later, 5000);
        assertEquals(1, server.diags().size());
    }

    @Test public void telLinkHintsAndRefusals() throws Exception {
        account("103");
        Core phone = phone("104");
        // A tel: link opens the login screen, which forwards it to the main screen once an account exists.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:(10) 4")).setPackage(app().getPackageName());
        assertEquals(PhoneLoginActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(PhoneLoginActivity.class, link).setup();
        Intent forwarded = org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, forwarded).setup();
        MainActivity a = c.get();
        until(() -> SipService.registered, 10000);
        assertNotNull(find(a, "104"));
        tap(a, "  Позвонить");
        ringing(phone).terminate();
        until(() -> SipService.instance.call == null, 8000);

        // A link that is no phone number is refused.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:12ab")));
        step();
        assertEquals("Некорректный номер телефона", ShadowToast.getTextOfLatestToast());

        // The own number is refused with a message and no call.
        clear(a);
        dial(a, "103", true);
        assertEquals("Это ваш собственный номер", ShadowToast.getTextOfLatestToast());
        assertNull(SipService.instance.call);
        assertEquals(0, phone.getCalls().length);

        // T9: 6-4 spells the start of "Тигран"; only that colleague is hinted, and his hint calls him.
        clear(a);
        dial(a, "64", false);
        until(() -> find(a, "Тигран Акопян") != null, 8000);
        String hints = screen(a);
        assertTrue(hints, hints.contains("104 · Сотрудник"));
        assertFalse(hints, hints.contains("Давид Арутюнян") || hints.contains("Анна Петросян"));
        // (Dials closer than 1.5 s to the last one are taken for a repeated tap and dropped.)
        long free = a.lastDialAt + CallGuard.WINDOW;
        until(() -> System.currentTimeMillis() > free, 5000);
        tap(a, "Тигран Акопян");
        ringing(phone);
    }
}
