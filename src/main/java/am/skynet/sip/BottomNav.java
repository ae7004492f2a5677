package am.skynet.sip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bottom bar of MainActivity and ChatActivity. Each tab is an icon over a label and carries
 * its page name as tag and content description; the current one is selected and highlighted.
 * Every tap reaches the callback, the current tab included. Badges, tagged "badge:" plus the
 * page, show unread chat messages on "Чаты" and unseen missed calls on "Звонки"; while the bar
 * is attached they follow UnreadState and the call history.
 */
final class BottomNav {
    interface Select { void page(String page); }

    static final String[] PAGES = {"Клавиши", "Звонки", "Контакты", "Чаты", "Профиль"};
    static final String[] ICONS = {"keys", "phone", "people", "chat", "person"};
    static final int PURPLE = 0xff2b104c, MUTED = 0xff706584, PALE = 0xffeadcf5, RED = 0xffd6384c;

    private BottomNav() {}

    static int dp(Context c, float value) { return (int) (value * c.getResources().getDisplayMetrics().density + .5f); }

    static View create(Activity activity, String page, Select select) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView calls = badge(activity, 0), chats = badge(activity, 0);
        for (int i = 0; i < PAGES.length; i++) {
            String name = PAGES[i];
            boolean current = name.equals(page);
            LinearLayout tab = new LinearLayout(activity);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(activity, 4), 0, dp(activity, 2));
            tab.setTag(name);
            tab.setContentDescription(name);
            tab.setSelected(current);
            tab.setOnClickListener(v -> select.page(name));
            // The icon sits in a pill that is filled for the current page; badges overlap its
            // top right corner.
            FrameLayout pill = new FrameLayout(activity);
            if (current) {
                GradientDrawable fill = new GradientDrawable();
                fill.setColor(PALE);
                fill.setCornerRadius(dp(activity, 16));
                pill.setBackground(fill);
            }
            SipIcon icon = new SipIcon(activity, ICONS[i], current ? PURPLE : MUTED);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            pill.addView(icon, new FrameLayout.LayoutParams(dp(activity, 22), dp(activity, 22), Gravity.CENTER));
            TextView badge = name.equals("Звонки") ? calls : name.equals("Чаты") ? chats : null;
            if (badge != null) {
                badge.setTag("badge:" + name);
                pill.addView(badge, new FrameLayout.LayoutParams(-2, dp(activity, 17), Gravity.TOP | Gravity.END));
            }
            tab.addView(pill, new LinearLayout.LayoutParams(dp(activity, 58), dp(activity, 32)));
            TextView label = new TextView(activity);
            label.setText(name);
            label.setTextSize(11);
            label.setTextColor(current ? PURPLE : MUTED);
            label.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tab.addView(label, new LinearLayout.LayoutParams(-1, -2));
            bar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        Runnable refresh = () -> {
            show(chats, UnreadState.chatsUnread(activity, ChatApi.user(activity)), "Непрочитанных сообщений: ");
            show(calls, UnreadState.missedUnseen(activity), "Непросмотренных пропущенных звонков: ");
        };
        refresh.run();
        // UnreadState reports from worker threads, so its changes are posted to the bar. History
        // listeners are called on the main thread; the preferences keep them only weakly, and the
        // attach listener below holds this one.
        Runnable changed = () -> bar.post(refresh);
        SharedPreferences history = activity.getSharedPreferences("history", 0);
        SharedPreferences.OnSharedPreferenceChangeListener written = (preferences, key) -> refresh.run();
        bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                UnreadState.listen(changed);
                history.registerOnSharedPreferenceChangeListener(written);
                refresh.run();
            }
            @Override public void onViewDetachedFromWindow(View v) {
                UnreadState.unlisten(changed);
                history.unregisterOnSharedPreferenceChangeListener(written);
            }
        });
        return bar;
    }

    static void show(TextView badge, int count, String description) {
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setContentDescription(description + count);
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** A red count pill; the caller sets its height and description. Above 99 it shows "99+". */
    static TextView badge(Context c, int count) {
        TextView badge = new TextView(c);
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setTextSize(11);
        badge.setTextColor(Color.WHITE);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setSingleLine(true);
        badge.setPadding(dp(c, 5), 0, dp(c, 5), 0);
        badge.setMinWidth(dp(c, 17));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(RED);
        pill.setCornerRadius(dp(c, 12));
        badge.setBackground(pill);
        return badge;
    }
}
