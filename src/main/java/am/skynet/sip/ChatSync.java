/*
 * Polls the chat server on a background thread and mirrors each conversation's unread state as one
 * status bar notification per peer. start schedules poll on a single worker thread. Each poll asks
 * for changes after the cursor stored in the user's preferences, marks senders of unread events as
 * fresh, and posts or updates notifications for conversations with unread messages. It then
 * cancels the rest and only after that saves the new cursor. stop shuts the worker down for good,
 * so a stopped instance cannot be started again.
 */
package am.skynet.sip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatSync {

    final Context context;
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    ChatSync(Context context) {
        this.context = context;
        ChatAlerts.ensure(context);
    }

    void start() {
        // The first poll runs after 2 seconds, then each next one 6 seconds after the previous
        // finishes. Exceptions are swallowed because a task that throws would end the fixed-delay
        // schedule.
        worker.scheduleWithFixedDelay(() -> {
            try {
                poll();
            } catch (Exception ignored) {
            }
        }, 2, 6, TimeUnit.SECONDS);
    }

    void stop() {
        worker.shutdownNow();
    }

    void poll() throws Exception {
        String user = ChatApi.user(context);
        if (user.isEmpty()) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("chat_" + user, Context.MODE_PRIVATE);
        // A cursor of -1 marks a user who has never synced. With it, the first response's events
        // are not counted as fresh, so the existing backlog updates notifications without
        // alerting.
        long cursor = preferences.getLong("cursor", -1);
        long epoch = UnreadState.epoch(context, user);
        JSONObject response = ChatApi.request(context, "sync?after=" + cursor, null);
        // If the signed-in user changed during the request, the response is dropped before it
        // touches names, notifications or either user's cursor.
        if (!user.equals(ChatApi.user(context))) {
            return;
        }
        ChatApi.names(context, response.optJSONArray("clients"));
        Set<String> incoming = new HashSet<>();
        JSONArray events = response.optJSONArray("events");
        if (events != null && cursor >= 0) {
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                // optLong returns 0 for a missing field, so events without read_at also count as
                // unread.
                if (event.optLong("read_at") == 0) {
                    incoming.add(event.getString("sender"));
                }
            }
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Map<String, Notification> active = new HashMap<>();
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            // Only this class's notifications are collected: id 200 with a chat:<peer> tag, keyed
            // by the peer after the five-character prefix.
            if (shown.getId() == 200 && shown.getTag() != null && shown.getTag().startsWith("chat:")) {
                active.put(shown.getTag().substring(5), shown.getNotification());
            }
        }

        JSONArray conversations = response.optJSONArray("conversations");
        UnreadState.chats(context, user, epoch, conversations);
        Set<String> notified = new HashSet<>();
        if (conversations != null) {
            for (int index = 0; index < conversations.length(); index++) {
                JSONObject conversation = conversations.getJSONObject(index);
                String peer = conversation.getString("peer");
                int count = conversation.optInt("unread");
                if (count <= 0) {
                    continue;
                }
                // The peer is recorded before the open-chat check. A notification already shown
                // for the conversation on screen is therefore left in place rather than cancelled
                // below, only not refreshed.
                notified.add(peer);
                if (peer.equals(ChatActivity.activePeer)) {
                    continue;
                }
                Notification previous = active.get(peer);
                String body = conversation.optString("body");
                boolean fresh = incoming.contains(peer);
                // The same count and text with no fresh event means the shown notification is
                // already current, so it is not reposted.
                if (previous != null
                        && previous.number == count
                        && body.equals(String.valueOf(previous.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        && !fresh) {
                    continue;
                }
                // Using the peer's hash as the request code keeps a separate PendingIntent per
                // peer, and FLAG_UPDATE_CURRENT refreshes its peer extra.
                PendingIntent open = PendingIntent.getActivity(
                        context,
                        peer.hashCode(),
                        new Intent(context, ChatActivity.class).putExtra("peer", peer),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = new Notification.Builder(context, ChatAlerts.CHANNEL)
                        .setSmallIcon(R.drawable.ic_sip)
                        .setNumber(count)
                        .setContentTitle(ChatApi.name(context, peer))
                        .setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(!fresh)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setVisibility(Notification.VISIBILITY_PRIVATE);
                // Without fresh messages, the update joins a per-peer group that alerts only for a
                // summary, and setOnlyAlertOnce also silences it. Changed counts or text therefore
                // appear without sound.
                if (!fresh) {
                    builder.setGroup("chat_silent_" + peer).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
                }
                manager.notify("chat:" + peer, 200, builder.build());
            }
        }

        // Notifications for peers with no unread messages in this response are removed.
        for (String peer : active.keySet()) {
            if (!notified.contains(peer)) {
                manager.cancel("chat:" + peer, 200);
            }
        }
        // The cursor is saved last, so if anything above throws, the next poll requests the same
        // range again. A response without a cursor throws here and leaves it unchanged.
        preferences.edit().putLong("cursor", response.getLong("cursor")).apply();
    }
}
