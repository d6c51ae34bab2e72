/*
 * Tests for Audio178990. The playlist manager saves the expanded list as
 * Audio178990_playlist.json, and a reopened screen loads those six rows and saves them back. A
 * tagged asset shows the row's own title beside the tag artist, album and year. Dialog 3 opened
 * with nothing pending says so. After a rotation, the reshown track-info dialog keeps the title,
 * stream-status and description texts.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio178990, opened from the home list, with the shipped playlist. */
public class Audio178990Test extends AudioScreenJobs<Audio178990> {

    public Audio178990Test() {
        super("178990", Audio178990.class);
    }

    @Test
    public void theManagerSavesTheExpandedListAndLoadsItWhenTheScreenOpensAgain() {
        // Polls until readStatus reports SAVED; the file must then exist in the app's private
        // files directory.
        app.until("the list saved", () -> Audio178990_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(screen.getFileStreamPath("Audio178990_playlist.json").exists());
        // Ends the first screen fully before opening a second one, as leaving it would.
        app.controller.pause().stop().destroy();

        screen = app.open("Audio 178990", Audio178990.class);
        // Six rows show that the saved list came back, with the second stream last.
        app.until("the saved list", () -> app.rows() == 6);
        assertEquals("Loopback Radio 2", app.rowTitle(5));
        // Loaded, not expanded again: the screen saves the loaded list back.
        assertEquals(AudioScreenHarness.P + ".Audio178990.PlaylistManager.action.SAVE",
                app.lastStarted(Audio178990_PlaylistManager.class).getAction());
    }

    @Test
    public void unreadableTagsShowTheTitleAndDescriptionOnly() throws Exception {
        assertUnreadableTagsShowTheTitleAndDescriptionOnly();
    }

    @Test
    public void trackInfoWithNoPendingItemSaysSo() {
        screen.showDialog(3);
        app.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull("progress dialog removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aTaggedAssetShowsTheItemsTitleWithTheTags() throws Exception {
        // The tags include a title, yet the dialog below shows row 0's own "Tone A"; only artist,
        // album and year come from the tags.
        app.assetTags(asset("tone_1.wav"), "Tagged Title", "Loopback Band", "Tones", "2024");
        app.contextMenu(0, R.string.audio_context_menu_track_info);
        app.until("the track info", () -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", dialogText(dialog, R.id.title_text));
        assertEquals("Loopback Band", dialogText(dialog, R.id.artist_text));
        assertEquals("Tones", dialogText(dialog, R.id.album_text));
        assertEquals("2024", dialogText(dialog, R.id.year_text));
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsRecordedAndNotAskedAgain() {
        assertARefusedStatusPageIsRecordedAndNotAskedAgain();
    }

    @Test
    public void theOpenTrackInfoShowsTheSameTextsAfterARotation() {
        // Row 3 is a stream, so its dialog has stream-status text, which starts with "Online"
        // while the loopback server answers.
        app.contextMenu(3, R.string.audio_context_menu_track_info);
        app.until("the stream status", () -> screen.showingTrackInfo);
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(before, R.id.shoutcast_text).startsWith("Online"));

        // recreate() replaces the activity, so the harness's screen must point at the new instance
        // or its helpers keep reading the destroyed one.
        screen = (Audio178990) app.controller.recreate().get();
        app.screen = screen;
        // Android shows the saved dialog again; Robolectric's ShadowActivity keeps no managed dialogs to restore.
        screen.showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        // Compares the three texts one by one between the dialog shown before and after
        // recreation.
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text})
            assertEquals(dialogText(before, id), dialogText(after, id));
    }
}
