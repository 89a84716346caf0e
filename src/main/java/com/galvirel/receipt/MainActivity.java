/*
 * Shows a bundled web page in a WebView and gives it a bridge, ReceiptPrinter, for finding and
 * feeding network receipt printers on port 9100. Requests for receipt.local are answered from
 * assets under "www" and never reach the network. The page calls find to probe each host on every
 * local IPv4 /24, or print to send Base64 image bytes to one site-local address. Both run on fresh
 * threads and report back by calling the page's window.receiptFound or window.receiptPrinted
 * through tell on the UI thread.
 */
package com.galvirel.receipt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String HOST = "receipt.local";
    private static final int PORT = 9100;
    private WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Remote inspection of the page is switched on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);
        web = new WebView(this);
        var settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        web.addJavascriptInterface(new Printer(), "ReceiptPrinter");
        web.setWebViewClient(new Packed());
        setContentView(web);
        web.loadUrl("https://" + HOST + "/receipt-app/");
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    private class Packed extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            var url = request.getUrl();
            if (HOST.equals(url.getHost()) && url.getPath() != null) {
                var asked = url.getPath();
                // Directory paths map to their index, so "/receipt-app/" opens the asset
                // "www/receipt-app/index.html".
                if (asked.endsWith("/")) asked += "index.html";
                // the bundled assets keep the "_next" folder as "next"
                asked = asked.replaceFirst("^/_next/", "/next/");
                try {
                    // A missing asset throws IOException, which falls through to the 404 below.
                    return new WebResourceResponse(type(asked), null, getAssets().open("www" + asked));
                } catch (IOException ignored) {}
            }
            // Every request not served from assets, including any to other hosts, gets an empty
            // 404, so the page loads nothing from the network.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            var url = request.getUrl();
            // Returning false lets the WebView load it, and that load then goes through
            // shouldInterceptRequest.
            if (HOST.equals(url.getHost())) return false;
            if ("https".equals(url.getScheme())) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (ActivityNotFoundException ignored) {}
            }
            // Other links never open in the WebView; https ones go to another app if one exists,
            // and the rest are dropped.
            return true;
        }

        /**
         * Only the extension decides; anything unlisted, such as ".png", is sent as
         * "application/octet-stream".
         */
        private String type(String path) {
            if (path.endsWith(".html")) return "text/html";
            if (path.endsWith(".js")) return "text/javascript";
            if (path.endsWith(".css")) return "text/css";
            if (path.endsWith(".woff2")) return "font/woff2";
            if (path.endsWith(".svg")) return "image/svg+xml";
            return "application/octet-stream";
        }
    }

    private class Printer {
        @JavascriptInterface
        public void print(String image, String address) {
            // Socket work can't run on the UI thread, so this returns at once and the outcome
            // arrives later through printed.
            new Thread(() -> send(image, address)).start();
        }

        @JavascriptInterface
        public void find() {
            new Thread(() -> tell("window.receiptFound && receiptFound(" + JSONObject.quote(String.join(",", scan())) + ")")).start();
        }
    }

    private void tell(String code) {
        // evaluateJavascript must be called on the UI thread, while callers here run on worker
        // threads.
        runOnUiThread(() -> web.evaluateJavascript(code, null));
    }

    private void printed(boolean clean, String words) {
        // The "window.receiptPrinted &&" guard skips the call when the page hasn't defined the
        // callback.
        tell("window.receiptPrinted && receiptPrinted(" + clean + ", " + JSONObject.quote(words) + ")");
    }

    private void send(String image, String address) {
        var timer = Executors.newSingleThreadScheduledExecutor();
        // Set only after connect succeeds, so an IOException is reported as a dropped job rather
        // than no answer.
        boolean talked = false;
        try (var socket = new Socket()) {
            byte[] bytes;
            try { bytes = Base64.decode(image, Base64.DEFAULT); } catch (IllegalArgumentException broken) { printed(false, "That receipt came through garbled, so nothing was sent."); return; }
            var place = InetAddress.getByName(address);
            // Only 10/8, 172.16/12 and 192.168/16 addresses pass; anything else is reported as not
            // on the Wi-Fi.
            if (!place.isSiteLocalAddress()) throw new IllegalArgumentException();
            socket.connect(new InetSocketAddress(place, PORT), 4000);
            talked = true;
            // give up on a printer that never finishes the job
            timer.schedule(() -> { try { socket.close(); } catch (IOException ignored) {} }, 20, TimeUnit.SECONDS);
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
            // Half-closing marks the end of the job; the printer may then close its side, ending
            // the read loop with -1.
            socket.shutdownOutput();
            socket.setSoTimeout(1500);
            // Draining stops on end of stream or 1.5 seconds of silence, and both count as
            // printed.
            try { while (socket.getInputStream().read() >= 0) {} } catch (SocketTimeoutException ignored) {}
            printed(true, "Printed. Go get it before somebody reads it.");
        } catch (IllegalArgumentException bad) {
            printed(false, "That isn't an address on your Wi-Fi.");
        } catch (IOException trouble) {
            printed(false, talked
                ? "The printer stopped listening halfway. Paper? Power? Feelings?"
                : "Nobody answered at " + address + ". Is the printer on, and on this Wi-Fi?");
        } finally {
            timer.shutdownNow();
        }
    }

    private Set<String> scan() {
        var found = new ConcurrentSkipListSet<String>();
        // Each prefix gives 254 probes of up to 700 ms, so with 64 threads one /24 takes about
        // four rounds, roughly 2.8 seconds.
        var watchers = Executors.newFixedThreadPool(64);
        for (var prefix : networks())
            for (int host = 1; host < 255; host++) {
                var address = prefix + host;
                watchers.execute(() -> {
                    try (var socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, PORT), 700);
                        found.add(address);
                    } catch (IOException ignored) {}
                });
            }
        watchers.shutdown();
        // The wait is capped at 15 seconds; shutdownNow then drops any probes still queued.
        try { watchers.awaitTermination(15, TimeUnit.SECONDS); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
        watchers.shutdownNow();
        return found;
    }

    private Set<String> networks() {
        var prefixes = new TreeSet<String>();
        try {
            for (var card : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (var self : Collections.list(card.getInetAddresses())) {
                    var text = self.getHostAddress();
                    if (self instanceof Inet4Address && self.isSiteLocalAddress() && text != null)
                        prefixes.add(text.substring(0, text.lastIndexOf('.') + 1));
                }
        } catch (IOException ignored) {}
        // A failure while listing interfaces returns whatever was gathered so far, possibly
        // nothing, and then scan probes no hosts.
        return prefixes;
    }
}
