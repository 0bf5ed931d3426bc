/*
 * Shows the configured tracking server in a full-window WebView and locks itself by handing off to
 * PinActivity. On load it first uses a one-time panic URL from the "buchar_pin" preferences, else
 * the encrypted server URL, and shows errors in a panel that takes the WebView's place. Navigation
 * is split between this WebView and outside apps for intent, map and Street View links. Locking
 * happens after ten minutes without touch in the foreground, or on resume once the time since the
 * last pause reaches the stored auto-lock minutes.
 */
package eu.prinevio.traccarbuchar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorText;
    private boolean isFullscreen = false;
    /**
     * Bound to the main looper, so lockRunnable runs on the UI thread, where starting and
     * finishing activities is allowed.
     */
    private Handler lockHandler = new Handler(Looper.getMainLooper());
    private TextView fullscreenBtn;
    private TextView lockNowBtn;
    private FrameLayout overlay;

    private static final String PREFS = "buchar_pin";
    /**
     * 10 × 60 × 1000 = 600000 ms of foreground inactivity; this is separate from the
     * auto_lock_minutes setting checked on resume.
     */
    private static final long AUTO_LOCK_MS = 10 * 60 * 1000L;

    /**
     * Created once in onCreate so that every removeCallbacks call matches the same instance that
     * resetLockTimer posted.
     */
    private Runnable lockRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);
        errorLayout = findViewById(R.id.errorLayout);
        errorText = findViewById(R.id.errorText);
        fullscreenBtn = findViewById(R.id.fullscreenBtn);
        lockNowBtn = findViewById(R.id.lockNowBtn);
        overlay = findViewById(R.id.overlayButtons);

        boolean cs = Lang.isCz(this);

        // findViewById returns null when the layout has no such view, so both buttons are
        // optional.
        if (fullscreenBtn != null) {
            fullscreenBtn.setText(cs ? "⛶ Celá obrazovka" : "⛶ Fullscreen");
            fullscreenBtn.setOnClickListener(v -> toggleFullscreen());
        }
        if (lockNowBtn != null) {
            lockNowBtn.setText(cs ? "🔒 Zamknout" : "🔒 Lock now");
            lockNowBtn.setOnClickListener(v -> lockNow());
        }

        lockRunnable = () -> lockNow();

        // The clients must be installed before the first load, and the lock countdown starts only
        // after loading has begun.
        setupWebView();
        loadTraccarUrl();
        resetLockTimer();
    }

    private void loadTraccarUrl() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // The panic URL is one-shot: it is removed before loading, so a retry or later launch
        // falls through to the configured server.
        String panicUrl = prefs.getString("panic_active_url", "");
        if (!panicUrl.isEmpty()) {
            prefs.edit().remove("panic_active_url").apply();
            webView.loadUrl(panicUrl);
            return;
        }

        String encUrl = prefs.getString("traccar_url", "");
        if (encUrl.isEmpty()) {
            showError(Lang.s(this,
                "Není nastavena URL serveru.\nPřejděte do nastavení.",
                "Server URL not configured.\nGo to settings."));
            return;
        }

        String url = CryptoHelper.decrypt(encUrl);

        // Migrate the old server host to the new one and persist it
        if (url.contains("traccar.tracker.example")) {
            url = url.replace("traccar.tracker.example", "gps.tracker.example");
            try {
                String fixedEnc = CryptoHelper.encrypt(url);
                prefs.edit().putString("traccar_url", fixedEnc).apply();
            } catch (Exception ignored) {}
        }

        if (url.contains("buchar_qr_generator") || url.contains("POZOR-POZOR") ||
            url.contains("app-config.json") || url.endsWith(".html") ||
            url.endsWith(".txt") || url.endsWith(".json")) {

            showError(Lang.s(this,
                "Chybná URL serveru!\n\nURL ukazuje na soubory.\n\n" +
                "Spravna URL: https://gps.tracker.example/\n" +
                "Preskenuji novy QR kod v NAPOVEDE.",
                "Wrong server URL!\n\nURL points to static files.\n\n" +
                "Correct URL: https://gps.tracker.example/\n" +
                "Rescan QR code via HELP."));
            return;
        }

        // Connectivity is checked only here; failures during or after loading are reported through
        // onReceivedError instead.
        if (isNetworkAvailable()) {
            webView.loadUrl(url);
        } else {
            showError(Lang.s(this,
                "❌ CHYBA SÍTĚ\n\nKontroluj připojení k internetu.",
                "❌ NETWORK ERROR\n\nCheck your internet connection."));
        }
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        String ua = settings.getUserAgentString();
        // Keeps the default user agent and appends the app tag to it.
        settings.setUserAgentString(ua + " BUCHARTraccar/3.0");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int progress) {
                // Values 0–99 show and advance the bar, and 100 hides it; onPageFinished hides it
                // as well in case 100 is never reported.
                if (progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Only browsable activities may be started. The component and selector from the
                // page are dropped, so the URI can't name a specific app component. When nothing
                // resolves, the page's fallback URL loads in this WebView if it is http or https.
                if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing both fields leaves the action, data and categories as the only
                        // way the intent is resolved.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            String fb = intent.getStringExtra("browser_fallback_url");
                            if (URLUtil.isNetworkUrl(fb)) v.loadUrl(fb);
                        }
                    } catch (Exception ignored) {}
                    return true;
                }

                if (url.startsWith("geo:") || url.startsWith("maps:") ||
                    url.startsWith("comgooglemaps://")) {
                    // Without a handling app, startActivity throws; the exception is swallowed and
                    // the link simply does nothing.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception ignored) {}
                    return true;
                }

                // These are plain substring tests, so a URL that has "streetview" anywhere,
                // including its query, opens in an outside app.
                if (url.contains("maps.google.com") || url.contains("google.com/maps") ||
                    url.contains("maps.apple.com") || url.contains("map_action=pano") ||
                    url.contains("streetview")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception ignored) {}
                    return true;
                }

                // Every other URL loads in this same WebView instead of the default browser;
                // returning true stops the WebView from loading it a second time.
                v.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView v, int code, String desc, String url) {
                progressBar.setVisibility(View.GONE);
                showError(Lang.s(MainActivity.this,
                    "❌ CHYBA\nKód: " + code + "\n" + desc,
                    "❌ ERROR\nCode: " + code + "\n" + desc));
            }
        });

        View retryBtn = findViewById(R.id.retryButton);
        if (retryBtn != null) {
            // Reruns the whole load path, including the panic-URL, file-URL and network checks.
            retryBtn.setOnClickListener(v -> {
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                loadTraccarUrl();
            });
        }
    }

    private void toggleFullscreen() {
        isFullscreen = !isFullscreen;
        if (overlay != null) {
            overlay.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        }
        if (isFullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void lockNow() {
        // Cancels the pending timer so it cannot fire again; finish removes this screen, so Back
        // cannot reach the page without the PIN.
        lockHandler.removeCallbacks(lockRunnable);
        webView.clearFocus();
        Intent i = new Intent(this, PinActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void resetLockTimer() {
        // Removing first keeps at most one lock pending, and each call restarts the full ten
        // minutes.
        lockHandler.removeCallbacks(lockRunnable);
        lockHandler.postDelayed(lockRunnable, AUTO_LOCK_MS);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        resetLockTimer();
    }

    private void showError(String msg) {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(msg);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Only Wi-Fi, cellular and Ethernet count; an active network with none of these transports
        // is treated as offline.
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                              nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                              nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back steps through the WebView history first and falls back to the default behavior on
        // the first page.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The idle gap must be checked before resetLockTimer starts a new countdown.
        checkAutoLock();
        webView.onResume();
        resetLockTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // The in-app timer stops while paused; time spent in the background is measured instead
        // from last_active_ts in checkAutoLock.
        lockHandler.removeCallbacks(lockRunnable);
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit().putLong("last_active_ts", System.currentTimeMillis()).apply();
        // Writes cookies to persistent storage so the server session survives the process being
        // killed.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        lockHandler.removeCallbacks(lockRunnable);
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    private void checkAutoLock() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Defaults to 5 minutes, and 0 turns this check off.
        int lockMin = prefs.getInt("auto_lock_minutes", 5);
        if (lockMin == 0) return;
        // With no recorded pause the default is now, so elapsed is 0 and a first launch never
        // locks here.
        long lastActive = prefs.getLong("last_active_ts", System.currentTimeMillis());
        // Integer division truncates to whole minutes: if paused at 12:00:00 and resumed at
        // 12:05:30, 330000 / 60000 = 5 and it locks; if resumed at 12:04:59 it gives 4 and no
        // lock.
        long elapsed = (System.currentTimeMillis() - lastActive) / 60000L;
        if (elapsed >= lockMin) {
            startActivity(new Intent(this, PinActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }
}
