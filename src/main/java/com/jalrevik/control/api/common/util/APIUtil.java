package com.jalrevik.control.api.common.util;

import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.PagingResponse;
import com.jalrevik.control.api.common.type.impl.PagingResponseImpl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Locale;

/**
 * Helpers of the control API's handlers: argument checks, errors, UPnP action results and UPnP time strings.
 */
public class APIUtil {

    private APIUtil() {
    }

    /**
     * @return whether the string holds more than white space
     */
    public static boolean hasValue(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static Error getInvalidArgumentError(String detail) {
        return new Error(ErrorCode.INVALID_ARGUMENT.getErrorCode(), ErrorCode.INVALID_ARGUMENT.getErrorDescription(),
                detail);
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * @return the array as [a, b], or null for null
     */
    public static String arrayToString(String[] values) {
        return values == null ? null : Arrays.toString(values);
    }

    /**
     * @return the value of a UPnP action's result as text, null when it has none
     */
    public static String getString(Dictionary<String, Object> result, String name) {
        Object value = result.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * @return the value of a UPnP action's result (a number, or a number as text) as a Long, null when it has none
     */
    public static Long getLong(Dictionary<String, Object> result, String name) {
        Object value = result.get(name);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }

    /**
     * @param startingIndex the index of the page's first item
     * @param numberReturned the number of items of the page
     * @param totalMatches the number of matches in all, the page's maximum number of items
     * @param requestedCount the number of items asked for
     * @return the page's paging details, 0 for each value not given
     */
    public static PagingResponse getPagingResponse(Long startingIndex, Long numberReturned, Long totalMatches,
            Long requestedCount) {
        return new PagingResponseImpl(valueOf(startingIndex), valueOf(numberReturned), valueOf(totalMatches),
                valueOf(requestedCount));
    }

    /**
     * @param time a UPnP time, H+:MM:SS[.F+] or H+:MM:SS[.F0/F1], with an optional sign
     * @return the time in seconds
     */
    public static double fromTimeString(String time) {
        String value = time.trim();
        double sign = 1;
        if (value.startsWith("-") || value.startsWith("+")) {
            sign = value.startsWith("-") ? -1 : 1;
            value = value.substring(1);
        }
        String[] parts = value.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a UPnP time: " + time);
        }
        String seconds = parts[2];
        double fraction = 0;
        int fractionStart = seconds.indexOf('.');
        if (fractionStart >= 0) {
            String fractionText = seconds.substring(fractionStart + 1);
            seconds = seconds.substring(0, fractionStart);
            int slash = fractionText.indexOf('/');
            if (slash >= 0) {
                fraction = Double.parseDouble(fractionText.substring(0, slash))
                        / Double.parseDouble(fractionText.substring(slash + 1));
            } else if (fractionText.length() > 0) {
                fraction = Double.parseDouble("0." + fractionText);
            }
        }
        return sign * (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(seconds)
                + fraction);
    }

    /**
     * @param seconds a time in seconds; a negative time counts as 0
     * @return the time as a UPnP time HH:MM:SS, the fraction of a second dropped
     */
    public static String toTimeString(double seconds) {
        long total = (long) Math.max(0, seconds);
        return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
    }

    private static long valueOf(Long value) {
        return value == null ? 0 : value.longValue();
    }
}
