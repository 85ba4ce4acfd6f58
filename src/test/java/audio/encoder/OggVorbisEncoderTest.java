package audio.encoder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class OggVorbisEncoderTest {
    @Test
    void twoFilesInARowHoldVorbisHeadersAndAllSamples(@TempDir Path dir) throws Exception {
        OggVorbisEncoder e = new OggVorbisEncoder();
        e.setEncodingOptions(true, 0, 0.4F);
        e.configure(44100, 16, 2, 4096);
        e.init();
        short[] block = new short[4096];
        // the hourly split: closeFile then startWrite without a new init
        for (String name : new String[] {"a", "b"}) {
            e.startWrite(dir.resolve(name).toString());
            for (int n = 0; n < 43; n++) {
                for (int i = 0; i < block.length; i++)
                    block[i] = (short) (8000 * Math.sin((n * 2048 + i / 2) * (0.02 + n * 0.002)));
                e.write(block, block.length);
            }
            e.closeFile();
        }
        e.release();

        for (String name : new String[] {"a.ogg", "b.ogg"}) {
            ByteBuffer ogg = ByteBuffer.wrap(Files.readAllBytes(dir.resolve(name))).order(ByteOrder.LITTLE_ENDIAN);
            int page = 0, flags = 0;
            long granule = 0;
            while (ogg.hasRemaining()) {
                int start = ogg.position();
                assertEquals("OggS", new String(ogg.array(), start, 4, StandardCharsets.US_ASCII), name + " page " + page);
                flags = ogg.get(start + 5);
                granule = ogg.getLong(start + 6);
                int segments = ogg.get(start + 26) & 255, body = start + 27 + segments;
                int length = 0;
                for (int i = 0; i < segments; i++)
                    length += ogg.get(start + 27 + i) & 255;
                if (page == 0) { // identification header: BOS, 2 channels, 44100 Hz
                    assertEquals(2, flags & 2);
                    assertEquals("\u0001vorbis", new String(ogg.array(), body, 7, StandardCharsets.US_ASCII));
                    assertEquals(2, ogg.get(body + 11));
                    assertEquals(44100, ogg.getInt(body + 12));
                } else if (page == 1)
                    assertEquals("\u0003vorbis", new String(ogg.array(), body, 7, StandardCharsets.US_ASCII));
                ogg.position(body + length);
                page++;
            }
            assertEquals(4, flags & 4, "last page has EOS");
            assertEquals(43 * 2048, granule);
        }
    }

    @Test
    void setEncodingOptionsFallsBackAndKeepsTheOtherModesSetting() {
        OggVorbisEncoder e = new OggVorbisEncoder();
        e.setEncodingOptions(false, 5, 0.9F);
        assertEquals(5, e.getBitrateIndex());
        assertEquals(0.4F, e.getVbrQuality());
        e.setEncodingOptions(true, 0, 1.5F);
        assertTrue(e.isVbr());
        assertEquals(0.4F, e.getVbrQuality());
        assertEquals(5, e.getBitrateIndex());
        e.setEncodingOptions(true, 0, 0.1F);
        assertEquals(0.1F, e.getVbrQuality());
        e.setEncodingOptions(true, 0, 0.05F);
        assertEquals(0.4F, e.getVbrQuality());
        e.setEncodingOptions(false, 7, 0);
        assertEquals(2, e.getBitrateIndex());
        assertEquals(0.4F, e.getVbrQuality());
        e.setEncodingOptions(false, -1, 0);
        assertEquals(2, e.getBitrateIndex());
    }
}
