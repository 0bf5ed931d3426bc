package eu.prinevio.traccarbuchar;

import android.content.Context;
import android.net.Uri;

/** The profile shown in the status notification: the configured server. */
public class ProfileManager {

    public static class Profile {
        public final String emoji;
        public final String name;

        Profile(String emoji, String name) {
            this.emoji = emoji;
            this.name = name;
        }
    }

    /** The profile of the configured server, named by its host; null when none is configured. */
    public static Profile getActiveProfile(Context ctx) {
        String enc = ctx.getSharedPreferences("buchar_pin", Context.MODE_PRIVATE)
                .getString("traccar_url", "");
        // The host is null both for a value that fails to decrypt (decrypt gives "") and for one
        // without a host, and both mean no profile.
        String host = enc.isEmpty() ? null : Uri.parse(CryptoHelper.decrypt(enc)).getHost();
        return host == null ? null : new Profile("🛰", host);
    }
}
