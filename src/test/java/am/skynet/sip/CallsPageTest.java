/*
 * Drives the Calls page over a history written straight into the "history" preferences before the
 * activity starts. It covers day grouping, the missed-only scope menu, search, the per-row action
 * circles, saving a number, multi-select copy and delete, and calling back. The helpers work
 * through Robolectric shadows: scope clicks an item of the latest popup menu, action taps the
 * first child of an action column, and history reads the stored list back so deletions can be
 * checked against storage.
 */
package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Calls page: history by day, the missed-only filter, search, row actions, selection. */
@RunWith(RobolectricTestRunner.class)
public class CallsPageTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    /** An entry as SipService.saveHistory writes it. */
    static JSONObject entry(String number, String name, String type, long time, long duration) throws Exception {
        // direction follows the type label, and answered is true only for a positive duration, so
        // missed rows carry 0.
        return new JSONObject().put("account", "103").put("number", number).put("name", name).put("type", type)
                .put("direction", type.equals("Исходящий") ? "outgoing" : "incoming").put("answered", duration > 0)
                .put("time", time).put("duration", duration);
    }

    static void scope(String choice) {
        // Finds the item by title in the most recently shown popup and fires its click listener
        // directly. A title that matches nothing does nothing.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().equals(choice))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        step();
    }

    /** Taps the circle of a row action (its column only carries the description). */
    static void action(MainActivity a, String label) {
        ((ViewGroup) find(a, label)).getChildAt(0).performClick();
        step();
    }

    static JSONArray history() throws Exception {
        // Reads the same key the test seeds, and "[]" when nothing is stored.
        return new JSONArray(app().getSharedPreferences("history", 0).getString("items", "[]"));
    }

    @Test public void calls() throws Exception {
        // Anchored at 00:05 today, so today + 60 s is still today, 12 h earlier falls on
        // yesterday, and 40 days earlier on an old date shown in full.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 5);
        long today = day.getTimeInMillis(), yesterday = today - 12 * 3600_000L, old = today - 40L * 24 * 3600_000L;
        // Seeded newest first: a missed call, an answered incoming call of 125 s, an outgoing call
        // of 30 s yesterday, and an old missed call.
        JSONArray items = new JSONArray().put(entry("104", "Тигран Акопян", "Пропущенный", today + 60_000, 0))
                .put(entry("091234567", "Армен Григорян", "Входящий", today, 125))
                .put(entry("102", "Давид Арутюнян", "Исходящий", yesterday, 30))
                .put(entry("093555111", "Лусине Манукян", "Пропущенный", old, 0));
        // commit() writes the history synchronously, before the account and the activity exist.
        app().getSharedPreferences("history", 0).edit().putString("items", items.toString()).commit();
        account("103");
        Core callee = phone("104");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        until(() -> SipService.registered, 10000);
        page(a, "Звонки");
        String all = screen(a);
        String oldDay = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date(old));
        // Checks order only: each day header precedes its rows and follows the previous day's
        // rows.
        assertTrue(all, all.indexOf("Сегодня") < all.indexOf("Тигран Акопян") && all.indexOf("Армен Григорян") < all.indexOf("Вчера")
                && all.indexOf("Вчера") < all.indexOf("Давид Арутюнян") && all.indexOf("Давид Арутюнян") < all.indexOf(oldDay)
                && all.indexOf(oldDay) < all.indexOf("Лусине Манукян"));

        tap(a, "Все звонки ▾");
        scope("Пропущенные");
        String missed = screen(a);
        assertTrue(missed.contains("Пропущенные ▾") && missed.contains("Тигран Акопян") && missed.contains("Лусине Манукян"));
        assertFalse(missed.contains("Армен Григорян") || missed.contains("Давид Арутюнян"));
        tap(a, "Пропущенные ▾");
        scope("Все звонки");

        tap(a, "Поиск звонков");
        // Lowercase input is expected to match the capitalised name. Tapping the search button
        // again clears the search and brings back every row.
        type(a, "Имя или номер", "арм");
        assertTrue(screen(a).contains("Армен Григорян"));
        assertFalse(screen(a).contains("Тигран Акопян") || screen(a).contains("Давид Арутюнян"));
        tap(a, "Поиск звонков");
        assertTrue(screen(a).contains("Тигран Акопян"));

        // A row opens its actions.
        tap(a, "Армен Григорян");
        // 125 s shows as 2 min 5 sec.
        assertTrue(screen(a).contains("↙  Входящий · 2 мин 5 сек"));
        action(a, "История");
        // The history dialog lists the call with its full date and time.
        assertTrue(screen(a).contains(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(today)) + " · Входящий · 2 мин 5 сек"));
        tap(a, "Закрыть");
        action(a, "Чат");
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("091234567", chat.getStringExtra("peer"));
        // Saved with the name left empty, the row keeps a name instead of going blank.
        tap(a, "＋ Сохранить номер");
        type(a, "Имя", "");
        tap(a, "Сохранить");
        assertTrue(screen(a).contains("Армен Григорян\n"));

        // A long press starts a selection; copy and delete act on it.
        hold(a, "Давид Арутюнян");
        // After the long press, a plain tap adds a row to the selection instead of opening its
        // actions.
        assertTrue(screen(a).contains("Выбрано: 1"));
        tap(a, "Лусине Манукян");
        assertTrue(screen(a).contains("Выбрано: 2"));
        action(a, "Копировать");
        String copied = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Compared as sets, because the order of the copied numbers is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("102", "093555111")), new HashSet<>(Arrays.asList(copied.split("\n"))));
        action(a, "Удалить");
        assertTrue(screen(a).contains("Удалить записи: 2?"));
        // The confirm button carries the same label as the action. The check on history() shows
        // the two rows left storage, not just the screen.
        tap(a, "Удалить");
        assertEquals(2, history().length());
        assertFalse(screen(a).contains("Давид Арутюнян") || screen(a).contains("Лусине Манукян"));
        assertTrue(screen(a).contains("Армен Григорян"));

        // Calling back from the row.
        tap(a, "Тигран Акопян");
        action(a, "Звонок");
        // The row action places a real call, so the phone registered as 104 rings.
        until(() -> callee.getCalls().length == 1, 10000);
    }
}
