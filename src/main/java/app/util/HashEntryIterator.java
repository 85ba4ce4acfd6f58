/*
 * Produces HashEntry objects from HashIterator's bucket walk over the map.
 */
package app.util;

class HashEntryIterator extends HashIterator
{
    final ChainedHashMap map;

    HashEntryIterator( ChainedHashMap map )
    {
        super( map );
        this.map = map;
    }

    public HashEntry nextHashEntry()
    {
        return this.nextEntry();
    }

    public Object next()
    {
        return this.nextHashEntry();
    }
}
