package app.util;

/**
 * Small string-building helpers for log lines, messages and SQL text.
 */
public class StringBuilders {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * Joins the string forms of all parts with no separator; a null part gives "null".
     */
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
