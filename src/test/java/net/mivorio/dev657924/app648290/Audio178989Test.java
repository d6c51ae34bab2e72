package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Audio178989, opened from the home list, with the shipped playlist. Its elapsed time blinks while playing. */
public class Audio178989Test extends AudioScreenJobs<Audio178989> {

    public Audio178989Test() {
        super("178989", Audio178989.class);
    }

    @Test
    public void elapsedTimeBlinksWhilePlayingNotWhilePaused() {
        app.row(1).performClick();
        app.until("playing", () -> player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        app.tap(R.id.pause);
        int paused = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(paused, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void unreadableTagsShowTheTitleOnlyAndCloseTheProgress() throws Exception {
        app.assetUnreadable(asset("tone_2.wav"));
        app.contextMenu(1, R.string.audio_context_menu_track_info);
        app.until("the track info", () -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoWithNoPendingItemSaysSo() {
        screen.showDialog(3);
        app.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }
}
