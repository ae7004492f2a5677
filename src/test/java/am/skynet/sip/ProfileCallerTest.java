/*
 * Drives MainActivity under Robolectric through two profile flows, with Harness.up before and
 * Harness.down after each test. The first opens the profile page, edits the display name in a
 * dialog, checks that a blank name is refused with a field error, and checks that a valid name
 * reaches the server's record for 103, the screen and a toast. The second registers extension 103,
 * calls it from a second Core built by Harness.phone, and checks that the caller's name, address
 * and client-card lines appear.
 */
package am.skynet.sip;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Pbx;

/** The profile name (job 12 of the project) and the caller card on an incoming call (job 5). */
@RunWith(RobolectricTestRunner.class)
public class ProfileCallerTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    @Test public void profileNameShownAndChanged() throws Exception {
        Harness.account("103");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.tap(m, "Профиль");
        // The name arrives after the page opens, so the test polls the rendered text for up to
        // five seconds before it taps the edit button.
        Harness.until(() -> Harness.screen(m).contains("Мариам Саргсян"), 5000);

        Harness.tap(m, "Изменить имя");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = Harness.input(m, "Имя и фамилия");
        assertEquals("Мариам Саргсян", field.getText().toString());
        // Two spaces count as blank: saving must keep the dialog open and set the field's error,
        // which the next assertion reads back.
        field.setText("  ");
        Harness.tap(m, "Сохранить");
        assertEquals("Укажите имя", String.valueOf(field.getError()));
        field.setText("Мариам Саргсян-Давтян");
        Harness.tap(m, "Сохранить");
        // The dialog was taken before the save, so the test can wait for it to close as the sign
        // that the save went through.
        Harness.until(() -> !d.isShowing(), 5000);
        assertEquals("Мариам Саргсян-Давтян", Harness.server.user("103").name);
        assertTrue(Harness.screen(m).contains("Мариам Саргсян-Давтян"));
        assertEquals("Имя сохранено", ShadowToast.getTextOfLatestToast());
    }

    @Test public void incomingClientCallShowsCallerCard() throws Exception {
        Harness.account("103");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The call needs both sides of the registration to be up: the app's SipService flag and
        // the Pbx's own record for 103.
        Harness.until(() -> SipService.registered && Pbx.registered("103"), 8000);
        Core client = Harness.phone("091234567");
        client.inviteAddressWithParams(client.interpretUrl("sip:103@sip.provider.example"), client.createCallParams(null));
        Harness.until(() -> Harness.screen(m).contains("Армен Григорян"), 8000);

        Harness.tap(m, "Армен Григорян");
        assertTrue(Harness.screen(m).contains("Ереван, ул. Абовяна 10, кв. 5"));
        Harness.tap(m, "Карточка клиента");
        String card = Harness.screen(m);
        // Each expected line doubles as the assertion message, so a failure names the card line
        // that was missing.
        for (String line : new String[]{"091234567", "Лицевой счёт: 100234", "Статус в биллинге: Активен", "Баланс, AMD: -2500",
                "Задолженность, AMD: 2500", "Стоимость тарифа, AMD: 7500", "Услуга: Интернет 100 Мбит/с", "Услуга: IPTV Базовый",
                "Услуга: Статический IP"})
            assertTrue(line, card.contains(line));
    }
}
