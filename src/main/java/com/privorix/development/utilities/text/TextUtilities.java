package com.privorix.development.utilities.text;

import java.util.Vector;

public class TextUtilities {

    /**
     * The pieces between delimiters. An empty piece between two delimiters is kept so positions
     * hold; nothing is returned for the text after a final delimiter.
     */
    public static Vector<String> breakString(String s, String delimiter) {
        Vector<String> pieces = new Vector<String>();
        int start = 0;
        int end;
        while ((end = s.indexOf(delimiter, start)) >= 0) {
            pieces.addElement(s.substring(start, end));
            start = end + delimiter.length();
        }
        if (start < s.length())
            pieces.addElement(s.substring(start));
        return pieces;
    }

    /**
     * The text in double quotes with inner quotes doubled; null is written as "".
     */
    public static String encloseCSVString(String s) {
        return "\"" + ((s == null) ? "" : s.replace("\"", "\"\"")) + "\"";
    }

    /**
     * The reverse of encloseCSVString. Null stays null and an unquoted value is returned as it is.
     */
    public static String releaseQuotes(String s) {
        if (s == null || s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\""))
            return s;
        return s.substring(1, s.length() - 1).replace("\"\"", "\"");
    }

    /**
     * The fields split at the commas outside double quotes, quotes kept. An empty field is null.
     */
    public static Vector<String> breakCSVString(String s) {
        Vector<String> fields = new Vector<String>();
        int start = 0;
        int end;
        while ((end = getIndexOf(",", 1, s.substring(start), true)) >= 0) {
            fields.addElement(emptyToNull(s.substring(start, start + end)));
            start += end + 1;
        }
        fields.addElement(emptyToNull(s.substring(start)));
        return fields;
    }

    private static String emptyToNull(String field) {
        return field.isEmpty() ? null : field;
    }

    /**
     * The index of the n-th token in s, counting only tokens outside double quotes when
     * skipQuoted is set; -1 when there are fewer.
     */
    public static int getIndexOf(String token, int n, String s, boolean skipQuoted) {
        boolean quoted = false;
        int found = 0;
        for (int i = 0; i < s.length(); i++) {
            if (skipQuoted && s.charAt(i) == '"') {
                quoted = !quoted;
            } else if (!quoted && s.startsWith(token, i) && ++found == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each word capitalized and the rest lower case: "NEW YORK" gives "New York".
     */
    public static String showProper(String s) {
        StringBuilder proper = new StringBuilder(s.toLowerCase());
        for (int i = 0; i < proper.length(); i++) {
            if (i == 0 || proper.charAt(i - 1) == ' ')
                proper.setCharAt(i, Character.toUpperCase(proper.charAt(i)));
        }
        return proper.toString();
    }

    /**
     * The text without the given character.
     */
    public static String stripChar(String s, char c) {
        return s.replace(String.valueOf(c), "");
    }
}
