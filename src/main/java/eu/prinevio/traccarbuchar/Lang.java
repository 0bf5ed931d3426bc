package eu.prinevio.traccarbuchar;

import android.content.Context;

/** Picks the texts' language: Czech for a Czech device, English for every other language. */
public final class Lang {

    private Lang() {}

    /** The device's language code, e.g. "cs" or "en". */
    public static String getLang(Context ctx) {
        // Only the first preferred locale's language counts, so Czech in any region is Czech.
        return ctx.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static boolean isCz(Context ctx) {
        return "cs".equals(getLang(ctx));
    }

    public static String s(Context ctx, String czech, String english) {
        return isCz(ctx) ? czech : english;
    }
}
