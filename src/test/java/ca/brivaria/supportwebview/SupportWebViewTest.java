/*
 * Tests the WebView overlay that SupportWebView lays over the Unity activity's content. open
 * builds the overlay or reuses it, eval runs script in it, and close tears it down. The page, its
 * links, load errors, back presses and window insets are driven through the clients and listeners
 * the code installed. What Unity is told is read back through UnityLog, so each test checks both
 * the view tree and the exact, ordered list of messages Unity received. A fresh
 * ZendezoPlayerActivity is launched before each test, and the overlay is closed after it.
 */
package ca.brivaria.supportwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import ca.brivaria.unityplayeractivity.ZendezoPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SupportWebViewTest {
    /**
     * Unity gets this message when the overlay closes; its text part is empty, so the whole
     * message equals this string.
     */
    private static final String CLOSED = "SupportWebView.OnNativeClosed: ";

    private ZendezoPlayerActivity activity;

    @Before
    public void launch() {
        // Launching sets UnityPlayer.currentActivity, the activity that open attaches the overlay
        // to.
        activity = Robolectric.buildActivity(ZendezoPlayerActivity.class).setup().get();
    }

    @After
    public void closeOverlay() {
        SupportWebView.close();
    }

    /** The overlay's root, added over Unity's view, or null while none is shown. */
    private FrameLayout overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 is Unity's game view, so the overlay, when shown, is child 1.
        return content.getChildCount() > 1 ? (FrameLayout) content.getChildAt(1) : null;
    }

    private WebView open(String url) {
        SupportWebView.open(url);
        return (WebView) overlay().getChildAt(0);
    }

    /** Calls the page-side bridge as the WebView does, by its JavascriptInterface method. */
    private static void postMessage(WebView webView, String message) throws Exception {
        // The page reaches this object as window.ZendezoNative, so calling postMessage on it here
        // is the same call a page script makes.
        Object bridge = shadowOf(webView).getJavascriptInterface("ZendezoNative");
        Method method = bridge.getClass().getMethod("postMessage", String.class);
        method.setAccessible(true);
        method.invoke(bridge, message);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The tests vary only the URL and the main-frame flag; the rest are fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** True when the link stays in the WebView; a link sent out must start ACTION_VIEW for it. */
    private boolean staysInApp(WebView webView, String url) {
        ShadowActivity shadow = shadowOf(activity);
        // Clears earlier starts, so an intent left by a previous link cannot be mistaken for this
        // one.
        shadow.clearNextStartedActivities();
        // False means the WebView loads the link itself and nothing may be started; true means the
        // code handed it to another app.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true))) {
            assertNull(shadow.getNextStartedActivity());
            return true;
        }
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        return false;
    }

    /**
     * Sends a back key to the key listener the code set on its WebView, as View's own dispatch
     * does; the host's WebView hands keys to its engine instead, so the listener is read from View.
     */
    private static boolean back(WebView webView, int action) throws Exception {
        // mListenerInfo and its mOnKeyListener are private fields of android.view.View, read by
        // reflection to reach the listener set with setOnKeyListener.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Field keys = info.getType().getDeclaredField("mOnKeyListener");
        keys.setAccessible(true);
        return ((View.OnKeyListener) keys.get(info.get(webView)))
                .onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void openBuildsTheOverlayAndLoadsTheUrl() {
        WebView webView = open("https://play.example.com/start");

        FrameLayout root = overlay();
        // A clickable root consumes touches, so taps on the overlay do not fall through to Unity's
        // view beneath.
        assertTrue(root.isClickable());
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals("https://play.example.com/start", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("ZendezoNative"));
        assertNotNull(shadowOf(webView).getWebChromeClient());
        // Opening alone sends Unity nothing.
        assertEquals(Collections.emptyList(), UnityLog.received());
    }

    @Test
    public void openWithoutUnityActivityReportsAndSecondOpenReusesTheWebView() {
        WebView first = open("https://play.example.com/start");
        WebView second = open("https://shop.example.org/cart");
        // The second open keeps the same WebView and only loads the new URL.
        assertSame(first, second);
        assertEquals("https://shop.example.org/cart", shadowOf(second).getLastLoadedUrl());
        // The host that stays in the app follows the latest opened URL: the shop host now stays
        // and the first host goes out.
        assertTrue(staysInApp(second, "https://shop.example.org/items"));
        assertFalse(staysInApp(second, "https://play.example.com/start"));
        SupportWebView.close();

        // The first expected message comes from the close just above; with no current activity,
        // open only reports the error and shows nothing.
        UnityPlayer.currentActivity = null;
        SupportWebView.open("https://play.example.com/start");
        assertNull(overlay());
        assertEquals(Arrays.asList(CLOSED, "SupportWebView.OnNativeError: No Unity activity"), UnityLog.received());
    }

    @Test
    public void evalRunsScriptOnlyWhileOpen() {
        WebView webView = open("https://play.example.com/start");
        SupportWebView.eval("document.title");
        // eval hands the script to the WebView unchanged.
        assertEquals("document.title", shadowOf(webView).getLastEvaluatedJavascript());

        SupportWebView.close();
        // After close the script is dropped, so the last evaluated script is still the first one.
        SupportWebView.eval("window.later()");
        assertEquals("document.title", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void closeTearsDownOnceAndTheNextOpenBuildsAfresh() {
        WebView webView = open("https://play.example.com/start");

        SupportWebView.close();
        // A second close does nothing, so Unity gets one CLOSED message in all.
        SupportWebView.close();
        assertNull(overlay());
        // Close destroys the WebView, so the next open must build a new one, as the last line
        // checks.
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(Collections.singletonList(CLOSED), UnityLog.received());

        assertNotSame(webView, open("https://play.example.com/start"));
    }

    @Test
    public void pageMessagesReachUnityAndCloseRequestCloses() throws Exception {
        WebView webView = open("https://play.example.com/start");

        // Every message is forwarded verbatim, the close request included, and the overlay closes
        // only after forwarding it, so CLOSED comes last.
        postMessage(webView, "{\"type\":\"score\",\"value\":12}");
        postMessage(webView, "{\"type\":\"close\"}");

        assertNull(overlay());
        assertEquals(Arrays.asList(
                "SupportWebView.OnNativeMessage: {\"type\":\"score\",\"value\":12}",
                "SupportWebView.OnNativeMessage: {\"type\":\"close\"}",
                CLOSED), UnityLog.received());
    }

    @Test
    public void messageThatIsNotAJsonObjectIsForwardedAndDoesNotClose() throws Exception {
        WebView webView = open("https://play.example.com/start");

        // Plain text that is not a JSON object is forwarded but never read as a close request.
        postMessage(webView, "close");

        assertNotNull(overlay());
        assertEquals(Collections.singletonList("SupportWebView.OnNativeMessage: close"), UnityLog.received());
    }

    @Test
    public void linksOnTheOpenedHostStayAndOthersGoOut() {
        WebView webView = open("https://play.example.com/start");

        // The same host stays whatever the scheme; a subdomain, another host or a non-web scheme
        // goes out through ACTION_VIEW.
        assertTrue(staysInApp(webView, "https://play.example.com/level/2"));
        assertTrue(staysInApp(webView, "http://play.example.com/help"));
        assertFalse(staysInApp(webView, "https://news.example.net/"));
        assertFalse(staysInApp(webView, "https://cdn.play.example.com/a.js"));
        assertFalse(staysInApp(webView, "mailto:help@example.com"));

        // Now no app resolves the market link, so starting it throws; the call is still expected
        // to return true without throwing, so the WebView does not load it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, request("market://details?id=x", true)));
    }

    @Test
    public void mainFrameLoadErrorsReachUnity() {
        WebView webView = open("https://play.example.com/start");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            // ERROR_HOST_LOOKUP is -2, the code that leads the first expected message.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        client.onReceivedError(webView, request("https://play.example.com/start", true), error);
        client.onReceivedHttpError(webView, request("https://play.example.com/missing", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));

        // Load errors read code, description and URL; HTTP errors read HTTP, status and URL.
        assertEquals(Arrays.asList(
                "SupportWebView.OnNativeError: -2 net::ERR_NAME_NOT_RESOLVED https://play.example.com/start",
                "SupportWebView.OnNativeError: HTTP 404 https://play.example.com/missing"), UnityLog.received());
    }

    @Test
    public void subresourceErrorsAreIgnoredAndAGoneRendererCloses() {
        WebView webView = open("https://play.example.com/start");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A failed subresource, not the main frame, sends Unity nothing.
        client.onReceivedHttpError(webView, request("https://play.example.com/logo.png", false),
                new WebResourceResponse("image/png", null, 500, "Server Error", null, null));
        assertEquals(Collections.emptyList(), UnityLog.received());

        // Returning true tells the WebView that the app handled the dead renderer, which would
        // otherwise end the app's process; the overlay reports the error, then closes.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertNull(overlay());
        assertEquals(Arrays.asList("SupportWebView.OnNativeError: Render process gone", CLOSED), UnityLog.received());
    }

    @Test
    public void backKeyGoesBackThroughHistoryThenCloses() throws Exception {
        WebView webView = open("https://play.example.com/start");
        shadowOf(webView).setCanGoBack(true);

        // Key down is consumed but does nothing; the history step happens on key up.
        assertTrue(back(webView, KeyEvent.ACTION_DOWN));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertTrue(back(webView, KeyEvent.ACTION_UP));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNotNull(overlay());

        // With no history left, back closes the overlay instead.
        shadowOf(webView).setCanGoBack(false);
        back(webView, KeyEvent.ACTION_DOWN);
        back(webView, KeyEvent.ACTION_UP);
        assertNull(overlay());
        assertEquals(Collections.singletonList(CLOSED), UnityLog.received());
    }

    @Test
    public void systemBackClosesAndUnregistersItsCallback() {
        // Robolectric routes back presses through OnBackInvokedDispatcher only when this is
        // enabled.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        open("https://play.example.com/start");
        WindowOnBackInvokedDispatcher dispatcher =
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // While the overlay is open, its callback is the top one on the window's dispatcher.
        OnBackInvokedCallback callback = dispatcher.getTopCallback();

        callback.onBackInvoked();

        assertNull(overlay());
        assertEquals(Collections.singletonList(CLOSED), UnityLog.received());
        // After close the callback is no longer on top, so a later back press reaches whatever was
        // registered before it.
        assertNotSame(callback, dispatcher.getTopCallback());
    }

    @Test
    public void safeAreaPadsForBarsCutoutAndTheLargerBottomInset() {
        open("https://play.example.com/start");
        FrameLayout root = overlay();
        // Status bar 60 on top, navigation bar 48 at the bottom, display cutout 30 on the left.
        WindowInsets.Builder insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0));

        // The insets are consumed, so the WebView inside does not apply them again; the root pads
        // left 30 from the cutout and top 60 from the status bar.
        assertTrue(root.dispatchApplyWindowInsets(insets.build()).isConsumed());
        assertEquals(Arrays.asList(30, 60, 0, 48), padding(root));

        // With a 900-pixel keyboard, the bottom takes the larger of that and the 48 navigation
        // inset, so 900.
        insets.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900));
        root.dispatchApplyWindowInsets(insets.build());
        assertEquals(Arrays.asList(30, 60, 0, 900), padding(root));
    }

    private static List<Integer> padding(FrameLayout root) {
        // Padding in left, top, right, bottom order, to match the expected lists.
        return Arrays.asList(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom());
    }
}
