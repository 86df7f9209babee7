package com.selvitro.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
 * fails there. This shadow hands out one controller that keeps the client it is given.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController REGLER = new ServiceWorkerController() {
        private ServiceWorkerClient kunde;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient kunde) {
            this.kunde = kunde;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return REGLER;
    }
}
