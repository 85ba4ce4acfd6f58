package app.codec;

/**
 * Told the type of each metadata block FlacDecoder reads (libFLAC reports STREAMINFO, type 0).
 */
public interface FlacMetadataListener
{
    void onMetadata(FlacDecoder decoder, int type);
}
