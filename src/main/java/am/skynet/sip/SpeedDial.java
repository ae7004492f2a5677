/*
 * Stores, for each owner, a speed-dial number and label for each key 2 to 9 in a key/value Store,
 * and turns a keypad long press into an action code. assign writes the number and label together
 * under separate keys, and clear removes both. number and label read them back, with "" standing
 * for an invalid slot, a blank owner or nothing stored. holder and free scan the slots from 2 to 9
 * and return the first match.
 */
package am.skynet.sip;

final class SpeedDial {
    /**
     * The order of this string is the scan order used by holder and free.
     */
    static final String SLOTS = "23456789";
    static final int NONE = 0, PLUS = 1, CALL = 2, ASSIGN = 3, NOACCOUNT = 4;

    interface Store { String get(String key); void put(String key, String value); void remove(String key); }

    private SpeedDial() {}

    /**
     * The length check rejects multi-character substrings such as "23" that contains would
     * otherwise accept.
     */
    static boolean slot(String key) { return key != null && key.length() == 1 && SLOTS.contains(key); }
    static boolean usable(String owner) { return owner != null && !owner.trim().isEmpty(); }
    /**
     * Keys are scoped by owner, so key("100","2") gives "u:100:n:2" and nameKey gives "u:100:l:2",
     * and different owners never share slots.
     */
    static String key(String owner, String key) { return "u:" + owner + ":n:" + key; }
    static String nameKey(String owner, String key) { return "u:" + owner + ":l:" + key; }

    static String number(Store store, String owner, String key) {
        if (!slot(key) || !usable(owner)) return "";
        String value = store.get(key(owner, key));
        // Stored values go through CallGuard.clean on read as well as on write, so holder compares
        // values cleaned the same way.
        return value == null ? "" : CallGuard.clean(value);
    }

    static String label(Store store, String owner, String key) {
        if (!slot(key) || !usable(owner)) return "";
        String value = store.get(nameKey(owner, key));
        return value == null ? "" : value;
    }

    static boolean assign(Store store, String owner, String key, String number, String name) {
        if (!slot(key) || !usable(owner)) return false;
        String value = CallGuard.clean(number);
        // An empty cleaned number is refused, and so is a number equal to the trimmed owner, so an
        // owner cannot speed-dial their own number.
        if (value.isEmpty() || value.equals(owner.trim())) return false;
        store.put(key(owner, key), value);
        // A null name is stored as "", so an assigned slot always has a label entry.
        store.put(nameKey(owner, key), name == null ? "" : name.trim());
        return true;
    }

    static void clear(Store store, String owner, String key) {
        if (slot(key) && usable(owner)) {
            store.remove(key(owner, key));
            store.remove(nameKey(owner, key));
        }
    }

    static String holder(Store store, String owner, String number) {
        String clean = CallGuard.clean(number);
        if (clean.isEmpty() || !usable(owner)) return "";
        for (int i = 0; i < SLOTS.length(); i++) {
            String key = SLOTS.substring(i, i + 1);
            if (number(store, owner, key).equals(clean)) return key;
        }
        return "";
    }

    static String free(Store store, String owner) {
        if (!usable(owner)) return "";
        for (int i = 0; i < SLOTS.length(); i++) {
            String key = SLOTS.substring(i, i + 1);
            if (number(store, owner, key).isEmpty()) return key;
        }
        return "";
    }

    /**
     * The checks run in order: during a call nothing happens; "0" gives PLUS even without an
     * account; other non-slot keys give NONE; a blank owner gives NOACCOUNT. For example, key "5"
     * with nothing stored gives ASSIGN.
     */
    static int longPress(Store store, String owner, String key, boolean inCall) {
        if (inCall) return NONE;
        if ("0".equals(key)) return PLUS;
        if (!slot(key)) return NONE;
        if (!usable(owner)) return NOACCOUNT;
        return number(store, owner, key).isEmpty() ? ASSIGN : CALL;
    }
}
