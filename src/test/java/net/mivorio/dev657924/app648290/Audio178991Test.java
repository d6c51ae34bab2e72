package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio178991, opened from the home list, with the shipped playlist. */
public class Audio178991Test extends AudioScreenJobs<Audio178991> {

    public Audio178991Test() {
        super("178991", Audio178991.class);
    }

    @Test
    public void elapsedTimeBlinksWhilePlayingNotWhilePaused() {
        assertElapsedTimeBlinksWhilePlayingNotWhilePaused();
    }

    @Test
    public void unreadableTagsShowTheTitleAndDescriptionOnly() throws Exception {
        app.assetUnreadable(asset("tone_2.wav"));
        app.contextMenu(1, R.string.audio_context_menu_track_info);
        app.until("the track info", () -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
        assertEquals("A short C tone", dialogText(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoWithNoPendingItemOnlyClosesTheProgress() {
        screen.showDialog(3);
        app.settle();
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
