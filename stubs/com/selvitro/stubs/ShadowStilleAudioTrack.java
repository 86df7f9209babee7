/*
 * Discards the samples yet reports every one written, unlike real AudioTrack.
 */
package com.selvitro.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host stand-in: Robolectric's AudioTrack shadow takes no short[] data, so a static track never
 * leaves STATE_NO_STATIC_DATA and play() throws. This shadow accepts the samples as written.
 */
@Implements(AudioTrack.class)
public class ShadowStilleAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] daten, int versatz, int anzahl, int format, boolean blockierend) {
        return anzahl;
    }
}
