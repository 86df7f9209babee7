/*
 * Runs a foreground service that keeps the app working with the screen off and, when the web page
 * asks for it, also shows as a media player with playback controls. The plugin starts it and feeds
 * content through the static medienSetzen, which stores title, text and play state in static
 * volatile fields and posts the update to the running instance found via laufend. Notification
 * buttons come back as intents to onStartCommand, while headset and lock-screen keys come through
 * the media session callback; both only report a key name to the plugin. A media session, a
 * looping silent audio track and audio focus are set up together in medienStarten and torn down
 * together in medienBeenden.
 */
package com.selvitro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

public class SpaziergangDienst extends Service {
    /**
     * Notification channel id; the channel is created once under this id, and its name is fixed by
     * the locale at that moment.
     */
    private static final String KANAL = "spaziergang";
    /**
     * Id shared by startForeground and the later notify calls, so updates replace the foreground
     * entry instead of adding a second one.
     */
    private static final int NUMMER = 7;
    // WakeLock-Obergrenze: 3 Stunden
    private static final long HOECHSTENS = 3L * 60 * 60 * 1000;
    /**
     * Intent actions sent back to this service by the notification buttons; a plain start carries
     * none of them.
     */
    static final String STOPP = "com.selvitro.app.STOPP";
    static final String PLAYPAUSE = "com.selvitro.app.PLAYPAUSE";
    static final String WEITER = "com.selvitro.app.WEITER";
    static final String ZURUECK = "com.selvitro.app.ZURUECK";

    // Der laufende Dienst, damit medienSetzen ihn erreicht.
    private static SpaziergangDienst laufend;

    /**
     * Partial wake lock held from the first successful start until onDestroy, capped at HOECHSTENS
     * (10,800,000 ms) even if the service keeps running.
     */
    private PowerManager.WakeLock sperre;

    // Die Medien-Sitzung: Bildschirmtasten, Kopfh\u00f6rer-Knopf, Media Center.
    private MediaSession sitzung;

    /**
     * medienSetzen posts onto this main-thread handler from plugin threads, and the session
     * callback and the focus listener are delivered on it.
     */
    private final Handler haupt = new Handler(Looper.getMainLooper());

    // Von der Web-Schicht gemeldeter Inhalt und Spielen-Zustand f\u00fcr die Benachrichtigung.
    static volatile boolean medien = false;
    /**
     * Changed only by medienSetzen; the notification buttons and the session state read it but
     * never flip it themselves.
     */
    static volatile boolean spielt = true;
    /**
     * Title and text persist between calls because medienSetzen skips null arguments, so the page
     * can update just the play state.
     */
    static volatile String titel = "SelviTro";
    static volatile String text = "";
    // Stille Audio-Spur in Dauerschleife, solange die Medien-Sitzung l\u00e4uft.
    private AudioTrack stille;
    /**
     * Kept after the request so medienBeenden can abandon the same request object.
     */
    private AudioFocusRequest fokus;

    @Override
    public IBinder onBind(Intent absicht) {
        // No binding is offered; the plugin only starts and stops the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent absicht, int kennzeichen, int startnr) {
        // A null intent matches no action and is handled like a plain start.
        String aktion = absicht != null ? absicht.getAction() : null;
        if (STOPP.equals(aktion)) {
            // The plugin is told before stopping, so the page learns that the walk was ended from
            // the notification.
            SpaziergangPlugin.vonBenachrichtigungGestoppt();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Tasten aus der Benachrichtigung an die Seite melden
        if (PLAYPAUSE.equals(aktion)) {
            // The reported key is the opposite of the current state; spielt changes, and the
            // button is redrawn, only once the page answers through medienSetzen.
            SpaziergangPlugin.taste(spielt ? "pause" : "play");
            // Button intents return here without touching the notification, the session or the
            // wake lock.
            return START_NOT_STICKY;
        }
        if (WEITER.equals(aktion)) {
            SpaziergangPlugin.taste("weiter");
            return START_NOT_STICKY;
        }
        if (ZURUECK.equals(aktion)) {
            SpaziergangPlugin.taste("zurueck");
            return START_NOT_STICKY;
        }
        // Published for medienSetzen only after the button cases, so only a plain start attaches
        // the instance.
        laufend = this;
        boolean deutsch = Locale.getDefault().getLanguage().equals("de");
        NotificationManager verwalter = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; the null check leaves an existing channel and its
        // user settings untouched on later starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && verwalter.getNotificationChannel(KANAL) == null) {
            NotificationChannel kanal = new NotificationChannel(KANAL,
                deutsch ? "Sprachsteuerung" : "Voice control",
                NotificationManager.IMPORTANCE_LOW);
            kanal.setShowBadge(false);
            verwalter.createNotificationChannel(kanal);
        }
        // Medien-Sitzung vor dem Vordergrund-Eintrag starten
        if (medien) medienStarten();
        // Built after medienStarten because the media layout needs a live session; without one,
        // the plain service entry is used.
        Notification eintrag = benachrichtigung();
        try {
            // Android 11 and later declare both playback and microphone types, Android 10 declares
            // only playback, and earlier versions pass no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                startForeground(NUMMER, eintrag,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NUMMER, eintrag, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(NUMMER, eintrag);
        }
        // Ohne Mikrofon-Typ erneut versuchen
        catch (Exception e) {
            // Reported as a page error, then retried without the microphone type; before Android
            // 10 the retry repeats the same untyped call.
            SpaziergangPlugin.melden("Mikrofon im Dienst nicht erlaubt: " + e.getClass().getSimpleName());
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    startForeground(NUMMER, eintrag, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                else
                    startForeground(NUMMER, eintrag);
            } catch (Exception e2) {
                SpaziergangPlugin.melden("Vordergrunddienst nicht m\u00f6glich: " + e2.getClass().getSimpleName());
                // Ends the service when no foreground start succeeds, so the wake lock and the
                // flag below are never set.
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Repeated starts reuse the held lock instead of stacking new ones, so the three-hour cap
        // counts from the first start.
        if (sperre == null) {
            sperre = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "selvitro:spaziergang");
            sperre.acquire(HOECHSTENS);
        }
        // Set only once the service is in the foreground; stopp, the notification stop and
        // onDestroy clear it again.
        WachesWebView.wach = true;
        return START_NOT_STICKY;
    }

    // Aktualisiert Sitzung und Benachrichtigung des laufenden Dienstes auf dem Haupt-Thread.
    static void medienSetzen(boolean an, String neuerTitel, String neuerText, boolean spieltJetzt) {
        // The fields are written first, so a service that starts later still picks them up in
        // onStartCommand and benachrichtigung.
        medien = an;
        if (neuerTitel != null) titel = neuerTitel;
        if (neuerText != null) text = neuerText;
        spielt = spieltJetzt;
        SpaziergangDienst d = laufend;
        // With no running instance, only the static fields change.
        if (d == null) return;
        // The posted task reads medien when it runs rather than the argument, so several quick
        // calls end in the latest state.
        d.haupt.post(() -> {
            if (medien) {
                d.medienStarten();
            }
            else {
                d.medienBeenden();
            }
            // notify with NUMMER replaces the foreground entry in place; a failure is reported,
            // but the session change above is already done.
            try {
                ((NotificationManager) d.getSystemService(NOTIFICATION_SERVICE)).notify(NUMMER, d.benachrichtigung());
            } catch (Exception e) {
                SpaziergangPlugin.melden("Benachrichtigung: " + e.getClass().getSimpleName());
            }
        });
    }

    /**
     * Builds a service intent for one notification button, with its own request number;
     * FLAG_UPDATE_CURRENT refreshes an existing PendingIntent rather than creating another.
     */
    private PendingIntent absicht(String aktion, int nummer) {
        return PendingIntent.getService(this, nummer,
            new Intent(this, SpaziergangDienst.class).setAction(aktion),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification benachrichtigung() {
        boolean deutsch = Locale.getDefault().getLanguage().equals("de");
        // Tapping the entry brings MainActivity forward; SINGLE_TOP avoids a second copy when it
        // is already on top.
        PendingIntent oeffnen = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopp = absicht(STOPP, 1);
        // The media layout needs a session token, so if the session could not be created, the
        // plain entry is used even while medien is set.
        if (medien && sitzung != null) {
            // The framework builder goes with the framework MediaStyle and session token; the
            // channel id applies only from Android 8.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, KANAL)
                : new Notification.Builder(this);
            // Stop is added as the fourth action, so it stays out of the compact view and shows
            // only when expanded.
            b.setSmallIcon(R.drawable.ic_stat_selvitro)
             .setContentTitle(titel)
             .setContentText(text)
             .setContentIntent(oeffnen)
             .setOngoing(true)
             .setOnlyAlertOnce(true)
             .setVisibility(Notification.VISIBILITY_PUBLIC)
             .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_previous),
                deutsch ? "Zur\u00fcck" : "Back", absicht(ZURUECK, 2)).build())
             .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this,
                    spielt ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
                spielt ? "Pause" : (deutsch ? "Weiter" : "Play"),
                absicht(PLAYPAUSE, 3)).build())
             .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_next),
                deutsch ? "Weiter" : "Next", absicht(WEITER, 4)).build())
             .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                deutsch ? "Stopp" : "Stop", stopp).build())
             .setStyle(new Notification.MediaStyle()
                // Zur\u00fcck, Spielen/Pause und Weiter in der kompakten Ansicht
                .setMediaSession(sitzung.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
            return b.build();
        }
        // Plain service entry with just a Stop action; its title and text are fixed and ignore the
        // fields from the page.
        return new NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_stat_selvitro)
            .setContentTitle("SelviTro")
            .setContentText(deutsch ? "Sprachsteuerung l\u00e4uft" : "Voice control is on")
            .setContentIntent(oeffnen)
            .addAction(0, deutsch ? "Stopp" : "Stop", stopp)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
    }

    // Die Medien-Sitzung nimmt die Tasten entgegen und meldet sie an die Seite.
    private void medienStarten() {
        // The session and its callback are created once and then reused; later calls only refresh
        // the state and metadata.
        try {
            if (sitzung == null) {
                sitzung = new MediaSession(this, "SelviTro");
                sitzung.setCallback(new MediaSession.Callback() {
                    @Override public void onPlay() { SpaziergangPlugin.taste("play"); }
                    @Override public void onPause() { SpaziergangPlugin.taste("pause"); }
                    @Override public void onSkipToNext() {
                        SpaziergangPlugin.taste("weiter");
                    }
                    @Override public void onSkipToPrevious() {
                        SpaziergangPlugin.taste("zurueck");
                    }
                    @Override public void onStop() { SpaziergangPlugin.taste("stopp"); }
                    @Override public void onCustomAction(String aktion, Bundle extra) {
                        // The id "stopp" matches the custom action added to the playback state
                        // below.
                        if ("stopp".equals(aktion)) SpaziergangPlugin.taste("stopp");
                    }
                    // Gedr\u00fcckte Medientasten zur Diagnose an die Seite melden
                    @Override public boolean onMediaButtonEvent(Intent i) {
                        // Only key-down events are reported, so one press gives one hint;
                        // returning the super result still lets the session turn the key into
                        // onPlay, onPause and the like.
                        KeyEvent taste = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (taste != null && taste.getAction() == KeyEvent.ACTION_DOWN) SpaziergangPlugin.hinweis("taste " + KeyEvent.keyCodeToString(taste.getKeyCode()));
                        return super.onMediaButtonEvent(i);
                    }
                }, haupt);
                sitzung.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                // An active session receives media buttons; it stays active until medienBeenden
                // releases it.
                sitzung.setActive(true);
            }
            boolean deutsch = Locale.getDefault().getLanguage().equals("de");
            // The state mirrors spielt, with unknown position and speed 1; the listed actions tell
            // the system which controls to offer.
            sitzung.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .addCustomAction(new PlaybackState.CustomAction.Builder(
                    "stopp", deutsch ? "Stopp" : "Stop",
                    android.R.drawable.ic_menu_close_clear_cancel).build())
                .setState(spielt ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1)
                .build());
            // The page's text goes into the artist field, so session-based controls show it under
            // the title.
            sitzung.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, titel)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, text)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "SelviTro")
                .build());
        } catch (Exception e) {
            // A session failure is reported, and the silent track and focus are still attempted.
            SpaziergangPlugin.melden("Media Session: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        // Shared by the silent track and the focus request, so both are tagged as media speech
        // playback.
        AudioAttributes attr = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
        try {
            if (stille == null) {
                int rate = 8000;   // eine Sekunde Stille als Schleife
                // Static mode holds the whole buffer: 8000 mono samples at 16 bits are 16000
                // bytes, which is rate * 2.
                stille = new AudioTrack.Builder()
                    .setAudioAttributes(attr)
                    .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(rate * 2)
                    .build();
                // A new short array is all zeros, so the buffer plays silence; all 8000 frames are
                // written before the loop points are set.
                stille.write(new short[rate], 0, rate);
                // Loops frames 0 to 8000, one second at 8000 Hz; a loop count of -1 repeats
                // without end.
                stille.setLoopPoints(0, rate, -1);   // endlos
            }
            // The track plays while spielt is true and pauses otherwise; the play-state checks
            // skip redundant play or pause calls.
            if (spielt && stille.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) stille.play();
            if (!spielt && stille.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) stille.pause();
        } catch (Exception e) {
            SpaziergangPlugin.melden("Stille Tonspur: " + e.getClass().getSimpleName());
        }
        try {
            // Focus is requested once and kept until medienBeenden abandons it; focus changes are
            // only passed to the page as a hint with the focus code.
            if (fokus == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fokus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attr)
                    .setOnAudioFocusChangeListener(f -> SpaziergangPlugin.hinweis("audiofokus " + f), haupt)
                    .build();
                ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(fokus);
            }
        } catch (Exception e) {
            SpaziergangPlugin.melden("Audio-Fokus: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Each resource is released in its own try so one failure cannot leave the others held, and
     * each field is nulled so medienStarten builds fresh objects next time.
     */
    private void medienBeenden() {
        try { if (stille != null) { stille.stop(); stille.release(); } } catch (Exception ignoriert) {}
        stille = null;
        try { if (sitzung != null) { sitzung.setActive(false); sitzung.release(); } } catch (Exception ignoriert) {}
        sitzung = null;
        try { if (fokus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocusRequest(fokus); } catch (Exception ignoriert) {}
        fokus = null;
    }

    /**
     * Swiping the app out of the recent tasks ends the service, and with it the wake lock.
     */
    @Override public void onTaskRemoved(Intent absicht) {
        stopSelf();
        super.onTaskRemoved(absicht);
    }
    @Override public void onDestroy() {
        // medien is reset after the teardown, so a new start shows the plain entry until the page
        // reports again.
        WachesWebView.wach = false;
        medienBeenden();
        medien = false;
        // Clears laufend only if no newer instance has taken its place.
        if (laufend == this) laufend = null;
        // The timed lock may already have lapsed after three hours, hence the isHeld check before
        // release.
        if (sperre != null && sperre.isHeld()) sperre.release();
        sperre = null;
        super.onDestroy();
    }
}
