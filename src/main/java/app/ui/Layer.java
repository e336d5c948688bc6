/*
 * Holds objects in a growable array whose indexes never shift, so loops walk 0 to count - 1 and
 * skip nulls.
 */
package app.ui;

/**
 * A list of objects that stay at their index: removing one leaves null in its slot, and add fills
 * the first such slot before it grows the list.
 */
public final class Layer {
    public Object[] items = new Object[32];
    public int count;

    public void add(Object item) {
        for (int i = 0; i < count; i++) {
            if (items[i] == null) {
                items[i] = item;
                return;
            }
        }
        if (count == items.length) {
            // The array doubles when full, so a full 32-slot array becomes 64 slots.
            Object[] larger = new Object[count << 1];
            System.arraycopy(items, 0, larger, 0, count);
            items = larger;
        }
        items[count++] = item;
    }

    /**
     * Nulls every used slot so the objects can be collected, and leaves count at 0.
     */
    public void clear() {
        while (count > 0) {
            items[--count] = null;
        }
    }
}
