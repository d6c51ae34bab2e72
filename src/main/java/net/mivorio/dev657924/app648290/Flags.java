package net.mivorio.dev657924.app648290;

final public class Flags {

    // Tests whether bit 8 is set.
    public static boolean hasFlag(final int flags) {
        // 8 is binary 1000. For example, 12 gives true and 7 gives false.
        return (flags & 8) != 0;
    }
}
