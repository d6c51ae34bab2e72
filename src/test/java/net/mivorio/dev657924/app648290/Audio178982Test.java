/*
 * Tests for Audio178982. Tags that cannot be read leave only the title shown. Opening dialog 3
 * with nothing pending closes it and shows no toast.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Audio178982, opened from the home list, with the shipped playlist. */
public class Audio178982Test extends AudioScreenJobs<Audio178982> {

    public Audio178982Test() {
        super("178982", Audio178982.class);
    }

    @Test
    public void unreadableTagsShowTheTitleOnly() throws Exception {
        assertUnreadableTagsShowTheTitleOnly();
    }

    @Test
    public void trackInfoWithNoPendingItemOnlyClosesTheProgress() {
        screen.showDialog(3);
        app.settle();
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
        // shownToastCount counts every toast in the test, so any message at all fails here, not
        // only the latest one.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
