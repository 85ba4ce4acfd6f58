/*
 * Fixed-size circular store of doubles. allocate must be called before add or get. head is the
 * next slot to write, so get(-1) returns the most recent value.
 */
package app.util;

public final class DoubleRingBuffer
{
    private double[] data = null;
    private int head = 0;

    public final void allocate( int size )
    {
        this.data = new double[ size ];
        this.head = 0;
    }

    public final void add( double value )
    {
        this.data[ this.head ] = value;
        if( ++this.head >= this.data.length )
            this.head = 0;
    }

    public final double get( int offset )
    {
        // Offsets are relative to head. With length 4 and head 1 (one value written at slot 0),
        // get(-1) gives offset 0, which is data[0].
        offset += this.head;
        if( offset >= this.data.length )
            return this.data[ offset - this.data.length ];
        if( offset < 0 )
            return this.data[ offset + this.data.length ];
        return this.data[ offset ];
    }

    public final void clear()
    {
        if( this.data != null )
            for( int i = this.data.length; i-- > 0; )
                this.data[ i ] = 0.0;
    }
}
