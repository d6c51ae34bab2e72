/*
 * Marker subtype of TrackInfoTask that declares no members of its own.
 */
package net.mivorio.dev657924.app648290;

public interface CancelableTrackInfo extends TrackInfoTask {
}
