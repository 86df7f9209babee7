/*
 * Calls each method of the Spaziergang plugin through the bridge and checks the Android state it
 * leaves behind: start asks for notification permission and, once the host runs the service,
 * yields a foreground notification, wake lock and wach; stopp undoes all of it; bildschirmAn
 * toggles the window's keep-screen-on flag; medien starts or ends the media session, silent track
 * and audio focus; info reports device data.
 */
package com.selvitro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class SpaziergangPluginTest extends SeitenTest {
    @Test
    public void startLaesstDienstImVordergrundLaufen() throws Exception {
        // start answers success at once; the service itself runs only when dienstStarten plays the
        // host's part.
        assertTrue(rufen("start", "{}").getBoolean("success"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(aktivitaet).getLastRequestedPermission().requestedPermissions[0]);
        SpaziergangDienst laufend = dienstStarten();
        // Id 7 is also the one benachrichtigung() looks up in the NotificationManager.
        assertEquals(7, shadowOf(laufend).getLastForegroundNotificationId());
        Notification n = shadowOf(laufend).getLastForegroundNotification();
        assertEquals("spaziergang", n.getChannelId());
        assertEquals("Voice control is on", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop", n.actions[0].title);
        // The service's type must contain both media playback and microphone, combined as a bit
        // mask.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            laufend.getForegroundServiceType());
        PowerManager.WakeLock sperre = ShadowPowerManager.getLatestWakeLock();
        assertEquals("selvitro:spaziergang", shadowOf(sperre).getTag());
        assertTrue(WachesWebView.wach);
        // Die Sperre h\u00e4lt h\u00f6chstens drei Stunden
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3).minusMinutes(1));
        assertTrue(sperre.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(sperre.isHeld());
    }

    @Test
    public void stoppBeendetDienstUndGibtAllesFrei() throws Exception {
        rufen("start", "{}");
        dienstStarten();
        // medien is sent while the service runs, so stopp below must also tear down the media
        // session.
        rufen("medien", "{\"an\":true}");
        rufen("stopp", "{}");
        assertFalse(WachesWebView.wach);
        // stopp asks the app to stop the service; destroy() then runs onDestroy, which the
        // following checks rely on for releasing the lock, the media flag and the session.
        assertNotNull(shadowOf(aktivitaet.getApplication()).getNextStoppedService());
        dienst.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(SpaziergangDienst.medien);
        assertNull(ReflectionHelpers.getField(dienst.get(), "sitzung"));
    }

    @Test
    public void bildschirmAnSetztUndLoeschtFlag() throws Exception {
        rufen("bildschirmAn", "{\"an\":true}");
        assertTrue(bildschirmBleibtAn());
        rufen("bildschirmAn", "{\"an\":false}");
        assertFalse(bildschirmBleibtAn());
        // Ohne "an" wird das Flag gel\u00f6scht
        rufen("bildschirmAn", "{\"an\":true}");
        rufen("bildschirmAn", "{}");
        assertFalse(bildschirmBleibtAn());
    }

    private boolean bildschirmBleibtAn() {
        // Tests the single FLAG_KEEP_SCREEN_ON bit within the window's flag mask.
        return (aktivitaet.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void medienStartetUndBeendetSitzungSpurUndFokus() throws Exception {
        rufen("start", "{}");
        SpaziergangDienst laufend = dienstStarten();
        // spielt true makes the middle action read Pause; the four actions are the media buttons.
        rufen("medien", "{\"an\":true,\"titel\":\"Runde\",\"text\":\"Park\",\"spielt\":true}");
        Notification n = benachrichtigung();
        assertEquals("Runde", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Park", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(4, n.actions.length);
        assertEquals("Pause", n.actions[1].title);
        MediaSession sitzung = ReflectionHelpers.getField(laufend, "sitzung");
        assertTrue(sitzung.isActive());
        AudioTrack stille = ReflectionHelpers.getField(laufend, "stille");
        // The silent track can play on the host only because ShadowStilleAudioTrack accepts its
        // samples.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, stille.getPlayState());
        AudioManager audio = (AudioManager) aktivitaet.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        rufen("medien", "{\"an\":false}");
        assertFalse(sitzung.isActive());
        assertNull(ReflectionHelpers.getField(laufend, "stille"));
        // Turning media off abandons focus, drops the track and returns the notification to its
        // plain text.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertEquals("Voice control is on", benachrichtigung().extras.getString(Notification.EXTRA_TEXT));
    }

    private Notification benachrichtigung() {
        return shadowOf((NotificationManager) aktivitaet.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    @Test
    public void medienOhneTitelUndTextBehaeltDieVorigen() throws Exception {
        // No start here: medien updates the static fields of SpaziergangDienst even without a
        // running service.
        rufen("medien", "{\"an\":true,\"titel\":\"Runde\",\"text\":\"Park\"}");
        // titel and text are omitted and keep their values, while the given spielt false replaces
        // the previous one.
        rufen("medien", "{\"an\":true,\"spielt\":false}");
        assertEquals("Runde", SpaziergangDienst.titel);
        assertEquals("Park", SpaziergangDienst.text);
        assertFalse(SpaziergangDienst.spielt);
    }

    @Test
    public void infoNenntWachAndroidUndGeraet() throws Exception {
        JSONObject daten = rufen("info", "{}").getJSONObject("data");
        // Without start, wach is still false.
        assertFalse(daten.getBoolean("wach"));
        assertEquals(Build.VERSION.SDK_INT, daten.getInt("android"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, daten.getString("geraet"));
    }
}
