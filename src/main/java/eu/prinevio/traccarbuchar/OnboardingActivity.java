/*
 * Shows a one-screen setup guide in Czech or English and then continues to QR scanning. Each text
 * view gets a fixed string chosen by Lang.isCz; the step texts only describe the PIN and panic
 * scheme and compute nothing. The continue button opens QrScanActivity and finishes this screen,
 * and Back is ignored, so the guide can only be left forward.
 */
package eu.prinevio.traccarbuchar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Chosen once here; the texts do not change while the screen is open.
        boolean cs = Lang.isCz(this);

        ((TextView) findViewById(R.id.obTitle))
            .setText(cs ? "VÍTEJTE V BUCHAR GPS ŠMÍRÁK v6" : "WELCOME TO BUCHAR GPS TRACKER v6");

        ((TextView) findViewById(R.id.obStep1)).setText(cs
            ? "1.  QR KÓD\nNaskenujte QR kód vygenerovaný na stránce generátoru. QR kód obsahuje adresu vašeho Traccar serveru a přihlašovací token."
            : "1.  QR CODE\nScan the QR code generated on the generator page. The QR code contains your Traccar server address and login token.");

        ((TextView) findViewById(R.id.obStep2)).setText(cs
            ? "2.  TAJNÉ ČÍSLO XCX\nZvolte si tajné číslo od 1 do 9999. Toto číslo se bude přičítat k aktuálnímu času pro výpočet přístupového PIN kódu. Číslo si bezpečně zapamatujte — bude potřeba při každém přihlášení!"
            : "2.  SECRET NUMBER XCX\nChoose a secret number from 1 to 9999. This number is added to the current time to calculate your access PIN. Remember it safely — you will need it every time you log in!");

        ((TextView) findViewById(R.id.obStep3)).setText(cs
            ? "3.  DYNAMICKÝ PIN\nPřístupový PIN se mění každou minutu. Vypočítá se jako: HHMM + XCX.\n\nPříklad: Je 12:45, vaše XCX je 1000.\nPIN = 1245 + 1000 = 2245\n\nJe 23:59, vaše XCX je 500.\nPIN = 2359 + 500 = 2859"
            : "3.  DYNAMIC PIN\nThe access PIN changes every minute. It is calculated as: HHMM + XCX.\n\nExample: It is 12:45, your XCX is 1000.\nPIN = 1245 + 1000 = 2245\n\nIt is 23:59, your XCX is 500.\nPIN = 2359 + 500 = 2859");

        ((TextView) findViewById(R.id.obStep4)).setText(cs
            ? "4.  NOUZOVÝ PIN (PANIC)\nVolitelně si nastavte nouzové číslo PANIC XCX. Pokud zadáte PIN vypočítaný s tímto číslem, aplikace se otevře na bezpečné stránce místo GPS trackeru."
            : "4.  EMERGENCY PIN (PANIC)\nOptionally set a PANIC XCX emergency number. If you enter a PIN calculated with this number, the app opens a safe page instead of the GPS tracker.");

        ((TextView) findViewById(R.id.obStep5)).setText(cs
            ? "5.  BIOMETRIE\nPokud váš telefon podporuje otisk prstu nebo Face ID, můžete se přihlásit biometricky namísto zadávání PIN kódu."
            : "5.  BIOMETRICS\nIf your phone supports fingerprint or Face ID, you can log in biometrically instead of entering the PIN.");

        ((TextView) findViewById(R.id.obNote)).setText(cs
            ? "⚠️  DŮLEŽITÉ: Hodnotu XCX si bezpečně uložte. Při přeinstalaci aplikace je nutno nastavit nové XCX. Token a XCX nikdy nesdílejte s nikým neověřeným."
            : "⚠️  IMPORTANT: Store your XCX value safely. Reinstalling the app requires setting a new XCX. Never share your token or XCX with untrusted parties.");

        TextView btnNext = findViewById(R.id.obNext);
        btnNext.setText(cs ? "[ ROZUMÍM — POKRAČOVAT ]" : "[ I UNDERSTAND — CONTINUE ]");
        // Calling finish after the start removes the guide from the back stack, so Back on the
        // scan screen does not return here.
        btnNext.setOnClickListener(v -> {
            startActivity(new Intent(this, QrScanActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        });
    }

    /**
     * The empty override skips super.onBackPressed, so the default finish never runs.
     */
    @Override
    public void onBackPressed() {
        // zablokovano - nelze se vratit
    }
}
