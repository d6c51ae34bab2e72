package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Audio178990, opened from the home list, with the shipped playlist. */
public class Audio178990Test extends AudioScreenJobs<Audio178990> {

    public Audio178990Test() {
        super("178990", Audio178990.class);
    }

    @Test
    public void theManagerSavesTheExpandedListAndLoadsItWhenTheScreenOpensAgain() {
        app.until("the list saved", () -> Audio178990_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(screen.getFileStreamPath("Audio178990_playlist.json").exists());
        app.controller.pause().stop().destroy();

        screen = app.open("Audio 178990", Audio178990.class);
        app.until("the saved list", () -> app.rows() == 6);
        assertEquals("Loopback Radio 2", app.rowTitle(5));
        // Loaded, not expanded again: the screen saves the loaded list back.
        assertEquals(AudioScreenHarness.P + ".Audio178990.PlaylistManager.action.SAVE",
                app.lastStarted(Audio178990_PlaylistManager.class).getAction());
    }

    @Test
    public void unreadableTagsSayItAndCloseTheProgress() throws Exception {
        app.assetUnreadable(asset("tone_2.wav"));
        app.contextMenu(1, R.string.audio_context_menu_track_info);
        app.until("the error", () -> "Error getting track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoWithNoPendingItemSaysSo() {
        screen.showDialog(3);
        app.settle();
        assertEquals("Unable to get info", ShadowToast.getTextOfLatestToast());
    }
}
