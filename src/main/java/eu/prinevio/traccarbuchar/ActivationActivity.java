/*
 * Shows a license activation screen where the user types a 12-digit code on an on-screen keypad.
 * The screen is tied to this device's code from LicenseManager. onCreate reads the language and
 * device code first, because buildUI, the instructions, the email and the keypad all use them.
 * buildUI fills the status banner, price, buttons and the 12 digit views. setupKeypad edits the
 * `entered` string, and updateDigits mirrors it into those views. validateCode passes only a full
 * code to LicenseManager.validateAndActivate: success opens LicenseSuccessActivity, and failure
 * flashes the digits and clears them after 1.5 s. A QR code of the payment link is drawn as well.
 */
package eu.prinevio.traccarbuchar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ActivationActivity extends AppCompatActivity {

    private static final String REVOLUT_URL = "https://revolut.me/payee";
    private String  lang;
    private String  deviceCode;
    /**
     * Digits typed so far, from 0 to 12 characters, changed only by the keypad listeners and the
     * reset after a rejected code.
     */
    private String  entered = "";
    private TextView statusView;
    /**
     * Filled by buildUI from ids c1..c12 in order, so index i shows character i of `entered`.
     */
    private TextView[] codeDigits = new TextView[12];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        lang       = Lang.getLang(this);
        deviceCode = LicenseManager.deviceCode(this);
        buildUI();
        setupKeypad();
        generateRevolutQR();
    }

    private void buildUI() {
        // Title
        ((TextView) findViewById(R.id.actTitle)).setText(AppStrings.get(lang, "activation_title"));

        // Status banner (grace vs expired)
        LicenseManager.Status st = LicenseManager.getStatus(this);
        TextView banner = findViewById(R.id.actStatusBanner);
        // Any status other than GRACE gets the expired banner, whichever other status it is.
        if (st == LicenseManager.Status.GRACE) {
            int days = LicenseManager.getGraceDaysLeft(this);
            // The "%d" placeholder is replaced as plain text; with 3 days left it reads "3".
            banner.setText(AppStrings.get(lang, "grace_warning").replace("%d", String.valueOf(days)));
            banner.setTextColor(0xFFFF8800);
            banner.setBackgroundColor(0xFF1A0800);
        } else {
            banner.setText(AppStrings.get(lang, "trial_expired_banner"));
            banner.setTextColor(0xFFFF3333);
            banner.setBackgroundColor(0xFF1A0000);
        }

        // Device code
        ((TextView) findViewById(R.id.actDeviceCodeLabel)).setText(
                AppStrings.get(lang, "your_device_code"));
        ((TextView) findViewById(R.id.actDeviceCode)).setText(deviceCode);

        // Price
        int priceEur = LicenseManager.getCurrentPriceEur(this);
        String saleName = LicenseManager.getSaleName(this);
        TextView priceTv = findViewById(R.id.actPrice);
        // The sale label appears only when a sale is active and has a non-empty name; otherwise
        // the price is shown per 5 years.
        if (LicenseManager.isSaleActive(this) && !saleName.isEmpty()) {
            priceTv.setText("💰 " + priceEur + " EUR  —  " + saleName
                    + "  🎉");
            priceTv.setTextColor(0xFFFF8800);
        } else {
            priceTv.setText("💰 " + priceEur + " EUR  /  5 "
                    + AppStrings.get(lang, "years"));
        }

        // Instructions — with placeholders replaced
        ((TextView) findViewById(R.id.actInstructions)).setText(
                buildInstructions(priceEur));

        // Email button
        TextView emailBtn = findViewById(R.id.actEmailBtn);
        emailBtn.setText("✉  " + AppStrings.get(lang, "send_email_btn"));
        // priceEur is captured when the screen is built, so the email quotes the price shown on
        // screen.
        emailBtn.setOnClickListener(v -> sendEmail(priceEur));

        // Revolut button
        TextView revBtn = findViewById(R.id.actRevolutBtn);
        revBtn.setText("💳  " + AppStrings.get(lang, "pay_revolut_btn"));
        revBtn.setOnClickListener(v -> {
            // If no app can open the link, the exception is swallowed and the tap does nothing.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(REVOLUT_URL))); }
            catch (Exception ignored) {}
        });

        // Code input label
        ((TextView) findViewById(R.id.actCodeLabel)).setText(
                AppStrings.get(lang, "enter_activation_code"));

        // Confirm button
        TextView confirm = findViewById(R.id.actConfirm);
        confirm.setText(AppStrings.get(lang, "activate_btn"));
        confirm.setOnClickListener(v -> validateCode());

        // Status
        statusView = findViewById(R.id.actCodeStatus);

        // Help link
        TextView help = findViewById(R.id.actHelp);
        help.setText(AppStrings.get(lang, "activation_help"));
        help.setOnClickListener(v ->
                startActivity(new Intent(this, HelpActivity.class)));

        // Digit display
        int[] ids = {R.id.c1,R.id.c2,R.id.c3,R.id.c4,R.id.c5,R.id.c6,
                R.id.c7,R.id.c8,R.id.c9,R.id.c10,R.id.c11,R.id.c12};
        for (int i = 0; i < 12; i++) codeDigits[i] = findViewById(ids[i]);
        // Draws the initial empty state, all 12 placeholders, once the views are bound.
        updateDigits();
    }

    /**
     * Each replace() changes every occurrence, and a placeholder missing from the template is
     * simply left out.
     */
    private String buildInstructions(int priceEur) {
        String tpl = AppStrings.get(lang, "activation_instructions");
        return tpl
                .replace("%EMAIL%", "activation@license.example")
                .replace("%CODE%",  deviceCode)
                .replace("%PRICE%", String.valueOf(priceEur));
    }

    private void setupKeypad() {
        int[] ids = {R.id.k1,R.id.k2,R.id.k3,R.id.k4,R.id.k5,R.id.k6,
                R.id.k7,R.id.k8,R.id.k9,R.id.k0,R.id.kdel};
        // Parallel to ids: index 9 is k0 and index 10 is the delete key.
        String[] n = {"1","2","3","4","5","6","7","8","9","0","DEL"};
        for (int i = 0; i < ids.length; i++) {
            // A final copy of the label is captured so each listener keeps its own key.
            final String num = n[i];
            findViewById(ids[i]).setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                if ("DEL".equals(num)) {
                    // Delete on an empty code does nothing.
                    if (!entered.isEmpty())
                        entered = entered.substring(0, entered.length()-1);
                } else if (entered.length() < 12) {
                    entered += num;
                }
                updateDigits();
                // Any key press clears the previous error or message.
                statusView.setText("");
            });
        }
    }

    /**
     * With entered "123", positions 0-2 show the digits in the active colour and positions 3-11
     * show "_" in the dim colour.
     */
    private void updateDigits() {
        for (int i = 0; i < 12; i++) {
            if (i < entered.length()) {
                codeDigits[i].setText(String.valueOf(entered.charAt(i)));
                codeDigits[i].setTextColor(0xFF00FF41);
            } else {
                codeDigits[i].setText("_");
                codeDigits[i].setTextColor(0xFF004411);
            }
        }
    }

    private void validateCode() {
        // Incomplete codes never reach LicenseManager.
        if (entered.length() != 12) {
            statusView.setText(AppStrings.get(lang, "code_incomplete"));
            statusView.setTextColor(0xFFFF8800);
            return;
        }
        if (LicenseManager.validateAndActivate(this, entered)) {
            int expYear = LicenseManager.getExpiryYear(this);
            Intent intent = new Intent(this, LicenseSuccessActivity.class);
            intent.putExtra("expiry_year", expYear);
            startActivity(intent);
            // finish() removes this screen from the back stack, so Back from the success screen
            // does not return here.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            statusView.setText(AppStrings.get(lang, "code_invalid"));
            statusView.setTextColor(0xFFFF3333);
            // All digits are tinted in the error colour until the delayed reset repaints them.
            for (TextView d : codeDigits) d.setTextColor(0xFFFF3333);
            // After 1.5 s the code is wiped, including any digits typed during the delay.
            statusView.postDelayed(() -> {
                entered = "";
                updateDigits();
                statusView.setText("");
            }, 1500);
        }
    }

    private void sendEmail(int priceEur) {
        // The device code in the subject lets the reply be matched to this device.
        String subject = "BUCHAR GPS v6 - "
                + AppStrings.get(lang, "activation_email_subject")
                + " - " + deviceCode;
        String body = AppStrings.get(lang, "activation_email_body")
                .replace("%CODE%",
                        deviceCode)
                .replace("%DEVICE%",
                        Build.MANUFACTURER + " " + Build.MODEL)
                .replace("%ANDROID%",
                        String.valueOf(Build.VERSION.SDK_INT))
                .replace("%PRICE%",
                        String.valueOf(priceEur));
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:activation@license.example"));
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT,    body);
            // If no activity can take the chooser, the error text is shown in statusView instead.
            startActivity(Intent.createChooser(i, "Email"));
        } catch (Exception e) {
            statusView.setText(AppStrings.get(lang, "no_email_client"));
        }
    }

    private void generateRevolutQR() {
        try {
            QRCodeWriter w = new QRCodeWriter();
            // The 180×180 matrix is copied pixel by pixel, with set modules black and the rest
            // white.
            BitMatrix bm = w.encode(REVOLUT_URL, BarcodeFormat.QR_CODE, 180, 180);
            Bitmap bmp = Bitmap.createBitmap(180, 180, Bitmap.Config.RGB_565);
            for (int x = 0; x < 180; x++)
                for (int y = 0; y < 180; y++)
                    bmp.setPixel(x, y, bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            ((ImageView) findViewById(R.id.actRevolutQr)).setImageBitmap(bmp);
        } catch (WriterException e) {
            // If encoding fails, the QR view is hidden rather than left blank.
            findViewById(R.id.actRevolutQr).setVisibility(View.GONE);
        }
    }

    /**
     * super.onBackPressed() is not called: Back closes the screen only in TRIAL or GRACE and does
     * nothing otherwise.
     */
    @Override
    public void onBackPressed() {
        // Allow back only if still in grace/trial — not when fully expired
        LicenseManager.Status s = LicenseManager.getStatus(this);
        if (s == LicenseManager.Status.TRIAL || s == LicenseManager.Status.GRACE)
            finish();
    }
}
