/*
 * Indexed get and set access to Item values, implemented by ItemArray.
 */
package net.mivorio.dev657924.app648290;

public interface ItemStore {

    Item get(final int index);

    void set(final int index, final Item item);

}
