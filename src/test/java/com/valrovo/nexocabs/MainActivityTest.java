/*
 * Launches the app as the launcher does and checks that Capacitor's bridge loaded its local URL,
 * registered both plugins and serves the index page from its local server.
 */
package com.valrovo.nexocabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithBothPluginsAndServesIndexPage() throws Exception {
        Bridge bridge = AppStart.launch().getBridge();

        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("TalbeNo"));
        assertNotNull(bridge.getPlugin("SmsAutoFill"));
        // A plain GET for the root path in the main frame, enough for the local server to choose
        // the index page.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The local server answers the intercepted request, and its data stream holds the page's
        // HTML.
        String html = new String(bridge.getLocalServer().shouldInterceptRequest(page).getData().readAllBytes());
        assertTrue(html.contains("<h1>NexoCabs</h1>"));
    }
}
