/*
 * Tests for Audio178989, whose elapsed-time text blinks only while playing. Tags that cannot be
 * read show only the title. Dialog 3 opened with nothing pending says "Unable to get track info"
 * and is removed.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Audio178989, opened from the home list, with the shipped playlist. Its elapsed time blinks while playing. */
public class Audio178989Test extends AudioScreenJobs<Audio178989> {

    public Audio178989Test() {
        super("178989", Audio178989.class);
    }

    @Test
    public void elapsedTimeBlinksWhilePlayingNotWhilePaused() {
        assertElapsedTimeBlinksWhilePlayingNotWhilePaused();
    }

    @Test
    public void unreadableTagsShowTheTitleOnlyAndCloseTheProgress() throws Exception {
        assertUnreadableTagsShowTheTitleOnly();
    }

    @Test
    public void trackInfoWithNoPendingItemSaysSo() {
        screen.showDialog(3);
        app.settle();
        // The toast is checked before the dialog, but both must hold after a single settle.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsRecordedAndNotAskedAgain() {
        assertARefusedStatusPageIsRecordedAndNotAskedAgain();
    }
}
