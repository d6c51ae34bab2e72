/*
 * Tests for Audio178983. A track whose asset is missing ends in "Error getting track info", and
 * the progress dialog is closed. Dialog 3 opened with nothing pending says "No track to display"
 * and closes. A refused stream status page is checked through the shared assertion.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Audio178983, opened from the home list, with the shipped playlist. */
public class Audio178983Test extends AudioScreenJobs<Audio178983> {

    public Audio178983Test() {
        super("178983", Audio178983.class);
    }

    @Test
    public void aMissingAssetSaysItAndClosesTheProgress() {
        // Points the screen's playlist at a folder with no assets, so opening row 1's file fails.
        app.playlist().folder = "Audio178983/missing";
        app.contextMenu(1, R.string.audio_context_menu_track_info);
        app.until("the error", () -> "Error getting track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoWithNoPendingItemSaysSoAndClosesTheProgress() {
        screen.showDialog(3);
        app.settle();
        // The message comes from the screen itself, before dialog 3 is removed.
        assertEquals("No track to display", ShadowToast.getTextOfLatestToast());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsRecordedAndNotAskedAgain() {
        assertARefusedStatusPageIsRecordedAndNotAskedAgain();
    }
}
