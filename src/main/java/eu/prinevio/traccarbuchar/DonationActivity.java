package eu.prinevio.traccarbuchar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Locale;

/**
 * Shows a donation screen with a QR code and a link to the payment page in REVOLUT_URL. The close
 * button stays disabled during a 5-second countdown. onCreate fills the texts, starts the
 * countdown on a main-thread Handler and stores the display time. The static isDue() reads that
 * time to decide whether a week has passed. Back is ignored, so the screen is left only through
 * the close button, which opens MainActivity. onDestroy drops any pending countdown tick.
 */
public class DonationActivity extends AppCompatActivity {

    private static final String PREFS           = "buchar_pin";
    private static final String KEY_LAST_SHOWN  = "donation_last_shown";
    /**
     * 7 × 24 × 60 × 60 = 604800, times 1000L gives 604,800,000 ms as a long.
     */
    private static final long   WEEKLY_MS       = 7 * 24 * 60 * 60 * 1000L;
    private static final String REVOLUT_URL     = "https://revolut.me/payee";
    private static final int    COUNTDOWN_SECS  = 5;

    private String  lang;
    private Handler handler   = new Handler(Looper.getMainLooper());
    /**
     * Seconds left before the close button becomes usable; each countdown tick decrements it.
     */
    private int     remaining = COUNTDOWN_SECS;
    private TextView btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);
        lang = Lang.getLang(this);

        ((TextView) findViewById(R.id.donationTitle)).setText(
                AppStrings.get(lang, "donation_title"));
        ((TextView) findViewById(R.id.donationText)).setText(
                AppStrings.get(lang, "donation_text"));

        // Close button — disabled with countdown
        btnClose = findViewById(R.id.donationClose);
        // The wait text is formatted with the seconds still remaining.
        btnClose.setText(String.format(Locale.getDefault(),
                AppStrings.get(lang, "donation_wait"), remaining));
        btnClose.setEnabled(false);
        // Dimmed to show it is disabled until the countdown ends.
        btnClose.setAlpha(0.4f);
        btnClose.setOnClickListener(v -> proceed());

        // Open Revolut button
        TextView btnOpen = findViewById(R.id.donationOpen);
        btnOpen.setText(AppStrings.get(lang, "donation_open"));
        btnOpen.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(REVOLUT_URL)));
            } catch (Exception ignored) {}
        });

        generateQR();
        startCountdown();

        // Mark as shown
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putLong(KEY_LAST_SHOWN, System.currentTimeMillis()).apply();
    }

    private void generateQR() {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bm = writer.encode(REVOLUT_URL,
                    BarcodeFormat.QR_CODE, 300, 300);
            Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565);
            for (int x = 0; x < 300; x++)
                for (int y = 0; y < 300; y++)
                    bmp.setPixel(x, y, bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            ((ImageView) findViewById(R.id.donationQr)).setImageBitmap(bmp);
        } catch (WriterException e) {
            findViewById(R.id.donationQr).setVisibility(View.GONE);
        }
    }

    private void startCountdown() {
        // Trace: at 1 s remaining becomes 4 and the wait text shows it; at 5 s it reaches 0 and
        // the button is enabled with the close text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                remaining--;
                if (remaining <= 0) {
                    btnClose.setText(AppStrings.get(lang, "donation_close"));
                    btnClose.setEnabled(true);
                    btnClose.setAlpha(1.0f);
                } else {
                    btnClose.setText(String.format(Locale.getDefault(),
                            AppStrings.get(lang, "donation_wait"), remaining));
                    // The runnable posts itself again only while time remains, so the chain ends
                    // after the last tick.
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void proceed() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing keeps this screen from coming back with Back from MainActivity.
        finish();
    }

    /** Returns true if 7 days have passed since the screen was last shown. */
    public static boolean isDue(Context ctx) {
        // A missing key reads as 0, so the first check is always due because the current time
        // exceeds a week.
        long last = ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getLong(KEY_LAST_SHOWN, 0);
        return System.currentTimeMillis() - last >= WEEKLY_MS;
    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks so the runnable never touches views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * super.onBackPressed() is not called, so Back does nothing here.
     */
    @Override
    public void onBackPressed() {
        // Back is blocked; the close button must be used
    }
}
