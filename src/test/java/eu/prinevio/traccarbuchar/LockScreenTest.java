/*
 * Tests the lock-screen flow end to end under Robolectric. The flow runs from the first start
 * through onboarding to the QR scan and its checks, and on to the encrypted stored settings. After
 * that come the normal, panic, empty and wrong PINs, and the path from help back to a rescan.
 * Fixtures.configure stands in for a finished set-up, and Fixtures.pin computes HHMM plus XCX away
 * from the end of a minute. Fixtures.next reads the activity a screen started, skipping intents
 * without a component.
 */
package eu.prinevio.traccarbuchar;

import static eu.prinevio.traccarbuchar.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Test
    public void freshInstallGoesThroughOnboardingToScanner() {
        // Fresh preferences hold no traccar_url, so PinActivity finishes in onCreate and hands on
        // to onboarding.
        PinActivity pin = Robolectric.setupActivity(PinActivity.class);
        assertTrue(pin.isFinishing());
        assertEquals("OnboardingActivity", next(pin));
        OnboardingActivity ob = Robolectric.setupActivity(OnboardingActivity.class);
        ob.onBackPressed();
        // The test expects back on onboarding to leave it open, so set-up cannot be skipped that
        // way.
        assertFalse(ob.isFinishing());
        ob.findViewById(R.id.obNext).performClick();
        assertEquals("QrScanActivity", next(ob));
    }

    private static QrScanActivity scanned(String text) {
        QrScanActivity a = Robolectric.setupActivity(QrScanActivity.class);
        // QrScanActivity launched the scanner in its first onCreate. Robolectric records that
        // launch as a start for a result, aimed at the scanner library's CaptureActivity.
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertTrue(scan.intent.getComponent().getClassName().endsWith("CaptureActivity"));
        // Fakes a finished scan: the text travels in the "SCAN_RESULT" extra, the extra the scan
        // contract reads it from.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        return a;
    }

    @Test
    public void scannedUrlAndXcxAreStoredEncrypted() {
        QrScanActivity a = scanned("https://gps.tracker.example/?token=abc");
        ((EditText) a.findViewById(R.id.qrXcx)).setText("1000");
        ((EditText) a.findViewById(R.id.qrPanic)).setText("2000");
        a.findViewById(R.id.qrSave).performClick();
        assertEquals("https://gps.tracker.example/?token=abc",
                CryptoHelper.decrypt(prefs().getString("traccar_url", "")));
        // The stored value shows no trace of the host. It is Base64 of a random IV plus
        // ciphertext.
        assertFalse(prefs().getString("traccar_url", "").contains("gps"));
        assertEquals("1000", CryptoHelper.decrypt(prefs().getString("xcx", "")));
        assertEquals("2000", CryptoHelper.decrypt(prefs().getString("panic_xcx", "")));
        assertEquals("PinActivity", next(a));
    }

    @Test
    public void nonUrlScanAndBadXcxAreRefused() {
        // A Wi-Fi QR code has no http or https host, so it is refused.
        QrScanActivity a = scanned("WIFI:S:home;P:secret;;");
        assertTrue(text(a, R.id.qrStatus).contains("no server address"));
        a = scanned("https://gps.tracker.example/");
        // Each pair fails one rule. "0" and "10000" are out of range, "abc" parses to -1, "5"/"5"
        // are equal and "5"/"10000" has PANIC out of range. Both error messages contain "XCX
        // must".
        String[][] bad = {{"0", ""}, {"10000", ""}, {"abc", ""}, {"5", "5"}, {"5", "10000"}};
        for (String[] b : bad) {
            ((EditText) a.findViewById(R.id.qrXcx)).setText(b[0]);
            ((EditText) a.findViewById(R.id.qrPanic)).setText(b[1]);
            a.findViewById(R.id.qrSave).performClick();
            assertTrue(text(a, R.id.qrStatus).contains("XCX must"));
        }
        // Every save was refused, so nothing was written.
        assertFalse(prefs().contains("traccar_url"));
    }

    @Test
    public void rightPinUnlocksAndPostsNotification() throws Exception {
        configure("https://gps.tracker.example/?token=abc", 1000, 2000);
        PinActivity a = pinWith(() -> pin(1000));
        // With donation_last_shown unset, the first unlock is expected to show the donation
        // screen.
        assertEquals("DonationActivity", next(a));
        assertTrue(prefs().contains("last_active_ts"));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The posted notification is expected to name the server's host, the name ProfileManager
        // gives the profile.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("gps.tracker.example"));

        prefs().edit().putLong("donation_last_shown", System.currentTimeMillis()).apply();
        // With the donation just marked shown, the same PIN leads straight to the main screen.
        assertEquals("MainActivity", next(pinWith(() -> pin(1000))));
        // A normal PIN never writes the panic URL.
        assertFalse(prefs().contains("panic_active_url"));
    }

    @Test
    public void panicPinOpensSafePage() throws Exception {
        configure("https://gps.tracker.example/", 1000, 2000);
        prefs().edit().putLong("donation_last_shown", System.currentTimeMillis()).apply();
        // HHMM + 2000 matches only panic_xcx, so the unlock stores the safe URL and goes on to the
        // main screen.
        assertEquals("MainActivity", next(pinWith(() -> pin(2000))));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String loaded = shadowOf((android.webkit.WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
        assertFalse(loaded.contains("tracker"));
        // The main screen is expected to load a page without the tracker host and to remove
        // panic_active_url, so the safe page opens only once.
        assertFalse(prefs().contains("panic_active_url"));
    }

    @Test
    public void emptyAndWrongPinAreRefused() throws Exception {
        configure("https://gps.tracker.example/", 1000, 2000);
        PinActivity a = pinWith(() -> "");
        // An empty PIN is refused before any time or number check.
        assertEquals("Enter the PIN.", text(a, R.id.pinStatus));
        // One more than HHMM + 1000 is HHMM + 1001, which matches neither XCX 1000 nor PANIC 2000.
        a = pinWith(() -> String.valueOf(Integer.parseInt(pin(1000)) + 1));
        assertEquals("Wrong PIN.", text(a, R.id.pinStatus));
        assertFalse(a.isFinishing());
        // A wrong PIN keeps the lock screen open and starts no screen; next skips the permission
        // request, which is not one of the app's screens.
        assertNull(next(a));
    }

    @Test
    public void helpRescansQrCode() {
        configure("https://gps.tracker.example/", 1000, 2000);
        PinActivity pin = Robolectric.setupActivity(PinActivity.class);
        pin.findViewById(R.id.pinHelp).performClick();
        assertEquals("HelpActivity", next(pin));
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        help.findViewById(R.id.helpRescan).performClick();
        // Help replaces itself with the scanner, so a new scan can overwrite a wrong server URL.
        assertEquals("QrScanActivity", next(help));
    }
}
