/*
 * Runs against the activity SeitenTest has started and checks three paths: the page the Capacitor
 * local server serves for the loaded address, screen-off and screen-on broadcasts reaching a
 * registered listener, and WachesWebView's masking of a hidden window. For the last path the
 * WebView's engine is wrapped in a proxy so the visibility values handed to it can be recorded.
 */
package com.selvitro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivityTest extends SeitenTest {
    @Test
    public void startLaedtSeiteMitPlugin() throws Exception {
        assertTrue(aktivitaet.getBridge().getPlugin("Spaziergang").getInstance() instanceof SpaziergangPlugin);
        assertTrue(aktivitaet.findViewById(R.id.webview) instanceof WachesWebView);
        assertNotNull(aktivitaet.getDrawable(R.drawable.ic_stat_selvitro));
        // Die WebView fordert die geladene Adresse an, der lokale Server liefert die Seite
        String adresse = shadowOf(webView).getLastLoadedUrl();
        // A minimal main-frame GET for the last loaded address plus a trailing slash, so the local
        // server answers with the root document without a real WebView fetching it.
        WebResourceRequest anfrage = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adresse + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The intercepted response's stream is read to the end and decoded as UTF-8, so the checks
        // below search the whole served text.
        String seite = new String(aktivitaet.getBridge().getLocalServer().shouldInterceptRequest(anfrage)
            .getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(seite.contains("<p>SelviTro</p>"));
        assertTrue(seite.contains("androidBridge"));
    }

    @Test
    public void bildschirmAnUndAusErreichtDieSeite() throws Exception {
        String hoerer = hoeren("bildschirm");
        aktivitaet.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JSONObject aus = zuletzt();
        // The off event carries the callback id hoeren returned, so it is addressed to that
        // listener rather than arriving as a method reply.
        assertEquals(hoerer, aus.getString("callbackId"));
        assertFalse(aus.getJSONObject("data").getBoolean("an"));
        aktivitaet.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(zuletzt().getJSONObject("data").getBoolean("an"));
    }

    @Test
    public void wachesWebViewLaeuftVerborgenNurWennWach() {
        // Die Web-Engine hinter der WebView h\u00f6rt, ob ihr Fenster sichtbar ist
        List<Integer> gemeldet = new ArrayList<>();
        Object motor = ReflectionHelpers.getField(webView, "mProvider");
        Object delegat = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
            (p, methode, werte) -> methode.getName().equals("onWindowVisibilityChanged") ? gemeldet.add((Integer) werte[0]) : null);
        // Only getViewDelegate is redirected and every other provider call goes to the saved
        // engine, so the WebView keeps working while the values it hands its view delegate land in
        // gemeldet.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebViewProvider.class},
            (p, methode, werte) -> methode.getName().equals("getViewDelegate") ? delegat : methode.invoke(motor, werte)));
        // With wach set, the first GONE reaches the engine as VISIBLE; after clearing it the
        // second GONE passes unchanged, giving [VISIBLE, GONE].
        WachesWebView.wach = true;
        webView.dispatchWindowVisibilityChanged(View.GONE);
        WachesWebView.wach = false;
        webView.dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(List.of(View.VISIBLE, View.GONE), gemeldet);
    }
}
