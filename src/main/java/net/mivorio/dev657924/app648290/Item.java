package net.mivorio.dev657924.app648290;

/**
 * Marker for what an ItemStore holds.
 */
public interface Item {
}
