/*
 * Tests for Audio178991. Its elapsed time blinks while playing, tags that cannot be read show the
 * title and description, and dialog 3 opened with nothing pending closes silently.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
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
        assertUnreadableTagsShowTheTitleAndDescriptionOnly();
    }

    @Test
    public void trackInfoWithNoPendingItemOnlyClosesTheProgress() {
        screen.showDialog(3);
        app.settle();
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
        // A null latest-toast text means no toast was shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsRecordedAndNotAskedAgain() {
        assertARefusedStatusPageIsRecordedAndNotAskedAgain();
    }
}
