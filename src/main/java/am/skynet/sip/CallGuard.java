/*
 * Validates and normalizes input for outgoing calls without side effects: clean reduces raw text
 * to dialable characters, check returns one reason code, and message turns a code into user text.
 */
package am.skynet.sip;

/** Pure validation for outgoing-call input. */
final class CallGuard {
    static final String DIALABLE = "0123456789*#";
    static final long WINDOW = 1500;
    static final int OK = 0, EMPTY = 1, SELF = 2, REPEAT = 3,
            BUSY = 4, BAD = 5, OFFLINE = 6;
    private CallGuard() {}

    /**
     * Keeps digits, '*' and '#', and a '+' only when nothing has been kept yet, so "+1 (23) 4"
     * gives "+1234" and "12+3" gives "123".
     */
    static String clean(String s) {
        if (s == null) return "";
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String c = s.substring(i, i + 1);
            if (DIALABLE.contains(c)) kept.append(c);
            else if (c.equals("+") && kept.length() == 0) kept.append(c);
        }
        String cleaned = kept.toString();
        // A lone "+" or a result longer than 40 characters becomes empty, which check reports as
        // EMPTY.
        return cleaned.equals("+") ? "" : cleaned.length() <= 40 ? cleaned : "";
    }

    /**
     * The checks run in order and the first one that fails decides the code, so a malformed number
     * is reported as BAD even while busy.
     */
    static int check(String number, String own, boolean busy, boolean connected, long now, long last) {
        if (number == null || number.isEmpty()) return EMPTY;
        if (!number.matches("[+]?[0-9*#]{1,40}")) return BAD;
        if (own != null && !own.isEmpty() && number.equals(own)) return SELF;
        // Calls within 1500 ms of the last one are refused: with last 1000, now 2400 is REPEAT and
        // now 2500 passes. A last of zero or a negative gap skips this check.
        if (last > 0 && now - last >= 0 && now - last < WINDOW) return REPEAT;
        if (busy) return BUSY;
        if (!connected) return OFFLINE;
        return OK;
    }

    static String message(int reason) {
        if (reason == EMPTY) return "Номер не указан";
        if (reason == BAD) return "Проверьте номер";
        if (reason == SELF) return "Это ваш собственный номер";
        if (reason == BUSY) return "Сначала завершите текущий звонок";
        if (reason == OFFLINE) return "Сначала подключитесь в профиле";
        // REPEAT and OK have no message.
        return "";
    }
}
