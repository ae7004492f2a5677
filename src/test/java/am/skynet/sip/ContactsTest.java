package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Contacts page of staff member 103: own contacts and colleagues, T9 search, menu, speed dial. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    MainActivity a;
    Core tigran;

    @Before public void up() throws Exception {
        Harness.up();
        tigran = phone("104");
        account("103");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> SipService.registered, 5000);
        tap(a, "Контакты");
        until(() -> screen(a).contains("Тигран Акопян\n104 · Сотрудник · в сети\n"), 5000);
    }

    @After public void down() { Harness.down(); }

    @Test public void contactsAndStaffWithT9Search() {
        String s = screen(a);
        assertTrue(s, s.contains("Анна Петросян\n101 · Сотрудник\n"));
        assertFalse(s, s.contains("Мариам Саргсян"));
        tap(a, "＋ Добавить контакт");
        type(a, "Имя", "Лусине Манукян");
        type(a, "Номер", "093555111");
        tap(a, "Сохранить");
        until(() -> screen(a).contains("Лусине Манукян\n093555111 · Контакт\n"), 3000);
        // "64" is Т-И on the keypad: only Тигран Акопян is left.
        type(a, "Имя, номер или T9-цифры", "64");
        s = screen(a);
        assertTrue(s, s.contains("Тигран Акопян\n104 ·"));
        assertFalse(s, s.contains("Лусине") || s.contains("Анна") || s.contains("Давид"));
        type(a, "Имя, номер или T9-цифры", "0935");
        s = screen(a);
        assertTrue(s, s.contains("Лусине Манукян") && !s.contains("Тигран"));
    }

    @Test public void speedDialFromTheContactMenuThenLongPressOnTheKey() {
        hold(a, "Тигран Акопян");
        tap(a, "Назначить на быстрый набор");
        tap(a, "Цифра 2 · свободно");
        assertEquals("Цифра 2 · Тигран Акопян", ShadowToast.getTextOfLatestToast());
        until(() -> screen(a).contains("104 · Сотрудник · в сети · цифра 2"), 3000);
        tap(a, "Клавиши");
        // The key tells of its number and calls it when held.
        hold(a, "2 ABC. Быстрый набор Тигран Ако…, удерживайте для звонка");
        until(() -> tigran.getCalls().length == 1, 5000);
        assertEquals("103", tigran.getCalls()[0].getRemoteAddress().getUsername());
    }
}
