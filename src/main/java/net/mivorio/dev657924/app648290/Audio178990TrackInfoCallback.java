/*
 * Receives a TrackInfoTask result for one item, copies it into the bound Audio178990's trackInfo
 * fields and swaps dialog 3 for dialog 2. A null result gives the same blank fields as
 * Audio178990ShowInfoRunnable, so either path leaves the activity in one consistent state.
 */
package net.mivorio.dev657924.app648290;

final class Audio178990TrackInfoCallback implements TrackInfoTask.Listener {

    final Audio178990 audio;
    final AudioItem item;

    Audio178990TrackInfoCallback(Audio178990 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown. A null result leaves artist, album and
        // year blank, and the shoutcast field is always cleared.
        audio.removeDialog(3);
        // Clearing the task and the pending item ends the lookup, whatever the result.
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        // The title and description always come from the item, not the result.
        audio.trackInfoDescription = item.description;
        // Each new result opens at the top rather than at the previous item's scroll offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // showDialog comes last, once every field it may read is set.
        audio.showDialog(2);
    }
}
