/*
 * Static helpers for splitting file names, packing little-endian integers, rounding floats and
 * joining paths.
 */
package app.util;

import java.io.File;

public final class FileUtils
{
    public static final String getExtension( File file )
    {
        String s = file.getName();
        int i = s.lastIndexOf( '.' );
        // No dot, or a dot as the last character, gives null; "a.TXT" gives "txt".
        if( i >= 0 && i < s.length() - 1 )
            return s.substring( i + 1 ).toLowerCase();
        return null;
    }

    public static final String getBaseName( File file )
    {
        String s = file.getName();
        int i = s.lastIndexOf( '.' );
        // Everything before the last dot is kept, so ".bashrc" gives an empty base name.
        if( i >= 0 )
            return s.substring( 0, i );
        return s;
    }

    public static final int readIntLE( byte[] data, int offset )
    {
        // The top byte is left unmasked, so its sign decides the sign of the result.
        return ( data[ offset + 0 ] & 0xff ) |
            ( ( data[ offset + 1 ] << 8 ) & 0xff00 ) |
            ( ( data[ offset + 2 ] << 16 ) & 0xff0000 ) |
            ( data[ offset + 3 ] << 24 );
    }

    /**
     * Both bytes are masked, so the result is always in 0..65535.
     */
    public static final int readShortLE( byte[] data, int offset )
    {
        return ( data[ offset + 0 ] & 0xff ) |
            ( ( data[ offset + 1 ] << 8 ) & 0xff00 );
    }

    public static final void writeIntLE( int value, int length, byte[] data, int offset )
    {
        // Writes the low length bytes, lowest first; 0x1234 with length 2 writes 0x34 then 0x12.
        for( int shift = 0, end = length << 3; shift < end; shift += 8 )
            data[ offset++ ] = ( byte )( value >> shift );
    }

    public static final double roundToPrecision( float p, float precision )
    {
        // With p 1.234 and precision 100: 123.4 + 0.5 truncates to 123, giving 1.23.
        int i = ( int )( p * precision + 0.5f );
        return ( ( double )i ) / precision;
    }

    public static final String joinPath( String path, String name )
    {
        return path.endsWith( File.separator ) ? path + name : path + File.separator + name;
    }
}
