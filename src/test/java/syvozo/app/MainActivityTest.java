/*
 * Robolectric tests that drive MainActivity through its Capacitor bridge and check how the Payback
 * plugin's capture mode changes WebView navigation. Each test gets a fresh activity from start().
 * startCapture() sends the same bridge message a web page would, and load() passes a URL to the
 * activity's WebViewClient. The tests then read the last loaded URL or evaluated script from the
 * WebView shadow.
 */
package syvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Bridge bridge;
    private WebView webView;

    @Before
    public void start() {
        // A device has a WebView package; Robolectric has none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity lifecycle, so the bridge, its plugins and the first page load
        // exist before any test starts.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        webView = bridge.getWebView();
    }

    private void startCapture() {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The reply to this call is matched by callbackId 7.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"Payback\",\"methodName\":\"startCapture\",\"options\":{}}");
        // Idling every looper and then the main one lets the plugin call run and its reply reach
        // the WebView as JavaScript.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean load(String url) {
        // A true result means the client cancelled the navigation; idling afterwards lets any
        // replacement load run.
        boolean cancelled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return cancelled;
    }

    @Test
    public void startLoadsPaybackAndTheAppUrl() {
        assertNotNull(bridge.getPlugin("Payback"));
        assertEquals(bridge.getAppUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startCaptureResolvesAndPaybackReturnLoadsTheAppUrlOnce() {
        startCapture();
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("\"callbackId\":\"7\"") && reply.contains("\"success\":true"));
        // The path and query are kept on localhost and the trailing slash is dropped:
        // "/payback/ok/?id=7" becomes "/payback/ok?id=7".
        assertTrue(load("https://panel.example/payback/ok/?id=7"));
        assertEquals("http://localhost/payback/ok?id=7", shadowOf(webView).getLastLoadedUrl());
        // The first redirect ended the capture, so the last loaded URL stays the same.
        load("https://panel.example/payback/again");
        assertEquals("http://localhost/payback/ok?id=7", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void paybackIsRedirectedOnlyWhileCaptureIsOn() {
        // Capture is not on yet, so this load must leave the WebView alone.
        load("https://panel.example/payback/ok");
        startCapture();
        load("https://panel.example/payback/");
        assertFalse(load("http://localhost/home"));
        load("https://panel.example/payback/ok");
        assertEquals(bridge.getAppUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherPagesLoadInTheWebViewAndKeepCapture() {
        startCapture();
        // Pages outside the payback path load normally, and the capture stays on for the next
        // payback URL.
        assertFalse(load("https://bank.example/3ds"));
        load("https://panel.example/payback/ok");
        assertEquals("http://localhost/payback/ok", shadowOf(webView).getLastLoadedUrl());
    }
}
