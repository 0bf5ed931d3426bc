/*
 * Checks the licence states as seen after unlocking the lock screen. Each test backdates the trial
 * start to pick TRIAL, GRACE or EXPIRED, then checks which screens PinActivity starts and how the
 * activation screen behaves. Further tests cover code entry on the keypad and the success screen.
 */
package eu.prinevio.traccarbuchar;

import static eu.prinevio.traccarbuchar.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * One day in milliseconds, the same length as LicenseManager's DAY_MS.
     */
    private static final long DAY = 86_400_000L;

    /**
     * The first start is moved days into the past, so with a 30-day trial and 7 days of grace: 29
     * gives TRIAL, 32 gives GRACE and 38 gives EXPIRED. donation_last_shown is set to now so that
     * the non-expired unlocks lead to MainActivity, not DonationActivity.
     */
    private static PinActivity unlockAfterDays(int days) throws Exception {
        configure("https://gps.tracker.example/", 1000, 0);
        prefs().edit().putLong("license_first_start", System.currentTimeMillis() - days * DAY)
                .putLong("donation_last_shown", System.currentTimeMillis()).apply();
        return pinWith(() -> pin(1000));
    }

    @Test
    public void freshInstallIsInTrial() throws Exception {
        // Checked before the backdating: this call stores the first start as now, which
        // unlockAfterDays then overwrites.
        assertEquals(LicenseManager.Status.TRIAL, LicenseManager.getStatus(RuntimeEnvironment.getApplication()));
        assertEquals("MainActivity", next(unlockAfterDays(29)));
    }

    @Test
    public void expiredOpensActivationAloneAndBackStays() throws Exception {
        PinActivity pin = unlockAfterDays(38);
        assertEquals("ActivationActivity", next(pin));
        // When expired, ActivationActivity is the only screen started and nothing lies beneath it.
        assertNull(next(pin));
        ActivationActivity a = Robolectric.setupActivity(ActivationActivity.class);
        assertTrue(text(a, R.id.actStatusBanner).contains("expired"));
        a.onBackPressed();
        // The test expects back to leave the expired activation screen open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void graceShowsDaysLeftOnTopAndBackCloses() throws Exception {
        PinActivity pin = unlockAfterDays(32);
        // The latest start comes first: the licence screen lies on top of the main screen.
        assertEquals("ActivationActivity", next(pin));
        assertEquals("MainActivity", next(pin));
        ActivationActivity a = Robolectric.setupActivity(ActivationActivity.class);
        // The trial ended 2 days ago and grace runs 7, so 5 days are left. The English text is
        // expected because Robolectric runs with an English locale by default.
        assertTrue(text(a, R.id.actStatusBanner).contains("5 days"));
        a.onBackPressed();
        // In grace, back is expected to close the licence screen, revealing the main screen
        // beneath.
        assertTrue(a.isFinishing());
    }

    @Test
    public void incompleteAndWrongCodesAreRefused() throws Exception {
        unlockAfterDays(38);
        ActivationActivity a = Robolectric.setupActivity(ActivationActivity.class);
        a.findViewById(R.id.k2).performClick();
        a.findViewById(R.id.actConfirm).performClick();
        // A single digit is refused before any check, because a code needs 12.
        assertEquals("The code must have 12 digits.", text(a, R.id.actCodeStatus));
        // These eleven keys after the first 2 make "209912345678": year 2099 passes the year
        // check, but "12345678" is expected not to match this device's check digits.
        int[] keys = {R.id.k0, R.id.k9, R.id.k9, R.id.k1, R.id.k2, R.id.k3, R.id.k4, R.id.k5, R.id.k6, R.id.k7, R.id.k8};
        for (int k : keys) a.findViewById(k).performClick();
        // The first digit cell still shows the first key pressed.
        assertEquals("2", text(a, R.id.c1));
        a.findViewById(R.id.actConfirm).performClick();
        assertEquals("Invalid activation code.", text(a, R.id.actCodeStatus));
        // Seven digits fail isSigned's 12-digit pattern before any HMAC is computed, so nothing is
        // stored and the expiry year stays 0.
        assertFalse(LicenseManager.validateAndActivate(a, "2099123"));
        assertEquals(0, LicenseManager.getExpiryYear(a));
        assertEquals(LicenseManager.Status.EXPIRED, LicenseManager.getStatus(a));
    }

    @Test
    public void successShowsExpiryYearAndGoesOn() {
        // Built directly with the extra, because this screen itself needs no licence state.
        LicenseSuccessActivity a = Robolectric.buildActivity(LicenseSuccessActivity.class,
                new Intent().putExtra("expiry_year", 2031)).setup().get();
        assertTrue(text(a, R.id.successText).contains("2031"));
        a.findViewById(R.id.successNext).performClick();
        assertEquals("MainActivity", next(a));
    }
}
