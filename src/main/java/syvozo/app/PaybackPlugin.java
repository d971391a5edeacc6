package syvozo.app;

import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Registered in-code via registerPlugin(...) before BridgeActivity init
@CapacitorPlugin(name = "Payback")
public class PaybackPlugin extends Plugin {

    /**
     * Set by startCapture; cleared on reaching the payback path or the app's own host. While
     * false, every load gets default handling.
     */
    private boolean capture = false;

    @PluginMethod
    public void startCapture(PluginCall call) {
        capture = true;
        call.resolve();
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        if (!capture || uri == null) return null;

        final String host = uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Drops one trailing slash except on the root: "/payback/ok/" becomes "/payback/ok", but a
        // bare "/payback/" becomes "/payback" and stops matching below.
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);

        // Case 1: Payback back to our panel host
        if ("panel.example".equals(host) && path.startsWith("/payback/")) {
            capture = false;

            // Build target URL = appUrl + path + query
            String base = getBridge().getAppUrl();
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

            final String query = uri.getEncodedQuery();
            final String target = base + path + (query == null || query.isEmpty() ? "" : ("?" + query));

            // Navigate the WebView to the app-local URL
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(target));
            // True cancels the original load; post runs the replacement on the WebView's UI
            // thread.
            return true;
        }

        // Case 2: navigation back to the app's own host stops capture and uses default handling.
        Uri appUri = Uri.parse(getBridge().getAppUrl());
        if (host != null && host.equals(appUri.getHost())) {
            capture = false;
            return null; // same-host, let default handle
        }

        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // Let the WebView load external HTTP(S) pages itself
            return false;
        }

        return null;
    }
}
