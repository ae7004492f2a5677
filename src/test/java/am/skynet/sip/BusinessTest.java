/*
 * Exercises two business-mode views with SIP phones registered on the exchange. The staff statuses
 * list must reflect who is registered and who is in a call. The shared list of missed group calls
 * moves an entry from new through claimed to done. launch() stores an account and waits for
 * registration, and each test sets up calls before or after it so the exchange state is ready when
 * the screen reads it. Another staff member's actions are simulated by editing the missed entry's
 * owner and status directly on the server record.
 */
package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ChatServer;

/** The staff statuses dialog and the shared missed calls of the business mode. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    MainActivity a;

    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    /**
     * Called inside each test, after any phones that test needs; up() only prepares the harness.
     */
    void launch(String user) throws Exception {
        account(user);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> SipService.registered, 5000);
    }

    @Test public void staffStatusesAndACallFromTheList() throws Exception {
        Core mariam = phone("103"), tigran = phone("104"), client = phone("093555111");
        // A client calls 104 and 104 answers, so the list later shows 104 talking. 103 is
        // registered and idle, and 102 has no phone, so it reads as offline.
        client.inviteAddressWithParams(client.interpretUrl("104"), client.createCallParams(null));
        until(() -> tigran.getCalls().length == 1, 5000);
        tigran.getCalls()[0].acceptWithParams(tigran.createCallParams(tigran.getCalls()[0]));
        launch("101");
        tap(a, "Контакты");
        tap(a, "Сотрудники · статусы");
        until(() -> top().contains("Статусы Asterisk · обновляются каждые 10 секунд"), 5000);
        String s = top();
        assertTrue(s, s.contains("Сотрудники VEGACOM"));
        assertTrue(s, s.contains("Давид Арутюнян\n102\n○ Не в сети\n"));
        assertTrue(s, s.contains("Мариам Саргсян\n103\n● В сети\n"));
        assertTrue(s, s.contains("Тигран Акопян\n104\n● Разговаривает\n"));
        // The logged-in user's own extension, 101, is not listed.
        assertFalse(s, s.contains("\n101\n"));
        // T9 digits filter the list; a tap calls the colleague.
        type(a, "Имя, номер или T9-цифры", "52");
        assertFalse(top().contains("Тигран Акопян"));
        tap(a, "Мариам Саргсян");
        until(() -> mariam.getCalls().length == 1, 5000);
        // The tap places a call from 101 to 103, and the service records 103 as its peer.
        assertEquals("101", mariam.getCalls()[0].getRemoteAddress().getUsername());
        assertEquals("103", SipService.instance.peer);
    }

    @Test public void unansweredGroupCallIsSharedClaimedAndDone() throws Exception {
        Core tigran = phone("104"), client = phone("091234567");
        launch("103");
        // The client calls group 500 (103 and 104); both ring, nobody answers for 30 s.
        client.inviteAddressWithParams(client.interpretUrl("500"), client.createCallParams(null));
        // Waits until 104 rings and the app holds its own incoming call, so both group members are
        // ringing before time moves.
        until(() -> tigran.getCalls().length == 1 && SipService.instance.call != null, 5000);
        // Idling the main looper 31 s passes the 30 s unanswered window in one step. After that
        // the server should record a missed group call and the app's call should be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        until(() -> !server.missed().isEmpty() && SipService.instance.call == null, 5000);
        ChatServer.Missed missed = server.missed().get(0);
        assertEquals("091234567", missed.src);
        assertEquals("500", missed.group);

        tap(a, "Звонки");
        tap(a, "Общие пропущенные");
        until(() -> top().contains("Общий список · звонки через VEGACOM SIP"), 5000);
        assertTrue(top(), top().contains("091234567\n") && top().contains(" · Новый\n"));
        // Meanwhile 104 takes it: the claim is refused (409).
        missed.owner = "104";
        missed.status = "claimed";
        tap(a, "Взять и перезвонить");
        until(() -> "Не удалось изменить звонок. Возможно, его уже взял другой сотрудник"
                .equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("104", missed.owner);

        // 104 lets it go; now 103 claims it and calls the client back.
        missed.owner = "";
        missed.status = "new";
        tap(a, "Закрыть");
        tap(a, "Общие пропущенные");
        until(() -> top().contains(" · Новый\n"), 5000);
        tap(a, "Взять и перезвонить");
        until(() -> client.getCalls().length == 1, 5000);
        assertEquals("103", missed.owner);
        assertEquals("claimed", missed.status);
        Call back = client.getCalls()[0];
        back.acceptWithParams(client.createCallParams(back));
        until(() -> SipService.instance.answered, 5000);
        back.terminate();
        until(() -> SipService.instance.call == null, 5000);

        tap(a, "Звонки");
        tap(a, "Общие пропущенные");
        // After the callback the entry shows as in work, with the claimer's name. Marking it
        // handled sets status done and removes the claim button.
        until(() -> top().contains(" · В работе\nМариам Саргсян\n"), 5000);
        tap(a, "Отметить обработанным");
        until(() -> "done".equals(missed.status), 5000);
        until(() -> top().contains(" · Обработан\n"), 5000);
        assertNull(find(a, "Взять и перезвонить"));
    }
}
