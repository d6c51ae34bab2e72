/*
 * Closes dialog 3 on the bound Audio178990, fills its trackInfo fields from the item alone and
 * shows dialog 2.
 */
package net.mivorio.dev657924.app648290;

final class Audio178990ShowInfoRunnable implements Runnable {

    final Audio178990 audio;
    final AudioItem item;

    Audio178990ShowInfoRunnable(Audio178990 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track details: only the item's title and description are shown.
        audio.removeDialog(3);
        // Both are cleared so the activity no longer has a track-info lookup pending.
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked rather than left over from a previous
        // item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Resetting the scroll keeps the offset of the previous item's info from carrying over.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // showingTrackInfo is set before dialog 2 is requested.
        audio.showDialog(2);
    }
}
