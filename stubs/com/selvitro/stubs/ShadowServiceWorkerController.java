/*
 * Serves one fixed controller whose settings are null and whose client is ignored, unlike
 * Android's real one.
 */
package com.selvitro.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
 * fails there. This shadow hands out one controller; with no web engine, no service worker
 * request ever reaches its client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController REGLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient kunde) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return REGLER;
    }
}
