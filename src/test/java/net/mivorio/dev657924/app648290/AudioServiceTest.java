/*
 * Drives AudioService and SoundboardService directly, without a screen: each test binds the
 * service as a screen would, hands it a playlist built from the Audio178981 arrays, and sends the
 * screen's start intents. Every media source is made to last 3 s, so moving the main looper's
 * clock moves playback and reaches track ends. A receiver records the service's broadcasts in
 * order as short strings, and tests compare and clear them with takeBroadcasts. bind must come
 * before send, because send targets the bound service's class and controller.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Binds AudioService (and SoundboardService) the way an audio screen does, hands it the screen's
 * playlist built from the shipped arrays and assets, and drives it with the screen's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "net.mivorio.dev657924.app648290";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast summaries in arrival order, such as "STATE_CHANGED Playing" or "POSITION_CHANGED
     * 2000".
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Increased on every send so each start command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Every data source plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        RadioServer.start();

        // The id names the asset folder, and ownerClassName is the screen the notification
        // reopens, checked in notificationNamesTrackAndReopensScreen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio178981/playlist_648290_657924_178981";
        expander.ownerClassName = P + ".Audio178981";
        playlist = expander.withResources(app, R.array.Audio178981_track_files, R.array.Audio178981_track_titles,
                R.array.Audio178981_track_descriptions, R.array.Audio178981_track_types).build();

        IntentFilter filter = new IntentFilter(P + ".broadcast.STATE_CHANGED");
        filter.addAction(P + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + ".broadcast.POSITION_CHANGED");
        filter.addAction(P + ".broadcast.TRACK_CHANGED");
        filter.addAction(P + ".broadcast.ERROR");
        // An intent filter matches only intents whose categories it holds all of, so this admits
        // broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, so P + ".broadcast.STATE_CHANGED" is recorded
                // as "STATE_CHANGED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra(P + ".extra.STATE");
                String text = intent.getStringExtra(P + ".extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(P + ".extra.ERROR_MESSAGE");
                int position = intent.getIntExtra(P + ".extra.SEEK_POSITION", -1);
                // One detail is added, taken in the order state, text, error, then position; the
                // -1 default marks a missing position and adds nothing.
                broadcasts.add(action + (state != null ? " " + state : text != null ? " " + text
                        : error != null ? " " + error : position >= 0 ? " " + position : ""));
            }
        }, filter);
    }

    /** As a screen's onStart and onServiceConnected: bind, take serviceRef, hand over the list. */
    private void bind(Class<? extends AudioService> type) {
        // Only created; onBind is called by hand so its binder can be handed to the shadow, which
        // bindService then delivers.
        controller = Robolectric.buildService(type).create();
        Intent intent = new Intent(P + ".audio.action.START", null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(intent));
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The connected service is reached through the binder's serviceRef.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs on the main looper, so service is null until this idle.
        idle();
        // Clearing the recorded starts makes getNextStartedService in send return the start that
        // send just made.
        shadowOf(app).clearStartedServices();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        // Auto-advance off, so a start plays only what the intent names.
        service.setAutoAdvance(false);
    }

    /** As a screen's startService, which the system delivers to onStartCommand. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0)
            intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex);
        app.startService(intent);
        // startService only records the intent; the controller runs onStartCommand with it, then
        // idling delivers the resulting broadcasts.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private List<String> takeBroadcasts() {
        // Copying before clearing means each check sees only the broadcasts since the previous
        // take.
        List<String> taken = new ArrayList<String>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    @Test
    public void controlsChangeStatePositionAndBroadcasts() {
        bind(AudioService.class);

        // Track 1 is Tone C; it is prepared, announced, changed to, then played, in that order.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Tone C", "TRACK_CHANGED",
                "STATE_CHANGED Playing"), takeBroadcasts());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        advance(1000);
        assertEquals(1000, service.getPosition());

        service.seekTo(2000);
        idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 2000"), takeBroadcasts());
        assertEquals(2000, service.getPosition());

        // A paused track holds its place, so 500 ms later it still reads 2000.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        advance(500);
        assertEquals(2000, service.getPosition());

        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), 1);
        // The Paused broadcast from the pause send was not taken, so it comes before the resumed
        // Playing.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), takeBroadcasts());
        assertEquals(2000, service.getPosition());

        // Next from index 1 goes to index 2, Tone E, starting at 0.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(0, service.getPosition());
        // Two steps back go from Tone E to Tone C, then to Tone A.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Tone E", "TRACK_CHANGED",
                "STATE_CHANGED Playing", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Tone C", "TRACK_CHANGED",
                "STATE_CHANGED Playing", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Tone A", "TRACK_CHANGED",
                "STATE_CHANGED Playing"), takeBroadcasts());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), takeBroadcasts());
        assertFalse(service.hasTrack());
        // With no track the position reads -1 and the text falls back to the no-track string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        bind(AudioService.class);
        int last = playlist.size() - 1;

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 3500 ms passes the 3000 ms end, and repeating one track replays index 0.
        advance(3500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The replay began at 3000 ms and ends at 6000; advancing from 3500 to 6500 passes that
        // end, so with repeat off the list moves to index 1.
        advance(3000);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone C", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Repeating all tracks, the end of the last track wraps to index 0.
        send(service.getPlayAction(), last);
        advance(3500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), last);
        // Drops the start's broadcasts so only what the track's end causes is left.
        takeBroadcasts();
        advance(3500);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), takeBroadcasts());
        // With repeat off the last track's end only stops, leaving the index on the last track.
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void notificationNamesTrackAndReopensScreen() {
        bind(AudioService.class);
        send(service.getPlayAction(), 2);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // While playing, the text marks the track as playing, and tapping the notification opens
        // the list's owner screen.
        assertEquals("Tone E (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + ".Audio178981", open.getComponent().getClassName());

        send(service.getPauseAction(), -1);
        // After pause, notification 2 shows the title alone.
        assertEquals("Tone E", shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void unreadableTrackBroadcastsErrorAndStops() {
        // A one-item list whose only asset does not exist, so preparing it must fail.
        playlist = new Playlist.PlaylistExpander("Audio178981/playlist_648290_657924_178981", null)
                .expand(new String[]{"missing.wav"}, new String[]{"Gone"}, new String[0], new String[]{"asset"}).build();
        bind(AudioService.class);

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("ERROR Unable to open missing.wav"), takeBroadcasts());
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlayRestartsPlayingSound() {
        bind(SoundboardService.class);
        send(P + ".soundboard.action.PLAY", 0);
        // Half-way into the 3 s sound, 1500 ms have played.
        advance(1500);
        assertEquals(1500, service.getPosition());

        // Playing the same sound again starts it over from 0 instead of going on.
        send(P + ".soundboard.action.PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
        assertEquals(1, shadowOf((Service) service).getLastForegroundNotificationId());
    }
}
