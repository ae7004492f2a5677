package am.skynet.sip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The counts behind the badges, in preferences "unread".
 *
 * Chats: per account, peer to unread count ("chats:" plus the account). A snapshot from sync is
 * applied only if no read receipt came in since its request started: callers take epoch() before
 * the request, chatRead() bumps it, and chats() drops a snapshot with an older epoch.
 *
 * Missed calls: a history entry of type "Пропущенный" is unseen while its time is after the seen
 * boundary ("missed_seen", ms since the epoch, the clock of the history "time"), which only moves
 * forward.
 *
 * Called from worker threads; every change notifies the listeners on the thread that made it.
 */
final class UnreadState {
    static final String PREFS = "unread";
    static final Map<String, Long> epochs = new HashMap<>();
    static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private UnreadState() {}

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    static synchronized long epoch(Context c, String user) { Long value = epochs.get(user); return value == null ? 0 : value; }

    /**
     * Replaces the account's counts with the conversations' "unread" values. A null list, or one
     * fetched before the latest chatRead, changes nothing.
     */
    static void chats(Context c, String user, long epoch, JSONArray conversations) {
        if (conversations == null) return;
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject chat = conversations.optJSONObject(i);
            if (chat != null && chat.optInt("unread") > 0) counts.put(chat.optString("peer"), chat.optInt("unread"));
        }
        synchronized (UnreadState.class) {
            if (epoch != epoch(c, user) || !store(c, user, counts)) return;
        }
        changed();
    }

    /** The server's count for one peer after a read receipt; later snapshots must be newer. */
    static void chatRead(Context c, String user, String peer, int unread) {
        synchronized (UnreadState.class) {
            epochs.put(user, epoch(c, user) + 1);
            Map<String, Integer> counts = counts(c, user);
            if (unread > 0) counts.put(peer, unread); else counts.remove(peer);
            store(c, user, counts);
        }
        changed();
    }

    /** Unread messages of the account over all chats. */
    static synchronized int chatsUnread(Context c, String user) {
        int total = 0;
        for (int count : counts(c, user).values()) total += count;
        return total;
    }

    static synchronized Map<String, Integer> counts(Context c, String user) {
        Map<String, Integer> counts = new HashMap<>();
        try {
            JSONObject stored = new JSONObject(prefs(c).getString("chats:" + user, "{}"));
            for (Iterator<String> peers = stored.keys(); peers.hasNext(); ) {
                String peer = peers.next();
                if (stored.optInt(peer) > 0) counts.put(peer, stored.optInt(peer));
            }
        } catch (Exception ignored) {}
        return counts;
    }

    /** False when the stored counts were already the same, so listeners are not woken for nothing. */
    static synchronized boolean store(Context c, String user, Map<String, Integer> counts) {
        if (counts.equals(counts(c, user))) return false;
        prefs(c).edit().putString("chats:" + user, new JSONObject(counts).toString()).apply();
        return true;
    }

    /** Missed calls up to this time count as seen; 0 when the history was never viewed. */
    static synchronized long seen(Context c) { return prefs(c).getLong("missed_seen", 0); }

    /** The newest history time, so marking through it covers every entry shown now. */
    static long historyBoundary(Context c) {
        long newest = 0;
        JSONArray items = history(c);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) newest = Math.max(newest, item.optLong("time"));
        }
        return newest;
    }

    /** Moves the seen boundary forward only; an older value is ignored. */
    static void historyViewed(Context c, long through) {
        synchronized (UnreadState.class) {
            if (through <= seen(c)) return;
            prefs(c).edit().putLong("missed_seen", through).apply();
        }
        changed();
    }

    /** Missed calls after the seen boundary. */
    static int missedUnseen(Context c) {
        long seen = seen(c);
        int count = 0;
        JSONArray items = history(c);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && "Пропущенный".equals(item.optString("type")) && item.optLong("time") > seen) count++;
        }
        return count;
    }

    static JSONArray history(Context c) {
        try { return new JSONArray(c.getSharedPreferences("history", 0).getString("items", "[]")); }
        catch (Exception unreadable) { return new JSONArray(); }
    }

    static void listen(Runnable listener) { listeners.add(listener); }
    static void unlisten(Runnable listener) { listeners.remove(listener); }
    static void changed() { for (Runnable listener : listeners) listener.run(); }
}
