package spi.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;
import org.junit.jupiter.api.Test;

class Mp3AudioFileReaderTest {
	/** Returns "rate/channels" of the bytes followed by 600 zeros; the stream is reset to its start. */
	static String format(int... bytes) throws Exception {
		byte[] b = new byte[bytes.length + 600];
		for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(b));
		AudioFormat f = new Mp3AudioFileReader().getAudioFileFormat(in).getFormat();
		assertArrayEquals(b, in.readAllBytes());
		return (int) f.getSampleRate() + "/" + f.getChannels();
	}

	@Test void recognisesFrameHeaders() throws Exception {
		// MPEG 1 layer III 128 kbit/s 44.1 kHz joint stereo; MPEG 2 layer II 22.05 kHz mono;
		// MPEG 2.5 layer III 8 kHz stereo; MPEG 1 layer I 32 kHz stereo.
		assertEquals("44100/2", format(0xff, 0xfb, 0x90, 0x44));
		assertEquals("22050/1", format(0xff, 0xf5, 0x80, 0xc0));
		assertEquals("8000/2", format(0xff, 0xe3, 0x18, 0x00));
		assertEquals("32000/2", format(0xff, 0xff, 0x18, 0x00));
	}

	@Test void skipsId3v2() throws Exception {
		// Tag size 300 in 7-bit bytes (2, 44), then the frame; and a tag with a footer (flag 0x10).
		int[] tag = new int[314];
		System.arraycopy(new int[] {'I', 'D', '3', 4, 0, 0, 0, 0, 2, 44}, 0, tag, 0, 10);
		System.arraycopy(new int[] {0xff, 0xf3, 0x84, 0xc0}, 0, tag, 310, 4);
		assertEquals("24000/1", format(tag));
		int[] footer = new int[324];
		System.arraycopy(tag, 0, footer, 0, 310);
		footer[5] = 16;
		System.arraycopy(new int[] {0xff, 0xf3, 0x84, 0xc0}, 0, footer, 320, 4);
		assertEquals("24000/1", format(footer));
	}

	@Test void rejectsOtherData() {
		int[][] bad = {
			{'R', 'I', 'F', 'F'}, {'h', 'e', 'l', 'l'}, {0xff, 0x7b, 0x90, 0x44}, // no sync
			{0xff, 0xeb, 0x90, 0x44}, {0xff, 0xf9, 0x90, 0x44}, // reserved version, layer
			{0xff, 0xfb, 0xf0, 0x44}, {0xff, 0xfb, 0x00, 0x44}, {0xff, 0xfb, 0x9c, 0x44}, // bitrate 15, free, rate 3
			{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 10}, // tag, then zeros
		};
		for (int[] b : bad) assertThrows(UnsupportedAudioFileException.class, () -> format(b), java.util.Arrays.toString(b));
	}
}
