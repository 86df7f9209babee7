/*
 * Connects the web page with the walk service. Plugin methods start and stop the service, switch
 * the keep-screen-on flag, forward media content and report device info, while static methods let
 * the service push events back. Those static methods reach the page through aktiv, which is set in
 * load and cleared in handleOnDestroy, and they drop their event when no plugin is loaded. load
 * also keeps the WebView renderer at important priority and forwards screen-on and screen-off
 * broadcasts.
 */
package com.selvitro.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Spaziergang")
public class SpaziergangPlugin extends Plugin {
    private BroadcastReceiver bildschirm;

    @Override
    public void load() {
        // Set first, so service events can reach the page as soon as the plugin is loaded.
        aktiv = this;
        // Renderer auch im Hintergrund mit hoher Priorit\u00e4t halten
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The false argument keeps this priority even while the WebView is not visible.
            getBridge().getWebView().setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Bildschirm an/aus an die Seite melden
        bildschirm = new BroadcastReceiver() {
            @Override
            public void onReceive(Context k, Intent absicht) {
                JSObject daten = new JSObject();
                // Only ON and OFF are registered, so any action other than ACTION_SCREEN_ON means
                // the screen went off.
                daten.put("an", Intent.ACTION_SCREEN_ON.equals(absicht.getAction()));
                notifyListeners("bildschirm", daten);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Not exported, so only system broadcasts reach it; it is unregistered in handleOnDestroy.
        ContextCompat.registerReceiver(getContext(), bildschirm, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    private static SpaziergangPlugin aktiv;

    @Override
    protected void handleOnDestroy() {
        // An exception from unregistering is ignored, so aktiv is still cleared.
        try { getContext().unregisterReceiver(bildschirm); } catch (Exception ignoriert) {}
        if (aktiv == this) aktiv = null;
    }

    /**
     * Service errors go to the page as "fehler" events, while hinweis below sends "info"; both are
     * dropped while no plugin is loaded.
     */
    static void melden(String text) {
        if (aktiv == null) return;
        JSObject daten = new JSObject();
        daten.put("text", text);
        aktiv.notifyListeners("fehler", daten);
    }

    static void hinweis(String text) {
        if (aktiv == null) return;
        JSObject daten = new JSObject();
        daten.put("text", text);
        aktiv.notifyListeners("info", daten);
    }

    // Tastendruck nur an die Seite melden; was geschieht, entscheidet sie.
    static void taste(String welche) {
        if (aktiv == null) return;
        JSObject daten = new JSObject();
        daten.put("taste", welche);
        aktiv.notifyListeners("taste", daten);
    }

    // Stopp aus der Benachrichtigung an die Seite melden
    static void vonBenachrichtigungGestoppt() {
        // The flag is cleared even when no plugin is loaded to receive the event.
        WachesWebView.wach = false;
        if (aktiv != null) aktiv.notifyListeners("stopp", new JSObject());
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Ab Android 13 muss die Benachrichtigung erlaubt werden
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The permission request does not block; the service is started right after it,
            // without waiting for the answer.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 71);
        }
        try {
            // A service started this way must call startForeground soon after, which the service
            // does in onStartCommand.
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), SpaziergangDienst.class));
            call.resolve();
        } catch (Exception e) {
            call.reject("Vordergrunddienst: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopp(PluginCall call) {
        WachesWebView.wach = false;
        // Stopping a service that is not running does nothing; a running one releases its media
        // parts and wake lock in onDestroy.
        getContext().stopService(new Intent(getContext(), SpaziergangDienst.class));
        call.resolve();
    }

    // Schaltet FLAG_KEEP_SCREEN_ON auf dem Fenster an oder aus
    @PluginMethod
    public void bildschirmAn(PluginCall call) {
        // A missing or null value counts as off.
        boolean an = Boolean.TRUE.equals(call.getBoolean("an", false));
        // Window flags are changed on the UI thread, and the call resolves only after the change
        // is made.
        getActivity().runOnUiThread(() -> {
            if (an) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    // Meldet dem Dienst Inhalt und Spielen-Zustand f\u00fcr die Medien-Benachrichtigung
    @PluginMethod
    public void medien(PluginCall call) {
        boolean an = Boolean.TRUE.equals(call.getBoolean("an", false));
        // A missing spielt counts as playing; a missing titel or text keeps the service's previous
        // value.
        boolean spielt = Boolean.TRUE.equals(call.getBoolean("spielt", true));
        SpaziergangDienst.medienSetzen(an, call.getString("titel"), call.getString("text"), spielt);
        call.resolve();
    }

    @PluginMethod
    public void info(PluginCall call) {
        // Reports the keep-awake flag, the SDK level, and the manufacturer plus model.
        JSObject r = new JSObject();
        r.put("wach", WachesWebView.wach);
        r.put("android", Build.VERSION.SDK_INT);
        r.put("geraet", Build.MANUFACTURER + " " + Build.MODEL);
        call.resolve(r);
    }

}
