/*
 * Runs the jobs common to every audio screen against that screen, opened from the home list
 * through AudioScreenHarness with its shipped six-row playlist. The screen's number ties each job
 * to its own asset folder, stream path, title and manager broadcasts. openFromHome must finish,
 * with all six rows shown, before any test starts. Tests drive the screen by taps, menus and
 * context menus, then read the view, the AudioService the harness holds, the playlist or the
 * shared preferences. The package-private assert helpers are not tests; subclasses call them only
 * for screens that have that behaviour.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The jobs that every audio screen offers, each run on the screen opened from the home list with its shipped playlist.
 * A screen's test class extends this with the screen and adds the behaviours that are its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobs<T extends Activity> {

    /**
     * Preferences file in which the screen keeps its modes under the keys PLAYLIST_MODE and
     * REPEAT_MODE, read back to prove a mode change persists.
     */
    private static final String PREFS = "net.mivorio.dev657924.app648290.AudioActivity";

    /**
     * The screen's number; it forms the opened title ("Audio " + number), the asset folder, the
     * stream path and the manager's broadcast action.
     */
    private final String number;
    private final Class<T> type;
    AudioScreenHarness app;
    T screen;

    AudioScreenJobs(String number, Class<T> type) {
        this.number = number;
        this.type = type;
    }

    /** A track of the screen's asset folder. */
    String asset(String file) {
        // For number "178981" and file "tone_1.wav" this gives
        // "Audio178981/playlist_648290_657924_178981/tone_1.wav".
        return "Audio" + number + "/playlist_648290_657924_" + number + "/" + file;
    }

    boolean showingTrackInfo() {
        // Reads the screen's showingTrackInfo field through the harness; the track-info tests wait
        // on it before they look for the dialog.
        return app.field("showingTrackInfo");
    }

    @Before
    public void openFromHome() throws Exception {
        app = new AudioScreenHarness();
        // The screen is opened by its title in the home list, so every later step acts on the
        // activity the harness holds.
        screen = app.open("Audio " + number, type);
        // The list is expandable: no saved list yet, so the manager expands it, playlist file included.
        app.until("the playlist", () -> app.rows() == 6);
    }

    AudioService player() {
        return app.player.get();
    }

    @Test
    public void playlistShowsAndARowTapPlaysItWithItsTimes() {
        assertEquals("Tone A", app.rowTitle(0));
        assertEquals("Loopback Radio", app.rowTitle(3));
        assertEquals("Loopback Radio 2", app.rowTitle(5));
        app.row(1).performClick();
        // A row tap starts playback through the service, so the test must wait before reading the
        // title and times.
        app.until("playing", () -> player().isPlaying());
        assertEquals("Tone C", app.text(R.id.track_title));
        assertEquals("0:03", app.text(R.id.time_total));
        // Advancing the main looper one second moves playback on, so the elapsed time should read
        // "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("0:01", app.text(R.id.time_current));
        // The row for the playing track is the one marked activated.
        assertTrue(app.row(1).isActivated());
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        app.tap(R.id.play);
        assertEquals("Tone A", player().getNowPlayingText());
        app.tap(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        app.tap(R.id.play);
        assertTrue(player().isPlaying());
        app.tap(R.id.next);
        assertEquals("Tone C", player().getNowPlayingText());
        app.tap(R.id.prev);
        assertEquals("Tone A", app.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 2000 ms must become
        // position 2000 and read "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        // Lets the seek reach the service and the screen's time refresh before the checks.
        app.settle();
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", app.text(R.id.time_current));

        app.menu(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeShowItAndKeepIt() {
        app.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.playlist().shuffleMode);
        // The mode is stored by its enum name, so a screen reopened later starts in shuffle.
        assertEquals("SHUFFLE", screen.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
        app.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, app.playlist().shuffleMode);

        // Each tap moves the repeat mode one step: the first to the current track, the second to
        // all tracks, so two taps must end on ALL_TRACKS.
        app.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        app.tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.playlist().repeatMode);
        app.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, app.playlist().repeatMode);
        assertEquals("OFF", screen.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void withShuffleOnARowTapPlaysTheTrackThatRowShows() {
        assertEquals("Tone A", app.rowTitle(0));
        app.tap(R.id.indicator_shuffle);
        int shown = -1;
        for (int i = 0; i < 6; i++) {
            // After shuffling, each row must show the playlist item at its own index, so a tap on
            // a row plays what that row displays rather than what sat there before.
            assertEquals(app.playlist().getItem(i).title, app.rowTitle(i));
            if (app.rowTitle(i).equals("Tone A")) shown = i;
        }
        app.row(shown).performClick();
        app.until("playing", () -> player().isPlaying());
        assertEquals("Tone A", player().getNowPlayingText());
    }

    @Test
    public void aStreamThatIsDownTappedWhileATonePlaysLeavesTheErrorInTheTitle() {
        app.row(1).performClick();
        app.until("playing", () -> player().isPlaying());
        String stream = RadioServer.url("/stream/" + number);
        // Makes opening the stream's data source throw, so the tap on row 3 fails while a tone is
        // playing; the player must stop and the error replaces the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("down"));
        app.row(3).performClick();
        app.settle();
        assertTrue(player().isStopped());
        assertEquals("Unable to open " + stream, app.text(R.id.track_title));
    }

    @Test
    public void gotoCurrentTrackAndRefresh() {
        // Nothing has played yet, so the screen can only report that no track is current.
        app.menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // Clearing the playlist makes refresh fetch and expand the list again, waited on until six
        // rows return.
        app.setPlaylist(null);
        app.menu(R.id.refresh);
        app.until("the list expanded again", () -> app.playlist() != null && app.rows() == 6);
    }

    @Test
    public void sharesTheTrackAndTheOnePlaying() {
        app.menu(R.id.share);
        assertEquals("Listening to Tone A", sharedText());

        app.contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", sharedText());

        app.row(3).performClick();
        app.until("the stream playing", () -> player().isPlaying());
        app.menu(R.id.share);
        // For a stream the shared text carries its URL after the title.
        assertEquals("Listening to Loopback Radio " + RadioServer.url("/stream/" + number), sharedText());
    }

    private String sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The share may be wrapped in a chooser; the ACTION_SEND intent is then its EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Gives tone_1.wav readable tags; the description checked below is not among them, so it
        // comes from the playlist.
        app.assetTags(asset("tone_1.wav"), "Tone A", "Loopback Band", "Tones", "2024");
        app.contextMenu(0, R.string.audio_context_menu_track_info);
        app.until("the track info", () -> showingTrackInfo());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", dialogText(dialog, R.id.title_text));
        assertEquals("Loopback Band", dialogText(dialog, R.id.artist_text));
        assertEquals("Tones", dialogText(dialog, R.id.album_text));
        assertEquals("2024", dialogText(dialog, R.id.year_text));
        assertEquals("A short A tone", dialogText(dialog, R.id.description_text));
        // An asset track has no stream status, so that view stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Dialog 3 is the progress shown during the lookup; it must be gone once the info appears.
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoShowsAStreamsStatus() {
        app.contextMenu(3, R.string.audio_context_menu_track_info);
        app.until("the stream status", () -> showingTrackInfo());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(dialog, R.id.title_text).startsWith("Loopback Radio"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith("Online"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
    }

    @Test
    public void aManagerErrorWithAnUnknownStatusIsIgnored() {
        // A manager ERROR broadcast whose status the screen does not know; the list must stay at
        // six rows.
        Intent error = new Intent(AudioScreenHarness.P + ".Audio" + number + ".PlaylistManager.broadcast.ERROR");
        error.putExtra(AudioScreenHarness.P + ".PlaylistManager.extra.STATUS", "NO_SUCH_STATUS");
        screen.sendBroadcast(error);
        app.settle();
        assertEquals(6, app.rows());
    }

    @Test
    public void aTrackInfoLookupRestoredBeforeTheListLoadsClosesItsProgress() {
        Bundle state = new Bundle();
        app.controller.saveInstanceState(state);
        // "Getting track info" showed for an asset track as the screen was recreated.
        state.putParcelable("GettingTrackInfo", app.playlist().getItem(1));
        app.controller.pause().stop().destroy();
        // Builds a fresh screen from the same intent and runs it through its lifecycle with the
        // saved state.
        app.controller = Robolectric.buildActivity(type, app.controller.getIntent()).setup(state);
        screen = type.cast(app.controller.get());
        // The harness keeps its own screen reference; without this its helpers would act on the
        // destroyed activity.
        app.screen = screen;
        // Android shows the saved progress dialog again at once; Robolectric keeps no managed dialogs to restore.
        screen.showDialog(3);
        // The resumed lookup must close the progress dialog even though the list was not loaded
        // when it began.
        app.until("the progress closed", () -> shadowOf(screen).getDialogById(3) == null);
    }

    /** For the screens that record a stream whose status page is refused, and don't ask its server again. */
    void assertARefusedStatusPageIsRecordedAndNotAskedAgain() {
        // The status-page switch is shared by every test, so finally turns it back on even when
        // the wait fails.
        RadioServer.setStatusPage(false);
        try {
            app.contextMenu(3, R.string.audio_context_menu_track_info);
            app.until("the track info", () -> showingTrackInfo());
        } finally {
            RadioServer.setStatusPage(true);
        }
        // The screen records the stream's URL as the one whose status page was refused.
        assertEquals(RadioServer.url("/stream/" + number), app.field("lastBadHtml"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loopback Radio", dialogText(dialog, R.id.title_text));
        // Closing the first info dialog lets the second lookup show a new one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Android prepares dialog 2 on each show; Robolectric's ShadowActivity only when it creates it.
        screen.removeDialog(2);
        // With the URL recorded, the second lookup must not ask the server, so no stream status is
        // shown.
        app.contextMenu(3, R.string.audio_context_menu_track_info);
        app.until("the track info again", () -> showingTrackInfo());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loopback Radio", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** For the screens whose elapsed time blinks while playing and holds still while paused. */
    void assertElapsedTimeBlinksWhilePlayingNotWhilePaused() {
        app.row(1).performClick();
        app.until("playing", () -> player().isPlaying());
        // Half a second into playback the elapsed time is in its hidden phase.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        app.tap(R.id.pause);
        // Whatever the visibility is at pause, two seconds later it must be unchanged.
        int paused = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(paused, screen.findViewById(R.id.time_current).getVisibility());
    }

    /** For the screens that show a track whose tags can't be read by its title and description alone. */
    void assertUnreadableTagsShowTheTitleAndDescriptionOnly() throws Exception {
        // Makes the tags of tone_2.wav unreadable, so only what the playlist itself gives can
        // appear.
        app.assetUnreadable(asset("tone_2.wav"));
        app.contextMenu(1, R.string.audio_context_menu_track_info);
        app.until("the track info", () -> showingTrackInfo());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
        assertEquals("A short C tone", dialogText(dialog, R.id.description_text));
        // Unread tags leave the artist hidden instead of shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    /** For the screens that show a track whose tags can't be read by its title alone. */
    void assertUnreadableTagsShowTheTitleOnly() throws Exception {
        app.assetUnreadable(asset("tone_2.wav"));
        app.contextMenu(1, R.string.audio_context_menu_track_info);
        app.until("the track info", () -> showingTrackInfo());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Fails the test with an exception if the view is missing or not a TextView.
     */
    static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionDialogs() {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Denying WRITE_SETTINGS makes the first ringtone request go through the rationale dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        app.contextMenu(1, R.string.audio_context_menu_ringtone);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Accepting the rationale opens the system page for granting WRITE_SETTINGS, started for a
        // result.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowed before the result arrives, so the screen goes on to ask for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered straight to the callback with the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Row 1 holds Tone C, so the ringtone job carries it.
        assertTone(RingtoneManager.TYPE_RINGTONE, "Tone C");

        // Both permissions are now held, so the next two requests start the service with no
        // dialogs.
        app.contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertTone(RingtoneManager.TYPE_NOTIFICATION, "Tone A");
        app.contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertTone(RingtoneManager.TYPE_ALARM, "Tone E");

        // Row 3 is a stream, which the screen refuses as an alarm sound with a toast.
        app.contextMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    private void assertTone(int type, String title) {
        Intent intent = app.lastStarted(SetRingtoneService.class);
        // The -1 default matches none of the RingtoneManager types, so a missing extra fails the
        // check.
        assertEquals(type, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals(title, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    @Test
    public void upReturnsHome() {
        // The Home menu item must start the home activity and finish this screen.
        app.menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
