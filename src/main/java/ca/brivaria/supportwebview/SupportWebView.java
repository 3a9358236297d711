/*
 * Hosts at most one WebView over the Unity activity, kept in static fields and touched on that
 * activity's UI thread. open creates it lazily and loads a URL, close and the back handlers tear
 * it down, and eval runs script in it. Unity hears about events through reflective
 * UnitySendMessage calls named OnNativeMessage, OnNativeError and OnNativeClosed. Links off the
 * opened host are handed to other apps, and window insets become padding on root. File inputs go
 * to FilePickerActivity, with the page's callback held in a static field until deliverFiles
 * releases it.
 */
package ca.brivaria.supportwebview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONObject;

/**
 * Static controller for the hosted webview. Unity calls the static methods;
 * the work is marshalled onto the Unity activity's UI thread.
 *
 * <p>Page → Unity messages: the page posts a string through
 * {@code window.ZendezoNative.postMessage(string)}. That call lands in
 * {@link Bridge#postMessage}, which forwards it to Unity's
 * {@code SupportWebView.OnNativeMessage(message)} via UnitySendMessage.
 */
public final class SupportWebView {
    private static final String TAG = "SupportWebView";
    private static final String UNITY_OBJECT = "SupportWebView";

    /**
     * Non-null only while the overlay is shown; closeOnUiThread clears it together with root, and
     * the entry points check it before use.
     */
    private static WebView webView;
    private static FrameLayout root;
    /**
     * Host of the most recent URL given to open; compared exactly, so a subdomain counts as a
     * different host.
     */
    private static String openHost;
    private static Object backCallback;                       // OnBackInvokedCallback on 33+
    /**
     * Shared with FilePickerActivity through deliverFiles, which takes and clears it so each
     * callback is answered once.
     */
    private static ValueCallback<Uri[]> pendingFileCallback;    // set while the picker is up

    private SupportWebView() {}

    public static void open(String url) {
        Activity activity = unityActivity();
        if (activity == null) {
            sendToUnity("OnNativeError", "No Unity activity");
            return;
        }
        activity.runOnUiThread(() -> {
            // Updated even when an existing WebView is reused, so a second open moves the in-app
            // host to the new URL's host.
            openHost = Uri.parse(url).getHost();
            if (webView == null) create(activity);
            webView.loadUrl(url);
        });
    }

    public static void close() {
        Activity activity = unityActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> closeOnUiThread(activity));
    }

    public static void eval(String script) {
        Activity activity = unityActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Delivers the file-picker result back to the page's {@code <input type=file>}.
     * Called by {@link FilePickerActivity} once the system picker returns; {@code uris}
     * is null when the user cancelled. No-op if no callback is pending.
     */
    static void deliverFiles(Uri[] uris) {
        // The field is cleared before the callback runs, so a re-entrant or later call finds null
        // and does nothing.
        ValueCallback<Uri[]> callback = pendingFileCallback;
        pendingFileCallback = null;
        if (callback != null) callback.onReceiveValue(uris);
    }

    private static void create(Activity activity) {
        CookieManager cookies = CookieManager.getInstance();
        // Cookies are accepted globally here; the third-party setting is per WebView, so it has to
        // wait until the instance exists.
        cookies.setAcceptCookie(true);

        webView = new WebView(activity);
        // Be explicit rather than relying on version defaults: third-party
        // cookies are not accepted.
        cookies.setAcceptThirdPartyCookies(webView, false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Media playback on the page requires a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(true);

        // This name is what the page sees as window.ZendezoNative.
        webView.addJavascriptInterface(new Bridge(), "ZendezoNative");
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new Chrome(activity));
        // Physical back is wired two ways: this key listener handles key
        // presses, and the 33+ OnBackInvokedCallback below handles system back.
        webView.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            // Both DOWN and UP are consumed so back never reaches Unity, but navigation happens
            // once, on UP.
            if (event.getAction() == KeyEvent.ACTION_UP) goBackOrClose(activity);
            return true;
        });

        // FrameLayout root view holding the full-size WebView; the safe-area
        // insets are applied to root as padding (see applySafeArea).
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // Clickable so taps over the webview can't pass through to Unity
        // underneath while it's open.
        root.setClickable(true);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener(SupportWebView::applySafeArea);
        activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Asks for an inset pass now that root is attached, so applySafeArea sets its padding.
        root.requestApplyInsets();
        // Take input focus so the key listener + IME get events.
        webView.requestFocus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback callback = () -> {
                // While the keyboard is showing, the first system back only hides it; the next one
                // navigates or closes.
                WindowInsets insets = root == null ? null : root.getRootWindowInsets();
                if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
                    root.getWindowInsetsController().hide(WindowInsets.Type.ime());
                    return;
                }
                goBackOrClose(activity);
            };
            // PRIORITY_OVERLAY ranks this ahead of default-priority callbacks, so the open webview
            // gets back before Unity's own handlers.
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
            // Stored so closeOnUiThread can unregister it; set only on 33 and later.
            backCallback = callback;
        }
    }

    /**
     * Copies the system bar and display cutout insets (and the IME bottom inset)
     * onto the root view's padding, then reports the insets consumed so nothing
     * downstream double-applies them. Before API 30 only the display cutout's
     * safe insets are used.
     */
    private static WindowInsets applySafeArea(View view, WindowInsets insets) {
        int l, t, r, b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets i = insets.getInsets(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
            l = i.left; t = i.top; r = i.right;
            // The bottom padding is the larger of the bar inset and the keyboard inset. Example: a
            // 48px navigation bar with a 900px keyboard pads 900, shrinking the webview to sit
            // above the keyboard. The older branch does not account for the keyboard.
            b = Math.max(i.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
        } else {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                l = cutout.getSafeInsetLeft(); t = cutout.getSafeInsetTop();
                r = cutout.getSafeInsetRight(); b = cutout.getSafeInsetBottom();
            } else {
                l = t = r = b = 0;
            }
        }
        view.setPadding(l, t, r, b);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED
                : insets.consumeDisplayCutout().consumeSystemWindowInsets();
    }

    private static void goBackOrClose(Activity activity) {
        // Walks back through the page history first; back closes the overlay only when no history
        // entry is left.
        if (webView != null && webView.canGoBack()) webView.goBack(); else closeOnUiThread(activity);
    }

    private static void closeOnUiThread(Activity activity) {
        // Makes a repeated close a no-op, such as a close message followed by a back press.
        if (webView == null) return;
        // Release any in-flight file-picker callback so the page's <input> isn't left hanging.
        deliverFiles(null);
        // Unregistering hands system back to Unity's handlers again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            activity.getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback((OnBackInvokedCallback) backCallback);
        }
        backCallback = null;
        // Flush any cookies held in memory so they are persisted before the
        // webview is destroyed.
        CookieManager.getInstance().flush();
        ((ViewGroup) root.getParent()).removeView(root);
        // root is detached from the activity before being emptied and before the WebView is
        // destroyed. The statics are cleared after that, so the next open builds a fresh pair.
        root.removeAllViews();
        webView.destroy();
        webView = null;
        root = null;
        // Sent only after teardown, so Unity can call open again right away.
        sendToUnity("OnNativeClosed", "");
    }

    /**
     * Looked up by reflection, so this class needs no compile-time UnityPlayer reference. Any
     * failure is logged and returns null, which callers treat as nothing to do; open additionally
     * reports OnNativeError.
     */
    private static Activity unityActivity() {
        try {
            Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
            return (Activity) player.getField("currentActivity").get(null);
        } catch (Exception e) {
            Log.e(TAG, "UnityPlayer.currentActivity unavailable", e);
            return null;
        }
    }

    /**
     * UnitySendMessage takes the receiver object name, the method and one string. A null message
     * becomes an empty string, and failures are only logged.
     */
    private static void sendToUnity(String method, String message) {
        try {
            Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
            player.getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, UNITY_OBJECT, method, message == null ? "" : message);
        } catch (Exception e) {
            Log.e(TAG, "UnitySendMessage failed for " + method, e);
        }
    }

    // ---- Page → Unity bridge -------------------------------------------------

    /** JS-visible bridge: the page calls window.ZendezoNative.postMessage(string) directly. */
    private static final class Bridge {
        @JavascriptInterface
        public void postMessage(String message) {
            // Persist JS-set cookies to storage as messages arrive.
            CookieManager.getInstance().flush();
            // Forwarded before parsing, so Unity receives every message, a close request included,
            // ahead of the OnNativeClosed that follows it.
            sendToUnity("OnNativeMessage", message);
            String type = null;
            try {
                // The null fallback leaves type null when the key is missing. A JSON array or
                // plain text throws and is logged instead.
                type = new JSONObject(message).optString("type", null);
            } catch (Exception e) {
                // Not JSON — leave type null; Unity still gets OnNativeMessage.
                Log.w(TAG, "Bridge message is not a JSON object: " + message);
            }
            if ("close".equals(type)) {
                // JavascriptInterface calls arrive off the UI thread, so this goes through
                // close(), which posts teardown to the UI thread, rather than calling
                // closeOnUiThread.
                close();
            }
        }
    }

    // ---- WebViewClient -------------------------------------------------------

    private static final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            // Open same-host http(s) in-app; everything else (other hosts,
            // custom schemes) goes to the OS so other apps can handle it.
            boolean inApp = "http".equals(scheme) || "https".equals(scheme);
            // A same-host http or https link stays in the WebView (return false). Another host, a
            // mailto: link or any other scheme is sent out as ACTION_VIEW. Returning true stops
            // the WebView from loading it even when no app can handle it.
            if (!inApp || uri.getHost() == null || !uri.getHost().equals(openHost)) {
                try { view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (Exception e) { Log.w(TAG, "No app for " + uri); }
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Persist cookies written during the page load.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are reported; failing subresources such as images are
            // ignored. The message is the code, description and URL separated by spaces.
            if (request.isForMainFrame()) {
                sendToUnity("OnNativeError", error.getErrorCode() + " " + error.getDescription() + " " + request.getUrl());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                sendToUnity("OnNativeError", "HTTP " + response.getStatusCode() + " " + request.getUrl());
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // WebView's renderer crashed / was killed. Returning true prevents the default
            // crash propagation and lets us recover gracefully.
            sendToUnity("OnNativeError", "Render process gone");
            Activity activity = unityActivity();
            // WebViewClient callbacks run on the UI thread, so teardown happens directly here. The
            // dead WebView is destroyed and nulled, so a later open creates a new one.
            if (activity != null) closeOnUiThread(activity);
            return true;
        }
    }

    // ---- WebChromeClient -----------------------------------------------------

    private static final class Chrome extends WebChromeClient {
        private final Activity activity;

        Chrome(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            // Hand the request to a fresh FilePickerActivity, passing the page's
            // accept types and multiple flag. That Activity owns the system picker
            // and delivers the result. If a previous picker is still pending,
            // release it (null) before replacing.
            deliverFiles(null);
            // Returning true below tells the WebView that this code will answer filePathCallback.
            // The answer comes through deliverFiles, from the picker Activity or from close.
            pendingFileCallback = filePathCallback;
            Intent intent = new Intent(activity, FilePickerActivity.class)
                    .putExtra(FilePickerActivity.EXTRA_ACCEPT, params.getAcceptTypes())
                    .putExtra(FilePickerActivity.EXTRA_MULTIPLE,
                            params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            // Started without a result request; the outcome travels back through the static
            // callback rather than through onActivityResult on the Unity activity.
            activity.startActivity(intent);
            return true;
        }
    }
}
