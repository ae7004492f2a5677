/*
 * Maps contact names to phone keypad digits for Latin, Cyrillic and Armenian letters and ranks how
 * well a contact's name and number fit a typed query. The static block fills MAP from the three
 * tables. normalize lowercases text and strips combining marks, words splits a name into runs of
 * letters and digits, and code turns a run into key digits. match picks numeric or text rules
 * depending on the query and returns a rank where lower is better, or NONE. hit treats a null or
 * blank query as matching every contact.
 */
package am.skynet.sip;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class T9 {
    static final String KEYS = "23456789";
    static final String[] LATIN = {"abc","def","ghi","jkl","mno","pqrs","tuv","wxyz"};
    static final String[] CYRILLIC = {"абвг","деёжз","ийкл","мноп","рсту","фхцч","шщъы","ьэюя"};
    static final String[] ARMENIAN = {"աբգդ","եզէըթ","ժիլխծ","կհձղճ","մյնշո","չպջռս","վտրցւ","փքօֆ"};
    static final int NONE = -1;
    static final Map<Character,Character> MAP = new HashMap<>();
    static {
        String[][] tables = {LATIN, CYRILLIC, ARMENIAN};
        // The k-th group of each table maps to the k-th key, so 'p', 'q', 'r' and 's' (LATIN[5])
        // all map to '7'.
        for (String[] table : tables) for (int k=0;k<KEYS.length();k++) for (int i=0;i<table[k].length();i++) MAP.put(table[k].charAt(i), KEYS.charAt(k));
        // This letter is added outside the tables and mapped to '3'.
        MAP.put('և', KEYS.charAt(1));
    }

    private T9() {}

    static String normalize(String value) {
        if (value == null) return "";
        // NFKD splits an accented letter into its base letter plus combining marks, and the loop
        // below drops those marks, so "É" ends up as "e" and matches like "e".
        String text = Normalizer.normalize(value, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT);
        StringBuilder clean = new StringBuilder();
        for (int i=0;i<text.length();i++) {
            char ch = text.charAt(i);
            if (Character.getType(ch) != Character.NON_SPACING_MARK) clean.append(ch);
        }
        return clean.toString();
    }

    static List<String> words(String value) {
        String text = normalize(value);
        ArrayList<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (int i=0;i<text.length();i++) {
            char ch = text.charAt(i);
            // Mapped characters, letters and digits extend the current word, and anything else
            // ends it, so "Ann-Marie Lee" gives ["ann","marie","lee"].
            if (MAP.containsKey(ch) || Character.isLetterOrDigit(ch)) word.append(ch);
            else if (word.length() > 0) { out.add(word.toString()); word.setLength(0); }
        }
        if (word.length() > 0) out.add(word.toString());
        return out;
    }

    static String code(String value) {
        StringBuilder result = new StringBuilder();
        for (int i=0;i<value.length();i++) {
            char ch = value.charAt(i);
            Character key = MAP.get(ch);
            if (key != null) result.append(key);
            else if (Character.isDigit(ch)) result.append(ch);
            else result.append('0');
        }
        return result.toString();
    }

    static String digitsOnly(String value) {
        if (value == null) value = "";
        StringBuilder result = new StringBuilder();
        for (int i=0;i<value.length();i++) if (Character.isDigit(value.charAt(i))) result.append(value.charAt(i));
        return result.toString();
    }

    static boolean numeric(String query) {
        // Spaces are ignored, so "+374 10" counts as numeric and its digits are "37410".
        return !query.isEmpty() && query.replace(" ", "").matches("[+0-9*#]+");
    }

    /**
     * Numeric queries rank 0 for a phone prefix, 1 for a phone substring, 2 for a prefix of the
     * whole name's code, 3 for a prefix of any word's code and 4 for a prefix of the initials'
     * code. For example, name "Anna Lee" with query "53" misses the whole-name code "2662533" but
     * hits "lee" → "533", giving 3 unless the phone matched first.
     */
    static int match(String name, String number, String query) {
        String q = normalize(query).trim();
        if (q.isEmpty()) return NONE;
        String qDigits = digitsOnly(q);
        String phone = digitsOnly(number);
        List<String> parts = words(name);
        StringBuilder joined = new StringBuilder();
        for (String part : parts) joined.append(part);
        if (numeric(q)) {
            // A query such as "*#" is numeric but has no digits, so nothing can match it.
            if (qDigits.isEmpty()) return NONE;
            if (!phone.isEmpty() && phone.startsWith(qDigits)) return 0;
            // A single digit matches only as a phone prefix, not inside the phone or the name.
            if (qDigits.length() < 2) return NONE;
            if (!phone.isEmpty() && phone.contains(qDigits)) return 1;
            if (code(joined.toString()).startsWith(qDigits)) return 2;
            for (String part : parts) if (code(part).startsWith(qDigits)) return 3;
            StringBuilder initials = new StringBuilder();
            for (String part : parts) if (!part.isEmpty()) initials.append(code(part.substring(0,1)));
            if (initials.length() > 0 && initials.toString().startsWith(qDigits)) return 4;
            return NONE;
        }
        // Text queries are normalized the same way as names, so accents and case do not matter.
        // Spaces are removed, so "ann lee" can match the joined name "annlee" with rank 0.
        String spaceLess = q.replace(" ", "");
        if (joined.toString().startsWith(spaceLess)) return 0;
        for (String part : parts) if (part.startsWith(spaceLess)) return 1;
        if (joined.toString().contains(spaceLess)) return 2;
        if (!qDigits.isEmpty() && !phone.isEmpty() && phone.contains(qDigits)) return 3;
        return NONE;
    }

    static boolean hit(String name, String number, String query) {
        return query == null || query.trim().isEmpty() || match(name, number, query) != NONE;
    }
}
