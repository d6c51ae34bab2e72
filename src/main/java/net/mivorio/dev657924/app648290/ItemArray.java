/*
 * Stores Items in a fixed-capacity array that is allocated only on the first in-range set. Here
 * size is one past the highest index that was ever given a non-null item. get only answers inside
 * that size.
 */
package net.mivorio.dev657924.app648290;

import java.util.Arrays;

public final class ItemArray implements ItemStore {

    private int capacity;
    private Item[] items;
    private int size;

    public ItemArray() {
        this(10);
    }

    public ItemArray(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    final public Item get(final int index) {
        // Returns null for a negative index, for an index at or past size, and before any set has
        // allocated the array.
        return (index < 0 || index >= size || items == null) ? null : items[index];
    }

    @Override
    final public void set(final int index, final Item item) {
        // Writes outside capacity are dropped without error. With the default capacity of 10,
        // set(10, x) does nothing.
        if (index < 0 || index >= capacity) return;
        if (items == null) items = new Item[capacity];
        items[index] = item;
        // size only grows. On an empty array, set(4, x) makes size 5, and then set(7, null) leaves
        // it at 5.
        if (item != null && index >= size) size = index + 1;
    }

    @Override
    final public boolean equals(final Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!getClass().equals(o.getClass())) return false;
        ItemArray that = (ItemArray) o;
        // Arrays.equals compares the whole backing arrays, including slots past size.
        return Values.same(this.size, that.size) &&
                Arrays.equals(this.items, that.items);
    }

    @Override
    final public int hashCode() {
        return Hashes.combine(size + 851, items);
    }

    @Override
    final public String toString() {
        String s = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0) s += ", ";
            if (items[i] == null)
                s += i + ":null";
            else
                s += i + ":" + items[i].toString();
        }
        return s + "}";
    }

}
