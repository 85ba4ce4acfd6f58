/*
 * Circular store of ints. allocate must come first, and get offsets are relative to head, the next
 * slot to write.
 */
package app.util;

public class IntRingBuffer
{
    private int[] data = null;
    private int head = 0;

    public void allocate( int size )
    {
        this.data = new int[ size ];
        this.head = 0;
    }

    public void add( int value )
    {
        this.data[ this.head ] = value;
        if( ++this.head >= this.data.length )
            this.head = 0;
    }

    public int get( int offset )
    {
        offset += this.head;
        // Corrects a single wrap in either direction. With length 4 and head 0, get(-1) reads slot
        // 3.
        if( offset >= this.data.length )
            offset -= this.data.length;
        else
        if( offset < 0 )
            offset += this.data.length;
        return this.data[ offset ];
    }
}
