/*
 * Walks the map's table from the highest bucket down to slot 0, following each chain in turn. The
 * map's modCount is captured at creation, and any later change makes nextEntry or remove throw,
 * unless the change came through this iterator's own remove.
 */
package app.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class HashIterator
implements Iterator
{
    HashEntry next; // the next entry to return
    int expectedModCount; // the modCount value we expect
    int index; // current slot
    HashEntry current; // current entry
    final ChainedHashMap map;

    HashIterator( ChainedHashMap map )
    {
        this.map = map;
        this.expectedModCount = map.modCount;
        HashEntry[] t = this.map.table;
        int i = t.length;

        HashEntry n = null;
        if( this.map.size != 0 )
        { // advance to first entry
            // Stops at the highest non-empty slot. On an empty map next stays null and hasNext is
            // false at once.
            while( i > 0 && ( n = t[ --i ] ) == null )
                ;
        }

        this.next = n;
        this.index = i;
    }

    public boolean hasNext()
    {
        return this.next != null;
    }

    HashEntry nextEntry()
    {
        if( this.map.modCount != this.expectedModCount )
            throw new ConcurrentModificationException();

        HashEntry e = this.next;

        if( e == null )
            throw new NoSuchElementException();

        HashEntry n = e.next;
        HashEntry[] t = this.map.table;
        int i = this.index;

        // Once a chain ends, lower slots are scanned. When i reaches 0 with nothing found, next
        // stays null and the walk ends.
        while( n == null && i > 0 )
            n = t[ --i ];

        this.index = i;
        this.next = n;
        return this.current = e;
    }

    public void remove()
    {
        if( this.current == null )
            throw new IllegalStateException();

        if( this.map.modCount != this.expectedModCount )
            throw new ConcurrentModificationException();

        int hash = this.current.hash;

        // current is cleared so that a second remove without next throws IllegalStateException.
        this.current = null;
        this.map.removeEntryForKey( hash );
        // Resyncing after its own removal keeps the next call from throwing
        // ConcurrentModificationException.
        this.expectedModCount = this.map.modCount;
    }
}
