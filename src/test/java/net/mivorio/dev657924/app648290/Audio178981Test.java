package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Audio178981, opened from the home list, with the shipped playlist. */
public class Audio178981Test extends AudioScreenJobs<Audio178981> {

    public Audio178981Test() {
        super("178981", Audio178981.class);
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
