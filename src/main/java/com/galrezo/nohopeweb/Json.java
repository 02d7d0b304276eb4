/*
 * Parses JSON text into Obj maps, ArrayLists, Strings, Long or Double numbers, Booleans and null,
 * and writes such values back as compact text. A parser instance holds the text and a cursor p;
 * value dispatches on the next non-space character and recurses for objects and arrays, while
 * string handles quoted text and escapes. parse drives one parser and turns every read past the
 * end into one error type. Obj keeps insertion order, so dump writes keys back in the order they
 * were parsed or put.
 */
package com.galrezo.nohopeweb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON gọn: đọc ra Obj, List, String, Long hoặc Double, Boolean, null; ghi liền không khoảng trắng.
 */
final class Json {

    /**
     * Typed getters return a default, not an exception, when a key is absent or holds another
     * type.
     */
    static final class Obj extends LinkedHashMap<String, Object> {
        String str(String k) { return str(k, null); }

        String str(String k, String def) {
            Object v = get(k);
            return v instanceof String ? (String) v : def;
        }

        /**
         * Absent or non-numeric values read as 0, so callers cannot tell a missing key from a
         * zero; a Double is truncated, 2.9 giving 2.
         */
        long lng(String k) {
            Object v = get(k);
            return v instanceof Number ? ((Number) v).longValue() : 0;
        }

        double dbl(String k, double def) {
            Object v = get(k);
            return v instanceof Number ? ((Number) v).doubleValue() : def;
        }

        /** False for absent, null, false, 0, "" and empty containers, as in JavaScript and Python. */
        boolean truthy(String k) {
            Object v = get(k);
            if (v instanceof Boolean) return (Boolean) v;
            if (v instanceof Number) return ((Number) v).doubleValue() != 0;
            if (v instanceof String) return !((String) v).isEmpty();
            if (v instanceof Collection) return !((Collection<?>) v).isEmpty();
            if (v instanceof Map) return !((Map<?, ?>) v).isEmpty();
            return false;
        }

        /**
         * Null both for an absent key and for a key holding a non-object, so callers check only
         * for null.
         */
        Obj obj(String k) {
            Object v = get(k);
            return v instanceof Obj ? (Obj) v : null;
        }

        @SuppressWarnings("unchecked")
        List<Object> arr(String k) {
            Object v = get(k);
            return v instanceof List ? (List<Object>) v : null;
        }
    }

    private final String s;
    private int p;

    private Json(String s) { this.s = s; }

    /** Ném IllegalArgumentException khi chuỗi không phải đúng một giá trị JSON. */
    static Object parse(String text) {
        Json j = new Json(text);
        try {
            // A bad number also ends up as IllegalArgumentException, since NumberFormatException
            // extends it.
            Object v = j.value();
            j.ws();
            // Rejects trailing text after one complete value, so "1 2" fails at position 2.
            if (j.p != text.length()) throw j.err();
            return v;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("JSON cụt");
        }
    }

    private IllegalArgumentException err() { return new IllegalArgumentException("JSON sai ở vị trí " + p); }

    private void ws() {
        while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) p++;
    }

    /**
     * Skips whitespace first, so callers may test for a delimiter without skipping spaces
     * themselves.
     */
    private boolean eat(char c) {
        ws();
        if (p < s.length() && s.charAt(p) == c) { p++; return true; }
        return false;
    }

    private Object value() {
        ws();
        char c = s.charAt(p);
        if (c == '{') {
            p++;
            Obj o = new Obj();
            if (eat('}')) return o;
            do {
                ws();
                if (s.charAt(p) != '"') throw err();
                String k = string();
                if (!eat(':')) throw err();
                // A repeated key keeps its last value, since put replaces the earlier entry.
                o.put(k, value());
            } while (eat(','));
            if (!eat('}')) throw err();
            return o;
        }
        if (c == '[') {
            p++;
            List<Object> a = new ArrayList<>();
            if (eat(']')) return a;
            do a.add(value()); while (eat(','));
            if (!eat(']')) throw err();
            return a;
        }
        if (c == '"') return string();
        // Literals are matched by prefix only, so "trueX" reads true and then fails the
        // end-of-text check in parse.
        if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
        if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
        if (s.startsWith("null", p)) { p += 4; return null; }
        // Numbers are scanned loosely as any run of sign, digit, dot and exponent characters; Long
        // or Double parsing then rejects bad runs.
        int start = p;
        while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
        String num = s.substring(start, p);
        if (num.isEmpty()) throw err();
        // "12" becomes Long 12, while "1.5" and "1e3" become Double; an integer beyond long range
        // such as 9223372036854775808 falls back to Double.
        if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) {
            try { return Long.parseLong(num); } catch (NumberFormatException tooBig) { /* as a double */ }
        }
        return Double.parseDouble(num);
    }

    private String string() {
        // Entered with p on the opening quote and leaves p just past the closing one.
        p++;
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = s.charAt(p++);
            if (c == '"') return b.toString();
            // Raw control characters inside a string are an error; they must arrive escaped.
            if (c < 0x20) throw err();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(p++);
            switch (e) {
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break;
                case '"': case '\\': case '/': b.append(e); break;
                default: throw err();
            }
        }
    }

    static String dump(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    /**
     * Maps become objects with keys turned to strings by String.valueOf, and any Collection
     * becomes an array.
     */
    private static void write(StringBuilder b, Object v) {
        if (v instanceof String) {
            quote(b, (String) v);
        } else if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // A comma is needed unless the last written character is the opening brace, which
                // is true only before the first entry.
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            for (Object x : (Collection<?>) v) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(b, x);
            }
            b.append(']');
        } else if ((v instanceof Double || v instanceof Float) && !Double.isFinite(((Number) v).doubleValue())) {
            b.append("null");
        } else {
            b.append(v);   // null, Boolean and the other numbers print as JSON already
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only quote, backslash and control characters are escaped; other characters,
            // non-ASCII included, are written as they are.
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
