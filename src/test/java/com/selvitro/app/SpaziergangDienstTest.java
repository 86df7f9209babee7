/*
 * Drives SpaziergangDienst as Android would once the plugin has asked for it, then fires
 * notification action intents, MediaSession callbacks and audio-focus changes and reads what
 * reached the page. Notification buttons are replayed by resending each action's saved intent to
 * the same service controller, and session callbacks are invoked through reflection with a system
 * UI sender. The last tests cover removal from recents and a failing startForeground.
 */
package com.selvitro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SpaziergangDienstTest extends SeitenTest {
    /**
     * medien is sent before start, so the service starts with media mode on and its first
     * foreground notification already carries the media buttons the tests press.
     */
    private SpaziergangDienst medienDienst() throws Exception {
        rufen("medien", "{\"an\":true,\"titel\":\"Runde\",\"text\":\"Park\"}");
        rufen("start", "{}");
        return dienstStarten();
    }

    /** Sends the intent of a notification button to the running service, as Android does. */
    private JSONObject druecken(Notification.Action knopf) throws Exception {
        // The action's PendingIntent is resolved to the intent it wraps and delivered to the
        // running service as its second command, as tapping the button would.
        dienst.withIntent(shadowOf(knopf.actionIntent).getSavedIntent()).startCommand(0, 2);
        return zuletzt();
    }

    @Test
    public void knoepfeDerBenachrichtigungMeldenTasten() throws Exception {
        String taste = hoeren("taste");
        String stopp = hoeren("stopp");
        Notification n = shadowOf(medienDienst()).getLastForegroundNotification();
        // Action order, as the assertions show: back, pause or play, next, stop.
        assertEquals("zurueck", druecken(n.actions[0]).getJSONObject("data").getString("taste"));
        assertEquals("pause", druecken(n.actions[1]).getJSONObject("data").getString("taste"));
        assertEquals(taste, druecken(n.actions[2]).getString("callbackId"));
        // zuletzt reads the same last message again, this time for its data.
        assertEquals("weiter", zuletzt().getJSONObject("data").getString("taste"));
        // Spielt die Seite nicht, meldet der Knopf "play"
        SpaziergangDienst.spielt = false;
        // n is not rebuilt, so the middle button's report follows the static spielt at the moment
        // the intent arrives.
        assertEquals("play", druecken(n.actions[1]).getJSONObject("data").getString("taste"));
        assertTrue(WachesWebView.wach);
        assertEquals(stopp, druecken(n.actions[3]).getString("callbackId"));
        // The stop button answers the stopp listener, clears wach and makes the service stop
        // itself.
        assertFalse(WachesWebView.wach);
        assertTrue(shadowOf(dienst.get()).isStoppedBySelf());
    }

    @Test
    public void medienSitzungMeldetTasten() throws Exception {
        hoeren("taste");
        MediaSession sitzung = ReflectionHelpers.getField(medienDienst(), "sitzung");
        // The session's dispatch methods are called through reflection, as an incoming controller
        // command would reach them; the custom action stopp is reported as the key stopp.
        ReflectionHelpers.callInstanceMethod(sitzung, "dispatchCustomAction", ClassParameter.from(RemoteUserInfo.class, absender()),
            ClassParameter.from(String.class, "stopp"), ClassParameter.from(Bundle.class, null));
        assertEquals("stopp", zuletzt().getJSONObject("data").getString("taste"));
        // Each pair is a session dispatch method and the key name the page should receive for it.
        String[][] faelle = {{"dispatchPlay", "play"}, {"dispatchPause", "pause"}, {"dispatchNext", "weiter"},
            {"dispatchPrevious", "zurueck"}, {"dispatchStop", "stopp"}};
        for (String[] fall : faelle) {
            ReflectionHelpers.callInstanceMethod(sitzung, fall[0], ClassParameter.from(RemoteUserInfo.class, absender()));
            assertEquals(fall[1], zuletzt().getJSONObject("data").getString("taste"));
        }
    }

    @Test
    public void medientasteUndFokusWechselKommenAlsInfo() throws Exception {
        hoeren("info");
        SpaziergangDienst laufend = medienDienst();
        MediaSession sitzung = ReflectionHelpers.getField(laufend, "sitzung");
        // A NEXT key-down reaches the info listener as the text "taste" plus the key's constant
        // name, which on the host relies on ShadowTastenName.
        Intent knopf = new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        ReflectionHelpers.callInstanceMethod(sitzung, "dispatchMediaButton", ClassParameter.from(RemoteUserInfo.class, absender()),
            ClassParameter.from(Intent.class, knopf));
        assertEquals("taste KEYCODE_MEDIA_NEXT", zuletzt().getJSONObject("data").getString("text"));
        AudioManager audio = (AudioManager) laufend.getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_LOSS is -1, so the info text carries the focus change as its plain number.
        shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("audiofokus -1", zuletzt().getJSONObject("data").getString("text"));
    }

    /**
     * The dispatch methods require a sender identity; these tests only need some value to pass.
     */
    private static RemoteUserInfo absender() {
        return new RemoteUserInfo("com.android.systemui", 1, 1);
    }

    @Test
    public void wegwischenBeendetDienst() throws Exception {
        rufen("start", "{}");
        dienstStarten().onTaskRemoved(new Intent());
        assertTrue(shadowOf(dienst.get()).isStoppedBySelf());
    }

    @Test
    public void ohneVordergrundEndetDienstMitFehler() throws Exception {
        String fehler = hoeren("fehler");
        rufen("start", "{}");
        Intent absicht = shadowOf(aktivitaet.getApplication()).getNextStartedService();
        // Only create() runs here, so the shadow can be told to throw before onStartCommand calls
        // startForeground.
        dienst = Robolectric.buildService(SpaziergangDienst.class, absicht).create();
        shadowOf(dienst.get()).setThrowInStartForeground(new IllegalStateException());
        dienst.startCommand(0, 1);
        JSONObject meldung = zuletzt();
        assertEquals(fehler, meldung.getString("callbackId"));
        // The failure goes to the fehler listener with the exception's simple class name.
        assertEquals("Vordergrunddienst nicht m\u00f6glich: IllegalStateException", meldung.getJSONObject("data").getString("text"));
        assertTrue(shadowOf(dienst.get()).isStoppedBySelf());
        // No wake lock was created and wach was not left set, so a failed start leaves nothing
        // held.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertFalse(WachesWebView.wach);
    }
}
