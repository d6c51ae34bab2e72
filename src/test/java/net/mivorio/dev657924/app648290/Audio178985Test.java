/*
 * Tests for Audio178985. Tags that cannot be read leave only the title. Dialog 3 opened with
 * nothing pending is replaced by an alert that shows the platform's unknown-name text and has a
 * negative button.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Audio178985, opened from the home list, with the shipped playlist. */
public class Audio178985Test extends AudioScreenJobs<Audio178985> {

    public Audio178985Test() {
        super("178985", Audio178985.class);
    }

    @Test
    public void unreadableTagsShowTheTitleOnlyAndCloseTheProgress() throws Exception {
        assertUnreadableTagsShowTheTitleOnly();
    }

    @Test
    public void trackInfoWithNoPendingItemShowsAnAlert() {
        screen.showDialog(3);
        app.settle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the platform's unknownName string through the screen, so the expected text follows
        // the test's locale.
        assertEquals(screen.getString(android.R.string.unknownName),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // isShown requires the negative button to be visible and attached, not just created.
        assertTrue(alert.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }
}
