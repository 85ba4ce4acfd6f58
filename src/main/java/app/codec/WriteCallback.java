package app.codec;

/**
 * Takes the encoded bytes data[ofs..ofs + size) of FlacStreamEncoder; returns 0 on success, 1 on a
 * fatal error.
 */
public interface WriteCallback
{
    int onWrite(FlacStreamEncoder encoder, byte[] data, int ofs, int size, int samples, int frame);
}
