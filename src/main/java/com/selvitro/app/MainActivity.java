/*
 * Starts the Capacitor bridge activity, registering the walk plugin first so the bridge can load
 * it during creation.
 */
package com.selvitro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins m\u00fcssen vor super.onCreate registriert werden
        registerPlugin(SpaziergangPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
