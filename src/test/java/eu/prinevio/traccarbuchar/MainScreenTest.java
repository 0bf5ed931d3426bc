/*
 * Robolectric tests drive MainActivity, DonationActivity and AppNotificationService through their
 * lifecycle and check visible results: the URL the WebView last loaded, the error panel text, the
 * next activity started, and values written to shared preferences. Each test seeds state with the
 * statically imported configure and prefs helpers before building an activity, so configuration
 * has to come before setup. The helpers loaded, error and click read the WebView shadow, check the
 * error layout, and feed synthetic navigation requests to the installed WebViewClient.
 */
package eu.prinevio.traccarbuchar;

import static eu.prinevio.traccarbuchar.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns null when nothing was loaded, which errorPanels uses to show that the offline path
     * never loads a page.
     */
    private static String loaded(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Asserts the error layout is visible before reading its text, so every caller that checks
     * error text also checks that the panel is shown.
     */
    private static String error(MainActivity a) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorLayout).getVisibility());
        return text(a, R.id.errorText);
    }

    @Test
    public void loadsDecryptedServerUrl() {
        // The activity decrypts the stored URL, and the exact plaintext, query string included,
        // must reach the WebView.
        configure("https://gps.tracker.example/?token=abc", 1000, 0);
        assertEquals("https://gps.tracker.example/?token=abc", loaded(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void errorPanels() {
        // Without a configure call the first setup finds no URL. Each later case builds a fresh
        // activity because the check runs during setup.
        assertTrue(error(Robolectric.setupActivity(MainActivity.class)).contains("not configured"));
        configure("https://gps.tracker.example/app-config.json", 1000, 0);
        assertTrue(error(Robolectric.setupActivity(MainActivity.class)).contains("static files"));
        configure("https://gps.tracker.example/", 1000, 0);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Setting null capabilities on the active network makes the device look offline, so the
        // activity shows NETWORK ERROR and loads nothing.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertTrue(error(a).contains("NETWORK ERROR"));
        assertNull(loaded(a));
    }

    @Test
    public void oldHostIsMigrated() {
        // A traccar host URL comes back on the gps host in two places: the loaded page and the
        // re-encrypted value under traccar_url. The migration is therefore persisted, not only
        // applied in memory.
        configure("https://traccar.tracker.example/?token=abc", 1000, 0);
        assertEquals("https://gps.tracker.example/?token=abc", loaded(Robolectric.setupActivity(MainActivity.class)));
        assertEquals("https://gps.tracker.example/?token=abc",
                CryptoHelper.decrypt(prefs().getString("traccar_url", "")));
    }

    /**
     * Builds a main-frame GET request with a user gesture and returns the client's decision. True
     * means the client handled the URL itself.
     */
    private static boolean click(WebView w, String url) {
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void mapLinksLeaveTheAppOthersStayAndBackWalksHistory() {
        configure("https://gps.tracker.example/", 1000, 0);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        WebView w = a.findViewById(R.id.webview);
        // A geo: URI and a maps.google.com link must each be passed, unchanged, to an external
        // ACTION_VIEW activity.
        for (String url : new String[]{"geo:50.08,14.42", "https://maps.google.com/?q=50.08,14.42"}) {
            assertTrue(click(w, url));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
        // A same-host link also counts as handled, but no activity starts and the WebView loads it
        // in place.
        assertTrue(click(w, "https://gps.tracker.example/reports"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("https://gps.tracker.example/reports", loaded(a));
        // This browser_fallback_url decodes to a file: URL, which is not loaded, so the last URL
        // stays on reports. The next fallback decodes to an https URL on the same host and is
        // loaded.
        assertTrue(click(w, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fa.html;end"));
        assertEquals("https://gps.tracker.example/reports", loaded(a));
        assertTrue(click(w, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fgps.tracker.example%2Fhelp;end"));
        assertEquals("https://gps.tracker.example/help", loaded(a));
        // The back key is reported as consumed and leaves no further history to go back to.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(w.canGoBack());
    }

    @Test
    public void fullscreenHidesOverlayAndLockNowLocks() {
        configure("https://gps.tracker.example/", 1000, 0);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.fullscreenBtn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.overlayButtons).getVisibility());
        a.findViewById(R.id.lockNowBtn).performClick();
        assertEquals("PinActivity", next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void comingBackAfterAwayTimeLocks() {
        configure("https://gps.tracker.example/", 1000, 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Captured before pause so the timestamp written on pause can be checked as no older than
        // this moment.
        long before = System.currentTimeMillis();
        c.pause();
        assertTrue(prefs().getLong("last_active_ts", 0) >= before);
        // An immediate resume stays within the away limit, so the activity keeps running.
        c.resume();
        assertFalse(c.get().isFinishing());
        c.pause();
        // Backdating last_active_ts by 6 * 60000 = 360000 ms makes the gap long enough that resume
        // locks: it starts PinActivity and finishes.
        prefs().edit().putLong("last_active_ts", System.currentTimeMillis() - 6 * 60_000L).apply();
        c.resume();
        assertEquals("PinActivity", next(c.get()));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void donationClosesOnlyAfterCountdownAndIsWeekly() {
        // On fresh preferences no donation screen has been recorded yet, so it is due.
        assertTrue(DonationActivity.isDue(RuntimeEnvironment.getApplication()));
        DonationActivity a = Robolectric.setupActivity(DonationActivity.class);
        TextView close = a.findViewById(R.id.donationClose);
        assertFalse(close.isEnabled());
        assertEquals("Close in 5 s", close.getText().toString());
        // Idling the main looper for five seconds runs the posted countdown steps, which enable
        // the close button. Showing the screen has already made it no longer due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(close.isEnabled());
        assertFalse(DonationActivity.isDue(a));
        close.performClick();
        assertEquals("MainActivity", next(a));
        // 8 * 86400000 = 691200000 ms, eight days back, which is more than a week and makes the
        // screen due again.
        prefs().edit().putLong("donation_last_shown", System.currentTimeMillis() - 8 * 86_400_000L).apply();
        assertTrue(DonationActivity.isDue(a));
    }

    @Test
    @Config(qualifiers = "cs")
    public void czechDeviceGetsCzechTexts() {
        DonationActivity a = Robolectric.setupActivity(DonationActivity.class);
        assertEquals("Zavřít za 5 s", text(a, R.id.donationClose));
        assertTrue(error(Robolectric.setupActivity(MainActivity.class)).startsWith("Není nastavena URL"));
    }

    @Test
    public void notificationNamesProfileOpensPinAndDismisses() {
        configure("https://gps.tracker.example/", 1000, 0);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The notification text must name the configured host, its content intent must target
        // PinActivity, and dismiss must leave no notifications posted.
        AppNotificationService.show(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("gps.tracker.example"));
        assertEquals(PinActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        AppNotificationService.dismiss(app);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
