/*
 * Prepares every test in the package: before each one it registers a WebView package so Capacitor
 * accepts the device, builds MainActivity through its lifecycle and keeps the bridge's WebView.
 * After each test it resets the static state of WachesWebView, SpaziergangDienst and
 * SpaziergangPlugin so tests stay independent. Calls go out as JSON messages with an increasing
 * callback id, and replies are read from the last JavaScript the bridge evaluated.
 */
package com.selvitro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity as Android does and plays the page's part: it calls the plugin through the
 * bridge's "androidBridge" interface and reads what the bridge sends back into the web view.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SeitenTest {
    ActivityController<MainActivity> steuerung;
    MainActivity aktivitaet;
    WebView webView;
    ServiceController<SpaziergangDienst> dienst;
    /**
     * Last callback id used; each message pre-increments it, so the first gets 1 and hoeren can
     * return the id it has just sent.
     */
    private int nummer;

    @Before
    public void starten() {
        // Das Ger\u00e4t hat eine WebView, die Capacitor gen\u00fcgt
        PackageInfo webViewPaket = new PackageInfo();
        webViewPaket.packageName = "com.android.webview";
        webViewPaket.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPaket);
        // setup() takes the activity through creation to resume and makes it visible, so the
        // bridge and its WebView exist when starten returns.
        steuerung = Robolectric.buildActivity(MainActivity.class).setup();
        aktivitaet = steuerung.get();
        webView = aktivitaet.getBridge().getWebView();
    }

    @After
    public void aufraeumen() {
        // Statische Felder \u00fcberleben den Test
        WachesWebView.wach = false;
        SpaziergangDienst.medien = false;
        SpaziergangDienst.spielt = true;
        SpaziergangDienst.titel = "SelviTro";
        SpaziergangDienst.text = "";
        // Resetting these references to null keeps one test's service or plugin from reaching the
        // next.
        ReflectionHelpers.setStaticField(SpaziergangDienst.class, "laufend", null);
        ReflectionHelpers.setStaticField(SpaziergangPlugin.class, "aktiv", null);
    }

    /** Does the host's part for a started service: runs SpaziergangDienst with the intent the app started. */
    SpaziergangDienst dienstStarten() {
        // getNextStartedService removes the intent from Robolectric's queue, so each start the app
        // asked for is run once.
        Intent absicht = shadowOf(aktivitaet.getApplication()).getNextStartedService();
        // The controller is kept in dienst so tests can deliver later intents, with higher start
        // ids, to this same service instance.
        dienst = Robolectric.buildService(SpaziergangDienst.class, absicht).create().startCommand(0, 1);
        return dienst.get();
    }

    /** Calls a plugin method as the page's JavaScript does and returns the bridge's answer. */
    JSONObject rufen(String methode, String optionen) throws Exception {
        senden(methode, optionen);
        return zuletzt();
    }

    /** The page starts listening for an event, as addListener in JavaScript does; events come back under the returned callback id. */
    String hoeren(String ereignis) throws Exception {
        senden("addListener", "{\"eventName\":\"" + ereignis + "\"}");
        return String.valueOf(nummer);
    }

    private void senden(String methode, String optionen) throws Exception {
        MessageHandler bote = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is spliced in raw, so callers must pass JSON object text; the callback id ties
        // the bridge's reply to this call.
        bote.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++nummer + "\",\"pluginId\":\"Spaziergang\","
            + "\"methodName\":\"" + methode + "\",\"options\":" + optionen + "}");
        // postMessage hands the call to the bridge's task thread; a countdown queued behind it
        // through execute opens only after that call has run, and the wait gives up after five
        // seconds.
        CountDownLatch fertig = new CountDownLatch(1);
        aktivitaet.getBridge().execute(fertig::countDown);
        fertig.await(5, TimeUnit.SECONDS);
    }

    /** The last message that reached the page, after the main thread has run what was posted. */
    JSONObject zuletzt() throws Exception {
        // Runs whatever is queued on the main looper, so replies posted there have reached the
        // WebView before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String skript = shadowOf(webView).getLastEvaluatedJavascript();
        // The JSON is cut out between the first '(' and the last ')', so a script of the form
        // f({...}) yields {...}; with nothing evaluated yet skript is null and this throws.
        return new JSONObject(skript.substring(skript.indexOf('(') + 1, skript.lastIndexOf(')')));
    }
}
