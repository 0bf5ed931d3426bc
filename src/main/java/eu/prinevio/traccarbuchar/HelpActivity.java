/*
 * Shows a help text in Czech or English, chosen by the device language, that explains how the PIN
 * is formed, with a button that opens the QR scan screen in place of this one.
 */
package eu.prinevio.traccarbuchar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Explains the app and offers a new QR scan. */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_help);

        ((TextView) findViewById(R.id.helpText)).setText(Lang.s(this,
            "NÁPOVĚDA\n\nPIN = aktuální čas HHMM + vaše tajné číslo XCX.\n"
            + "Příklad: 12:45 a XCX 1000 dává PIN 2245.\n\n"
            + "PIN s PANIC XCX otevře bezpečnou stránku.\n\n"
            + "Zobrazuje-li aplikace chybnou URL serveru, naskenujte znovu QR kód z generátoru.",
            "HELP\n\nPIN = the current time HHMM + your secret number XCX.\n"
            + "Example: 12:45 and XCX 1000 give the PIN 2245.\n\n"
            + "A PIN made with PANIC XCX opens a safe page.\n\n"
            + "If the app shows a wrong server URL, scan the QR code from the generator again."));

        TextView rescan = findViewById(R.id.helpRescan);
        rescan.setText(Lang.s(this, "NASKENOVAT QR KÓD ZNOVU", "SCAN THE QR CODE AGAIN"));
        // Rescanning is how a wrong stored server URL gets replaced, because QrScanActivity's save
        // overwrites the URL and both numbers.
        rescan.setOnClickListener(v -> {
            startActivity(new Intent(this, QrScanActivity.class));
            // Finishing removes help from the back stack, so leaving the scanner does not return
            // here.
            finish();
        });
    }
}
