/*
 * Substitutes VISIBLE for whatever window visibility Android reports whenever the shared static
 * flag wach is set, so the web engine is never told its window was hidden; with the flag clear the
 * real value passes straight through.
 */
package com.selvitro.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.getcapacitor.CapacitorWebView;

/**
 * The app's web view. While wach is set, its window counts as visible, so the page keeps running
 * when the app goes to the background.
 */
public class WachesWebView extends CapacitorWebView {
    // Set while SpaziergangDienst runs in the foreground.
    static volatile boolean wach = false;

    public WachesWebView(Context kontext, AttributeSet attribute) {
        super(kontext, attribute);
    }

    @Override
    protected void onWindowVisibilityChanged(int sichtbarkeit) {
        // Verborgenes Fenster als sichtbar melden, solange wach
        super.onWindowVisibilityChanged(wach ? View.VISIBLE : sichtbarkeit);
    }
}
