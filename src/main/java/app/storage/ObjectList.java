/*
 * Keeps objects in a growable array whose freed slots are reused by later adds.
 */
package app.storage;

public final class ObjectList {
    private Object[] items;
    /**
     * Counts slots up to the highest one used, not live items; remove leaves it unchanged.
     */
    public int size;

    public ObjectList() {
        this.items = new Object[1];
        this.items[0] = null;
        this.size = 0;
    }

    // add item, reusing null slots if possible
    public final void add(Object item) {
        // Scans from the end, so the highest free slot is filled first.
        for (int i = this.items.length; --i >= 0; ) {
            if (this.items[i] == null) {
                this.items[i] = item;
                if (i >= this.size) ++this.size;
                return;
            }
        }
        // The array grows by one slot at a time, so each append past capacity copies the whole
        // array.
        if (this.size == this.items.length) {
            Object[] newArr = new Object[this.items.length + 1];
            System.arraycopy(this.items, 0, newArr, 0, this.items.length);
            this.items = newArr;
        }
        this.items[this.size] = item;
        ++this.size;
    }

    public final Object get(int index) {
        return this.items[index];
    }

    public final void remove(int index) {
        this.items[index] = null;
    }

    /**
     * Drops all references and goes back to a one-slot array.
     */
    public final void clear() {
        if (this.items == null) return;
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = null;
        }
        this.items = new Object[1];
        this.size = 0;
    }
}
