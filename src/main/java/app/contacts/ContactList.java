/*
 * Wraps a private copy-on-write list and exposes only its element count and an iterator, which
 * walks a snapshot taken when iterator is called.
 */
package app.contacts;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContactList implements Serializable, Iterable {
    private final CopyOnWriteArrayList items = new CopyOnWriteArrayList();

    public final int count() {
        return items.size();
    }

    @Override
    public final Iterator iterator() {
        return items.iterator();
    }
}
