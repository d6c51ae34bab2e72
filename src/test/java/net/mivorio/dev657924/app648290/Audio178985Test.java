package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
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
        app.assetUnreadable(asset("tone_2.wav"));
        app.contextMenu(1, R.string.audio_context_menu_track_info);
        app.until("the track info", () -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoWithNoPendingItemShowsAnAlert() {
        screen.showDialog(3);
        app.settle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(android.R.string.unknownName),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertTrue(alert.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }
}
