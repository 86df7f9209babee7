/*
 * Finds a code's name by scanning KeyEvent's public KEYCODE_ int constants rather than Android's
 * native label table.
 */
package com.selvitro.stubs;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;

/**
 * Host stand-in: Robolectric has no native name table for key codes, so KeyEvent.keyCodeToString
 * gives only the number there. This shadow finds the name among KeyEvent's KEYCODE_ constants.
 */
@Implements(KeyEvent.class)
public class ShadowTastenName extends ShadowKeyEvent {
    @Implementation
    protected static String nativeKeyCodeToString(int code) throws IllegalAccessException {
        for (Field feld : KeyEvent.class.getFields()) {
            if (feld.getName().startsWith("KEYCODE_") && feld.getType() == int.class && feld.getInt(null) == code) {
                return feld.getName().substring("KEYCODE_".length());
            }
        }
        return null;
    }
}
