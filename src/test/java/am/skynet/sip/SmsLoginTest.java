package am.skynet.sip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Pbx;
import standin.Sms;

/** Job 1: the SMS login, from the phone number to a registered SIP account. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {
    @Before public void up() throws Exception { Harness.up(); Sms.reset(); }
    @After public void down() { Harness.down(); }

    static EditText field(PhoneLoginActivity a) { return a.codeInput != null ? a.codeInput : a.phoneInput; }

    @Test public void codeByHandThenAutoFilledLogsIn() throws Exception {
        // A fresh install: a client opens the app from the launcher, then Профиль, "Войти по SMS".
        ActivityController<? extends Activity> launched = Harness.launch();
        Activity m = launched.get();
        Harness.tap(m, "Профиль");
        Harness.tap(m, "Войти по SMS");
        Intent sms = shadowOf(m).getNextStartedActivity();
        launched.pause();
        PhoneLoginActivity a = Robolectric.buildActivity(PhoneLoginActivity.class, sms).setup().get();
        assertTrue(Harness.screen(a).contains("Вход по номеру телефона"));
        field(a).setText("91234567");
        Harness.tap(a, "Получить SMS-код");
        assertTrue(Harness.screen(a).contains("Введите 9 цифр, например 091234567"));

        // The first SMS is not caught by the retriever: the code must be typed by hand.
        field(a).setText("091234567");
        a.submit.performClick();
        Sms.reset();
        Harness.until(() -> Harness.screen(a).contains("Введите код из SMS"), 5000);
        assertEquals(1, Sms.outbox.size());
        String code = Sms.outbox.get(0)[1].replaceAll("\\D", "");
        assertTrue(Harness.screen(a).contains("Код отправлен на 091234567"));
        Harness.until(() -> Harness.screen(a).contains("Повторить через "), 3000);
        assertFalse(a.resend.isEnabled());
        String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
        field(a).setText(wrong);
        Harness.until(() -> Harness.screen(a).contains("Неверный код. Проверьте SMS и попробуйте ещё раз"), 5000);
        assertTrue(a.codeInput.isEnabled());

        // Another number, then back: the second SMS fills the code in and the login goes on alone.
        Harness.tap(a, "Изменить номер");
        assertTrue(Harness.screen(a).contains("Вход по номеру телефона"));
        field(a).setText("091234567");
        Harness.tap(a, "Получить SMS-код");
        Harness.until(a::isFinishing, 8000);
        assertEquals(2, Sms.outbox.size());
        assertEquals(Sms.outbox.get(1)[1].replaceAll("\\D", ""), a.codeInput.getText().toString());
        assertEquals(Harness.server.password("091234567"), Vault.read(Harness.app()));
        assertEquals("091234567", Harness.app().getSharedPreferences("account", 0).getString("user", ""));

        // The main screen, still open under the login, takes the intent again (singleTop, CLEAR_TOP).
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(m.getComponentName(), main.getComponent());
        launched.newIntent(main).resume();
        Harness.until(() -> SipService.registered && Pbx.registered("091234567"), 8000);
        Harness.tap(m, "Профиль");
        assertTrue(Harness.screen(m).contains("● Подключён"));
        assertTrue(Harness.screen(m).contains("Выйти из аккаунта"));
    }
}
