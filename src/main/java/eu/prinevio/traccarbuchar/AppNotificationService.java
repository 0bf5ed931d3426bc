/*
 * Posts and removes an ongoing, silent status notification that names the active profile and opens
 * PinActivity when tapped. show() creates the low-importance channel on every call and builds the
 * notification from ProfileManager and Lang. Every post and cancel uses the single NOTIF_ID, so
 * update() replaces the shown notification and dismiss() removes it.
 */
package eu.prinevio.traccarbuchar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Persistent status notification showing the active profile.
 * Cannot be swiped away.
 */
public class AppNotificationService {

    private static final String CHANNEL_ID  = "buchar_gps_status";
    /**
     * One shared ID, so each show() replaces the previous notification instead of adding another.
     */
    private static final int    NOTIF_ID    = 1001;

    public static void createChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "BUCHAR GPS Stav",
            NotificationManager.IMPORTANCE_LOW); // LOW = no sound, no heads-up
        ch.setDescription("Stav GPS sledování");
        ch.setShowBadge(false);
        // A null sound keeps the channel silent, together with IMPORTANCE_LOW.
        ch.setSound(null, null);
        ch.enableLights(false);
        ch.enableVibration(false);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /**
     * Show or update persistent status notification
     * with the active profile's emoji and name.
     */
    public static void show(Context ctx) {
        // Creating a channel with an existing ID does not duplicate it, so calling this on each
        // show is harmless.
        createChannel(ctx);

        ProfileManager.Profile active = ProfileManager.getActiveProfile(ctx);
        // With no active profile the notification falls back to "GPS".
        String deviceName = active != null
                ? active.emoji + " " + active.name
                : "GPS";

        String lang   = Lang.getLang(ctx);
        String app    = AppStrings.get(lang, "app_title");
        // Only "cs" gets the Czech status text; every other language gets English.
        String status = lang.equals("cs") ? "GPS aktivní" : "GPS active";
        String line   = deviceName + " · " + status;

        Intent openApp = new Intent(ctx, PinActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // FLAG_IMMUTABLE keeps other apps from changing it.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notif = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("📡 " + app)
                .setContentText(line)
                .setContentIntent(pi)
                .setOngoing(true)       // cannot swipe away
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build();

        // If posting is refused with a SecurityException, no notification appears and no error is
        // raised.
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, notif);
        } catch (SecurityException ignored) {}
    }

    /** Update notification text (e.g. after profile switch). */
    public static void update(Context ctx) {
        // Re-posting under the same ID just replaces the text.
        show(ctx); // same call — channel exists, just update text
    }

    /** Remove notification. */
    public static void dismiss(Context ctx) {
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID);
    }
}
