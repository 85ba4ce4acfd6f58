package app.codec;

import java.io.IOException;

/**
 * Gives the output's current byte offset. An UnsupportedOperationException tells the encoder the
 * output cannot tell.
 */
public interface TellCallback
{
    long onTell(FlacStreamEncoder encoder) throws IOException;
}
