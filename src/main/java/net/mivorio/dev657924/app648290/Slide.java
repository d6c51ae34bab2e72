/*
 * Holds two int constants for the direction of an exit slide.
 */
package net.mivorio.dev657924.app648290;

/**
 * How a shown Promotion leaves: UP through the top, DOWN through the bottom.
 */
final class Slide {
    static final int UP = 1;
    static final int DOWN = 2;
}
