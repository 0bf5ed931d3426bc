package eu.prinevio.traccarbuchar;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * The launcher and lock screen. The PIN is HHMM (now, 24 h) + XCX; a PIN made with PANIC XCX
 * unlocks onto a safe page instead of the server.
 */
public class PinActivity extends AppCompatActivity {

    private static final String PREFS    = "buchar_pin";
    /** Opened once, in place of the server, after a PANIC PIN. */
    private static final String SAFE_URL = "https://www.wikipedia.org/";

    private SharedPreferences prefs;
    private EditText pinInput;
    private TextView pinStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A fresh install has no server yet: onboarding leads to the QR scan.
        if (prefs.getString("traccar_url", "").isEmpty()) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            // Returning before setContentView matters, because the views below don't exist on this
            // path.
            return;
        }
        setContentView(R.layout.activity_pin);
        pinInput = findViewById(R.id.pinInput);
        pinStatus = findViewById(R.id.pinStatus);

        TextView unlock = findViewById(R.id.pinUnlock);
        unlock.setText(Lang.s(this, "ODEMKNOUT", "UNLOCK"));
        unlock.setOnClickListener(v -> checkPin());

        TextView help = findViewById(R.id.pinHelp);
        help.setText(Lang.s(this, "❓ Nápověda", "❓ Help"));
        help.setOnClickListener(v -> startActivity(new Intent(this, HelpActivity.class)));

        if (Build.VERSION.SDK_INT >= 33) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, and unlocking posts a
            // notification.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    private void checkPin() {
        String pin = pinInput.getText().toString().trim();
        if (pin.isEmpty()) {
            pinStatus.setText(Lang.s(this, "Zadejte PIN.", "Enter the PIN."));
            return;
        }
        Calendar now = Calendar.getInstance();
        // The time is read as 24-hour HHMM, so 09:05 gives 905. With XCX up to 9999, a PIN can
        // reach 2359 + 9999 = 12358.
        int hhmm = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
        // XCX is tried first. Set-up keeps PANIC XCX different, so at most one of them matches.
        if (matches(pin, hhmm, "xcx")) {
            unlock();
        } else if (matches(pin, hhmm, "panic_xcx")) {
            // The URL is stored before unlocking so the next screen finds it.
            prefs.edit().putString("panic_active_url", SAFE_URL).apply();
            unlock();
        } else {
            pinInput.setText("");
            pinStatus.setText(Lang.s(this, "Chybný PIN.", "Wrong PIN."));
        }
    }

    /** True when pin is HHMM + the stored number under key; an unset number matches nothing. */
    private boolean matches(String pin, int hhmm, String key) {
        try {
            // An unset number decrypts to "". That, and a non-numeric or too long PIN, both fail
            // parseInt and land in the catch.
            int xcx = Integer.parseInt(CryptoHelper.decrypt(prefs.getString(key, "")));
            return xcx > 0 && Integer.parseInt(pin) == hhmm + xcx;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void unlock() {
        // This is written on every unlock, PANIC included.
        prefs.edit().putLong("last_active_ts", System.currentTimeMillis()).apply();
        AppNotificationService.show(this);
        LicenseManager.Status st = LicenseManager.getStatus(this);
        if (st == LicenseManager.Status.EXPIRED) {
            // When expired, the licence screen opens with nothing under it.
            startActivity(new Intent(this, ActivationActivity.class));
        } else {
            startActivity(new Intent(this,
                    DonationActivity.isDue(this) ? DonationActivity.class : MainActivity.class));
            // In grace the licence screen comes on top; back from it goes on.
            if (st == LicenseManager.Status.GRACE) {
                startActivity(new Intent(this, ActivationActivity.class));
            }
        }
        // The lock screen leaves the back stack whichever way it unlocks.
        finish();
    }
}
