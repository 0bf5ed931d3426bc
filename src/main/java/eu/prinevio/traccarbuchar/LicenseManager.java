package eu.prinevio.traccarbuchar;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Trial, grace and offline activation. A trial runs 30 days from the first start; an activation
 * runs to the end of its expiry year. Either is followed by 7 days of grace, then EXPIRED.
 * An activation code is 12 digits: the expiry year, then 8 check digits keyed by the device code
 * and that year. The app only checks codes; it makes none.
 */
public class LicenseManager {

    public enum Status { TRIAL, ACTIVE, GRACE, EXPIRED }

    private static final String PREFS           = "buchar_pin";
    private static final String KEY_FIRST_START = "license_first_start";
    private static final String KEY_CODE        = "license_code";
    private static final long   DAY_MS          = 24 * 60 * 60 * 1000L;
    private static final int    TRIAL_DAYS      = 30;
    private static final int    GRACE_DAYS      = 7;
    private static final int    PRICE_EUR       = 49;
    private static final int    SALE_PRICE_EUR  = 29;
    private static final String CHECK_SECRET    = "buchar-license-v6";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stable per device: eight hex digits derived from ANDROID_ID. */
    public static String deviceCode(Context ctx) {
        // A null ANDROID_ID is hashed as the text "null". Only the first four hash bytes are used,
        // and %02X on a byte gives two digits even when the byte is negative.
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.ROOT, "%02X%02X-%02X%02X", h[0], h[1], h[2], h[3]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Status getStatus(Context ctx) {
        // With first start 32 days ago, the trial ended 2 days ago and falls inside the 7 grace
        // days, so the status is GRACE. At 38 days it is EXPIRED.
        long now = System.currentTimeMillis();
        int year = getExpiryYear(ctx);
        long end = periodEnd(ctx, year);
        if (now < end) return year > 0 ? Status.ACTIVE : Status.TRIAL;
        return now < end + GRACE_DAYS * DAY_MS ? Status.GRACE : Status.EXPIRED;
    }

    /** Whole or started days of grace left; 0 outside grace. */
    public static int getGraceDaysLeft(Context ctx) {
        long left = periodEnd(ctx, getExpiryYear(ctx)) + GRACE_DAYS * DAY_MS - System.currentTimeMillis();
        if (left <= 0 || left > GRACE_DAYS * DAY_MS) return 0;
        // This rounds up, so 4.2 days left shows as 5.
        return (int) ((left + DAY_MS - 1) / DAY_MS);
    }

    /** End of the activation's expiry year, or else of the trial, which starts on the first call. */
    private static long periodEnd(Context ctx, int year) {
        // The period ends at midnight on 1 January after the expiry year, in the device's time
        // zone, so year 2031 runs through 31 December 2031.
        if (year > 0) return new GregorianCalendar(year + 1, Calendar.JANUARY, 1).getTimeInMillis();
        // The first call stores the start, so merely reading the status begins the trial.
        long first = prefs(ctx).getLong(KEY_FIRST_START, 0);
        if (first == 0) {
            first = System.currentTimeMillis();
            prefs(ctx).edit().putLong(KEY_FIRST_START, first).apply();
        }
        return first + TRIAL_DAYS * DAY_MS;
    }

    /** The yearly sale runs from 24 to 30 November. */
    public static boolean isSaleActive(Context ctx) {
        Calendar c = Calendar.getInstance();
        // MONTH is zero-based, hence the constant. The range is every day from the 24th to the
        // month's end.
        return c.get(Calendar.MONTH) == Calendar.NOVEMBER && c.get(Calendar.DAY_OF_MONTH) >= 24;
    }

    public static String getSaleName(Context ctx) {
        return isSaleActive(ctx) ? "Black Friday" : "";
    }

    /** Price of a five-year licence. */
    public static int getCurrentPriceEur(Context ctx) {
        return isSaleActive(ctx) ? SALE_PRICE_EUR : PRICE_EUR;
    }

    /** Checks a code for this device; a valid one for this or a later year is stored. */
    public static boolean validateAndActivate(Context ctx, String code) {
        if (!isSigned(ctx, code)) return false;
        // A code for the current year is still accepted; only past years are refused.
        if (yearOf(code) < Calendar.getInstance().get(Calendar.YEAR)) return false;
        // The code is stored rather than its year, so getExpiryYear checks it against this device
        // again on every read.
        prefs(ctx).edit().putString(KEY_CODE, code).apply();
        return true;
    }

    /** The expiry year of the stored activation, 0 when there is none. */
    public static int getExpiryYear(Context ctx) {
        String code = prefs(ctx).getString(KEY_CODE, "");
        return isSigned(ctx, code) ? yearOf(code) : 0;
    }

    private static int yearOf(String code) {
        return Integer.parseInt(code.substring(0, 4));
    }

    private static boolean isSigned(Context ctx, String code) {
        // The code must be exactly 12 ASCII digits. Null, spaces or "2099123" fail here before any
        // hashing.
        if (code == null || !code.matches("\\d{12}")) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(CHECK_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The message is the device code followed by the four year digits.
            byte[] h = mac.doFinal((deviceCode(ctx) + code.substring(0, 4))
                    .getBytes(StandardCharsets.UTF_8));
            // The first 8 hash bytes form a long; clearing the sign bit keeps % non-negative. The
            // result, 0 to 99999999, is compared zero-padded to 8 digits.
            long check = (ByteBuffer.wrap(h).getLong() & Long.MAX_VALUE) % 100_000_000L;
            return code.substring(4).equals(String.format(Locale.ROOT, "%08d", check));
        } catch (Exception e) {
            // Any crypto failure counts as an invalid code.
            return false;
        }
    }
}
