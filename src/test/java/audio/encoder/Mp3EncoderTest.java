/*
 * Checks Mp3Encoder. A constant-bitrate recording is walked frame by frame to prove it holds only
 * whole 320 kbps frames. A recording over a longer file must leave none of the old bytes.
 * setOptions must keep valid values and fall back to its defaults otherwise.
 */
package audio.encoder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class Mp3EncoderTest {
    @Test
    void cbrRoundTripWritesWholeFramesOfTheChosenBitrate(@TempDir Path dir) throws Exception {
        Mp3Encoder e = new Mp3Encoder();
        e.setOptions(1, 6, 2); // CBR 320
        e.configure(44100, 16, 2, 4096);
        e.init();
        e.startWrite(dir.resolve("a").toString());
        short[] block = new short[4096];
        int frames = 0;
        // 43 blocks of 2048 frames make 88064 frames, about 2 s.
        for (int n = 0; n < 43; n++, frames += 2048) { // 2 s of a rising tone
            for (int i = 0; i < block.length; i++)
                block[i] = (short) (8000 * Math.sin((frames + i / 2) * (0.02 + n * 0.002)));
            e.write(block, block.length);
        }
        e.closeFile();
        e.release();

        byte[] mp3 = Files.readAllBytes(dir.resolve("a.mp3"));
        int pos = 0, count = 0;
        while (pos + 4 <= mp3.length) {
            // The four header bytes are read big-endian.
            int h = ((mp3[pos] & 255) << 24) | ((mp3[pos + 1] & 255) << 16) | ((mp3[pos + 2] & 255) << 8) | (mp3[pos + 3] & 255);
            // sync, MPEG-1, layer III, 320 kbps, 44100 Hz, not mono
            assertEquals(0xFFFAE000, h & 0xFFFEFC00, "frame " + count);
            assertNotEquals(3, (h >> 6) & 3);
            // 144 · 320000 / 44100 is 1044 in integer arithmetic; frames with the padding bit set
            // take one more byte, 1045.
            pos += 144 * 320000 / 44100 + ((h >> 9) & 1);
            count++;
        }
        assertEquals(mp3.length, pos); // no trailer or LAME tag: the VBR tag is off
        // 1152 samples a frame; the encoder adds its delay and pads the last frame
        assertTrue(count * 1152 >= frames && count * 1152 < frames + 3 * 1152, count + " frames");
    }

    @Test
    void recordingOverALongerFileLeavesNoOldBytes(@TempDir Path dir) throws Exception {
        short[] block = new short[4096];
        for (int i = 0; i < block.length; i++)
            block[i] = (short) (8000 * Math.sin(i * 0.03));
        Files.write(dir.resolve("old.mp3"), new byte[100000]);
        for (String name : new String[] {"new", "old"}) {
            Mp3Encoder e = new Mp3Encoder();
            e.configure(44100, 16, 2, 4096);
            e.init();
            // No setOptions here, so the encoder runs with its defaults.
            e.startWrite(dir.resolve(name).toString());
            for (int n = 0; n < 10; n++)
                e.write(block, block.length);
            e.release();
        }
        assertArrayEquals(Files.readAllBytes(dir.resolve("new.mp3")), Files.readAllBytes(dir.resolve("old.mp3")));
    }

    @Test
    void setOptionsFallsBackToDefaults() {
        Mp3Encoder e = new Mp3Encoder();
        e.setOptions(2, 6, 9);
        assertArrayEquals(new int[] {2, 6, 9}, new int[] {e.getMode(), e.getBitrateIndex(), e.getQuality()});
        e.setOptions(3, 7, 10);
        // Each value is out of range, and the defaults 0, 2 and 2 come back.
        assertArrayEquals(new int[] {0, 2, 2}, new int[] {e.getMode(), e.getBitrateIndex(), e.getQuality()});
        e.setOptions(-1, -1, -1);
        assertArrayEquals(new int[] {0, 2, 2}, new int[] {e.getMode(), e.getBitrateIndex(), e.getQuality()});
    }
}
