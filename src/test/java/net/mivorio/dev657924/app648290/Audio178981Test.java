/*
 * Robolectric tests for the Audio178981 screen, built on AudioScreenJobs with id "178981". They
 * check that tags which cannot be read end in an error toast and that dialog 3 is then closed.
 * They check that a URL paused by PAUSE_IF_PLAYING resumes at the same position on PLAY_IF_PAUSED,
 * and that dialog 3 opened with nothing pending shows "Unable to get info".
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.mivorio.dev657924.app648290.AudioScreenHarness.P;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Audio178981, opened from the home list, with the shipped playlist. */
public class Audio178981Test extends AudioScreenJobs<Audio178981> {

    public Audio178981Test() {
        super("178981", Audio178981.class);
    }

    @Test
    public void unreadableTagsSayItAndCloseTheProgress() throws Exception {
        // The retriever is made to throw for tone_2.wav before row 1's track-info entry is chosen.
        app.assetUnreadable(asset("tone_2.wav"));
        app.contextMenu(1, R.string.audio_context_menu_track_info);
        app.until("the error", () -> "Error getting track info".equals(ShadowToast.getTextOfLatestToast()));
        // Dialog 3 must be removed on the error path too, not only after a successful lookup.
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    /** The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED intents that another caller may send to the screen's service. */
    @Test
    public void aUrlPausedByPauseIfPlayingResumesWhereItStopped() {
        String url = RadioServer.url("/stream/178981");
        // An explicit intent carrying the action, the stream URL as its data, and AudioService as
        // its component.
        app.app.startService(new Intent(P + ".audio.action.URL", Uri.parse(url), app.app, AudioService.class));
        app.until("the URL playing", () -> player().isPlaying());
        // Advances the main looper clock by one second of playback, so the paused position checked
        // below is at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        app.app.startService(new Intent(P + ".audio.action.PAUSE_IF_PLAYING", null, app.app, AudioService.class));
        app.settle();
        assertTrue(player().isPaused());
        int paused = player().getPosition();
        assertTrue(paused >= 1000);
        // Spends another second paused; the last assertion proves the position did not move during
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        app.app.startService(new Intent(P + ".audio.action.PLAY_IF_PAUSED", null, app.app, AudioService.class));
        app.settle();
        assertTrue(player().isPlaying());
        assertEquals(url, player().getNowPlayingText());
        // the second that it spent paused is not counted
        assertTrue(player().getPosition() >= paused && player().getPosition() < paused + 1000);
    }

    @Test
    public void trackInfoWithNoPendingItemSaysSo() {
        // Calls showDialog(3) directly, so the screen builds that dialog with no track-info
        // request queued.
        screen.showDialog(3);
        app.settle();
        assertEquals("Unable to get info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsRecordedAndNotAskedAgain() {
        assertARefusedStatusPageIsRecordedAndNotAskedAgain();
    }
}
