/*
 * Loads key/value settings from a UTF-8 text file in a config directory and serves typed lookups
 * with fallbacks. load never throws on read errors: it returns a Config holding whatever was read,
 * which may be nothing, so every later lookup simply falls back to its default. The class also
 * carries a shared default font and a time zone that any code can reassign.
 */
package app.util;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

public final class Config
{
    public static final Font defaultFont = new Font( "Dialog", Font.PLAIN, 12 );
    public static TimeZone timeZone = TimeZone.getDefault();

    private final Properties properties;

    public Config()
    {
        this.properties = new Properties();
    }

    private Config( Properties properties )
    {
        this.properties = properties;
    }

    public static final Config load( String name )
    {
        Properties properties = new Properties();
        InputStreamReader reader = null;

        try
        {
            // The path is relative to the working directory; for example, the name "app" reads
            // config/app.txt.
            String path = "config" + File.separator + name + ".txt";
            reader = new InputStreamReader( new FileInputStream( path ), "UTF-8" );
            properties.load( reader );
        }
        catch( IOException e )
        {
            // ignore
        }
        finally
        {
            // The reader is closed even when loading failed partway, and a failing close is
            // ignored as well.
            if( reader != null )
                try
                {
                    reader.close();
                }
                catch( IOException e )
                {
                    // ignore
                }
        }

        return new Config( properties );
    }

    public final String getString( String key, String defaultValue )
    {
        return this.properties.getProperty( key, defaultValue );
    }

    public final int getInt( String key, int min, int max, int defaultValue )
    {
        try
        {
            String property = this.properties.getProperty( key );
            if( property == null )
                return defaultValue;
            int value = Integer.parseInt( property );
            // Both bounds are inclusive. With min 1 and max 10, "10" is returned, while "0" or
            // "abc" gives the default.
            if( value >= min && value <= max )
                return value;
        }
        catch( NumberFormatException e )
        {
            // fall through
        }

        return defaultValue;
    }

    public final Enumeration keys()
    {
        return this.properties.keys();
    }
}
