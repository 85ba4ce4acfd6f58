package app.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A hash map with chained entries that maps int keys to objects.
 * Many operations work like those of HashMap, except they take integers instead of
 * Integer objects.
 */
public class ChainedHashMap
implements Serializable, Cloneable
{
    transient volatile Set keySet = null;
    transient volatile Collection values = null;

    HashEntry[] table;
    int size;
    int threshold;
    final float loadFactor;
    transient volatile int modCount;
    private transient Set entrySetCache = null;

    /**
     * Capacity must stay a power of two so indexFor can mask instead of dividing.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 16;
    private static final int MAXIMUM_CAPACITY = 1 << 30;

    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    public ChainedHashMap()
    {
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        // 16 * 0.75 gives 12.
        this.threshold = ( int )( DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR );
        this.table = new HashEntry[DEFAULT_INITIAL_CAPACITY];
        this.init();
    }

    /**
     * Called upon creation.
     * Sub-classes can override this method to initialize some stuff.
     */
    void init()
    {
    }

    /**
     * Calculate the index using the hashcode
     */
    static int indexFor( int hash, int length )
    { 
        // Masking works only for power-of-two lengths and keeps negative keys in range: key 37
        // with length 16 gives 5, and key -1 gives 15.
        return hash &
            ( length - 1 );
    }

    /**
     * Returns the value to which the specified key is mapped, or {@code null} if this map contains no mapping for the key.
     */
    public Object get( int key )
    {
        // The int key serves as its own hash and is stored in the entry's hash field, so equal
        // keys always land in the same bucket.
        int hash = key;
        int index = indexFor( hash, this.table.length );

        for( HashEntry e = this.table[ index ]; e != null; e = e.next )
            if( key == e.hash )
                return e.value;

        // Null means either no mapping or a key mapped to null. getEntry tells them apart.
        return null;
    }

    /**
     * Returns the entry associated with the specified key in the ChainedHashMap.
     * Returns null if there is no mapping for the key.
     */
    HashEntry getEntry( int key )
    {
        int hash = key;
        int index = indexFor( hash, this.table.length );

        HashEntry e;
        for( e = this.table[ index ]; e != null; e = e.next )
            if( key == e.hash )
                break;

        return e;
    }

    /**
     * Inserts the specified value with the specified key in this map.
     * Any previous value associated with the key is replaced and returned.
     */
    public Object put( int key, Object value )
    {
        int hash = key;
        int index = indexFor( hash, this.table.length );

        // check for existing key
        for( HashEntry e = this.table[ index ]; e != null; e = e.next )
            if( key == e.hash )
            {
                Object oldValue = e.value;
                e.value = value;

                return oldValue;
            }

        // Only structural changes bump modCount, so replacing a value above leaves open iterators
        // usable.
        this.modCount++;
        this.addEntry( key, value, index );
        return null;
    }

    /**
     * Same as put but without updating modCount and without resizing the table.
     */
    private void putForCreate( int key, Object value )
    {
        int hash = key;
        int index = indexFor( hash, this.table.length );

        for( HashEntry e = this.table[ index ]; e != null; e = e.next )
            if( key == e.hash )
            {
                e.value = value;

                return;
            }

        this.createEntry( key, value, index );
    }

    /**
     * Copies all of the mappings from map to ChainedHashMap. This map must be empty prior to this call.
     */
    void putAll( ChainedHashMap map )
    {
        for( Iterator i = map.entrySet().iterator(); i.hasNext(); )
        {
            HashEntry e = ( HashEntry )i.next();
            this.putForCreate( e.getKey(), e.getValue() );
        }
    }

    /**
     * Resizes the table, capacity must be a power of two.
     * If MAXIMUM_CAPACITY has been reached, simple set the threshold to MAX_INT.
     */
    void resize( int newCapacity )
    {
        // At maximum capacity the table stops growing, and the raised threshold keeps addEntry
        // from asking again.
        if( this.table.length == MAXIMUM_CAPACITY )
        {
            this.threshold = Integer.MAX_VALUE;

            return;
        }

        HashEntry[] newTable = new HashEntry[newCapacity];
        this.transfer( newTable );
        this.table = newTable;
        this.threshold = ( int )( newCapacity * this.loadFactor );
    }

    /**
     * Transfers all HashEntries to the new table
     */
    void transfer( HashEntry[] newTable )
    {
        HashEntry[] src = this.table;
        int length = newTable.length;

        for( int j = 0; j < src.length; j++ )
        {
            HashEntry e = src[ j ];

            if( e != null )
            {
                // Old slots are cleared as they are moved. Each chain is relinked head-first, so
                // entries that stay together come out in reverse order.
                src[ j ] = null;
                do
                {
                    HashEntry next = e.next;
                    int index = indexFor( e.hash, length );
                    e.next = newTable[ index ];
                    newTable[ index ] = e;
                    e = next;
                }
                while( e != null );
            }
        }
    }

    /**
     * Removes the mapping from this map for the specified key.
     * Returns the value to which this map previously associated the key, or {@code null} if there was no mapping for the key.
     */
    public Object remove( int key )
    {
        HashEntry e = this.removeEntryForKey( key );

        return e == null ? null : e.value;
    }

    /**
     * Removes and returns the entry associated with the specified key in the ChainedHashMap.
     * Returns null if there is no mapping for the key. 
     */
    HashEntry removeEntryForKey( int key )
    {
        int hash = key;
        int index = indexFor( hash, this.table.length );
        HashEntry prev = this.table[ index ];
        HashEntry e = prev;

        while( e != null )
        {
            HashEntry next = e.next;

            if( key == e.hash )
            {
                this.modCount++;
                this.size--;

                // prev equals e only when the match is the bucket head, which must then be
                // replaced in the table itself.
                if( prev == e )
                    this.table[ index ] = next;
                else
                    prev.next = next;

                return e;
            }

            prev = e;
            e = next;
        }
        // Reached only when the chain is exhausted, so this returns null.
        return e;
    }

    /**
     * Removes and returns the entry associated with the specified entry in the ChainedHashMap. Returns null if the ChainedHashMap contains no mapping for this key.
     */
    HashEntry removeMapping( Object o )
    {
        if( !( o instanceof HashEntry ) )
            return null;

        HashEntry entry = ( HashEntry )o;
        int hash = entry.getKey();
        int index = indexFor( hash, this.table.length );
        HashEntry prev = this.table[ index ];
        HashEntry e = prev;

        while( e != null )
        {
            HashEntry next = e.next;

            // The value must match too, so an entry with the right key but a different value is
            // not removed.
            if( e.hash == hash && e.equals( entry ) )
            {
                this.modCount++;
                this.size--;

                if( prev == e )
                    this.table[ index ] = next;
                else
                    prev.next = next;

                return e;
            }

            prev = e;
            e = next;
        }
        return e;
    }

    /**
     * Removes all of the mappings from this map.
     */
    public void clear()
    {
        this.modCount++;

        HashEntry[] tab = this.table;

        for( int i = 0; i < tab.length; i++ )
            tab[ i ] = null;

        this.size = 0;
    }

    public Object clone()
    {
        ChainedHashMap map = null;
        try
        {
            map = ( ChainedHashMap )super.clone();

            // super.clone copies the table reference and threshold. A fresh table of the same
            // length keeps the clone from sharing chains, and because capacity is unchanged,
            // putAll can insert without resizing.
            map.table = new HashEntry[this.table.length];

            // clear out map iteration values
            map.entrySetCache = null;
            map.modCount = 0;
            map.size = 0;

            map.init();
            map.putAll( this );
        }
        catch( CloneNotSupportedException e )
        {
            // thrown if we're not cloneable
        }

        return map;
    }

    /**
     * Adds a new entry with the specified key, value and hash code to the specified bucket. It is the responsibility of this method to resize the table if appropriate.
     */
    void addEntry( int hash, Object value, int bucketIndex )
    {
        HashEntry e = this.table[ bucketIndex ];

        this.table[ bucketIndex ] = new HashEntry( hash, value, e );

        // Compares the size before this insertion. With threshold 12, the thirteenth entry doubles
        // the table to 32.
        if( this.size++ >= this.threshold )
            this.resize( 2 * this.table.length );
    }

    /**
     * Like addEntry except that this version is used when copying entries while cloning.
     * This version doesn't check whether this puts us over the threshold and never resizes.
     */
    void createEntry( int hash, Object value, int bucketIndex )
    {
        HashEntry e = this.table[ bucketIndex ];
        this.table[ bucketIndex ] = new HashEntry( hash, value, e );
        this.size++;
    }

    Iterator newEntryIterator()
    {
        return new HashEntryIterator( this );
    }

    public Set entrySet()
    {
        // One set view is created lazily and reused; it reads the map's current state on every
        // call.
        Set entrySet = this.entrySetCache;

        if( entrySet != null )
            return entrySet;
        else
            return this.entrySetCache = new HashEntrySet( this );
    }
}
