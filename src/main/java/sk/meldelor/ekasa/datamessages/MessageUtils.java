/*
 * Static helpers for the message data: decimal rounding and multiplication done through
 * BigDecimal, VAT extraction, and conversions between epoch milliseconds and two text forms of
 * date and time. One form has an ISO-style layout with a +hh:mm offset, and the other is a short
 * d.M.yyyy display form. The parsing helpers return fallback values instead of throwing.
 */
package sk.meldelor.ekasa.datamessages;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MessageUtils {
    public static double round(double value, int places) {
        // String.valueOf keeps the short decimal form, so 2.675 rounds to 2.68.
        return new BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
    /**
     * Double.parseDouble throws NumberFormatException when the text is not a number.
     */
    public static double round(String number, int places) {
        return round(Double.parseDouble(number), places);
    }
    /**
     * Rounds first, then prints exactly the given number of decimals; Locale.US makes the
     * separator a dot, so 1.005 with 2 places gives "1.01".
     */
    public static String formatNumber(double value, int places) {
        return String.format(Locale.US, "%." + places + "f", round(value, places));
    }
    public static String getDatetimeAsString() {
        return getDatetimeAsString(System.currentTimeMillis());
    }
    public static String getDatetimeAsNormalizedString() {
        return getDatetimeAsNormalizedString(System.currentTimeMillis());
    }
    public static String getDatetimeAsString(long time) {
        // Uses the default time zone and locale, and day, month and hour are not zero-padded.
        String stringDate = new SimpleDateFormat("d.M.yyyy H:mm:ss").format(time);
        return stringDate;
    }
    /**
     * Dropping the colon from the trailing offset, so +01:00 becomes +0100, lets the Z pattern
     * parse it; any failure, including null input, returns 0.
     */
    public static long getNormalizedDatetimeAsLong(String stringDate) {
        long datetime = 0;
        try {
            datetime = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK)).parse(stringDate.replaceFirst(":(\\d\\d)$", "$1")).getTime();
        } catch (Exception e) {
        }
        return datetime;
    }
    /**
     * Yields only the date part; unparsable input gives the fixed question-mark placeholder
     * instead.
     */
    public static String getNormalizedDatetimeAsDateString(String stringDate) {
        try {
            long datetime = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK)).parse(stringDate.replaceFirst(":(\\d\\d)$", "$1")).getTime();
            stringDate = new SimpleDateFormat("d.M.yyyy").format(datetime);
        } catch (Exception e) {
            stringDate = "?.?.???? ?:??:??";
        }
        return stringDate;
    }
    public static String getNormalizedDatetimeAsString(String stringDate) {
        try {
            long datetime = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK)).parse(stringDate.replaceFirst(":(\\d\\d)$", "$1")).getTime();
            stringDate = new SimpleDateFormat("d.M.yyyy H:mm:ss").format(datetime);
        } catch (Exception e) {
            stringDate = "?.?.???? ?:??:??";
        }
        return stringDate;
    }
    /**
     * The formatted text is 24 characters: 19 of date and time, then sign, two hour digits and two
     * minute digits, so +0100 ends up as +01:00. On failure the error is logged and an empty
     * string is returned.
     */
    public static String getDatetimeAsNormalizedString(long datetime) {
        String buff = "";
        try {
            buff = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK).format(datetime);
            // Keep the offset hours only and write the zone as +hh:00
            buff = buff.substring(0, 22) + ":00";
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
        return buff;
    }
    /**
     * True only when datetime is before midnight on the first day of the current month, in the
     * default time zone.
     */
    public static boolean isBeforeCurrentMonth(long datetime) {
        final long current = System.currentTimeMillis();
        Calendar calendarIssue = Calendar.getInstance();
        calendarIssue.setTime(new Date(datetime));
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date(current));
        // Clearing every field below the month leaves calendarNow at 00:00:00.000 on day 1 of the
        // current month.
        calendarNow.set(Calendar.MILLISECOND, 0);
        calendarNow.set(Calendar.SECOND, 0);
        calendarNow.set(Calendar.MINUTE, 0);
        calendarNow.set(Calendar.HOUR_OF_DAY, 0);
        calendarNow.set(Calendar.DAY_OF_MONTH, 1);
        return datetime < calendarNow.getTimeInMillis();
    }
    /**
     * Both factors go through their short decimal text, so the exact product is rounded HALF_UP;
     * 0.1 times 3 gives 0.3 rather than binary noise.
     */
    public static double multiply(double dValue1, double dValue2, int places) {
        BigDecimal bValue1 = new BigDecimal(String.valueOf(dValue1));
        return bValue1.multiply(new BigDecimal(String.valueOf(dValue2))).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
    /**
     * Extracts the VAT contained in a gross price as price × rate / (100 + rate), rounded HALF_UP
     * to 2 places; 10.00 at rate 20 gives 200 / 120 = 1.666…, which becomes 1.67.
     */
    public static double computeVatAmount(double itemPriceWithVAT, double vatRate) {
        BigDecimal bItemPriceWithVAT = new BigDecimal(String.valueOf(itemPriceWithVAT));
        BigDecimal bVatRate = new BigDecimal(String.valueOf(vatRate));
        return bItemPriceWithVAT.multiply(bVatRate).divide(new BigDecimal("100").add(bVatRate), 2, RoundingMode.HALF_UP).doubleValue();
    }
}
