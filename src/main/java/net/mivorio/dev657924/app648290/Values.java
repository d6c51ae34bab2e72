/*
 * Compares two ints by value; same(3, 3) is true and same(3, 4) is false.
 */
package net.mivorio.dev657924.app648290;

final class Values {

    static boolean same(int a, int b) {
        return a == b;
    }
}
