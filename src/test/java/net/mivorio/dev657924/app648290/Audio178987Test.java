/*
 * Tests for Audio178987. Tags that cannot be read show the title and description only, and dialog
 * 3 opened with nothing pending closes without any toast. Next with no playlist says "There is no
 * playlist". A refused status page is checked through the shared assertion.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Audio178987, opened from the home list, with the shipped playlist; where it differs from Audio178981, its own results. */
public class Audio178987Test extends AudioScreenJobs<Audio178987> {

    public Audio178987Test() {
        super("178987", Audio178987.class);
    }

    @Test
    public void unreadableTagsShowTheTitleAndDescriptionOnly() throws Exception {
        assertUnreadableTagsShowTheTitleAndDescriptionOnly();
    }

    @Test
    public void trackInfoWithNoPendingItemOnlyClosesTheProgress() {
        screen.showDialog(3);
        app.settle();
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
        // getLatestToast is null only when no toast at all was shown during the test.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void nextWithoutAPlaylistSaysSo() {
        // Writes null into the screen's playlist field by reflection, so the next tap finds no
        // playlist.
        app.setPlaylist(null);
        app.tap(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsRecordedAndNotAskedAgain() {
        assertARefusedStatusPageIsRecordedAndNotAskedAgain();
    }
}
