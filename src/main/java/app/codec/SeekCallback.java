package app.codec;

/**
 * Moves the output to byte offset ofs, so the encoder can rewrite STREAMINFO at the end; returns 0
 * on success, 1 on an error.
 */
public interface SeekCallback
{
    int onSeek(FlacStreamEncoder encoder, long ofs);
}
