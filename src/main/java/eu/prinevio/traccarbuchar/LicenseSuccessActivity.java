/*
 * Shows the expiry year passed in the "expiry_year" extra as a confirmation, and its button opens
 * the main screen in place of this one.
 */
package eu.prinevio.traccarbuchar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Confirms an activation with its expiry year, then goes on to the main screen. */
public class LicenseSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_success);
        // Without the extra the year defaults to 0, and the text then shows 0.
        int year = getIntent().getIntExtra("expiry_year", 0);

        ((TextView) findViewById(R.id.successText)).setText(Lang.s(this,
            "✅ LICENCE AKTIVOVÁNA\n\nPlatí do konce roku " + year + ".",
            "✅ LICENCE ACTIVATED\n\nValid until the end of " + year + "."));

        TextView next = findViewById(R.id.successNext);
        next.setText(Lang.s(this, "POKRAČOVAT", "CONTINUE"));
        next.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing keeps back on the main screen from returning to this confirmation.
            finish();
        });
    }
}
