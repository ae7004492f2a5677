/*
 * Drives the owner's admin panel (account 101) through Robolectric and checks each change both on
 * screen and against the exchange and server records. The three changes are a staff SIP password,
 * a SIP device that is created and then disabled, and a group's schedule. up() waits for
 * registration, then opens the panel's users list through the profile and "more" taps, so every
 * test starts from that list. pick is the one helper; it sets an hour in the time picker that a
 * field opens.
 */
package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import android.app.TimePickerDialog;
import android.content.DialogInterface;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ChatServer;
import standin.Pbx;

/** Users and rights in the admin panel of the owner (101): passwords, SIP devices, groups. */
@RunWith(RobolectricTestRunner.class)
public class AdminUsersTest {
    MainActivity a;

    /**
     * The taps only run once SipService reports registration. The last wait, on the list header,
     * keeps each test from starting before the users list has loaded.
     */
    @Before public void up() throws Exception {
        Harness.up();
        account("101");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> SipService.registered, 5000);
        tap(a, "Профиль");
        tap(a, "Переключиться в админ-панель");
        tap(a, "Ещё");
        until(() -> top().contains("Пользователи\n"), 5000);
    }

    @After public void down() { Harness.down(); }

    @Test public void passwordChangedForAStaffMember() {
        type(a, "Поиск: имя, номер или T9-цифры", "103");
        // The search narrows the list to 103, so the single "•••" tap hits that row. The expected
        // text pins name, offline status, number and role in the row's order.
        until(() -> top().contains("Мариам Саргсян\n● Не в сети\n103\nСотрудник\n"), 5000);
        tap(a, "•••");
        tap(a, "Сменить SIP-пароль");
        String fresh = "Fresh-103_pass.Word+xyz";
        type(a, "Новый SIP-пароль", fresh);
        type(a, "Повторите пароль", fresh);
        tap(a, "Сохранить");
        // Polls until the server holds the new password, then waits for the success toast. Last it
        // asserts that the exchange authenticates 103 with it, so the change reached both sides.
        until(() -> fresh.equals(server.password("103")), 5000);
        until(() -> "Пароль изменён".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertTrue(Pbx.authenticate("103", fresh));
    }

    @Test public void sipDeviceCreatedThenDisabled() {
        tap(a, "Добавить пользователя");
        String secret = "Door-7001_phone.Key+qz";
        type(a, "Имя", "Домофон склада");
        type(a, "SIP-логин / внутренний номер", "7001");
        type(a, "Пароль", secret);
        type(a, "Повторите пароль", secret);
        tap(a, "Создать пользователя");
        until(() -> top().contains("SIP-пользователь создан"), 5000);
        ChatServer.User made = server.user("7001");
        // A user created from this form is expected to get the role "custom" and keep the typed
        // name.
        assertEquals("custom", made.role);
        assertEquals("Домофон склада", made.name);
        assertTrue(Pbx.authenticate("7001", secret));
        tap(a, "Готово");

        // The next poll lists the device; its menu disables it on the exchange.
        type(a, "Поиск: имя, номер или T9-цифры", "7001");
        until(() -> top().contains("Домофон склада\n● Не в сети\n7001\n"), 8000);
        tap(a, "•••");
        tap(a, "Отключить доступ");
        tap(a, "Подтвердить");
        // Polling made.blocked relies on server.user returning the live record. Once blocked, the
        // exchange must refuse the old secret.
        until(() -> made.blocked, 5000);
        assertFalse(Pbx.authenticate("7001", secret));
        // 8000 ms allows for a list poll, after which the row shows the closed-access status.
        until(() -> top().contains("Домофон склада\n● Доступ закрыт\n"), 8000);
    }

    /** Taps the time field and sets the hour in the picker it opens. */
    void pick(String hint, int hour) {
        input(a, hint).performClick();
        // Takes the latest dialog, so it must be the picker the click just opened. Minutes are
        // always set to 0.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // step() runs so the chosen time is handled before the next tap or assertion.
        step();
    }

    @Test public void groupScheduleSaved() {
        tap(a, "Группы и расписание");
        until(() -> top().contains("Поддержка · 500"), 5000);
        // The group starts on every day, all day. The taps below untick Saturday, Sunday and the
        // all-day switch.
        assertTrue(top().contains("Пн Вт Ср Чт Пт Сб Вс · 24 часа · Ереван"));
        tap(a, "Поддержка · 500");
        until(() -> top().contains("Настройки группы"), 3000);
        // Weekdays only, 10:00 to 19:00, 104 alone, 20 s.
        tap(a, "Суббота");
        tap(a, "Воскресенье");
        tap(a, "24 часа в выбранные дни");
        pick("Начало", 10);
        pick("Окончание", 19);
        // Tapping 103 removes it from the members, leaving 104 alone, as the members assertion
        // shows.
        tap(a, "Мариам Саргсян · 103");
        type(a, "Длительность вызова группы, секунд (10–90)", "20");
        tap(a, "Сохранить расписание");
        // Polling on timeout == 20 waits for the save to land. The other fields are then read from
        // the same record.
        until(() -> server.group("500").timeout == 20, 5000);
        ChatServer.Group g = server.group("500");
        // Days count from 0 for Monday: the five remaining weekdays are 0 to 4.
        assertEquals(List.of(0, 1, 2, 3, 4), List.copyOf(g.days));
        assertFalse(g.allDay);
        assertEquals("10:00–19:00", g.start + "–" + g.end);
        assertEquals(List.of("104"), g.members);
        assertTrue(g.enabled);
        // The list reloads with the new schedule.
        until(() -> top().contains("Пн Вт Ср Чт Пт · 10:00–19:00 · Ереван\nВключена · Участников: 1"), 5000);
    }
}
