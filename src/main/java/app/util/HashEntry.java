/*
 * One node in a ChainedHashMap bucket chain. The int key also serves as the hash, and next links
 * to the following node in the same bucket. Two entries are equal when their keys match and their
 * values are both null or equal. hashCode XORs the key with the value's hash, so equal entries
 * share a code.
 */
package app.util;

/**
 * An entry in ChainedHashMap
 */
public class HashEntry
implements java.io.Serializable
{

    // the hash code of the key
    final int hash;
    Object value;
    HashEntry next;

    HashEntry( int hash, Object value, HashEntry next )
    {
        this.value = value;
        this.next = next;
        this.hash = hash;
    }

    public int getKey()
    {
        return this.hash;
    }

    public Object getValue()
    {
        return this.value;
    }

    public boolean equals( Object o )
    {
        if( !( o instanceof HashEntry ) )
            return false;
        HashEntry e = ( HashEntry )o;
        if( this.getKey() == e.getKey() )
        {
            Object v1 = this.getValue();
            Object v2 = e.getValue();
            return v1 == v2 || v1 != null && v1.equals( v2 );
        }
        return false;
    }

    public int hashCode()
    {
        return this.hash ^ ( this.value == null ? 0 : this.value.hashCode() );
    }

    public String toString()
    {
        return String.valueOf( this.getKey() ) + "=" + this.getValue();
    }
}
