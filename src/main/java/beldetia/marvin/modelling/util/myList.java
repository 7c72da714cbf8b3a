/*
 * A thin wrapper over an ArrayList of Object that only adds, reads by index and counts.
 */
package beldetia.marvin.modelling.util;

import java.util.ArrayList;

/**
 * Simple untyped list.
 */
public class myList {
    private final ArrayList<Object> items;

    /**
     * Capacity only presizes the list; it still grows past it.
     */
    public myList(int capacity) {
        items = new ArrayList<Object>(capacity);
    }

    public void add(Object o) {
        items.add(o);
    }

    public Object get(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }
}
