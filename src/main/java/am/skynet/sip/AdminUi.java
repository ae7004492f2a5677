/*
 * Builds the administrator screens of the phone app on top of MainActivity's view helpers. A
 * profile button, hidden until an admin/me check passes, opens a full-screen operator panel that
 * polls admin/overview every five seconds and rebuilds its list from the latest JSON reply. From
 * an operator row the admin moves to call control and then to transfer, each a Page dialog stacked
 * over the panel, and every change goes to admin/action on a worker thread. A background result is
 * applied only if the signed-in user captured before the request is still current. Lambdas share
 * mutable state through one-element arrays, and showPage turns each dialog into an edge-to-edge
 * page.
 */
package am.skynet.sip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Администраторская панель: операторы, контроль и перевод звонков. */
final class AdminUi {
    /**
     * Adds the admin-panel button to a profile layout in the hidden state, then asks the server on
     * a background thread whether the current user is an admin. The button becomes visible only
     * when the reply has admin true. Request failures are swallowed, so non-admins and offline
     * users never see the button.
     */
    static void profile(MainActivity host, LinearLayout parent) {
        // Captured before the request so that a reply arriving after a sign-out or an account
        // switch is discarded by the check on the UI thread.
        String session = ChatApi.user(host);
        TextView button = host.button("Переключиться в админ-панель",
                host.PURPLE, () -> open(host));
        button.setVisibility(View.GONE);
        host.wide(parent, button);
        new Thread(() -> {
            try {
                JSONObject result = ChatApi.request(host, "admin/me", null);
                host.runOnUiThread(() -> {
                    // isDestroyed keeps the callback from touching views of an activity that
                    // closed while the request was in flight.
                    if (!host.isDestroyed() && session.equals(ChatApi.user(host)) && result.optBoolean("admin"))
                        button.setVisibility(View.VISIBLE);
                });
            } catch (Exception ignored) {
            }
        }, "sip-admin-role").start();
    }

    /**
     * Rounded background used by chips, rows and cards: the given fill, a corner radius in dp and
     * a fixed 1dp border.
     */
    static GradientDrawable surface(MainActivity host, int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(host.dp(radius));
        drawable.setStroke(host.dp(1), 0xFFDDD7E5);
        return drawable;
    }

    /**
     * Clickable pill. An active chip has a PURPLE fill and white text, and an inactive one has a
     * pale fill and PURPLE text. The 44dp minimum height keeps even icon-only chips tappable.
     */
    static TextView chip(MainActivity host, String text, boolean active, Runnable action) {
        TextView view = host.text(text, 14, active ? Color.WHITE : host.PURPLE, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
        view.setBackground(surface(host, active ? host.PURPLE : host.BG, 9));
        view.setMinHeight(host.dp(44));
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Renders a named SipIcon into a square bitmap dp density-independent pixels wide so it can be
     * used as a compound drawable. The view is laid out by hand because it is never attached to a
     * window.
     */
    static Drawable glyph(MainActivity host, String name, int color, int dp) {
        int px = host.dp(dp);
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        SipIcon view = new SipIcon(host, name, color);
        view.layout(0, 0, px, px);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(host.getResources(), bitmap);
        // setCompoundDrawables uses the drawable's existing bounds, so without this call the icon
        // would be drawn at zero size.
        drawable.setBounds(0, 0, px, px);
        return drawable;
    }

    /**
     * Text with an 18dp icon on its left, tinted in the same color as the text.
     */
    static TextView iconLabel(MainActivity host, String text, String icon, int sp,
                              int color, boolean bold) {
        TextView view = host.text(text, sp, color, bold);
        view.setCompoundDrawables(glyph(host, icon, color, 18), null, null, null);
        view.setCompoundDrawablePadding(host.dp(7));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /** Делает страницу настоящим edge-to-edge экраном, а не плавающим окном. */
    static void showPage(MainActivity host, Dialog dialog, LinearLayout root,
                         LinearLayout header, LinearLayout dock) {
        // Insets are applied as padding instead of letting the window fit system windows: root
        // takes the side insets, header the top inset and dock the bottom inset.
        root.setOnApplyWindowInsetsListener((ignored, insets) -> {
            int top, left, right, bottom;
            // On API 30 and later the bottom inset is the larger of the system bars and the
            // keyboard. For example, a 48px bar with a 300px keyboard gives 300px, so the dock
            // sits right above the keyboard. Older versions read the combined system window
            // insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                top = bars.top;
                left = bars.left;
                right = bars.right;
                bottom = Math.max(bars.bottom, ime.bottom);
            } else {
                top = insets.getSystemWindowInsetTop();
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Шапка уходит под status bar, нижняя панель поднимается над навигацией и клавиатурой.
            root.setPadding(left, 0, right, 0);
            // Padding is recomputed from fixed dp values on every pass, so repeated inset
            // dispatches never accumulate. For example, a 24px status bar gives a top padding of
            // 24px plus 10dp.
            header.setPadding(host.dp(16), top + host.dp(10),
                    host.dp(12), host.dp(10));
            dock.setPadding(host.dp(12), host.dp(6), host.dp(12),
                    host.dp(6) + bottom);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Set before show so the window is created with the keyboard hidden and in resize mode
        // rather than pan mode, which lets the IME inset reach the listener above.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The window attributes below are changed after show, once the dialog window exists with
        // its theme defaults, so the full-screen size and transparent bars override those
        // defaults.
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Forces a fresh inset pass now that the decor no longer fits system windows; otherwise
        // the padding would wait for the next layout change.
        root.requestApplyInsets();
    }

    /**
     * Maps an operator number to a display name by a linear scan of users. It falls back to the
     * number itself when no entry matches or the matching entry has no name key.
     */
    static String title(JSONArray users, String number) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && number.equals(user.optString("number")))
                return user.optString("name", number);
        }
        return number;
    }

    /** Открывает полноэкранную панель администратора со списком операторов. */
    static void open(MainActivity host) {
        // The user at open time. The poller stops, and discards results, once a different user is
        // signed in.
        String session = ChatApi.user(host);
        // A full-screen themed dialog hosts the panel instead of a separate activity, so
        // dismissing it returns to MainActivity's current page.
        Dialog dialog = new Dialog(host, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = host.column();
        root.setBackgroundColor(host.BG);

        LinearLayout head = new LinearLayout(host);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(host.dp(16), host.dp(10), host.dp(12), host.dp(10));
        head.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF442057, host.PURPLE}));
        head.addView(iconLabel(host, "ORBITA SIP", "phone", 18, Color.WHITE, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView role = iconLabel(host, "Администратор", "shield", 10,
                Color.WHITE, true);
        role.setPadding(host.dp(10), host.dp(7), host.dp(10), host.dp(7));
        role.setBackground(host.shape(0xFF55306D, 9));
        head.addView(role);
        // Placeholder action. The real popup menu is attached after the dock is built, because the
        // menu needs refreshList.
        TextView settings = chip(host, "", false, () -> {
        });
        settings.setBackgroundColor(Color.TRANSPARENT);
        settings.setCompoundDrawables(glyph(host, "more", Color.WHITE, 20), null, null, null);
        settings.setContentDescription("Настройки администратора");
        head.addView(settings, new LinearLayout.LayoutParams(host.dp(36), host.dp(44)));
        root.addView(head);

        LinearLayout body = host.column();
        body.setPadding(host.dp(14), host.dp(12), host.dp(14), 0);
        root.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // One specific session number gets a personal greeting instead of the generic title. The
        // dock's admin item repeats the same choice when it restores the title.
        TextView title = host.text(session.equals("099000000")
                ? "Олег, добрый день" : "Панель администратора", 24, host.INK, true);
        body.addView(title);
        host.gap(body, 16);

        LinearLayout modes = new LinearLayout(host);
        // The phone chip only closes the panel. The admin chip is already the active mode and does
        // nothing.
        modes.addView(chip(host, "Телефон", false, dialog::dismiss),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        modes.addView(chip(host, "Администратор", true, () -> {
        }),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ((TextView) modes.getChildAt(0)).setCompoundDrawables(
                glyph(host, "phone", host.PURPLE, 17), null, null, null);
        ((TextView) modes.getChildAt(1)).setCompoundDrawables(
                glyph(host, "shield", Color.WHITE, 17), null, null, null);
        ((TextView) modes.getChildAt(0)).setCompoundDrawablePadding(host.dp(6));
        ((TextView) modes.getChildAt(1)).setCompoundDrawablePadding(host.dp(6));
        body.addView(modes);
        host.gap(body, 14);

        LinearLayout counts = new LinearLayout(host);
        // The tiles hold the available, in-conversation and offline counts, filled by each
        // refresh. They show a dash until data arrives and again after a failed poll.
        TextView[] summary = new TextView[3];
        String[] labels = {"В сети", "В разговоре", "Не в сети"};
        int[] fills = {0xFFEDF7E9, 0xFFEFE6FA, 0xFFF1EFF4};
        for (int i = 0; i < 3; i++) {
            LinearLayout tile = host.column();
            tile.setPadding(host.dp(10), host.dp(9), host.dp(6), host.dp(9));
            tile.setBackground(host.shape(fills[i], 10));
            tile.addView(iconLabel(host, labels[i], i == 1 ? "phone" : "person",
                    10, host.INK, true));
            summary[i] = host.text("—", 23, host.INK, true);
            tile.addView(summary[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i < 2) params.rightMargin = host.dp(7);
            counts.addView(tile, params);
        }
        body.addView(counts);
        host.gap(body, 10);

        // One-element arrays give the lambdas below shared mutable state. usersMode switches
        // between the operator view and the user-management view, and overviewHolder keeps the
        // last admin/overview reply. refreshList lets handlers built earlier call the list builder
        // that is assigned later.
        boolean[] usersMode = {false};
        JSONObject[] overviewHolder = {null};
        Runnable[] refreshList = {() -> {
        }};
        EditText search = new EditText(host);
        search.setHint("Поиск: имя, номер или T9-цифры");
        search.setTextSize(14);
        search.setSingleLine(true);
        search.setPadding(host.dp(10), 0, host.dp(10), 0);
        search.setCompoundDrawables(glyph(host, "search", host.MUTED, 19), null, null, null);
        search.setCompoundDrawablePadding(host.dp(7));
        search.setBackground(surface(host, Color.WHITE, 10));
        body.addView(search, new LinearLayout.LayoutParams(-1, host.dp(44)));
        host.gap(body, 5);
        TextView status = host.text("Загрузка…", 12, host.MUTED, false);
        body.addView(status);
        host.gap(body, 8);

        // The list scrolls inside the weighted space left under the search box, while the header
        // and dock stay fixed.
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        LinearLayout list = host.column();
        scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Bottom navigation. Index 3 is this panel and index 4 switches it into user mode; the
        // other items close the panel and navigate elsewhere.
        LinearLayout dock = new LinearLayout(host);
        dock.setBackground(surface(host, host.BG, 0));
        String[] dockTitles = {"Звонки", "Контакты", "Чат", "Админ", "Ещё"};
        String[] glyphs = {"phone", "people", "chat", "shield", "more"};
        for (int i = 0; i < dockTitles.length; i++) {
            TextView item = host.text(dockTitles[i], 10, host.INK, false);
            item.setGravity(Gravity.CENTER);
            item.setCompoundDrawables(null, glyph(host, glyphs[i],
                    i == 3 ? host.PURPLE : host.INK, 22), null, null);
            item.setCompoundDrawablePadding(host.dp(4));
            if (i == 3) item.setBackground(host.shape(0xFFEDDDFA, 10));
            final int index = i;
            // Chat opens a separate activity. Calls and Contacts set host.page to the dock title
            // itself and re-render MainActivity, so those titles must match the page names the
            // host expects.
            item.setOnClickListener(ignored -> {
                if (index == 3) {
                    usersMode[0] = false;
                    title.setText(session.equals("099000000")
                            ? "Олег, добрый день" : "Панель администратора");
                    refreshList[0].run();
                } else if (index == 4) {
                    usersMode[0] = true;
                    title.setText("Пользователи");
                    refreshList[0].run();
                } else {
                    dialog.dismiss();
                    if (index == 2)
                        host.startActivity(new Intent(host, ChatActivity.class));
                    else {
                        host.page = dockTitles[index];
                        host.render();
                    }
                }
            });
            dock.addView(item, new LinearLayout.LayoutParams(0, host.dp(53), 1));
        }
        root.addView(dock);

        // Menu items are matched by their title text, so each label added here must stay identical
        // to the one compared below. The users-and-rights item falls through to the final branch.
        settings.setOnClickListener(ignored -> {
            PopupMenu menu = new PopupMenu(host, settings);
            menu.getMenu().add("Добавить SIP-пользователя");
            menu.getMenu().add("Группы и расписание");
            menu.getMenu().add("Пользователи и права");
            menu.getMenu().add("Обычный SIP");
            menu.setOnMenuItemClickListener(item -> {
                if (item.getTitle().equals("Добавить SIP-пользователя")) {
                    // The empty callback means the panel does not reload after a user is added;
                    // the next five-second poll picks up the change.
                    DirectoryUi.user(host, null, () -> {
                    });
                } else if (item.getTitle().equals("Группы и расписание")) {
                    DirectoryUi.groups(host);
                } else if (item.getTitle().equals("Обычный SIP")) {
                    dialog.dismiss();
                } else {
                    usersMode[0] = true;
                    title.setText("Пользователи");
                    refreshList[0].run();
                }
                return true;
            });
            menu.show();
        });

        dialog.setContentView(root);
        Handler handler = new Handler(Looper.getMainLooper());
        boolean[] running = {false};
        // Rebuilds the whole list from overviewHolder on every poll, search edit and mode change,
        // and recomputes the summary tiles in the same pass. With no data yet it only clears the
        // list.
        refreshList[0] = () -> {
            list.removeAllViews();
            if (overviewHolder[0] == null) return;
            if (usersMode[0]) {
                list.addView(chip(host, "Добавить пользователя", true,
                        () -> DirectoryUi.user(host, null, () -> {
                        })));
                host.gap(list, 8);
                list.addView(chip(host, "Группы и расписание", false,
                        () -> DirectoryUi.groups(host)));
                host.gap(list, 12);
            }
            // owner is the viewer's own owner flag from the reply. It decides which management
            // actions settings offers.
            JSONArray users = overviewHolder[0].optJSONArray("users");
            JSONArray calls = overviewHolder[0].optJSONArray("calls");
            boolean owner = overviewHolder[0].optBoolean("owner");
            // Lower-cased with Locale.ROOT so the result does not depend on the device language
            // before it is handed to T9.hit.
            String filter = search.getText().toString().toLowerCase(Locale.ROOT);
            ArrayList<JSONObject> ordered = new ArrayList<>();
            if (users != null) {
                for (int i = 0; i < users.length(); i++)
                    if (users.optJSONObject(i) != null) ordered.add(users.optJSONObject(i));
            }
            // Busy users come first, then online users, then everyone else. ArrayList.sort is
            // stable, so the server's order is kept within each group.
            ordered.sort((left, right) -> Integer.compare(
                    left.optString("status").equals("busy") ? 0
                            : left.optString("status").equals("online") ? 1 : 2,
                    right.optString("status").equals("busy") ? 0
                            : right.optString("status").equals("online") ? 1 : 2));
            int available = 0, busy = 0, offline = 0, shown = 0;
            for (JSONObject user : ordered) {
                String number = user.optString("number");
                String name = user.optString("name", number);
                String presence = user.optString("status");
                boolean blocked = user.optBoolean("blocked");
                // In operator mode the admin's own entry is skipped entirely, counts included. In
                // user mode it is listed so its own settings stay reachable.
                if (number.equals(session) && !usersMode[0]) continue;
                // Blocked users are never counted. A busy user increments both available and busy,
                // so two busy users and one online user make the tiles read 3, 2 and 0.
                if (!blocked) {
                    if (presence.equals("busy")) {
                        busy++;
                        available++;
                    } else if (!presence.equals("online")) {
                        offline++;
                    } else {
                        available++;
                    }
                }
                // Counting happens before the search filter, so the tiles reflect all users while
                // the list shows only matches. Blocked users are listed only in user mode.
                if (!T9.hit(name, number, filter) || !usersMode[0] && blocked) continue;
                shown++;
                LinearLayout row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(host.dp(11), host.dp(11), host.dp(11), host.dp(11));
                row.setBackground(surface(host, Color.WHITE, 11));
                // Only unblocked operators in operator mode can be tapped to place a call.
                // User-mode rows act through their menu chip instead.
                if (!usersMode[0] && !blocked) {
                    row.setContentDescription(name + " " + number + ". Нажмите, чтобы позвонить");
                    row.setOnClickListener(ignored -> host.callContact(number));
                }
                // The first character of the name serves as the avatar, or a question mark when
                // the name is empty.
                TextView avatar = host.text(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT),
                        20, host.PURPLE, true);
                avatar.setGravity(Gravity.CENTER);
                avatar.setBackground(host.shape(0xFFE9DDF4, 24));
                LinearLayout.LayoutParams avatarSize = new LinearLayout.LayoutParams(
                        host.dp(36), host.dp(36));
                avatarSize.rightMargin = host.dp(10);
                row.addView(avatar, avatarSize);
                LinearLayout column = host.column();
                row.addView(column, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                column.addView(host.text(name, 16, host.INK, true));
                // The label checks blocked first, but the green color depends only on presence.
                column.addView(host.text("● " + (blocked ? "Доступ закрыт"
                                : presence.equals("busy") ? "В разговоре"
                                : presence.equals("online") ? "Свободен" : "Не в сети"),
                        12, presence.equals("online") || presence.equals("busy")
                                ? 0xFF278535 : host.MUTED, false));
                if (usersMode[0]) {
                    column.addView(host.text(number, 12, host.MUTED, false));
                    column.addView(host.text(user.optBoolean("owner") ? "Владелец"
                            : user.optBoolean("admin") ? "Администратор" : "Сотрудник",
                            11, host.PURPLE, false));
                    // After a change the list is cleared and overviewHolder reset so the stale
                    // entry disappears. Fresh data arrives with the next poll rather than through
                    // a direct request.
                    row.addView(chip(host, "•••", false, () -> settings(host, user,
                                    owner, () -> {
                                overviewHolder[0] = null;
                                list.removeAllViews();
                                status.setText("Обновление…");
                            })),
                            new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
                } else if (calls != null) {
                    // Only the first call whose operator matches this row is shown, hence the
                    // break after it is added.
                    for (int c = 0; c < calls.length(); c++) {
                        JSONObject call = calls.optJSONObject(c);
                        if (call == null || !number.equals(call.optString("operator"))) continue;
                        column.addView(iconLabel(host, call.optString("peer"), "phone",
                                12, host.INK, false));
                        LinearLayout timeBox = host.column();
                        int seconds = call.optInt("duration");
                        // Duration in seconds shown as minutes and seconds. For example, 125 gives
                        // 02:05; minutes are not capped, so 6000 gives 100:00.
                        TextView time = host.text(String.format(Locale.ROOT, "%02d:%02d",
                                        seconds / 60, seconds % 60),
                                13, host.INK, true);
                        time.setGravity(Gravity.RIGHT);
                        timeBox.addView(time);
                        // The admin's own call gets no listen chip. The whole call object and the
                        // users array are passed on to the control page.
                        if (!number.equals(session)) {
                            TextView listen = chip(host, "Слушать", false,
                                    () -> callMenu(host, dialog, call, users));
                            listen.setTextSize(11);
                            listen.setCompoundDrawables(glyph(host, "headset", host.PURPLE, 15), null, null, null);
                            listen.setCompoundDrawablePadding(host.dp(3));
                            timeBox.addView(listen);
                        }
                        row.addView(timeBox);
                        break;
                    }
                }
                list.addView(row);
                host.gap(list, 8);
            }
            // The tiles are set after the loop from the counts gathered above.
            summary[0].setText(String.valueOf(available));
            summary[1].setText(String.valueOf(busy));
            summary[2].setText(String.valueOf(offline));
            if (shown == 0) list.addView(host.text("Пользователи не найдены",
                    14, host.MUTED, false));
        };
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds the list from the cached reply, without a network
                // request.
                refreshList[0].run();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Self-rescheduling poll on the main looper. It stops for good once the dialog is gone,
        // the activity is destroyed or the session has changed. running[0] keeps at most one
        // admin/overview request in flight: when the server is slow, a tick is skipped rather than
        // requests stacking up.
        Runnable poll = new Runnable() {
            public void run() {
                if (!dialog.isShowing() || host.isDestroyed()
                        || !session.equals(ChatApi.user(host))) return;
                if (!running[0]) {
                    running[0] = true;
                    new Thread(() -> {
                        try {
                            JSONObject result = ChatApi.request(host,
                                    "admin/overview", null);
                            host.runOnUiThread(() -> {
                                running[0] = false;
                                // The dialog or the account may have changed while the request
                                // ran; in that case the result is dropped.
                                if (!dialog.isShowing() || !session.equals(ChatApi.user(host)))
                                    return;
                                overviewHolder[0] = result;
                                status.setVisibility(View.GONE);
                                // The scroll position is saved before the rebuild and restored
                                // after layout via post, so the five-second refresh does not jump
                                // the list back to the top.
                                int position = scroll.getScrollY();
                                refreshList[0].run();
                                scroll.post(() -> scroll.scrollTo(0, position));
                            });
                        } catch (Exception ignored) {
                            // Any failure clears the cached data and the tiles and shows the error
                            // line until a later poll succeeds.
                            host.runOnUiThread(() -> {
                                running[0] = false;
                                overviewHolder[0] = null;
                                list.removeAllViews();
                                for (TextView tile : summary) tile.setText("—");
                                status.setVisibility(View.VISIBLE);
                                status.setText("Нет доступа или связи с сервером");
                            });
                        }
                    }, "sip-admin-list").start();
                }
                // Rescheduled whether or not a request was started, which gives a fixed 5000 ms
                // cadence.
                handler.postDelayed(this, 5000);
            }
        };
        // Removing all callbacks on dismiss ends the poll loop even before its next isShowing
        // check.
        dialog.setOnDismissListener(ignored -> handler.removeCallbacksAndMessages(null));
        showPage(host, dialog, root, head, dock);
        // Posted after showPage so the first run sees the dialog showing; posting it earlier would
        // end the loop at its first check.
        handler.post(poll);
    }

    /**
     * Sends one admin/action request on a worker thread. onSuccess runs on the UI thread only if
     * the activity is alive and the same user is still signed in. A failure always shows a toast
     * with the exception message.
     */
    static void action(MainActivity host, JSONObject body, Runnable onSuccess) {
        String session = ChatApi.user(host);
        new Thread(() -> {
            try {
                ChatApi.request(host, "admin/action", body);
                host.runOnUiThread(() -> {
                    if (host.isDestroyed() || !session.equals(ChatApi.user(host))) return;
                    host.toast("Выполнено");
                    onSuccess.run();
                });
            } catch (Exception error) {
                host.runOnUiThread(() -> host.toast("Действие не выполнено: "
                        + error.getMessage()));
            }
        }, "sip-admin-action").start();
    }

    /**
     * Builds the common action body from the action name and the target operator number; callers
     * add call_id, destination or password afterwards. The checked exception from put is ignored,
     * so the object is returned with whatever fields were set.
     */
    static JSONObject payload(String action, String operator) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", action);
            object.put("target", operator);
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Per-user action menu. Entries with custom true go to DirectoryUi.hardware instead. labels
     * and actions are parallel lists, so the chosen position indexes both.
     */
    static void settings(MainActivity activity, JSONObject user,
                         boolean currentOwner, Runnable onChanged) {
        if (user.optBoolean("custom")) {
            DirectoryUi.hardware(activity, user, onChanged);
            return;
        }
        String number = user.optString("number");
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> actions = new ArrayList<>();
        // The password entry is offered for any unblocked user. Grant or revoke appears only when
        // the viewer is the owner and the target is neither owner nor blocked. Delete or restore
        // appears for a target that is neither the owner nor the viewer, and, if the target is an
        // admin, only to the owner. A non-owner admin opening another admin therefore sees just
        // the password entry.
        if (!user.optBoolean("blocked")) {
            labels.add("Сменить SIP-пароль");
            actions.add("password");
        }
        if (currentOwner && !user.optBoolean("owner") && !user.optBoolean("blocked")) {
            labels.add(user.optBoolean("admin") ? "Снять права администратора"
                    : "Сделать администратором");
            actions.add(user.optBoolean("admin") ? "revoke" : "grant");
        }
        if (!user.optBoolean("owner") && !number.equals(ChatApi.user(activity))
                && (!user.optBoolean("admin") || currentOwner)) {
            labels.add(user.optBoolean("blocked") ? "Восстановить доступ" : "Удалить доступ к SIP");
            actions.add(user.optBoolean("blocked") ? "restore" : "delete");
        }
        new AlertDialog.Builder(activity)
                .setTitle(user.optString("name") + " · " + number)
                .setItems(labels.toArray(new String[0]), (d, position) -> {
                    String action = actions.get(position);
                    // A password change opens its own form instead of a confirmation.
                    if (action.equals("password")) {
                        password(activity, number, onChanged);
                        return;
                    }
                    // Delete and grant get specific warnings; revoke and restore share a generic
                    // question.
                    String message = action.equals("delete")
                            ? "Вход и звонки этого пользователя будут отключены. Его текущий звонок завершится. Восстановить доступ можно в этой панели."
                            : action.equals("grant")
                            ? "Пользователь получит доступ к операторам, контролю звонков и настройкам SIP."
                            : "Изменить права пользователя?";
                    new AlertDialog.Builder(activity)
                            .setTitle(labels.get(position)).setMessage(message)
                            .setPositiveButton("Подтвердить", (confirm, which) -> action(activity,
                                    payload(action, number), onChanged))
                            .setNegativeButton("Отмена", null).show();
                })
                .setNegativeButton("Закрыть", null).show();
    }

    /**
     * Refuses to change the viewer's own SIP password while SipService has an active call. Other
     * users' passwords can be changed at any time.
     */
    static void password(MainActivity activity, String number, Runnable onChanged) {
        if (number.equals(ChatApi.user(activity)) && SipService.instance != null
                && SipService.instance.call != null) {
            activity.toast("Сначала завершите свой звонок");
            return;
        }
        LinearLayout form = activity.column();
        form.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        EditText first = activity.field("Новый SIP-пароль", true);
        EditText second = activity.field("Повторите пароль", true);
        form.addView(first);
        form.addView(second);
        form.addView(activity.text("20–80 символов: латинские буквы, цифры и _!@%+=.-. "
                        + "После смены нужно обновить пароль на устройствах или войти по SMS.",
                13, activity.MUTED, false));
        // The positive button gets a null listener here and its real one in the show listener. The
        // default button handler would close the dialog even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Сменить пароль · " + number)
                .setView(form)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    String value = first.getText().toString();
                    // Accepted only if both fields match, the value is 20 to 80 characters from
                    // the allowed set, it has at least 8 distinct characters and it is not all
                    // digits. For example, twenty characters alternating a and b match the pattern
                    // but fail the distinct-character count.
                    if (!value.equals(second.getText().toString())
                            || !value.matches("[A-Za-z0-9_!@%+=.\\-]{20,80}")
                            || value.chars().distinct().count() < 8
                            || value.matches("[0-9]+")) {
                        first.setError("Проверьте длину, сложность и совпадение паролей");
                        return;
                    }
                    JSONObject body = payload("password", number);
                    try {
                        body.put("password", value);
                    } catch (Exception ignored) {
                    }
                    // Disabled during the request to prevent double submission, and re-enabled
                    // only on failure.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    // Captured at tap time, to decide afterwards whether the changed number is the
                    // signed-in user's own.
                    String session = ChatApi.user(activity);
                    new Thread(() -> {
                        try {
                            ChatApi.request(activity, "admin/action", body);
                            // Passed to Vault.save only after the server accepted the change, so a
                            // rejected change leaves the stored value alone.
                            if (number.equals(session)) Vault.save(activity, value);
                            activity.runOnUiThread(() -> {
                                dialog.dismiss();
                                activity.toast("Пароль изменён");
                                onChanged.run();
                            });
                        } catch (Exception error) {
                            activity.runOnUiThread(() -> {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                first.setError("Не удалось изменить пароль");
                            });
                        }
                    }, "sip-admin-password").start();
                }));
        dialog.show();
    }

    /** Общая карточка звонка в каждом полноэкранном действии администратора. */
    static void callCard(MainActivity activity, LinearLayout body, JSONObject call,
                         JSONArray users) {
        // The card shows the operator's name, the client number from peer and the duration; for
        // example, 75 seconds appears as 01:15. It is appended to body followed by a gap.
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(14), activity.dp(12),
                activity.dp(14), activity.dp(12));
        card.setBackground(surface(activity, Color.WHITE, 10));
        card.addView(iconLabel(activity,
                title(users, call.optString("operator")) + " → Клиент",
                "phone", 17, activity.INK, true));
        activity.gap(card, 6);
        card.addView(activity.text(call.optString("peer"), 15, activity.MUTED, false));
        int duration = call.optInt("duration");
        activity.gap(card, 6);
        card.addView(activity.text("Разговор · " + String.format(Locale.ROOT, "%02d:%02d",
                duration / 60, duration % 60), 13, 0xFF278535, true));
        body.addView(card);
        activity.gap(body, 14);
    }

    /** Выбор режима контроля звонка: слушать, подсказать или подключиться. */
    static void callMenu(MainActivity activity, Dialog operators, JSONObject call,
                         JSONArray users) {
        // Opens over the operators dialog, which is passed along so a successful connect or
        // transfer can close the whole stack.
        Page panel = new Page(activity, "Контроль звонка");
        callCard(activity, panel.body, call, users);

        // selected indexes the parallel arrays titles, ids, descriptions and icons. ids are the
        // action names sent to the server, and index 0, listen, is the default.
        final int[] selected = {0};
        String[] titles = {"Слушать", "Подсказать", "Подключиться"};
        String[] ids = {"listen", "whisper", "barge"};
        String[] descriptions = {"Ваш микрофон выключен",
                "Вас слышит только оператор",
                "Вас слышат оба участника"};
        String[] icons = {"headset", "mic", "people"};

        TextView selectedMode = iconLabel(activity, "Режим: Слушать", "headset", 18,
                activity.PURPLE, true);
        selectedMode.setPadding(activity.dp(14), activity.dp(16),
                activity.dp(14), activity.dp(16));
        selectedMode.setBackground(activity.shape(0xFFEDDDFB, 10));
        panel.body.addView(selectedMode);
        activity.gap(panel.body, 20);

        LinearLayout[] rows = new LinearLayout[3];
        TextView[] rowTitles = new TextView[3];
        TextView[] rowDescriptions = new TextView[3];
        Runnable[] refresh = {() -> {
        }};
        // Repaints all three rows and the header line from selected[0]. The active row gets the
        // dark fill, white text and a check mark on the right.
        refresh[0] = () -> {
            for (int mode = 0; mode < rows.length; mode++) {
                boolean active = mode == selected[0];
                rows[mode].setBackground(surface(activity,
                        active ? 0xFF54226D : Color.WHITE, 9));
                rowTitles[mode].setTextColor(active ? Color.WHITE : activity.INK);
                rowDescriptions[mode].setTextColor(active ? 0xFFEDE0F6 : activity.MUTED);
                rowTitles[mode].setCompoundDrawables(glyph(activity, icons[mode],
                                active ? Color.WHITE : activity.PURPLE, 23), null,
                        active ? glyph(activity, "check", Color.WHITE, 20) : null, null);
            }
            selectedMode.setText("Режим: " + titles[selected[0]]);
        };
        for (int mode = 0; mode < rows.length; mode++) {
            LinearLayout row = activity.column();
            row.setPadding(activity.dp(14), activity.dp(12),
                    activity.dp(14), activity.dp(12));
            rowTitles[mode] = iconLabel(activity, titles[mode], icons[mode],
                    19, activity.INK, true);
            rowDescriptions[mode] = activity.text(descriptions[mode], 13,
                    activity.MUTED, false);
            rowDescriptions[mode].setPadding(activity.dp(30),
                    activity.dp(3), 0, 0);
            row.addView(rowTitles[mode]);
            row.addView(rowDescriptions[mode]);
            final int value = mode;
            row.setOnClickListener(ignored -> {
                selected[0] = value;
                refresh[0].run();
            });
            rows[mode] = row;
            panel.body.addView(row);
            activity.gap(panel.body, 8);
        }
        // The first run applies the default selection, since the rows are created without any
        // selection styling.
        refresh[0].run();
        activity.gap(panel.body, 12);

        // Transfer receives both the operators dialog and this page so it can close all three
        // dialogs on success.
        TextView transfer = chip(activity, "Перевести звонок", false,
                () -> transferPage(activity, operators, panel.dialog, call, users));
        transfer.setCompoundDrawables(glyph(activity, "transfer", activity.PURPLE, 21),
                null, null, null);
        panel.body.addView(transfer);
        activity.gap(panel.body, 14);
        panel.body.addView(activity.text("После подключения сервер позвонит на ваш SIP. "
                        + "Примите вызов. Завершение вашего вызова не прервёт разговор клиента.",
                13, activity.MUTED, false));

        panel.bottom.addView(chip(activity, "Подключить выбранный режим", true, () -> {
            // Connecting is refused while the admin has a call of their own.
            if (SipService.instance != null && SipService.instance.call != null) {
                activity.toast("Сначала завершите свой звонок");
                return;
            }
            // The request carries the mode id, the operator as target and the call id. On success
            // this page and the operators panel close.
            JSONObject body = payload(ids[selected[0]], call.optString("operator"));
            try {
                body.put("call_id", call.optString("id"));
            } catch (Exception ignored) {
            }
            action(activity, body, () -> {
                panel.dialog.dismiss();
                operators.dismiss();
            });
        }));
        activity.gap(panel.bottom, 6);
        panel.bottom.addView(chip(activity, "Назад к операторам", false, panel.dialog::dismiss));
        panel.show(activity);
    }

    /** Прямой перевод звонка выбранному свободному сотруднику. */
    static void transferPage(MainActivity activity, Dialog operators, Dialog control,
                             JSONObject call, JSONArray users) {
        // The candidates come from the users array of the overview reply that built the operators
        // list, so their statuses are as fresh as that poll.
        Page panel = new Page(activity, "Перевести звонок");
        callCard(activity, panel.body, call, users);

        EditText filter = new EditText(activity);
        filter.setTextSize(14);
        filter.setSingleLine(true);
        filter.setHint("Кому перевести?");
        filter.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        filter.setCompoundDrawables(glyph(activity, "search", activity.MUTED, 20),
                null, null, null);
        filter.setCompoundDrawablePadding(activity.dp(8));
        filter.setBackground(surface(activity, Color.WHITE, 10));
        panel.body.addView(filter, new LinearLayout.LayoutParams(-1, activity.dp(44)));
        activity.gap(panel.body, 12);

        LinearLayout list = activity.column();
        panel.body.addView(list);
        // The selected target is kept in one-element arrays shared by the row handlers and the
        // confirm button; an empty number means nothing is chosen.
        String[] targetNumber = {""};
        String[] targetName = {""};
        TextView perform = chip(activity, "Выберите сотрудника", true, () -> {
            // The button starts disabled, and this check also blocks the action when nothing is
            // selected.
            if (targetNumber[0].isEmpty()) return;
            new AlertDialog.Builder(activity).setTitle("Перевести звонок?")
                    .setMessage(targetName[0] + " получит звонок клиента сразу.")
                    .setPositiveButton("Перевести", (d, s) -> {
                        // The request uses the operator as target, the call id, and the chosen
                        // number as destination. Success closes this page, the control page and
                        // the operators panel.
                        JSONObject body = payload("transfer", call.optString("operator"));
                        try {
                            body.put("call_id", call.optString("id"));
                            body.put("destination", targetNumber[0]);
                        } catch (Exception ignored) {
                        }
                        action(activity, body, () -> {
                            panel.dialog.dismiss();
                            control.dismiss();
                            operators.dismiss();
                        });
                    })
                    .setNegativeButton("Отмена", null).show();
        });
        perform.setEnabled(false);
        perform.setAlpha(0.5f);

        Runnable[] refresh = {() -> {
        }};
        // Rebuilds the candidate rows on each filter edit and each selection. Blocked users, the
        // call's own operator, the signed-in admin and non-matching entries are skipped. Only
        // online users are selectable; busy and offline users appear dimmed with no click handler.
        refresh[0] = () -> {
            list.removeAllViews();
            String needle = filter.getText().toString().toLowerCase(Locale.ROOT);
            int count = 0;
            for (int i = 0; i < users.length(); i++) {
                JSONObject person = users.optJSONObject(i);
                if (person == null || person.optBoolean("blocked")) continue;
                String number = person.optString("number");
                String name = person.optString("name");
                if (number.equals(call.optString("operator"))
                        || number.equals(ChatApi.user(activity))
                        || !T9.hit(name, number, needle)) continue;
                count++;
                boolean available = person.optString("status").equals("online");
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(activity.dp(12), activity.dp(12),
                        activity.dp(12), activity.dp(12));
                row.setBackground(surface(activity,
                        number.equals(targetNumber[0]) ? 0xFFEDDDFB : Color.WHITE, 10));
                // The radio is display-only: its state follows targetNumber, and a row click
                // re-runs refresh to move the highlight. A chosen target stays selected even when
                // the filter later hides its row.
                RadioButton radio = new RadioButton(activity);
                radio.setChecked(number.equals(targetNumber[0]));
                radio.setClickable(false);
                radio.setFocusable(false);
                radio.setEnabled(available);
                row.addView(radio);
                LinearLayout details = activity.column();
                details.addView(activity.text(name, 17, activity.INK, true));
                details.addView(activity.text((available ? "Свободен"
                                : person.optString("status").equals("busy") ? "Занят"
                                : "Не в сети") + " · " + number, 12,
                        available ? 0xFF278535 : activity.MUTED, false));
                row.addView(details, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (available) {
                    row.setOnClickListener(ignored -> {
                        targetNumber[0] = number;
                        targetName[0] = name;
                        perform.setText("Перевести: " + name);
                        perform.setEnabled(true);
                        perform.setAlpha(1F);
                        refresh[0].run();
                    });
                } else row.setAlpha(0.65f);
                list.addView(row);
                activity.gap(list, 8);
            }
            // count includes every listed candidate, selectable or not, so the empty message shows
            // only when no one matches.
            if (count == 0) list.addView(activity.text("Сотрудники не найдены",
                    14, activity.MUTED, false));
        };
        refresh[0].run();
        filter.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refresh[0].run();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        activity.gap(panel.body, 10);
        panel.body.addView(activity.text("Прямой перевод: клиент сразу перейдёт выбранному "
                        + "сотруднику. Перевод администратором с предварительной консультацией "
                        + "пока недоступен.", 13, activity.MUTED, false));

        panel.bottom.addView(perform);
        activity.gap(panel.bottom, 6);
        panel.bottom.addView(chip(activity, "Отмена", false, panel.dialog::dismiss));
        panel.show(activity);
    }

    /** Полноэкранная страница с кнопкой «Назад», прокручиваемым содержимым и нижней панелью. */
    static final class Page {
        /**
         * The fields are exposed so callers can fill body and bottom before show and dismiss
         * dialog from their own actions.
         */
        final Dialog dialog;
        final LinearLayout root;
        final LinearLayout header;
        final LinearLayout body;
        final LinearLayout bottom;

        /**
         * Builds a themed full-screen dialog: a purple header holding a back chip and the title, a
         * scrolling body that takes the spare height, and a bottom column fixed below it.
         */
        Page(MainActivity activity, String pageTitle) {
            dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = activity.column();
            root.setBackgroundColor(activity.BG);
            header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setBackgroundColor(activity.PURPLE);
            TextView back = chip(activity, "", false, dialog::dismiss);
            back.setBackgroundColor(Color.TRANSPARENT);
            back.setCompoundDrawables(glyph(activity, "arrow", Color.WHITE, 22), null, null, null);
            back.setContentDescription("Назад");
            header.addView(back, new LinearLayout.LayoutParams(
                    activity.dp(44), activity.dp(44)));
            header.addView(activity.text(pageTitle, 20, Color.WHITE, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(header);
            ScrollView scroll = new ScrollView(activity);
            body = activity.column();
            body.setPadding(activity.dp(14), activity.dp(14),
                    activity.dp(14), activity.dp(14));
            scroll.addView(body);
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            bottom = activity.column();
            bottom.setBackgroundColor(activity.BG);
            root.addView(bottom);
            dialog.setContentView(root);
        }

        /**
         * Applies the shared edge-to-edge setup, with header taking the status-bar inset and
         * bottom the navigation and keyboard inset.
         */
        void show(MainActivity activity) {
            showPage(activity, dialog, root, header, bottom);
        }
    }

}
