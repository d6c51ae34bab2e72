/*
 * Folds an array's content hash into a seed; combine(1, values) is 31 + Arrays.hashCode(values).
 */
package net.mivorio.dev657924.app648290;

import java.util.Arrays;

final class Hashes {

    static int combine(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
