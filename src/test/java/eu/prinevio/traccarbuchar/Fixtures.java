package eu.prinevio.traccarbuchar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.LocalTime;
import java.util.concurrent.Callable;

/** Stored settings as set-up leaves them, and the PIN a user works out. */
final class Fixtures {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("buchar_pin", Context.MODE_PRIVATE);
    }

    static void configure(String url, int xcx, int panic) {
        // Panic is always stored encrypted. A panic of 0 never matches, because the lock screen
        // needs a number above 0.
        prefs().edit().putString("traccar_url", CryptoHelper.encrypt(url))
                .putString("xcx", CryptoHelper.encrypt(String.valueOf(xcx)))
                .putString("panic_xcx", CryptoHelper.encrypt(String.valueOf(panic))).apply();
    }

    /** HHMM + xcx, waiting out the last seconds of a minute so the PIN can't go stale. */
    static String pin(int xcx) throws InterruptedException {
        while (LocalTime.now().getSecond() >= 55) Thread.sleep(200);
        // The wait above leaves at least 5 s before the minute, and so HHMM, changes.
        LocalTime t = LocalTime.now();
        return String.valueOf(t.getHour() * 100 + t.getMinute() + xcx);
    }

    /** Opens the lock screen, then enters the PIN: worked out once the screen is up, it can't go stale. */
    static PinActivity pinWith(Callable<String> pin) throws Exception {
        // The PIN is worked out only after set-up, so set-up time can't carry it past a minute
        // change.
        PinActivity a = Robolectric.setupActivity(PinActivity.class);
        ((EditText) a.findViewById(R.id.pinInput)).setText(pin.call());
        a.findViewById(R.id.pinUnlock).performClick();
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String next(Activity a) {
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        // The permission request before the PIN screen is no screen of the app's.
        while (i != null && i.getComponent() == null) i = Shadows.shadowOf(a).getNextStartedActivity();
        // Short class names are relative (".PinActivity"), so dropping the dot gives
        // "PinActivity".
        return i == null ? null : i.getComponent().getShortClassName().replace(".", "");
    }
}
