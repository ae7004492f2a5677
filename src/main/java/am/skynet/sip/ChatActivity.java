/*
 * Shows a chat screen with two modes chosen by peer: an empty peer shows the conversation list,
 * and a set peer shows one thread with a composer. Each time the peer changes, build() throws away
 * and rebuilds the whole view tree. While the activity is resumed, a main-thread Handler runs
 * refresh() every four seconds. refresh() fetches on a single worker thread and posts the result
 * back to renderList or renderMessages. Text sends, deletes and read acknowledgements share that
 * worker, while attachment and voice uploads run on a second single-thread executor. The flags
 * busy, sending and uploading keep these jobs apart, and each async result rechecks the captured
 * peer so that stale results are dropped.
 */
package am.skynet.sip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All views are built in code with no layout resource, and each rebuild replaces the content view,
 * so any field that holds a view is only valid until the next build().
 */
public class ChatActivity extends Activity {
    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest whole pixel;
     * at density 2.75, dp(18) gives 18 × 2.75 + 0.5 = 50 after truncation.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Both helpers return a new drawable on every call, so views never share one background
     * instance; shape() gives an 18dp corner radius, used for bubbles, buttons, avatars and
     * badges.
     */
    GradientDrawable shape(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(18)); return d; }
    GradientDrawable circle(int color) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color); return d; }
    /**
     * The icon is dp(size) square and centred, while the circle's diameter comes from whatever
     * layout params the caller later uses, for example a 24dp icon inside a 48dp circle.
     */
    LinearLayout iconButton(String kind, int ink, int bg, int size) { LinearLayout b = new LinearLayout(this); b.setGravity(Gravity.CENTER); b.setBackground(circle(bg)); b.addView(new AttachIcon(this, kind, ink), new LinearLayout.LayoutParams(dp(size), dp(size))); return b; }
    TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view; }
    /**
     * Platform minimum sizes, padding and the state list animator are removed, so a button's size
     * comes only from the caller's layout params and it does not lift or shadow when pressed.
     */
    Button button(String value) { Button b = new Button(this); b.setText(value); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(shape(PURPLE)); b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(0, 0, 0, 0); b.setStateListAnimator(null); return b; }
    final int PURPLE = 0xff2b104c, INK = 0xff1a1426, MUTED = 0xff706584, BG = 0xfffaf8fc;
    /**
     * Every Runnable posted here runs on the UI thread; worker and upload jobs use it to hand
     * results back before they touch views or the non-volatile fields.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means that refresh, loadOlder, send, deleteMessage and the read requests run
     * one at a time, in the order they were submitted.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * lastRender holds the JSON text of what the list currently shows, so an identical poll result
     * is skipped; setting it to "" forces the next render to rebuild. retryKey and retryId carry
     * the client_id reuse that send() describes.
     */
    String peer = "", owner = "", lastRender = "", retryKey = "", retryId = "";
    /**
     * resumed is volatile because the worker reads it inside acknowledgeDisplayed to drop a read
     * request the user is no longer looking at.
     */
    volatile boolean resumed = false;
    /**
     * busy blocks overlapping refresh and loadOlder calls, sending blocks a second text send and
     * also pauses polling, and more mirrors the server's has_more to show the older-messages
     * button.
     */
    boolean busy = false, sending = false, more = false;
    /**
     * oldest stays 0 until the first loadOlder, after which refresh merges pages instead of
     * replacing them. incomingSeen is -1 until the first thread load sets a baseline, so the first
     * load never alerts. acknowledgedThrough is the highest incoming id already confirmed as read.
     */
    long oldest = 0, incomingSeen = -1, acknowledgedThrough = 0;
    /**
     * Incremented by every build(); a read acknowledgement captures it and is discarded if the
     * view was rebuilt before it finished, even when the peer is the same.
     */
    volatile int viewGeneration = 0;
    JSONArray messages = new JSONArray(), clients = new JSONArray();
    SharedPreferences drafts;
    LinearLayout root, list;
    LinearLayout attach, mic, send;
    TextView title, status;
    LinearLayout uploadRow; TextView uploadLabel, uploadPercent; ProgressBar uploadBar;
    EditText input; ScrollView scroll; Button older;
    /**
     * Uploads get their own executor, so a long upload does not hold back polling on worker.
     * activePeer is static and names the open chat only while resumed. cancelled is volatile
     * because the upload progress callback reads it on the upload thread. wantVideo survives the
     * camera permission round trip.
     */
    final ExecutorService uploads = Executors.newSingleThreadExecutor(); static volatile String activePeer = ""; String activeVoice = "", captureName = ""; boolean uploading = false, wantVideo = false; volatile boolean cancelled = false;

    /**
     * owner must be read before drafts, because drafts are kept in a separate preferences file for
     * each account; a missing peer extra opens list mode.
     */
    @Override public void onCreate(Bundle saved) { super.onCreate(saved); owner = ChatApi.user(this); drafts = getSharedPreferences("chat_drafts_" + owner, MODE_PRIVATE); peer = getIntent().getStringExtra("peer"); if (peer == null) peer = ""; build(); }
    void build() {
        // Resets all per-view state before the new views exist; bumping viewGeneration here
        // invalidates any pending read acknowledgement for the previous view.
        viewGeneration++; acknowledgedThrough = 0; lastRender = ""; messages = new JSONArray(); oldest = 0; incomingSeen = -1;
        // Resizes the window for the keyboard on older releases; on API 30 and later, the inset
        // listener below does this job instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(Color.WHITE); getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE); setContentView(root);
        // The bottom padding is the larger of the navigation bar and the keyboard, so the composer
        // sits above whichever is taller; with a 48px bar and a 900px keyboard the padding is
        // 900px. Without requestApplyInsets the first padding could wait for a later inset change.
        if (Build.VERSION.SDK_INT >= 30) { getWindow().setDecorFitsSystemWindows(false); root.setOnApplyWindowInsetsListener((view, value) -> { Insets bars = value.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()), keyboard = value.getInsets(WindowInsets.Type.ime()); view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom)); return value; }); root.requestApplyInsets(); }
        else root.setFitsSystemWindows(true);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(6), dp(8), dp(16), dp(8));
        // back() either returns from a thread to the list or finishes the activity, and the system
        // back key is routed to the same method.
        Button back = button("‹"); back.setTextSize(30); back.setTextColor(PURPLE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Назад"); top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); back.setOnClickListener((view) -> back());
        // The avatar shows the first letter of the display name, upper-cased for the device
        // locale, with "S" when ChatApi.name returns an empty string.
        if (!peer.isEmpty()) { String name = ChatApi.name(this, peer); TextView avatar = text(name.isEmpty() ? "S" : name.substring(0, 1).toUpperCase(Locale.getDefault()), 18, PURPLE); avatar.setGravity(Gravity.CENTER); avatar.setTypeface(null, Typeface.BOLD); avatar.setBackground(shape(0xffeee5f7)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(42), dp(42)); p.rightMargin = dp(12); top.addView(avatar, p); }
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        title = text(peer.isEmpty() ? "Чаты" : ChatApi.name(this, peer), 18, INK); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); titles.addView(title);
        // This is only the initial text; every successful refresh rewrites status, and errors and
        // upload messages reuse the same view.
        status = text(peer.isEmpty() ? "Сообщения SKYNET" : "SKYNET · " + peer, 12, MUTED); status.setMaxLines(2); status.setPadding(0, dp(3), 0, 0); titles.addView(status); top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        Button settings = button("⚙"); settings.setContentDescription("Звук и вибрация сообщений");
        top.addView(settings, new LinearLayout.LayoutParams(dp(40), dp(40))); settings.setOnClickListener((view) -> ChatAlerts.settings(this));
        root.addView(top);
        View divider = new View(this); divider.setBackgroundColor(0xffeee9f2); root.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        // List mode gets a full-width new-chat button. Thread mode gets the older-messages button,
        // which starts hidden and is shown by renderMessages only while more is true.
        if (peer.isEmpty()) { Button start = button("+ Новый чат"); start.setTextSize(16); start.setTypeface(null, Typeface.BOLD); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(52)); p.setMargins(dp(16), dp(12), dp(16), dp(12)); root.addView(start, p); start.setOnClickListener((view) -> choose()); }
        else { older = button("Предыдущие сообщения"); older.setVisibility(View.GONE); root.addView(older); older.setOnClickListener((view) -> loadOlder()); }
        // A zero height with weight 1 makes the scroll area take whatever space is left between
        // the header and the composer or bottom navigation.
        scroll = new ScrollView(this); scroll.setBackgroundColor(BG); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setPadding(dp(16), dp(12), dp(16), dp(16)); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The composer and the recording row exist only in thread mode; in list mode these fields
        // stay null, and every helper checks for that.
        if (!peer.isEmpty()) { LinearLayout composer = new LinearLayout(this); composer.setOrientation(LinearLayout.VERTICAL); composer.setBackgroundColor(Color.WHITE);
            uploadRow = new LinearLayout(this); uploadRow.setGravity(Gravity.CENTER_VERTICAL); uploadRow.setPadding(dp(14), dp(8), dp(10), dp(2)); uploadRow.setVisibility(View.GONE);
            uploadLabel = text("Отправка", 12, INK); uploadLabel.setSingleLine(true); uploadLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE); uploadRow.addView(uploadLabel, new LinearLayout.LayoutParams(0, -2, 1));
            // A maximum of 100 lets the percentage from the upload callback go straight into
            // setProgress.
            uploadBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); uploadBar.setMax(100); LinearLayout.LayoutParams barP = new LinearLayout.LayoutParams(dp(86), dp(10)); barP.leftMargin = dp(10); uploadRow.addView(uploadBar, barP);
            uploadPercent = text("0%", 12, MUTED); uploadPercent.setPadding(dp(8), 0, dp(2), 0); uploadRow.addView(uploadPercent);
            // Only a flag is set here; the upload itself stops when the progress callback in
            // deliver() next sees cancelled and throws.
            Button cancelUpload = button("×"); cancelUpload.setTextSize(19); cancelUpload.setTextColor(MUTED); cancelUpload.setBackgroundColor(Color.TRANSPARENT); cancelUpload.setContentDescription("Отменить отправку"); uploadRow.addView(cancelUpload, new LinearLayout.LayoutParams(dp(30), dp(30))); cancelUpload.setOnClickListener((view) -> { cancelled = true; uploadLabel.setText("Отменяем отправку…"); });
            composer.addView(uploadRow);
            LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.BOTTOM); bar.setPadding(dp(12), dp(10), dp(12), dp(10));
            attach = iconButton("clip", PURPLE, 0xffefe8f7, 24); attach.setContentDescription("Прикрепить фото, видео или файл"); LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(dp(48), dp(48)); a.rightMargin = dp(8); bar.addView(attach, a); attach.setOnClickListener((view) -> attachMenu());
            // The length filter caps typed or pasted text at 4000 characters, and send() trims the
            // text before sending.
            input = new EditText(this); input.setHint("Сообщение"); input.setTextSize(16); input.setTextColor(INK); input.setHintTextColor(MUTED); input.setMinHeight(dp(48)); input.setMaxLines(4); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
            // The draft saved for this peer is restored into the field, with an empty field when
            // none was saved.
            GradientDrawable field = new GradientDrawable(); field.setColor(0xffefe8f7); field.setCornerRadius(dp(24)); input.setBackground(field); input.setPadding(dp(18), dp(10), dp(18), dp(10)); input.setText(drafts.getString(peer, "")); bar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
            // Mic and send are stacked in one FrameLayout cell, and micOrSend keeps exactly one of
            // them visible, so the cell never changes size.
            FrameLayout actionSlot = new FrameLayout(this); LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(dp(48), dp(48)); d.leftMargin = dp(8); bar.addView(actionSlot, d);
            mic = iconButton("mic", Color.WHITE, PURPLE, 24); mic.setContentDescription("Удерживайте и говорите, отпустите — голосовое уйдёт"); actionSlot.addView(mic, new FrameLayout.LayoutParams(-1, -1)); holdToTalk(mic);
            send = iconButton("send", Color.WHITE, PURPLE, 22); send.setContentDescription("Отправить сообщение"); actionSlot.addView(send, new FrameLayout.LayoutParams(-1, -1)); send.setOnClickListener((view) -> send());
            // Each edit re-evaluates whether the slot shows send or mic, so typing a first
            // non-space character swaps the mic for send.
            input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence text, int start, int count, int after) {} public void onTextChanged(CharSequence text, int start, int before, int count) { micOrSend(); } public void afterTextChanged(Editable text) {} });
            // Called once so the slot matches a restored draft before any edit happens.
            micOrSend();
            composer.addView(bar);
            // Запись голосового: красная полоса со временем, живой волной и отменой.
            recordRow = new LinearLayout(this); recordRow.setGravity(Gravity.CENTER_VERTICAL); recordRow.setPadding(dp(16), dp(4), dp(12), dp(12)); recordRow.setVisibility(View.GONE);
            recordTime = text("0:00", 14, 0xffd0342c); recordTime.setTypeface(null, Typeface.BOLD); recordRow.addView(recordTime);
            // The live wave uses the recording colour as its bar colour; micTap feeds it one new
            // bar per level callback.
            liveWave = new ChatVoice.Wave(this); liveWave.colors(0xffd0342c, 0xffe6dcf2); LinearLayout.LayoutParams lw = new LinearLayout.LayoutParams(0, dp(26), 1); lw.leftMargin = dp(12); lw.rightMargin = dp(12); recordRow.addView(liveWave, lw);
            // Tapping this button discards the clip through ChatVoice.cancel instead of sending
            // it, like the slide-left gesture.
            Button cancel = button("‹ влево — отмена"); cancel.setBackgroundColor(Color.TRANSPARENT); cancel.setTextColor(MUTED); cancel.setTextSize(14); cancel.setPadding(dp(10), 0, dp(4), 0); recordRow.addView(cancel, new LinearLayout.LayoutParams(-2, dp(40))); cancel.setOnClickListener((view) -> { ChatVoice.cancel(); showRecording(false); });
            composer.addView(recordRow);
            root.addView(composer);
        } else { input = null; attach = null; mic = null; }
        // The bottom navigation is added in both modes, after the composer, so it stays at the
        // very bottom.
        bottomNav();
    }
    /**
     * The draft is saved before any navigation. Choosing chats from inside a thread returns to the
     * list, and choosing it in list mode does nothing. Any other page brings MainActivity forward
     * with CLEAR_TOP and SINGLE_TOP, and this activity finishes. Both overridePendingTransition
     * calls suppress the animation for the start and for the finish.
     */
    void bottomNav() { LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL); bar.setPadding(dp(22), 0, dp(22), dp(8)); bar.setBackgroundColor(BG); View shadow = new View(this); shadow.setBackgroundColor(0xffe4dde9); bar.addView(shadow, new LinearLayout.LayoutParams(-1, dp(1))); bar.addView(new View(this), new LinearLayout.LayoutParams(1, dp(4))); bar.addView(BottomNav.create(this, "Чаты", (page) -> { saveDraft(); if (page.equals("Чаты")) { if (!peer.isEmpty()) open(""); return; } Intent intent = new Intent(this, MainActivity.class).putExtra("page", page).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(intent); overridePendingTransition(0, 0); finish(); overridePendingTransition(0, 0); })); root.addView(bar); }
    /**
     * While recording, nothing changes, so the mic stays under the finger until it is released.
     * Text that is only whitespace counts as empty, matching the trim in send().
     */
    void micOrSend() { if (input == null || mic == null || send == null || ChatVoice.recording()) return; boolean empty = input.getText().toString().trim().isEmpty(); send.setVisibility(empty ? View.GONE : View.VISIBLE); mic.setVisibility(empty ? View.VISIBLE : View.GONE); }
    /**
     * Stores the text even when it is empty, so clearing the field also clears the saved draft.
     */
    void saveDraft() { if (input != null && !peer.isEmpty()) drafts.edit().putString(peer, input.getText().toString()).apply(); }
    /**
     * activePeer is only set when resumed, so opening a chat while paused does not mark it as on
     * screen. refresh() runs at once instead of waiting up to four seconds for the next tick.
     */
    void open(String next) { saveDraft(); peer = next; activePeer = resumed ? next : ""; build(); refresh(); }
    void back() { if (peer.isEmpty()) finish(); else open(""); }
    @Override public void onBackPressed() { back(); }
    /**
     * Posting tick runs the first refresh right away, and tick then schedules itself again every
     * four seconds until onPause removes it.
     */
    @Override public void onResume() { super.onResume(); resumed = true; activePeer = peer; handler.post(tick); }
    /**
     * Stops polling and voice progress. A recording in progress is discarded rather than sent, and
     * playback stops, so no audio continues in the background.
     */
    @Override public void onPause() { saveDraft(); resumed = false; activePeer = ""; handler.removeCallbacks(tick); handler.removeCallbacks(voiceTick); if (ChatVoice.recording()) { ChatVoice.cancel(); showRecording(false); } ChatVoice.stopPlayback(); super.onPause(); }
    /**
     * shutdownNow interrupts the running worker and upload jobs and drops the queued ones.
     */
    @Override public void onDestroy() { worker.shutdownNow(); uploads.shutdownNow(); ChatVoice.stopPlayback(); super.onDestroy(); }
    /**
     * Because refresh() returns at once while busy or sending, a slow request causes skipped ticks
     * rather than stacked requests.
     */
    final Runnable tick = new Runnable() { public void run() { refresh(); handler.postDelayed(this, 4000); } };
    /**
     * An IOException message is shown only if it contains a Cyrillic letter; any other failure, or
     * a message without one, shows the generic reconnect text.
     */
    String error(Exception exc) { return exc instanceof IOException && exc.getMessage() != null && exc.getMessage().matches(".*[А-Яа-я].*") ? exc.getMessage() : "Нет связи с чатом. Повторим подключение"; }
    void refresh() {
        if (!resumed || busy || sending) return;
        // If the signed-in account has changed since onCreate, the screen closes instead of
        // showing another account's chats.
        if (!owner.equals(ChatApi.user(this))) { finish(); return; }
        // peer and the unread epoch are captured on the UI thread, so the background job and its
        // result check both refer to the view at the moment of the request.
        busy = true; String view = peer; long epoch = UnreadState.epoch(this, owner);
        // List mode asks for a full sync and passes the conversations, with the epoch taken before
        // the request, to UnreadState; thread mode fetches the thread for the captured peer.
        worker.execute(() -> { try { JSONObject value = ChatApi.request(this, view.isEmpty() ? "sync?after=-1" : "thread?peer=" + view, null); if (view.isEmpty()) UnreadState.chats(this, owner, epoch, value.optJSONArray("conversations"));
            // busy is cleared before the staleness check, so a result for a chat the user has
            // already left still frees refresh for the new view.
            handler.post(() -> { busy = false; if (!resumed || !peer.equals(view)) return; status.setText(view.isEmpty() ? "Переписка между клиентами SKYNET" : "SKYNET · " + view);
            if (view.isEmpty()) { clients = value.optJSONArray("clients"); ChatApi.names(this, clients); renderList(value.optJSONArray("conversations")); }
            else { JSONArray loaded = value.optJSONArray("messages"); long newest = 0; for (int i = 0; i < loaded.length(); i++) { JSONObject item = loaded.optJSONObject(i); if (!owner.equals(item.optString("sender"))) newest = Math.max(newest, item.optLong("id")); } if (incomingSeen >= 0 && newest > incomingSeen) ChatAlerts.received(this); incomingSeen = Math.max(incomingSeen, newest);
                // After older pages were loaded, a TreeMap keyed by id merges the kept and fresh
                // messages, lets fresh copies replace old ones with the same id, and keeps
                // ascending order; has_more is left alone because it describes the older page.
                // Otherwise the fresh page replaces messages.
                if (oldest > 0 && messages.length() > 0) { java.util.TreeMap<Long, JSONObject> map = new java.util.TreeMap<>(); for (int i = 0; i < messages.length(); i++) { JSONObject item = messages.optJSONObject(i); map.put(item.optLong("id"), item); } for (int i = 0; i < loaded.length(); i++) { JSONObject item = loaded.optJSONObject(i); map.put(item.optLong("id"), item); } loaded = new JSONArray(map.values()); } else more = value.optBoolean("has_more"); messages = loaded; renderMessages(false); acknowledgeDisplayed(view, loaded); } }); }
            catch (Exception exc) { handler.post(() -> { busy = false; if (resumed && peer.equals(view)) status.setText(error(exc)); }); } });
    }
    /**
     * Finds the highest incoming id and stops early if it was already acknowledged or if this is
     * list mode. list.post waits for the layout pass, and the window-focus check skips the request
     * while another window has focus. The worker checks again before sending. A failure leaves
     * acknowledgedThrough unchanged, so the next refresh tries again.
     */
    void acknowledgeDisplayed(String view, JSONArray loaded) { long last = 0; for (int i = 0; i < loaded.length(); i++) { JSONObject item = loaded.optJSONObject(i); if (item != null && !owner.equals(item.optString("sender"))) last = Math.max(last, item.optLong("id")); } int generation = viewGeneration; if (last <= acknowledgedThrough || view.isEmpty()) return; long through = last; list.post(() -> { if (!resumed || !hasWindowFocus() || !peer.equals(view) || viewGeneration != generation) return; worker.execute(() -> { if (!resumed || !peer.equals(view) || viewGeneration != generation) return; try { JSONObject response = ChatApi.request(this, "read", new JSONObject().put("peer", view).put("last", through)); UnreadState.chatRead(this, owner, view, response.optInt("unread", 0)); ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel("chat:" + view, 200); handler.post(() -> { if (viewGeneration == generation) acknowledgedThrough = Math.max(acknowledgedThrough, through); }); } catch (Exception ignored) {} }); }); }
    /**
     * With no client list yet, this triggers a load and returns; the user has to press the button
     * again after the list arrives.
     */
    void choose() { if (clients == null || clients.length() == 0) { status.setText("Загружаем список клиентов…"); refresh(); return; } ArrayList<String> numbers = new ArrayList<>(), labels = new ArrayList<>();
        // The owner's own number is skipped, so a chat with oneself cannot be started from this
        // list.
        for (int i = 0; i < clients.length(); i++) { String number = clients.optJSONObject(i).optString("number"); if (number.equals(owner)) continue; numbers.add(number); labels.add(ChatApi.name(this, number) + " · " + number); }
        // which indexes numbers directly, because numbers and labels are filled in the same loop
        // in the same order.
        new AlertDialog.Builder(this).setTitle("Новый чат").setItems(labels.toArray(new String[0]), (dialog, which) -> open(numbers.get(which))).setNegativeButton("Отмена", null).show(); }
    /**
     * The whole conversations array serialised as text is the change signature; an identical poll
     * result leaves the existing cards untouched.
     */
    void renderList(JSONArray conversations) { if (conversations == null) conversations = new JSONArray(); String signature = conversations.toString(); if (signature.equals(lastRender)) return; lastRender = signature; list.removeAllViews();
        if (conversations.length() == 0) { TextView empty = text("Пока нет сообщений. Начните новый чат.", 15, MUTED); empty.setPadding(0, dp(24), 0, 0); list.addView(empty); }
        // A negative unread count from the server is clamped to 0. Any count above 0 makes the
        // name bold and adds a badge, and the count is also spoken in the card's content
        // description.
        for (int i = 0; i < conversations.length(); i++) { JSONObject chat = conversations.optJSONObject(i); String who = chat.optString("peer"); LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14), dp(14), dp(14), dp(14)); card.setBackground(shape(0xffefe8f7)); int unread = Math.max(0, chat.optInt("unread")); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); TextView name = text(ChatApi.name(this, who), 17, INK); name.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL); name.setMaxLines(2); row.addView(name, new LinearLayout.LayoutParams(0, -2, 1)); if (unread > 0) { TextView badge = BottomNav.badge(this, unread); badge.setContentDescription("Непрочитанных сообщений: " + unread); LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, dp(23)); badgeParams.leftMargin = dp(8); row.addView(badge, badgeParams); } card.addView(row); card.setContentDescription(ChatApi.name(this, who) + (unread > 0 ? ". Непрочитанных сообщений: " + unread : ""));
            // Each card captures its own who value, so a tap opens that peer even after the list
            // is redrawn.
            TextView last = text(chat.optString("body"), 14, unread > 0 ? INK : MUTED); last.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL); last.setMaxLines(2); last.setEllipsize(TextUtils.TruncateAt.END); card.addView(last); LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(-1, -2); c.topMargin = dp(8); list.addView(card, c); card.setOnClickListener((view) -> open(who)); } }

    /**
     * preserve is true only from loadOlder, to keep the same message on screen after older ones
     * are added above it; otherwise the view follows the bottom when the user was already near it.
     */
    void renderMessages(boolean preserve) {
        String signature = messages.toString(); if (signature.equals(lastRender)) return;
        // Distance from the bottom is measured before the views are removed; with a 2000px list,
        // scrollY 1300 and a 650px viewport, 2000 − 1300 − 650 = 50, which is under dp(100), so
        // the view sticks to the bottom. The first render always counts as near the bottom.
        boolean nearBottom = list.getHeight() - scroll.getScrollY() - scroll.getHeight() < dp(100) || lastRender.isEmpty(); lastRender = signature; int oldHeight = list.getHeight(), oldY = scroll.getScrollY(); list.removeAllViews(); older.setVisibility(more ? View.VISIBLE : View.GONE); title.setText(ChatApi.name(this, peer));
        if (messages.length() == 0) { TextView empty = text("Начните разговор\nНапишите первое сообщение", 14, MUTED); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(20), dp(48), dp(20), dp(24)); list.addView(empty); }
        for (int i = 0; i < messages.length(); i++) { JSONObject message = messages.optJSONObject(i); boolean outgoing = owner.equals(message.optString("sender")); LinearLayout line = new LinearLayout(this); line.setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT); LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(dp(13), dp(9), dp(13), dp(8)); bubble.setBackground(shape(outgoing ? PURPLE : ChatMedia.SOFT));
            // Media arrives as a JSON string. A non-text message whose media cannot be parsed, or
            // whose id is not 32 lowercase hex characters, falls back to showing its body as text.
            String kind = message.optString("kind", "text"); JSONObject media = null; if (!kind.equals("text")) try { media = new JSONObject(message.optString("media", "{}")); } catch (Exception ignored) {} if (!kind.equals("text") && (media == null || !media.optString("id").matches("[0-9a-f]{32}"))) kind = "text";
            // The bubble text is at most the screen width minus 104dp, but never less than 140dp,
            // and web links in it are made tappable.
            View content; if (kind.equals("text")) { TextView text = text(message.optString("body"), 16, outgoing ? Color.WHITE : INK); content = text; text.setMaxWidth(Math.max(dp(140), getResources().getDisplayMetrics().widthPixels - dp(104))); Linkify.addLinks(text, Linkify.WEB_URLS); text.setLinkTextColor(outgoing ? 0xffe7d6ff : ChatMedia.ACCENT); text.setMovementMethod(LinkMovementMethod.getInstance()); text.setLinksClickable(true); }
            else content = mediaView(kind, media, outgoing);
            bubble.addView(content);
            // Долгое нажатие: своё — «удалить у всех», чужое — только у себя.
            View.OnLongClickListener hold = (w) -> { messageMenu(message, outgoing); return true; };
            // The listener is set on both the bubble and its content, because clickable content
            // such as a photo or link would otherwise swallow the long press.
            bubble.setOnLongClickListener(hold); content.setOnLongClickListener(hold);
            // Статус доставки для своих: одна серая галочка — отправлено, две серые — доставлено, две синие — прочитано.
            String when = new java.text.SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(new java.util.Date(message.optLong("ts")));
            // A read time also implies delivery, so a message read without a recorded delivery
            // time still shows two ticks.
            boolean read = message.optLong("read_at") > 0, delivered = read || message.optLong("delivered_at") > 0;
            String tick = outgoing ? (delivered ? "  ✓✓" : "  ✓") : "";
            SpannableString stamp = new SpannableString(when + tick);
            // Only the tick characters, from the end of the timestamp to the end of the string,
            // are recoloured: one colour for read and another for sent or delivered.
            if (outgoing) stamp.setSpan(new ForegroundColorSpan(read ? 0xff53c9f5 : 0xffc9c5ce), when.length(), tick.length() + when.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The content description spells the status out in words, because the tick glyphs and
            // their colours mean nothing when read aloud.
            TextView timeLabel = text("", 10, outgoing ? 0xffded0ef : MUTED); timeLabel.setText(stamp); timeLabel.setContentDescription(when + (outgoing ? (read ? ". Прочитано" : delivered ? ". Доставлено" : ". Отправлено") : "")); timeLabel.setGravity(Gravity.RIGHT); timeLabel.setPadding(0, dp(3), 0, 0); bubble.addView(timeLabel); line.addView(bubble); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(7); list.addView(line, lp); }
        // When preserving, the scroll offset grows by the added height; with oldY 0, old height
        // 2000 and new height 3500, the view scrolls to 1500, so the previous first message stays
        // where it was. scroll.post waits for the new layout.
        if (preserve) scroll.post(() -> scroll.scrollTo(0, oldY + list.getHeight() - oldHeight)); else if (nearBottom) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }
    // Нижняя панель со скруглёнными верхними углами и ручкой — для меню вложений и действий с сообщением.
    Dialog bottomSheet(View content) {
        // A plain Dialog without a title is styled into a bottom sheet once it is shown.
        Dialog s = new Dialog(this); s.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(14), dp(10), dp(14), dp(24));
        // The corner radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners are rounded.
        GradientDrawable top = new GradientDrawable(); top.setColor(Color.WHITE); float r = dp(26); top.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0}); panel.setBackground(top);
        View grip = new View(this); grip.setBackground(shape(0xffd9d0e3)); LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(40), dp(5)); gp.gravity = Gravity.CENTER_HORIZONTAL; gp.bottomMargin = dp(18); panel.addView(grip, gp);
        panel.addView(content, new LinearLayout.LayoutParams(-1, -2));
        // On API 30 and later the navigation-bar height is added to the bottom padding, so the
        // last row stays above the gesture or button bar.
        if (Build.VERSION.SDK_INT >= 30) panel.setOnApplyWindowInsetsListener((v, in) -> { int nav = in.getInsets(WindowInsets.Type.navigationBars()).bottom; v.setPadding(dp(14), dp(10), dp(14), dp(24) + nav); return in; });
        s.setContentView(panel); s.setCanceledOnTouchOutside(true); s.show();
        // The window is styled after show(), because the dialog window's layout is applied on
        // show. The transparent background lets the rounded panel show through, and the sheet
        // spans the full width at the bottom.
        Window w = s.getWindow(); if (w != null) { w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setLayout(-1, -2); w.setGravity(Gravity.BOTTOM); w.setWindowAnimations(android.R.style.Animation_InputMethod); w.setDimAmount(0.35f); }
        // Callers keep the returned dialog so their row actions can dismiss it.
        return s;
    }
    // Долгое нажатие по пузырю: своё — «удалить у всех», чужое — только у себя. Текст можно скопировать.
    void messageMenu(JSONObject message, boolean own) {
        // Messages without a positive id are ignored, and so are long presses while a voice
        // message is being recorded.
        if (message.optLong("id") <= 0 || ChatVoice.recording()) return;
        boolean plain = message.optString("kind", "text").equals("text");
        // The one-element array lets the row lambdas refer to a dialog that is only created after
        // all the rows are built.
        final Dialog[] holder = new Dialog[1];
        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL);
        // The preview shows the message body, falling back to a placeholder word when the message
        // has no body key.
        TextView preview = text(message.optString("body", "Вложение"), 13, MUTED); preview.setMaxLines(2); preview.setEllipsize(TextUtils.TruncateAt.END); preview.setPadding(dp(6), 0, dp(6), dp(12)); sheet.addView(preview);
        // Copy is offered only for text messages; it closes the sheet and puts the body on the
        // clipboard.
        if (plain) menuRow(sheet, "copy", "Копировать", INK, () -> { holder[0].dismiss(); ((android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("Сообщение", message.optString("body"))); status.setText("Текст скопирован"); });
        menuRow(sheet, "trash", "Удалить у меня", INK, () -> { holder[0].dismiss(); deleteMessage(message, false); });
        // Only the sender sees the delete-for-everyone row, which is drawn in the red used for
        // destructive actions.
        if (own) menuRow(sheet, "trash", "Удалить у всех", 0xffd0342c, () -> { holder[0].dismiss(); deleteMessage(message, true); });
        holder[0] = bottomSheet(sheet);
    }
    void menuRow(LinearLayout sheet, String icon, String label, int color, Runnable action) {
        // Each row is a rounded, full-width tap target with the icon on the left and the label to
        // its right.
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable box = new GradientDrawable(); box.setColor(0xfff5f1fa); box.setCornerRadius(dp(16)); row.setBackground(box);
        row.addView(new AttachIcon(this, icon, color), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView name = text(label, 16, color); name.setPadding(dp(14), 0, 0, 0); row.addView(name);
        // The label is also the content description, so the whole row is announced as one action.
        row.setContentDescription(label); row.setOnClickListener((w) -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(8); sheet.addView(row, lp);
    }
    void deleteMessage(JSONObject message, boolean forAll) {
        // The peer is captured so that a result arriving after the user changed chats does not
        // edit another thread's list.
        long id = message.optLong("id"); String view = peer; status.setText("Удаляем…");
        // The server delete runs first; the local cleanup below only happens if that request did
        // not throw.
        worker.execute(() -> { try { ChatApi.request(this, "delete", new JSONObject().put("id", id).put("everyone", forAll));
            // Вложение удаляем и с диска.
            if (!message.optString("kind", "text").equals("text")) try { String mediaId = new JSONObject(message.optString("media", "{}")).optString("id"); if (mediaId.matches("[0-9a-f]{32}")) ChatMedia.local(this, mediaId).delete(); } catch (Exception ignored) {}
            // If the user has moved to another chat, the local list is left alone and the next
            // refresh of that thread reflects the deletion.
            handler.post(() -> { if (!peer.equals(view)) return;
            // The message is removed locally by id right away, instead of waiting for the next
            // poll, and entries that fail to parse are dropped at the same time.
            JSONArray kept = new JSONArray(); for (int i = 0; i < messages.length(); i++) { JSONObject m = messages.optJSONObject(i); if (m != null && m.optLong("id") != id) kept.put(m); }
            // Clearing lastRender forces a rebuild, and refresh() then syncs with the server.
            messages = kept; lastRender = ""; renderMessages(false); status.setText(forAll ? "Удалено у всех" : "Удалено у вас"); refresh(); }); }
        catch (Exception exc) { handler.post(() -> status.setText(error(exc))); } });
    }

    // ---- Медиа: отправка фото/видео, голосовые, просмотр пришедших ----
    static final int REQ_PHOTO = 4101, REQ_VIDEO = 4102, REQ_GALLERY = 4103, REQ_FILE = 4104, REQ_MIC_PERM = 4201, REQ_CAM_PERM = 4202;
    void attachMenu() {
        // One upload at a time: the menu is refused while an attachment or voice message is still
        // being sent.
        if (uploading) { status.setText("Дождитесь окончания отправки"); return; }
        if (ChatVoice.recording()) { status.setText("Идёт запись голосового сообщения"); return; }
        final Dialog[] holder = new Dialog[1];
        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL);
        TextView title = text("Отправить", 19, INK); title.setTypeface(null, Typeface.BOLD); title.setPadding(dp(8), 0, dp(8), dp(2)); sheet.addView(title);
        TextView hint = text("Фото, видео или любой файл до 20 МБ", 13, MUTED); hint.setPadding(dp(8), 0, dp(8), dp(20)); sheet.addView(hint);
        LinearLayout grid = new LinearLayout(this); grid.setBaselineAligned(false);
        String[] names = {"Галерея", "Камера", "Видео", "Документ"};
        String[] kinds = {"gallery", "camera", "video", "document"};
        // Each pair of colours is a gradient for one option; the darker second colour is also
        // passed as the icon's detail colour, so cut-outs match the disk.
        int[][] palette = {{0xff6aa0ff, 0xff3a6fe0}, {0xffff7aa0, 0xffe8336c}, {0xffc07bff, 0xff8a3fd6}, {0xff8f86ff, 0xff5546e8}};
        for (int i = 0; i < names.length; i++) {
            final int choice = i;
            LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL);
            GradientDrawable disk = new GradientDrawable(GradientDrawable.Orientation.TL_BR, palette[i]); disk.setShape(GradientDrawable.OVAL);
            LinearLayout circle = new LinearLayout(this); circle.setGravity(Gravity.CENTER); circle.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x55ffffff), disk, null)); circle.setElevation(dp(4));
            circle.addView(new AttachIcon(this, kinds[i], Color.WHITE, palette[i][1]), new LinearLayout.LayoutParams(dp(28), dp(28)));
            cell.addView(circle, new LinearLayout.LayoutParams(dp(60), dp(60)));
            TextView label = text(names[i], 13, INK); label.setGravity(Gravity.CENTER); label.setPadding(0, dp(10), 0, dp(4)); cell.addView(label);
            cell.setContentDescription(names[i]); circle.setContentDescription(names[i]);
            // The index follows the order of names: 0 opens the gallery, 1 takes a photo, 2
            // records video and 3 opens files.
            Runnable open = () -> { holder[0].dismiss(); if (choice == 0) gallery(); else if (choice == 1) camera(false); else if (choice == 2) camera(true); else files(); };
            // Ripple живёт на круге, но вся ячейка с подписью тоже кликабельна.
            circle.setOnClickListener((w) -> w.postDelayed(open, 120));
            cell.setOnClickListener((w) -> open.run());
            grid.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        sheet.addView(grid);
        holder[0] = bottomSheet(sheet);
    }
    void camera(boolean video) {
        // Remembered so that, if permission must be requested first, onRequestPermissionsResult
        // can call camera again with the same choice.
        wantVideo = video;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM_PERM); return; }
        // The file name includes the current time in milliseconds and is created empty ahead of
        // time, so the capture app has a file to write into; a failure to create it is ignored.
        captureName = "outgoing-" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"); File out = ChatMedia.outgoing(this, captureName);
        try { out.createNewFile(); } catch (Exception ignored) {}
        Intent intent = new Intent(video ? android.provider.MediaStore.ACTION_VIDEO_CAPTURE : android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The output URI comes from ChatMedia.share, and the grant flags let the camera app write
        // to it.
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, ChatMedia.share(this, out)); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Video capture is capped at 60 seconds and at the given size limit in bytes, both passed
        // as standard MediaStore extras.
        if (video) { intent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 60); intent.putExtra(android.provider.MediaStore.EXTRA_SIZE_LIMIT, 26214400L); }
        try { startActivityForResult(intent, video ? REQ_VIDEO : REQ_PHOTO); } catch (android.content.ActivityNotFoundException ignored) { status.setText("На телефоне нет приложения камеры"); }
    }
    void gallery() { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/mp4"}); try { startActivityForResult(intent, REQ_GALLERY); } catch (android.content.ActivityNotFoundException ignored) { status.setText("Галерея недоступна"); } }
    void files() { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); try { startActivityForResult(intent, REQ_FILE); } catch (android.content.ActivityNotFoundException ignored) { status.setText("Проводник файлов недоступен"); } }
    /**
     * A granted camera permission starts the capture again. A granted microphone permission only
     * shows a hint, so the user has to press the mic again to record.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { super.onRequestPermissionsResult(requestCode, permissions, results); boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED; if (requestCode == REQ_CAM_PERM) { if (granted) camera(wantVideo); else status.setText("Чтобы снять фото или видео, разрешите доступ к камере"); } if (requestCode == REQ_MIC_PERM) status.setText(granted ? "Теперь удерживайте 🎤 и говорите. Отпустите — сообщение уйдёт" : "Чтобы записать голосовое, разрешите доступ к микрофону"); }
    /**
     * Results with other request codes are ignored here.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode != REQ_PHOTO && requestCode != REQ_VIDEO && requestCode != REQ_GALLERY && requestCode != REQ_FILE) return;
        // On a cancelled or failed result, the file named by captureName is deleted, so an empty
        // capture file is not left behind.
        if (resultCode != RESULT_OK) { if (!captureName.isEmpty()) ChatMedia.outgoing(this, captureName).delete(); return; }
        // data can be null, especially for camera captures that wrote to EXTRA_OUTPUT, so the URI
        // is only read when present.
        android.net.Uri uri = data == null ? null : data.getData();
        // A photo always comes from the prepared capture file. A video uses the URI the camera app
        // returned if there is one, and otherwise the capture file, with capture true so that file
        // is reused and then deleted.
        if (requestCode == REQ_PHOTO) importMedia(android.net.Uri.fromFile(ChatMedia.outgoing(this, captureName)), "photo", true);
        else if (requestCode == REQ_VIDEO) importMedia(uri != null ? uri : android.net.Uri.fromFile(ChatMedia.outgoing(this, captureName)), "video", uri == null);
        else if (requestCode == REQ_GALLERY && uri != null) importMedia(uri, "", false);
        else if (requestCode == REQ_FILE && uri != null) importMedia(uri, "file", false);
    }
    void importMedia(android.net.Uri source, String preferredKind, boolean capture) {
        if (uploading) { status.setText("Дождитесь окончания отправки"); return; }
        // The peer and capture name are snapshotted, so a chat change or a new capture during the
        // upload does not redirect it.
        uploading = true; cancelled = false; showUpload("файл", 0); uploadLabel.setText("Готовим файл…"); String view = peer, capturedName = captureName;
        // The finally block removes the prepared copy and any capture file, whether the upload
        // succeeds, fails or is cancelled.
        uploads.execute(() -> { File prepared = null, captured = capture && !capturedName.isEmpty() ? ChatMedia.outgoing(this, capturedName) : null; try {
            String name = ChatMedia.nameOf(this, source, "файл"), mime = ChatMedia.mimeOf(this, source, name);
            String kind = preferredKind.equals("file") ? "file" : preferredKind.equals("photo") ? "photo" : preferredKind.equals("video") ? "video" :
                    mime.startsWith("image/") ? "photo" : "video/mp4".equals(mime) ? "video" : "file";
            int duration = 0, width = 0, height = 0;
            // ChatMedia.photo fills the two-element array with width and height, and the name and
            // MIME type are switched to JPEG to match the output.
            if (kind.equals("photo")) { int[] size = new int[2]; prepared = ChatMedia.photo(this, source, size); width = size[0]; height = size[1]; name = ChatMedia.jpegName(name); mime = "image/jpeg"; }
            else if (kind.equals("video")) { prepared = captured != null ? captured : ChatMedia.copy(this, source, "mp4", ChatMedia.MAX_VIDEO); if (prepared.length() > ChatMedia.MAX_VIDEO) throw new IOException("Видео слишком большое: не больше " + ChatMedia.human(ChatMedia.MAX_VIDEO)); int[] info = ChatMedia.videoInfo(prepared); duration = info[0]; width = info[1]; height = info[2]; if (name.lastIndexOf('.') <= 0) name = "Видео.mp4"; mime = "video/mp4"; }
            else { mime = mime.toLowerCase(Locale.US); if (!mime.matches("[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*") || mime.length() > 100) mime = "application/octet-stream"; prepared = ChatMedia.copy(this, source, "", ChatMedia.MAX_FILE); }
            // finished() is reached only if deliver returns normally; any exception, cancellation
            // included, goes to failed() instead.
            deliver(view, kind, mime, name, prepared, duration, width, height, ""); finished(view);
        } catch (Exception exc) { failed(exc); } finally { if (prepared != null) prepared.delete(); if (captured != null && captured.exists()) captured.delete(); } });
    }
    // ---- Голосовые сообщения: удержание микрофона записывает, отпускание отправляет ----
    boolean micHold = false; float micDownX = 0;
    ChatVoice.Wave liveWave, activeWave; LinearLayout recordRow; TextView recordTime;
    /**
     * While a voice message plays, the active wave is redrawn with the played fraction every
     * 120ms; the loop stops by itself once playback is no longer running.
     */
    final Runnable voiceTick = new Runnable() { public void run() { if (activeWave != null && ChatVoice.loaded(activeVoice) && ChatVoice.duration() > 0) activeWave.show(activeWave.bars, (float) ChatVoice.position() / ChatVoice.duration()); if (ChatVoice.isPlaying(activeVoice)) handler.postDelayed(this, 120); } };
    void holdToTalk(View button) {
        button.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                // A press while a recording is already running is consumed without action.
                // Otherwise micTap tries to start recording. If it started, the press enters hold
                // mode, vibrates, and stops the parent from intercepting, so a scroll cannot steal
                // the gesture.
                case MotionEvent.ACTION_DOWN: micHold = false; if (ChatVoice.recording()) return true; micDownX = event.getRawX(); micTap(); if (ChatVoice.recording()) { micHold = true; v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true); } return true;
                // Sliding more than 100dp to the left cancels the recording; at density 2.75, a
                // press at x 900 moved to x 600 is −300, which is past −275, so the clip is
                // discarded.
                case MotionEvent.ACTION_MOVE: if (micHold && ChatVoice.recording() && event.getRawX() - micDownX < -dp(100)) { micHold = false; ChatVoice.cancel(); showRecording(false); v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); status.setText("Запись отменена"); } return true;
                // Releasing before one second discards the clip and shows the hold hint; otherwise
                // micTap takes its stop path and sends. performClick keeps accessibility click
                // events working.
                case MotionEvent.ACTION_UP: if (micHold && ChatVoice.recording()) { if (ChatVoice.seconds() < 1) { ChatVoice.cancel(); showRecording(false); status.setText("Удерживайте 🎤 и говорите. Отпустите — сообщение уйдёт"); } else micTap(); } micHold = false; v.performClick(); return true;
                // A gesture taken away by the system discards the recording rather than sending
                // it.
                case MotionEvent.ACTION_CANCEL: if (micHold && ChatVoice.recording()) { ChatVoice.cancel(); showRecording(false); } micHold = false; return true;
            }
            return true;
        });
    }
    void micTap() {
        // The duration and wave string are read before stop(), which ends the recording. A null
        // clip means recording failed, and clips under one second are deleted instead of sent.
        if (ChatVoice.recording()) { int seconds = ChatVoice.seconds(); String samples = ChatVoice.wave(); File clip = ChatVoice.stop(); showRecording(false); if (clip == null) status.setText("Запись не получилась, попробуйте ещё раз"); else if (seconds < 1) { clip.delete(); status.setText("Слишком короткая запись"); } else sendVoice(clip, seconds, samples); return; }
        // The upload check comes after the stop path, so a running recording can always be ended
        // even while another upload is in progress.
        if (uploading) { status.setText("Дождитесь окончания отправки"); return; }
        // Without microphone permission, the request is made and nothing else happens.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC_PERM); return; }
        // The callback receives a level and the elapsed seconds; once seconds reaches MAX_SECONDS,
        // it calls micTap again, which takes the stop path and sends the clip.
        try { ChatVoice.start(this, (level, seconds) -> {
                if (recordTime != null) recordTime.setText(ChatMedia.clock(seconds));
                // The wave keeps only the last 39 bars and appends one more, a character counted
                // up from '0' by the level, so at most 40 bars are shown.
                if (liveWave != null) { String history = liveWave.bars; if (history.length() > 39) history = history.substring(history.length() - 39); liveWave.show(history + (char) ('0' + level), 1); }
                if (seconds >= ChatVoice.MAX_SECONDS) micTap();
            });
            // The recording row is shown only after start() returned without throwing.
            showRecording(true); }
        catch (Exception exc) { status.setText("Не удалось включить микрофон"); }
    }
    /**
     * If an upload is already running, the new clip is deleted rather than queued. The name
     * carries the current date and time with an m4a extension.
     */
    void sendVoice(File clip, int seconds, String samples) { if (uploading) { status.setText("Дождитесь окончания отправки"); clip.delete(); return; } String view = peer, name = "Голосовое " + new java.text.SimpleDateFormat("dd.MM HH-mm", Locale.getDefault()).format(new java.util.Date()) + ".m4a"; uploading = true; cancelled = false; showUpload(name, 0);
        // The clip file is deleted in every outcome once the upload job ends.
        uploads.execute(() -> { try { deliver(view, "voice", "audio/mp4", name, clip, seconds, 0, 0, samples); finished(view); } catch (Exception exc) { failed(exc); } finally { clip.delete(); } }); }
    void deliver(String view, String kind, String mime, String name, File clip, int duration, int width, int height, String samples) throws Exception {
        // The progress callback throws once cancelled is set; that exception propagates to the
        // catch in importMedia or sendVoice, where failed() shows its message. Progress updates
        // are posted to the UI thread.
        handler.post(() -> showUpload(name, 0)); JSONObject uploaded = ChatMedia.upload(this, view, kind, mime, name, duration, width, height, samples, clip, (percent) -> { if (cancelled) throw new IllegalStateException("Отправка отменена"); handler.post(() -> setUpload(percent)); });
        // Unlike text sends, each media send gets a fresh random client_id, referencing the id the
        // upload returned.
        ChatApi.request(this, "send", new JSONObject().put("peer", view).put("kind", kind).put("media_id", uploaded.getString("id")).put("client_id", UUID.randomUUID().toString()));
    }
    /**
     * The upload state is always reset, but the sent feedback and refresh happen only if the same
     * thread is still open and resumed.
     */
    void finished(String view) { handler.post(() -> { uploading = false; hideUpload(); if (!resumed || !peer.equals(view) || send == null) return; ChatAlerts.sent(send); lastRender = ""; refresh(); }); }
    /**
     * The exception message is shown as is, with a generic line when it is null or empty; the
     * state is reset even when paused.
     */
    void failed(Exception exc) { String reason = exc.getMessage() == null || exc.getMessage().isEmpty() ? "Не удалось отправить вложение" : exc.getMessage(); handler.post(() -> { uploading = false; hideUpload(); if (resumed) status.setText(reason); }); }
    void showUpload(String name, int percent) { if (uploadRow == null) return; uploadRow.setVisibility(View.VISIBLE); uploadLabel.setText("Отправка: " + name); uploadBar.setProgress(percent); uploadPercent.setText(percent + "%"); }
    /**
     * Progress is ignored once the row is hidden, so a late callback posted after hideUpload does
     * not change a hidden bar.
     */
    void setUpload(int percent) { if (uploadRow == null || uploadRow.getVisibility() != View.VISIBLE) return; uploadBar.setProgress(percent); uploadPercent.setText(percent + "%"); }
    void hideUpload() { if (uploadRow != null) uploadRow.setVisibility(View.GONE); }
    /**
     * Switches the composer between typing and recording; in list mode recordRow is null and this
     * does nothing.
     */
    void showRecording(boolean on) {
        if (recordRow == null) return;
        recordRow.setVisibility(on ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the input and attach button taking up their space, so
        // the bar does not jump while recording.
        if (input != null) input.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        if (attach != null) attach.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        if (mic != null) mic.setBackground(circle(on ? 0xffd0342c : PURPLE));
        // Turning recording off restores the mic-or-send choice; turning it on resets the timer
        // and starts the wave from one bar.
        if (!on) micOrSend(); else { recordTime.setText("0:00"); liveWave.show("1", 1); }
    }
    /**
     * Nothing happens during another request or on an empty thread; the id of the first message
     * shown is the cursor for the older page.
     */
    void loadOlder() { if (busy || sending || messages.length() == 0) return; busy = true; String view = peer; long before = messages.optJSONObject(0).optLong("id");
        // The older page is placed before the existing messages, and oldest records the cursor, so
        // later refreshes merge pages instead of replacing them.
        worker.execute(() -> { try { JSONObject value = ChatApi.request(this, "thread?peer=" + view + "&before=" + before, null); handler.post(() -> { busy = false; if (!peer.equals(view) || !resumed) return; JSONArray loaded = value.optJSONArray("messages"); for (int i = 0; i < messages.length(); i++) loaded.put(messages.opt(i)); messages = loaded; oldest = before; more = value.optBoolean("has_more"); renderMessages(true); }); }
            catch (Exception exc) { handler.post(() -> { busy = false; status.setText(error(exc)); }); } });
    }
    /**
     * Sending the same trimmed text again to the same chat, after a failure, reuses the same
     * client_id. Changed text or another chat gets a new one. Both are cleared after success.
     */
    void send() { String body = input.getText().toString().trim(); if (body.isEmpty() || sending) return; String view = peer;
        // The key joins peer and trimmed body with a newline; peer "101" and body "hi" give
        // "101\nhi", so the same text sent to another chat makes a different key.
        String key = view + "\n" + body;
        if (!key.equals(retryKey)) { retryKey = key; retryId = java.util.UUID.randomUUID().toString(); }
        String id = retryId;
        // The draft is saved before the request, so the text is not lost if the app is closed
        // while sending.
        sending = true; send.setEnabled(false); status.setText("Отправка…"); saveDraft();
        worker.execute(() -> { try { ChatApi.request(this, "send", new JSONObject().put("peer", view).put("body", body).put("client_id", id));
            // After success the retry state and the stored draft for that peer are cleared, even
            // if the user has moved to another chat.
            handler.post(() -> { sending = false; retryKey = ""; retryId = ""; if (resumed && send != null) ChatAlerts.sent(send); drafts.edit().remove(view).apply();
            // The field is cleared only if it still holds exactly what was sent, so text typed
            // during the request is kept.
            if (peer.equals(view) && input != null) { if (input.getText().toString().trim().equals(body)) input.setText(""); send.setEnabled(true); lastRender = ""; refresh(); } }); }
        catch (Exception exc) { handler.post(() -> { sending = false; if (peer.equals(view)) { send.setEnabled(true); status.setText(error(exc) + " · нажмите ➤ ещё раз"); } }); } });
    }

    /**
     * Voice and file have their own views; photo, video and any other accepted kind fall through
     * to the picture view.
     */
    View mediaView(String kind, JSONObject media, boolean outgoing) {
        if (kind.equals("voice")) return voiceView(media, outgoing);
        if (kind.equals("file")) return fileView(media, outgoing);
        return pictureView(kind, media, outgoing);
    }
    View pictureView(String kind, JSONObject media, boolean outgoing) {
        // The preview is 230dp wide, or the screen width minus 130dp when the screen is narrower.
        int width = Math.min(dp(230), getResources().getDisplayMetrics().widthPixels - dp(130));
        // Height follows the media's aspect ratio, limited to 100–280dp, and defaults to 170dp
        // without dimensions. At 2.75 density, width 633px and a 1080×1920 image give 1125px,
        // which is limited to 770px. The long cast keeps width × height from overflowing int.
        int mediaWidth = media.optInt("width"), mediaHeight = media.optInt("height"); int height = mediaWidth > 0 && mediaHeight > 0 ? Math.max(dp(100), Math.min(dp(280), (int) ((long) width * mediaHeight / mediaWidth))) : dp(170);
        FrameLayout holder = new FrameLayout(this); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(shape(0xffd7c9f2)); image.setClipToOutline(true); holder.addView(image, new FrameLayout.LayoutParams(width, height));
        TextView label = text(kind.equals("video") ? "▶ " + ChatMedia.clock(media.optInt("duration")) : "Фото", 11, Color.WHITE); label.setPadding(dp(10), dp(4), dp(10), dp(4)); label.setBackground(shape(0xcc2b104c)); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2); lp.gravity = Gravity.LEFT | Gravity.BOTTOM; lp.leftMargin = dp(8); lp.bottomMargin = dp(8); holder.addView(label, lp);
        // The thumbnail uses the cached file only when it is non-empty. For photos, after layout,
        // ChatMedia.viewed is called only if the image is actually on screen with a non-empty
        // visible area.
        File cachedFile = ChatMedia.local(this, media.optString("id")); Bitmap poster = ChatMedia.thumb(this, media, cachedFile.length() > 0 ? cachedFile : null); if (poster != null) { image.setImageBitmap(poster); if (!kind.equals("video")) { image.post(() -> { Rect visible = new Rect(); if (resumed && image.isShown() && image.getGlobalVisibleRect(visible) && visible.width() > 0 && visible.height() > 0) ChatMedia.viewed(this, media, peer); }); } }
        else if (!kind.equals("video")) ChatMedia.fetchAsync(this, media, handler, null, (file, error) -> { if (!resumed) return; if (error != null) { label.setText("Нажмите, чтобы повторить"); status.setText(error); } else { lastRender = ""; renderMessages(false); } });
        holder.setContentDescription(kind.equals("video") ? "Видео" : "Фото"); holder.setOnClickListener((view) -> openMedia(media)); return holder;
    }
    View voiceView(JSONObject media, boolean outgoing) {
        String id = media.optString("id"); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        // The label reflects live playback state, so a redraw during playback keeps showing pause.
        Button play = button(ChatVoice.isPlaying(id) ? "❚❚" : "▶"); play.setTextSize(13); play.setBackground(shape(outgoing ? 0x44ffffff : 0xffddd0f3)); play.setTextColor(outgoing ? Color.WHITE : ChatMedia.ACCENT); play.setContentDescription("Прослушать голосовое сообщение"); row.addView(play, new LinearLayout.LayoutParams(dp(38), dp(38)));
        ChatVoice.Wave wave = new ChatVoice.Wave(this); wave.colors(outgoing ? Color.WHITE : ChatMedia.ACCENT, outgoing ? 0x55ffffff : 0xffc9bcdd);
        // The saved progress is restored only if this exact clip is loaded in the player;
        // otherwise the wave starts empty.
        float progress = ChatVoice.loaded(id) && ChatVoice.duration() > 0 ? (float) ChatVoice.position() / ChatVoice.duration() : 0;
        wave.show(media.optString("wave"), progress);
        LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(dp(122), dp(30)); w.leftMargin = dp(10); w.rightMargin = dp(10); row.addView(wave, w);
        row.addView(text(ChatMedia.clock(media.optInt("duration")), 12, outgoing ? 0xffded0ef : MUTED));
        // A redraw creates new wave views, so the loaded clip's new wave becomes the target of
        // voiceTick.
        if (ChatVoice.loaded(id)) { activeWave = wave; activeVoice = id; }
        play.setOnClickListener((view) -> toggleVoice(media, wave, play)); return row;
    }
    View fileView(JSONObject media, boolean outgoing) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView type = text(ChatMedia.badge(media.optString("mime"), media.optString("name")), 11, Color.WHITE); type.setTypeface(null, Typeface.BOLD); type.setGravity(Gravity.CENTER); type.setBackground(shape(outgoing ? 0x44ffffff : ChatMedia.ACCENT)); row.addView(type, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); TextView fileName = text(media.optString("name"), 15, outgoing ? Color.WHITE : INK); fileName.setTypeface(null, Typeface.BOLD); fileName.setSingleLine(true); fileName.setEllipsize(TextUtils.TruncateAt.MIDDLE); fileName.setMaxWidth(dp(165)); body.addView(fileName);
        // A non-empty local file means the attachment is already downloaded; the caption and arrow
        // then switch from download to open.
        boolean saved = ChatMedia.local(this, media.optString("id")).length() > 0; body.addView(text(ChatMedia.human(media.optLong("size")) + " · " + (saved ? "открыть" : "скачать"), 12, outgoing ? 0xffded0ef : MUTED)); LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(0, -2, 1); w.leftMargin = dp(10); row.addView(body, w); TextView action = text(saved ? "↗" : "↓", 17, outgoing ? Color.WHITE : ChatMedia.ACCENT); action.setPadding(dp(8), 0, 0, 0); row.addView(action); row.setOnClickListener((view) -> openMedia(media)); return row;
    }
    /**
     * A cached file opens directly. Otherwise it is fetched with progress in the status line, the
     * thread is redrawn so the row shows as saved, and the file opens.
     */
    void openMedia(JSONObject media) { File saved = ChatMedia.local(this, media.optString("id")); if (saved.length() > 0) { ChatMedia.openExternally(this, saved, media.optString("mime"), media.optString("name")); return; }
        status.setText("Загружаем вложение…"); ChatMedia.fetchAsync(this, media, handler, (percent) -> handler.post(() -> { if (resumed) status.setText("Загрузка " + percent + "%"); }), (file, error) -> { if (!resumed) return; if (error != null) status.setText(error); else { status.setText("SKYNET · " + peer); lastRender = ""; renderMessages(false); ChatMedia.openExternally(this, file, media.optString("mime"), media.optString("name")); } }); }
    /**
     * Four cases in order: playing pauses; loaded but paused resumes and restarts voiceTick;
     * cached on disk starts playing; otherwise the clip is downloaded first and then played.
     */
    void toggleVoice(JSONObject media, ChatVoice.Wave wave, Button play) { String id = media.optString("id"); if (ChatVoice.isPlaying(id)) { ChatVoice.pause(); play.setText("▶"); handler.removeCallbacks(voiceTick); return; } if (ChatVoice.loaded(id)) { ChatVoice.resume(); play.setText("❚❚"); activeWave = wave; activeVoice = id; handler.post(voiceTick); return; } File cached = ChatMedia.local(this, id); if (cached.length() > 0) { startVoice(cached, id, wave, play); return; }
        status.setText("Загружаем голосовое сообщение…"); ChatMedia.fetchAsync(this, media, handler, null, (file, error) -> { if (!resumed) return; if (error != null) status.setText(error); else { status.setText("SKYNET · " + peer); startVoice(file, id, wave, play); } }); }
    /**
     * When playback ends the button and wave reset only while resumed; a thread redrawn during
     * playback holds a new button, so the thread is drawn again.
     */
    void startVoice(File file, String id, ChatVoice.Wave wave, Button play) { try { ChatVoice.play(file, id, (done) -> { if (!resumed) return; play.setText("▶"); wave.show(wave.bars, 0); handler.removeCallbacks(voiceTick); if (!peer.isEmpty()) { lastRender = ""; renderMessages(false); } }); activeWave = wave; activeVoice = id; play.setText("❚❚"); handler.post(voiceTick); } catch (Exception exc) { status.setText("Не удалось воспроизвести запись"); } }

    // Значки вложений, меню и кнопок, нарисованные контурами в сетке 24×24.
    static final class AttachIcon extends View {
        /**
         * color fills the main shape, and detail paints cut-outs such as the lens or the lines on
         * a document. The Paint is reused across draws, so each draw resets its style.
         */
        final String kind; final int color; final int detail; final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        AttachIcon(android.content.Context context, String kind, int color, int detail) { super(context); this.kind = kind; this.color = color; this.detail = detail; }
        /**
         * Icons without a detail colour use white for their inner marks.
         */
        AttachIcon(android.content.Context context, String kind, int color) { this(context, kind, color, android.graphics.Color.WHITE); }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            // Everything is drawn on a 24-unit grid scaled to the smaller side of the view; a
            // 66×66px view gives a scale of 2.75.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            // Translating by half the leftover space centres the square grid in a view that is not
            // square.
            canvas.translate((getWidth() - 24 * scale) / 2f, (getHeight() - 24 * scale) / 2f);
            canvas.scale(scale, scale);
            // Fill is the default, and the mic, trash, copy and clip cases switch to a stroke
            // themselves.
            paint.setStyle(android.graphics.Paint.Style.FILL);
            android.graphics.Path path = new android.graphics.Path();
            switch (kind) {
                case "camera":
                    // Корпус с выступом сверху и объектив кольцом.
                    paint.setColor(color);
                    canvas.drawRoundRect(8, 4.0f, 16, 8.5f, 1.5f, 1.5f, paint);
                    canvas.drawRoundRect(2, 7.0f, 22, 20.5f, 3.5f, 3.5f, paint);
                    paint.setColor(detail);
                    canvas.drawCircle(12, 13.7f, 4.4f, paint);
                    paint.setColor(color);
                    canvas.drawCircle(12, 13.7f, 2.6f, paint);
                    break;
                case "gallery":
                    // The back sheet keeps the colour's RGB with reduced alpha, so it reads as a
                    // fainter layer behind the front sheet.
                    paint.setColor(0x66000000 | (color & 0xffffff));
                    canvas.drawRoundRect(2.0f, 7.0f, 17.0f, 21.0f, 2.5f, 2.5f, paint); // задний лист
                    paint.setColor(color);
                    canvas.drawRoundRect(6.0f, 3.0f, 22.0f, 17.0f, 2.5f, 2.5f, paint); // передний лист
                    paint.setColor(detail);
                    canvas.drawCircle(10.5f, 7.5f, 1.6f, paint);
                    path.moveTo(7.5f, 15.5f); path.lineTo(12.0f, 10.5f); path.lineTo(15.0f, 13.5f);
                    path.lineTo(17.0f, 11.5f); path.lineTo(20.5f, 15.5f); path.close();
                    canvas.drawPath(path, paint);
                    break;
                case "video":
                    // Экран с треугольником воспроизведения и выносной камерой сбоку.
                    paint.setColor(color);
                    canvas.drawRoundRect(2, 6.0f, 16, 18.0f, 3.0f, 3.0f, paint);
                    path.moveTo(16.8f, 10.2f); path.lineTo(22, 7.2f); path.lineTo(22, 16.8f); path.lineTo(16.8f, 13.8f); path.close();
                    canvas.drawPath(path, paint);
                    paint.setColor(detail);
                    android.graphics.Path play = new android.graphics.Path();
                    play.moveTo(7.3f, 9.3f); play.lineTo(11.8f, 12.0f); play.lineTo(7.3f, 14.7f); play.close();
                    canvas.drawPath(play, paint);
                    break;
                case "mic":
                    paint.setColor(color);
                    canvas.drawRoundRect(9, 2.5f, 15, 14, 3.0f, 3.0f, paint);
                    paint.setStyle(android.graphics.Paint.Style.STROKE); paint.setStrokeWidth(1.9f); paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                    // A 180° arc starting at 0° on a y-down canvas draws the lower half of the
                    // oval, forming the cup under the capsule.
                    path.arcTo(5.5f, 4.5f, 18.5f, 17, 0, 180, false); canvas.drawPath(path, paint);
                    canvas.drawLine(12, 17, 12, 21, paint); canvas.drawLine(8.5f, 21, 15.5f, 21, paint);
                    break;
                case "send":
                    paint.setColor(color);
                    path.moveTo(3.0f, 20.5f); path.lineTo(21.5f, 12.0f); path.lineTo(3.0f, 3.5f);
                    path.lineTo(5.3f, 10.6f); path.lineTo(14.0f, 12.0f); path.lineTo(5.3f, 13.4f); path.close();
                    canvas.drawPath(path, paint);
                    break;
                case "trash":
                    paint.setColor(color);
                    paint.setStyle(android.graphics.Paint.Style.STROKE); paint.setStrokeWidth(1.9f);
                    paint.setStrokeCap(android.graphics.Paint.Cap.ROUND); paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                    canvas.drawLine(3.5f, 6, 20.5f, 6, paint); canvas.drawLine(9.5f, 3, 14.5f, 3, paint);
                    path.moveTo(5.5f, 6); path.lineTo(6.8f, 21); path.lineTo(17.2f, 21); path.lineTo(18.5f, 6); canvas.drawPath(path, paint);
                    canvas.drawLine(10, 10, 10, 17, paint); canvas.drawLine(14, 10, 14, 17, paint);
                    break;
                case "copy":
                    paint.setColor(color);
                    paint.setStyle(android.graphics.Paint.Style.STROKE); paint.setStrokeWidth(1.9f); paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                    canvas.drawRoundRect(8, 8, 20, 21, 2.5f, 2.5f, paint);
                    path.moveTo(5, 16); path.lineTo(4, 16); path.lineTo(4, 3); path.lineTo(16, 3); path.lineTo(16, 5);
                    canvas.drawPath(path, paint);
                    break;
                case "clip":
                    // Скрепка, повёрнутая на 40°.
                    paint.setColor(color);
                    paint.setStyle(android.graphics.Paint.Style.STROKE);
                    paint.setStrokeWidth(1.9f); paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                    paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                    // The rotation is about the grid centre (12,12), so the clip stays centred.
                    canvas.rotate(40f, 12, 12);
                    path.moveTo(16, 8); path.lineTo(16, 16.5f);
                    path.arcTo(8, 12.5f, 16, 20.5f, 0, 180, false);
                    path.lineTo(8, 6);
                    path.arcTo(8, 3.25f, 13.5f, 8.75f, 180, 180, false);
                    path.lineTo(13.5f, 15.5f);
                    path.arcTo(10.5f, 14, 13.5f, 17, 0, 180, false);
                    path.lineTo(10.5f, 8);
                    canvas.drawPath(path, paint);
                    break;
                // The default case draws a document page with a folded corner; it serves both
                // "document" and any kind without its own case.
                default:
                    paint.setColor(color);
                    path.moveTo(5.0f, 2.0f); path.lineTo(14.0f, 2.0f); path.lineTo(20.0f, 8.0f);
                    path.lineTo(20.0f, 22.0f); path.lineTo(5.0f, 22.0f); path.close();
                    canvas.drawPath(path, paint);
                    // The fold uses the detail colour's RGB with partial alpha, so it looks like a
                    // shaded flap.
                    paint.setColor(0x88000000 | (detail & 0xffffff));
                    path = new android.graphics.Path();
                    path.moveTo(14.0f, 2.0f); path.lineTo(14.0f, 8.0f); path.lineTo(20.0f, 8.0f); path.close();
                    canvas.drawPath(path, paint);
                    paint.setColor(detail);
                    canvas.drawRoundRect(8.0f, 11.5f, 17.0f, 13.0f, 0.7f, 0.7f, paint);
                    canvas.drawRoundRect(8.0f, 15.0f, 17.0f, 16.5f, 0.7f, 0.7f, paint);
                    canvas.drawRoundRect(8.0f, 18.5f, 14.0f, 20.0f, 0.7f, 0.7f, paint);
                    break;
            }
            // restore() undoes the translate, scale and any rotation, so nothing carries over to
            // the rest of the view's drawing.
            canvas.restore();
        }
    }
}
