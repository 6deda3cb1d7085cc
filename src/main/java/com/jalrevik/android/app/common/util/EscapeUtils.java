package com.jalrevik.android.app.common.util;

import java.util.regex.Pattern;

/**
 * Static helpers that make free text (titles, artists, DIDL documents) safe to carry inside XML.
 */
public final class EscapeUtils {

    // a markup tag, e.g. "<b>" or "</font>"
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^<>]*>");

    private EscapeUtils() {
        // uninstantiable
    }

    /**
     * Escapes the characters that XML reserves (&amp;, &lt;, &gt;, &quot; and &#39;) as entities, so the text can
     * stand as an element's text or an attribute's value. A null string gives null.
     *
     * @param str the text to escape
     * @return the escaped text
     */
    public static String forXML(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&' -> result.append("&amp;");
                case '<' -> result.append("&lt;");
                case '>' -> result.append("&gt;");
                case '"' -> result.append("&quot;");
                case '\'' -> result.append("&#39;");
                default -> result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Removes markup tags (such as "&lt;b&gt;" in a title) from the text, leaving the text between them. A lone
     * '&lt;' or '&gt;' that opens or closes no tag stays. A null string gives null.
     *
     * @param str the text to clean
     * @return the text without tags
     */
    public static String toReplaceTags(String str) {
        if (str == null) {
            return null;
        }
        return TAG_PATTERN.matcher(str).replaceAll("");
    }
}
