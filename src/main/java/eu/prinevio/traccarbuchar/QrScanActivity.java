/*
 * Runs set-up in two steps: a scan, then a form. The scanner's result reaches onScanned, which
 * accepts only an http or https URL with a host, keeps it in url and shows the number form. save
 * then checks XCX and PANIC XCX and writes the URL and both numbers, encrypted with CryptoHelper,
 * in one edit. After saving it returns to the lock screen. A bad scan clears url and hides the
 * form again.
 */
package eu.prinevio.traccarbuchar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Set-up: scans the server's QR code (its URL with the login token), then asks for XCX and an
 * optional PANIC XCX and stores all three encrypted.
 */
public class QrScanActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer so the registration happens before the activity starts.
     * The callback receives the scanned text, or null when the scan was cancelled.
     */
    private final ActivityResultLauncher<ScanOptions> scanner =
            registerForActivityResult(new ScanContract(), r -> onScanned(r.getContents()));

    /**
     * Set only by a scan that onScanned accepts, and null otherwise; the number form is shown only
     * while it is set.
     */
    private String url;
    private TextView status;
    private View form;
    private EditText xcxInput;
    private EditText panicInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        status = findViewById(R.id.qrStatus);
        form = findViewById(R.id.qrForm);
        xcxInput = findViewById(R.id.qrXcx);
        panicInput = findViewById(R.id.qrPanic);
        xcxInput.setHint(Lang.s(this, "Tajné číslo XCX (1–9999)", "Secret number XCX (1–9999)"));
        panicInput.setHint(Lang.s(this, "PANIC XCX (nepovinné)", "PANIC XCX (optional)"));

        TextView scan = findViewById(R.id.qrScan);
        scan.setText(Lang.s(this, "SKENOVAT QR KÓD", "SCAN QR CODE"));
        scan.setOnClickListener(v -> scan());
        TextView save = findViewById(R.id.qrSave);
        save.setText(Lang.s(this, "ULOŽIT", "SAVE"));
        save.setOnClickListener(v -> save());

        // Scans at once only on a first creation. After a recreation such as a rotation,
        // savedInstanceState is non-null, so no second scanner opens.
        if (savedInstanceState == null) scan();
    }

    private void scan() {
        // QR codes only and no beep; the result comes back through the scanner launcher.
        scanner.launch(new ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(Lang.s(this, "Naskenujte QR kód serveru", "Scan the server's QR code"))
                .setBeepEnabled(false));
    }

    private void onScanned(String text) {
        Uri uri = text == null ? null : Uri.parse(text.trim());
        // For example, "WIFI:S:home;P:secret;;" parses with the scheme "WIFI" and no host, so it
        // is refused.
        if (uri == null || uri.getHost() == null
                || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            // Clearing url and hiding the form keeps an earlier good scan from being saved after a
            // bad one.
            url = null;
            form.setVisibility(View.GONE);
            status.setText(Lang.s(this,
                    "QR kód neobsahuje adresu serveru (http/https). Skenujte znovu.",
                    "The QR code holds no server address (http/https). Scan again."));
            return;
        }
        url = uri.toString();
        form.setVisibility(View.VISIBLE);
        status.setText("Server: " + uri.getHost());
    }

    private void save() {
        int xcx = number(xcxInput.getText().toString());
        String panicText = panicInput.getText().toString().trim();
        int panic = number(panicText);
        // number gives -1 for text that is not a number, so "0", "10000" and "abc" all fail this
        // range check.
        if (xcx < 1 || xcx > 9999) {
            status.setText(Lang.s(this, "XCX musí být číslo 1–9999.", "XCX must be a number 1–9999."));
            return;
        }
        // An empty PANIC field means no panic number. A filled one must be 1–9999 and differ from
        // XCX, because PinActivity tries XCX first, so an equal number could never reach the panic
        // branch.
        if (!panicText.isEmpty() && (panic < 1 || panic > 9999 || panic == xcx)) {
            status.setText(Lang.s(this, "PANIC XCX musí být 1–9999 a jiné než XCX.",
                    "PANIC XCX must be 1–9999 and differ from XCX."));
            return;
        }
        // An empty panic_xcx decrypts to "" and fails to parse in PinActivity.matches, so no PIN
        // then counts as a panic PIN.
        getSharedPreferences("buchar_pin", MODE_PRIVATE).edit()
                .putString("traccar_url", CryptoHelper.encrypt(url))
                .putString("xcx", CryptoHelper.encrypt(String.valueOf(xcx)))
                .putString("panic_xcx", panicText.isEmpty() ? "" : CryptoHelper.encrypt(String.valueOf(panic)))
                .apply();
        // CLEAR_TOP closes any screens above an existing PinActivity in the task, so the lock
        // screen comes back on top with a server now configured.
        startActivity(new Intent(this, PinActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Surrounding spaces are trimmed first. Empty text, letters and values beyond the int range
     * such as "99999999999" all give -1, which lies outside both accepted ranges.
     */
    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
