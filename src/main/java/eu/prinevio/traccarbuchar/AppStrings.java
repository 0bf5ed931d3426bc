/*
 * Looks up the app's texts by key in one fixed table, where each row holds a key, a Czech text and
 * an English text. get scans the rows in order and takes the Czech column only for the language
 * code "cs". It takes the English column for any other code, null included. Some texts hold
 * placeholders such as %d, %PRICE%, %EMAIL%, %CODE%, %DEVICE% or %ANDROID%; get returns them
 * unfilled, so filling them in is the caller's job.
 */
package eu.prinevio.traccarbuchar;

/** Texts of the licence, donation and notification screens: Czech for "cs", English otherwise. */
public final class AppStrings {

    /**
     * No instances: the class holds only a static table and a static lookup.
     */
    private AppStrings() {}

    /** Each row: key, Czech, English. */
    private static final String[][] TEXTS = {
        {"app_title", "BUCHAR GPS", "BUCHAR GPS"},
        {"activation_title", "AKTIVACE LICENCE", "LICENCE ACTIVATION"},
        {"grace_warning", "⚠️ Bez platné licence. Aplikace se zablokuje za %d dní.",
            "⚠️ No valid licence. The app locks in %d days."},
        {"trial_expired_banner", "⛔ Zkušební doba nebo licence vypršela. Aktivujte aplikaci.",
            "⛔ The trial or licence has expired. Please activate the app."},
        {"your_device_code", "Kód vašeho zařízení:", "Your device code:"},
        {"years", "let", "years"},
        {"activation_instructions",
            "1. Zaplaťte %PRICE% EUR přes Revolut (tlačítko nebo QR kód).\n"
            + "2. Pošlete e-mail na %EMAIL% s kódem zařízení %CODE%.\n"
            + "3. Zadejte 12místný aktivační kód, který obdržíte.",
            "1. Pay %PRICE% EUR via Revolut (button or QR code).\n"
            + "2. Send an e-mail to %EMAIL% with the device code %CODE%.\n"
            + "3. Enter the 12-digit activation code you receive."},
        {"send_email_btn", "Poslat žádost e-mailem", "Send request by e-mail"},
        {"pay_revolut_btn", "Zaplatit přes Revolut", "Pay via Revolut"},
        {"enter_activation_code", "Aktivační kód (12 číslic):", "Activation code (12 digits):"},
        {"activate_btn", "AKTIVOVAT", "ACTIVATE"},
        {"activation_help", "❓ Nápověda", "❓ Help"},
        {"code_incomplete", "Kód musí mít 12 číslic.", "The code must have 12 digits."},
        {"code_invalid", "Neplatný aktivační kód.", "Invalid activation code."},
        {"activation_email_subject", "Žádost o aktivaci", "Activation request"},
        {"activation_email_body",
            "Dobrý den,\nprosím o aktivační kód.\n\nKód zařízení: %CODE%\nZařízení: %DEVICE%\n"
            + "Android API: %ANDROID%\nCena: %PRICE% EUR\n",
            "Hello,\nplease send me an activation code.\n\nDevice code: %CODE%\nDevice: %DEVICE%\n"
            + "Android API: %ANDROID%\nPrice: %PRICE% EUR\n"},
        {"no_email_client", "Není nainstalována žádná e-mailová aplikace.", "No e-mail app is installed."},
        {"donation_title", "PODPOŘTE VÝVOJ", "SUPPORT THE DEVELOPMENT"},
        {"donation_text", "Aplikace vzniká ve volném čase. Pokud vám pomáhá, přispějte prosím libovolnou částkou.",
            "This app is made in spare time. If it helps you, please donate any amount."},
        {"donation_wait", "Zavřít za %d s", "Close in %d s"},
        {"donation_open", "Přispět přes Revolut", "Donate via Revolut"},
        {"donation_close", "ZAVŘÍT", "CLOSE"},
    };

    /** The text for key in lang; an unknown key is returned as it is. */
    public static String get(String lang, String key) {
        // A linear scan in table order where the first row with an equal key wins, so a duplicated
        // key would hide its later rows. Keys are compared exactly, case included.
        for (String[] t : TEXTS) {
            // Writing "cs".equals(lang) keeps a null lang from throwing. A null lang, like "en" or
            // "de", yields the English column t[2].
            if (t[0].equals(key)) return "cs".equals(lang) ? t[1] : t[2];
        }
        // An unknown key comes back unchanged, so a misspelt key shows on screen as the key itself
        // instead of failing. A null key matches no row and returns null.
        return key;
    }
}
