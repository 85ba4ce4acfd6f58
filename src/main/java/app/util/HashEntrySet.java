/*
 * Live view of a ChainedHashMap's entries with no storage of its own. Size, removal and clear all
 * act directly on the map.
 */
package app.util;

import java.util.AbstractSet;
import java.util.Iterator;

class HashEntrySet extends AbstractSet
{
    final ChainedHashMap map;

    HashEntrySet( ChainedHashMap map )
    {
        this.map = map;
    }

    public Iterator iterator()
    {
        return this.map.newEntryIterator();
    }

    public boolean contains( Object o )
    {
        if( !( o instanceof HashEntry ) )
            return false;
        HashEntry e = ( HashEntry )o;
        HashEntry candidate = this.map.getEntry( e.getKey() );
        // Matching the key alone is not enough; HashEntry.equals also compares the values.
        return candidate != null && candidate.equals( e );
    }

    public boolean remove( Object o )
    {
        return this.map.removeMapping( o ) != null;
    }

    public int size()
    {
        return this.map.size;
    }

    public void clear()
    {
        this.map.clear();
    }
}
