package am.skynet.sip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.ChatServer;

/** Jobs 9 and 10 of the project: chats, media, notifications and unread counts. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() {
        for (ActivityController<?> c : shown) c.pause().stop().destroy();
        Harness.down();
    }

    final List<ActivityController<?>> shown = new ArrayList<>();

    <T extends Activity> T show(Class<T> type, Intent intent) {
        // The window of the shown screen has the focus, as on a device.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        shown.add(0, c);
        return c.get();
    }

    /** The chat list, reached as the user reaches it: the main screen's "Чаты" tab. */
    ChatActivity chats(MainActivity m) {
        Harness.tap(m, "Чаты");
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        return show(ChatActivity.class, i);
    }

    ChatActivity chats(String user) throws Exception {
        Harness.account(user);
        return chats(show(MainActivity.class, null));
    }

    /** A request of another party's app, with its own SIP login. */
    static HttpURLConnection as(String user, String path) throws Exception {
        HttpURLConnection x = (HttpURLConnection) new URL(Harness.server.origin() + "/api/sip-chat/" + path).openConnection();
        x.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + Harness.server.password(user)).getBytes(StandardCharsets.UTF_8)));
        return x;
    }

    static JSONObject api(String user, String path, String type, byte[] body) throws Exception {
        HttpURLConnection x = as(user, path);
        x.setRequestMethod("POST");
        x.setDoOutput(true);
        x.setRequestProperty("Content-Type", type);
        try (OutputStream o = x.getOutputStream()) { o.write(body); }
        assertEquals(200, x.getResponseCode());
        try (InputStream in = x.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    static JSONObject post(String user, String path, JSONObject body) throws Exception {
        return api(user, path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean described(View v, String end) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v.getContentDescription() != null && v.getContentDescription().toString().endsWith(end)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (described(((ViewGroup) v).getChildAt(i), end)) return true;
        return false;
    }

    static void item(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) if (label.equals(items.getItem(i).toString())) { shadowOf(d).clickOnItem(i); Harness.step(); return; }
        fail(label + " not offered");
    }

    static ChatServer.Message last(String from, String to) {
        ChatServer.Message found = null;
        for (ChatServer.Message m : Harness.server.messages()) if (m.sender.equals(from) && m.recipient.equals(to)) found = m;
        return found;
    }

    @Test public void listOlderDraftNewChatTextTicksAndDelete() throws Exception {
        for (int i = 1; i <= 45; i++) Harness.server.post("104", "103", "№" + i);
        ChatActivity c = chats("103");
        Harness.until(() -> Harness.screen(c).contains("№45"), 5000);
        assertTrue(Harness.screen(c).contains("Тигран Акопян"));
        assertTrue(described(c.list, "Непрочитанных сообщений: 45"));

        // The thread shows the newest page; the older one is loaded on request.
        Harness.tap(c, "Тигран Акопян");
        Harness.until(() -> Harness.find(c, "№45") != null, 5000);
        assertNull(Harness.find(c, "№5"));
        Harness.tap(c, "Предыдущие сообщения");
        Harness.until(() -> Harness.find(c, "№1") != null, 5000);
        assertNull(Harness.find(c, "Предыдущие сообщения"));

        // A draft outlives leaving the chat.
        c.input.setText("Черновик ответа");
        Harness.tap(c, "Назад");
        Harness.tap(c, "Тигран Акопян");
        assertEquals("Черновик ответа", c.input.getText().toString());
        Harness.tap(c, "Назад");

        Harness.tap(c, "+ Новый чат");
        item("Армен Григорян · 091234567");
        Harness.until(() -> Harness.screen(c).contains("Напишите первое сообщение"), 5000);
        assertEquals("Армен Григорян", c.title.getText().toString());
        c.input.setText("Ваш заказ готов");
        Harness.tap(c, "Отправить сообщение");
        Harness.until(() -> Harness.screen(c).contains("Ваш заказ готов") && described(c.list, ". Отправлено"), 5000);
        assertEquals("", c.input.getText().toString());
        ChatServer.Message sent = last("103", "091234567");
        assertEquals("Ваш заказ готов", sent.body);

        // The client's app receives it, reads it and answers.
        post("091234567", "delivered", new JSONObject().put("ids", new org.json.JSONArray().put(sent.id)));
        Harness.until(() -> described(c.list, ". Доставлено"), 8000);
        post("091234567", "read", new JSONObject().put("peer", "103").put("last", sent.id));
        Harness.until(() -> described(c.list, ". Прочитано"), 8000);
        ChatServer.Message answer = Harness.server.post("091234567", "103", "Спасибо, заберу вечером");
        Harness.until(() -> Harness.screen(c).contains("Спасибо, заберу вечером"), 8000);
        Harness.until(() -> answer.readAt > 0, 5000);

        // Own message deleted for everyone: gone here and on the server.
        Harness.find(c, "Ваш заказ готов").performLongClick();
        Harness.tap(c, "Удалить у всех");
        Harness.until(() -> sent.deleted && !Harness.screen(c).contains("Ваш заказ готов"), 5000);
        assertTrue(Harness.screen(c).contains("Спасибо, заберу вечером"));
    }

    @Test public void photoSentAndOpenedVoiceReceivedAndPlayed() throws Exception {
        Harness.server.post("104", "103", "Пришлите фото счётчика");
        ChatActivity c = chats("103");
        Harness.tap(c, "Тигран Акопян");
        Harness.until(() -> Harness.screen(c).contains("Пришлите фото счётчика"), 5000);

        // The camera app writes its picture into the file the chat hands it.
        Harness.tap(c, "Прикрепить фото, видео или файл");
        Harness.tap(c, "Камера");
        ShadowActivity.IntentForResult camera = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream o = c.getContentResolver().openOutputStream(target)) { picture.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        shadowOf(c).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Harness.until(() -> last("103", "104") != null, 8000);
        ChatServer.Message photo = last("103", "104");
        assertEquals("photo", photo.kind);
        byte[] uploaded = as("104", "media/" + photo.mediaId()).getInputStream().readAllBytes();
        assertTrue(uploaded.length > 0);

        // Shown in the thread, downloaded, and opened in a viewer through the app's provider.
        Harness.until(() -> ChatMedia.local(c, photo.mediaId()).length() == uploaded.length, 8000);
        Harness.tap(c, "Фото");
        Intent view = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        try (InputStream in = c.getContentResolver().openInputStream(view.getData())) { assertArrayEquals(uploaded, in.readAllBytes()); }

        // A voice message from the colleague: downloaded on the first tap and played to its end,
        // while another message comes in.
        JSONObject media = api("104", "media/upload?peer=103&kind=voice&mime=audio%2Fmp4&name=voice.m4a&dur=6&wave=1357975312",
                "application/octet-stream", new byte[4096]);
        String voice = media.getString("id");
        post("104", "send", new JSONObject().put("peer", "103").put("kind", "voice").put("media_id", voice).put("client_id", "v1"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        Harness.until(() -> Harness.find(c, "0:06") != null, 8000);
        Harness.tap(c, "Прослушать голосовое сообщение");
        Harness.until(() -> ChatVoice.isPlaying(voice), 5000);
        assertTrue(Harness.screen(c).contains("❚❚"));
        Harness.server.post("104", "103", "Слышно?");
        Harness.until(() -> Harness.screen(c).contains("Слышно?"), 8000);
        assertTrue(ChatVoice.isPlaying(voice));
        assertTrue(Harness.screen(c).contains("❚❚"));
        Harness.until(() -> !ChatVoice.loaded(voice), 8000);
        assertFalse(Harness.screen(c).contains("❚❚"));
        assertTrue(Harness.screen(c).contains("▶"));
    }

    static Notification note(String peer) {
        for (StatusBarNotification n : Harness.app().getSystemService(NotificationManager.class).getActiveNotifications())
            if (n.getId() == 200 && ("chat:" + peer).equals(n.getTag())) return n.getNotification();
        return null;
    }

    static String badge(Activity a) {
        TextView b = a.getWindow().getDecorView().findViewWithTag("badge:Чаты");
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    @Test public void newMessagesNotifiedAndCountedUntilRead() throws Exception {
        Harness.server.post("104", "103", "Вы на месте?");
        Harness.server.post("101", "103", "Зайдите ко мне");
        Harness.account("103");
        MainActivity m = show(MainActivity.class, null);
        Harness.until(() -> note("104") != null && note("101") != null, 10000);
        Notification first = note("104");
        assertEquals("Тигран Акопян", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Вы на месте?", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotEquals(0, first.flags & Notification.FLAG_ONLY_ALERT_ONCE);
        Harness.until(() -> badge(m).equals("2"), 3000);

        // Older history is shown silently; a new message is posted again with the count, and alerts.
        Harness.server.post("104", "103", "Жду у входа");
        Harness.until(() -> note("104").number == 2, 10000);
        Notification fresh = note("104");
        assertEquals("Жду у входа", fresh.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, fresh.flags & Notification.FLAG_ONLY_ALERT_ONCE);
        Harness.until(() -> badge(m).equals("3"), 3000);

        // Reading the chat clears its notification and its part of the count.
        ChatActivity c = chats(m);
        Harness.tap(c, "Тигран Акопян");
        Harness.until(() -> note("104") == null && badge(c).equals("1"), 8000);
        assertEquals("1", badge(m));
        assertNotNull(note("101"));
    }
}
