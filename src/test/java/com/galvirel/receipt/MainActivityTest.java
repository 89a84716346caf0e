package com.galvirel.receipt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in the test JVM's own network namespace, where 10.91.0.1/24 is this machine's alone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * The activity's content view, cast to WebView. Tests read its JavaScript interface, client,
     * history and evaluated scripts through its shadow.
     */
    private WebView web;

    @Before
    public void open() {
        // setup() runs the activity through its start-up callbacks, so the content view exists
        // before it is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) shadowOf(activity).getContentView();
    }

    /**
     * Every method called on this proxy returns the parsed Uri, so only getUrl() returns a value
     * of its declared type.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** Calls the bridge as the page does and returns what it then asked the page to run. */
    private String bridge(String name, Object... args) throws Exception {
        // Every public method with a matching name is invoked with the same arguments, so
        // overloads of one name would all run.
        Object printer = shadowOf(web).getJavascriptInterface("ReceiptPrinter");
        for (Method method : printer.getClass().getMethods())
            if (method.getName().equals(name)) { method.setAccessible(true); method.invoke(printer, args); }
        // Polls at most 300 times, 100 ms apart (about 30 s), idling the main looper each pass so
        // that script evaluation posted from a background thread gets to run. Returns null if
        // nothing arrives in time.
        for (int i = 0; i < 300 && shadowOf(web).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private String print(byte[] bytes, String address) throws Exception {
        // The page hands bytes over as Base64 text, so the test encodes them the same way before
        // calling the bridge.
        return bridge("print", Base64.encodeToString(bytes, Base64.DEFAULT), address);
    }

    private static String printed(boolean ok, String words) {
        // Builds the exact callback script with the text unescaped, e.g. printed(true, "x") gives
        // window.receiptPrinted && receiptPrinted(true, "x").
        return "window.receiptPrinted && receiptPrinted(" + ok + ", \"" + words + "\")";
    }

    @Test
    public void opensThePageWithTheBridge() {
        assertEquals("https://receipt.local/receipt-app/", shadowOf(web).getLastLoadedUrl());
        var settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertNotNull(shadowOf(web).getJavascriptInterface("ReceiptPrinter"));
    }

    @Test
    public void servesOnlyBundledAssets() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request("https://receipt.local/receipt-app/"));
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/receipt-app/index.html")), page.getData().readAllBytes());
        WebResourceResponse script = client.shouldInterceptRequest(web, request("https://receipt.local/_next/receipt.js"));
        assertEquals("text/javascript", script.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/next/receipt.js")), script.getData().readAllBytes());
        // An unknown path on the app's own host and the app path on another host both get a 404
        // with an empty body.
        for (String url : new String[] {"https://receipt.local/missing.js", "https://example.com/receipt-app/"}) {
            WebResourceResponse none = client.shouldInterceptRequest(web, request(url));
            assertEquals(404, none.getStatusCode());
            assertEquals(0, none.getData().readAllBytes().length);
        }
    }

    @Test
    public void keepsOwnLinksAndHandsHttpsOn() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://receipt.local/receipt-app/other")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/help")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
        // Plain http is also consumed (true), but no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.com/help")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        // The shadow WebView keeps no history of its own: record the two pages as a WebView would.
        shadowOf(web).pushEntryToHistory("https://receipt.local/receipt-app/");
        shadowOf(web).pushEntryToHistory("https://receipt.local/receipt-app/other");
        // The first back press steps to the earlier entry and keeps the activity open. The second
        // press finds no history left and finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("https://receipt.local/receipt-app/", web.getOriginalUrl());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void findsWhoAnswersOn9100() throws Exception {
        try (var printer = new ServerSocket(9100, 50, InetAddress.getByName("10.91.0.1"))) {
            assertEquals("window.receiptFound && receiptFound(\"10.91.0.1\")", bridge("find"));
        }
        // The listener is closed by now, so the scan reports an empty address.
        open();
        assertEquals("window.receiptFound && receiptFound(\"\")", bridge("find"));
    }

    @Test
    public void printsTheBytes() throws Exception {
        try (var printer = new ServerSocket(9100, 50, InetAddress.getByName("10.91.0.1"))) {
            var received = CompletableFuture.supplyAsync(() -> {
                try (var job = printer.accept()) { return job.getInputStream().readAllBytes(); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
            byte[] bytes = {0x1b, 0x40, 10, 0x1d, 0x56, 66, 0};
            assertEquals(printed(true, "Printed. Go get it before somebody reads it."), print(bytes, "10.91.0.1"));
            // readAllBytes reads to end of stream, so received.get() completes only after the app
            // closes its socket. Equality shows that every byte arrived unchanged.
            assertArrayEquals(bytes, received.get());
        }
    }

    @Test
    public void reportsWhyAPrintFailed() throws Exception {
        try (var loopback = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(printed(false, "That isn't an address on your Wi-Fi."), print(new byte[] {1}, "127.0.0.1"));
            // With a 200 ms accept timeout, the expected timeout proves the rejected address was
            // never even connected to.
            loopback.setSoTimeout(200);
            try { loopback.accept(); throw new AssertionError("connected to 127.0.0.1"); } catch (SocketTimeoutException expected) {}
        }
        open();
        // "A" is not a complete Base64 string, so decoding fails before any connect.
        assertEquals(printed(false, "That receipt came through garbled, so nothing was sent."), bridge("print", "A", "10.91.0.1"));
        open();
        assertEquals(printed(false, "Nobody answered at 10.91.0.1. Is the printer on, and on this Wi-Fi?"), print(new byte[] {1}, "10.91.0.1"));
        try (var printer = new ServerSocket(9100, 50, InetAddress.getByName("10.91.0.1"))) {
            // setSoLinger(true, 0) before close makes the close send a reset instead of a normal
            // end of stream. The test expects the halfway message for that case.
            new Thread(() -> {
                // Reset once the job has begun, so that the connect itself has surely gone through.
                try { var job = printer.accept(); job.getInputStream().read(); job.setSoLinger(true, 0); job.close(); } catch (Exception ignored) {}
            }).start();
            // A fresh activity clears the earlier script, so bridge() waits for this print's own
            // result.
            open();
            assertEquals(printed(false, "The printer stopped listening halfway. Paper? Power? Feelings?"), print(new byte[] {1}, "10.91.0.1"));
        }
    }
}
