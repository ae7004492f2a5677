package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        press(a, "Профиль");
        press(a, "Переключиться в админ-панель");
        until(() -> screen(a).contains("Мариам Саргсян"), 5000);
    }

    @After public void down() { Harness.down(); }

    // Screen helpers for the admin and business tests: pages and dialogs stack up, so a text is
    // looked for in the showing dialogs from the newest down, then in the activity.
    static View look(Activity a, String text) {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog d : shown) {
            View v = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
            if (v != null) return v;
        }
        return find(a.getWindow().getDecorView(), text);
    }

    static void press(Activity a, String text) {
        until(() -> look(a, text) != null, 5000);
        View v = look(a, text);
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                // A row of a dialog's item list.
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int at = list.indexOfChild(v);
                list.performItemClick(v, list.getFirstVisiblePosition() + at, list.getItemIdAtPosition(at));
                step();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        step();
    }

    static void hold(Activity a, String text) {
        until(() -> look(a, text) != null, 5000);
        View v = look(a, text);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        step();
    }

    /** The field showing hint in the newest showing dialog that has one, or in the activity. */
    static EditText input(Activity a, String hint) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        roots.add(a.getWindow().getDecorView());
        for (View root : roots) {
            EditText field = field(root, hint);
            if (field != null) return field;
        }
        throw new AssertionError("no field " + hint);
    }

    static void type(Activity a, String hint, String value) {
        input(a, hint).setText(value);
        step();
    }

    static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i), hint);
            if (f != null) return f;
        }
        return null;
    }

    /** The texts of the newest showing dialog. */
    static String top() {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        StringBuilder b = new StringBuilder();
        for (Dialog d : shown) if (d.isShowing()) { texts(d.getWindow().getDecorView(), b); break; }
        return b.toString();
    }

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
        press(a, "Слушать");
        until(() -> screen(a).contains("Режим: Слушать"), 3000);
        press(a, "Подключить выбранный режим");
        // The exchange calls the admin's SIP: the app shows the incoming call from the operator.
        until(() -> SipService.instance.call != null, 5000);
        assertTrue(SipService.instance.incoming);
        assertEquals("103", SipService.instance.peer);
        until(() -> screen(a).contains("Ответить голосом"), 3000);
        press(a, "Ответить голосом");
        until(() -> SipService.instance.answered, 3000);
        // Listening does not disturb the operator's call.
        assertEquals(Call.State.StreamsRunning, operator.getCalls()[0].getState());
        assertTrue(Pbx.busy("101"));
    }

    @Test public void callTransferredToAnotherOperator() {
        press(a, "Слушать");
        press(a, "Перевести звонок");
        until(() -> screen(a).contains("Свободен · 104"), 3000);
        press(a, "Тигран Акопян");
        press(a, "Перевести: Тигран Акопян");
        press(a, "Перевести");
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
