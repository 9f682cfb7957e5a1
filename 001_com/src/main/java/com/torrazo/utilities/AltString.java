package com.torrazo.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * String helpers.
 */
public class AltString
{
    private AltString() {}

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s)
    {
        return !isBlank(s);
    }

    /**
     * Joins the string forms of the items with the separator; a null item gives "null".
     */
    public static String join(String separator, Object[] items)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static String join(String[] items, String separator)
    {
        return join(separator, items);
    }

    /**
     * The current local date and time, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String dateTime()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * The decimal integer in the trimmed text, or 0 when there is none.
     */
    public static int stringToInt(String s)
    {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
