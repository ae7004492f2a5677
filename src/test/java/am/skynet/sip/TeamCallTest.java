/*
 * Builds a live call between extension 103 and a client, then brings in colleague 104 while the
 * client is on hold. Setup opens the app as 103, creates phones for the client and the colleague,
 * and puts the client in conversation. consult picks the colleague, waits until the client is held
 * and the colleague has answered, and the two tests then either merge all three or hand the client
 * over.
 */
package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Pbx;

/** Job 5, team calls: a colleague called while the client waits on hold, then merged or handed the client. */
@RunWith(RobolectricTestRunner.class)
public class TeamCallTest {
    /**
     * Each test gets a fresh activity and fresh phones from setup.
     */
    MainActivity a;
    Core client, colleague;

    @Before public void up() throws Exception {
        Harness.up();
        a = DialTest.open("103");
        client = phone("091234567");
        colleague = phone("104");
        // The call with the client must be running before any test taps a call-screen button.
        DialTest.talk(a, client, "091234567");
    }

    @After public void down() { Harness.down(); }

    /** Picks the colleague from the list the call screen's button opens; the client is held while he answers. */
    void consult(String button) {
        tap(a, button);
        tap(a, "Тигран Акопян");
        // The client has a single call, which must show as paused by the other side while the
        // colleague is rung.
        Call held = client.getCalls()[0];
        until(() -> held.getState() == Call.State.PausedByRemote, 8000);
        assertTrue(screen(a).contains("Вызов сотрудника · клиент на удержании"));
        DialTest.answer(colleague);
        until(() -> screen(a).contains("Сотрудник ответил · клиент на удержании"), 8000);
    }

    @Test public void mergedIntoAConference() {
        consult("＋ Участник");
        tap(a, "Объединить троих");
        // The merge succeeds only when the screen counts three and the client's call is streaming
        // again.
        until(() -> screen(a).contains("Конференция · 3 участника")
                && client.getCalls()[0].getState() == Call.State.StreamsRunning, 8000);
        assertEquals(Call.State.StreamsRunning, colleague.getCalls()[0].getState());
        tap(a, "Завершить");
        // Ending from the app must clear the calls on both phones and bring back the dial screen.
        until(() -> client.getCalls().length == 0 && colleague.getCalls().length == 0, 8000);
        until(() -> find(a, "Набрать номер") != null, 8000);
    }

    @Test public void transferredToTheColleague() {
        consult("Перевести");
        tap(a, "Передать клиента");
        // After the handover the app keeps no call, and the client's existing call is now
        // connected to 104.
        until(() -> SipService.instance.call == null && find(a, "Набрать номер") != null, 8000);
        assertEquals("Клиент передан сотруднику", ShadowToast.getTextOfLatestToast());
        Call moved = client.getCalls()[0];
        until(() -> moved.getState() == Call.State.StreamsRunning, 8000);
        assertEquals("104", moved.getRemoteAddress().getUsername());
        // The Pbx keeps exactly one call, to 104.
        assertEquals(1, Pbx.calls().size());
        assertEquals("104", Pbx.calls().get(0).to);
    }
}
