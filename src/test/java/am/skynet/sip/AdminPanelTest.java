package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Pbx;

/** The admin panel of an admin (101): operators and their calls, listening in, transfer. */
@RunWith(RobolectricTestRunner.class)
public class AdminPanelTest {
    Core client, operator, colleague;
    MainActivity a;

    @Before public void up() throws Exception {
        Harness.up();
        account("101");
        client = phone("091234567");
        operator = phone("103");
        colleague = phone("104");
        // 103 answers a call from the client; 104 is registered and free; 102 is not registered.
        client.inviteAddressWithParams(client.interpretUrl("103"), client.createCallParams(null));
        until(() -> operator.getCalls().length == 1, 5000);
        Call ringing = operator.getCalls()[0];
        ringing.acceptWithParams(operator.createCallParams(ringing));
        until(() -> !Pbx.calls().isEmpty() && Pbx.calls().get(0).started > 0, 5000);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> SipService.registered, 5000);
        tap(a, "Профиль");
        tap(a, "Переключиться в админ-панель");
        until(() -> screen(a).contains("Мариам Саргсян"), 5000);
    }

    @After public void down() { Harness.down(); }

    @Test public void overviewShowsTilesAndOperatorStatuses() {
        String s = top();
        // 103 busy, 104 online; 102 and the camera 9997 offline; the admin's own row is left out.
        assertTrue(s, s.contains("В сети\n2\nВ разговоре\n1\nНе в сети\n2\n"));
        assertTrue(s, s.contains("Мариам Саргсян\n● В разговоре\n091234567\n"));
        assertTrue(s, s.contains("Тигран Акопян\n● Свободен\n"));
        assertTrue(s, s.contains("Давид Арутюнян\n● Не в сети\n"));
        assertFalse(s, s.contains("Анна Петросян"));
        // The call ends: at the next poll 103 is free again.
        operator.getCalls()[0].terminate();
        until(() -> top().contains("Мариам Саргсян\n● Свободен\n"), 8000);
        assertTrue(top().contains("В сети\n2\nВ разговоре\n0\nНе в сети\n2\n"));
    }

    @Test public void adminListensAndTheAppRings() {
        tap(a, "Слушать");
        until(() -> screen(a).contains("Режим: Слушать"), 3000);
        tap(a, "Подключить выбранный режим");
        // The exchange calls the admin's SIP: the app shows the incoming call from the operator.
        until(() -> SipService.instance.call != null, 5000);
        assertTrue(SipService.instance.incoming);
        assertEquals("103", SipService.instance.peer);
        until(() -> screen(a).contains("Ответить голосом"), 3000);
        tap(a, "Ответить голосом");
        until(() -> SipService.instance.answered, 3000);
        // Listening does not disturb the operator's call.
        assertEquals(Call.State.StreamsRunning, operator.getCalls()[0].getState());
        assertTrue(Pbx.busy("101"));
        // The operator's call ends, and with it the listening: the page comes back with its tabs.
        operator.getCalls()[0].terminate();
        until(() -> SipService.instance.call == null, 5000);
        assertNotNull(find(a, "Контакты"));
    }

    @Test public void callTransferredToAnotherOperator() {
        tap(a, "Слушать");
        tap(a, "Перевести звонок");
        until(() -> screen(a).contains("Свободен · 104"), 3000);
        tap(a, "Тигран Акопян");
        tap(a, "Перевести: Тигран Акопян");
        tap(a, "Перевести");
        // The client now rings at 104; 103's leg is over.
        until(() -> colleague.getCalls().length == 1, 5000);
        assertEquals("091234567", colleague.getCalls()[0].getRemoteAddress().getUsername());
        until(() -> operator.getCalls().length == 0, 3000);
        Call ringing = colleague.getCalls()[0];
        ringing.acceptWithParams(colleague.createCallParams(ringing));
        until(() -> client.getCalls().length == 1
                && client.getCalls()[0].getState() == Call.State.StreamsRunning, 3000);
        assertFalse(SipService.instance != null && SipService.instance.call != null);
    }
}
