/*
 * Calls FLAC_DecodedAudioInputStream.writeFrame directly with hand-built FlacFrame headers and
 * channel arrays, then reads back the bytes it queues. This pins the output layout for 8, 16 and
 * 24 bits, signed and unsigned, little and big endian. The source stream is empty, so every byte
 * read comes from writeFrame. Two more cases check that a 20-bit frame is refused and that reads
 * past the end keep giving -1.
 */
package spi.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

import app.codec.FlacFrame;

class FLAC_DecodedAudioInputStreamTest {

	/** Bytes writeFrame hands out for the frame {left, right} of one stereo sample at bits. */
	private static byte[] write(int bits, boolean signed, boolean bigEndian, int left, int right) {
		// The frame size bits/4 is 2 channels × bits/8 bytes, for example 6 at 24 bits.
		final AudioFormat format = new AudioFormat(signed ? AudioFormat.Encoding.PCM_SIGNED : AudioFormat.Encoding.PCM_UNSIGNED,
				44100, bits, 2, bits / 4, 44100, bigEndian);
		final FLAC_DecodedAudioInputStream s = new FLAC_DecodedAudioInputStream(new ByteArrayInputStream(new byte[0]), format, -1);
		final FlacFrame frame = new FlacFrame();
		frame.header.bitsPerSample = bits;
		frame.header.channels = 2;
		frame.header.blockSize = 1;
		// 0 means the frame was accepted: a block of one sample per channel.
		assertEquals(0, s.writeFrame(null, frame, new int[][] {{left}, {right}}, 2));
		final byte[] out = new byte[bits / 4];
		assertEquals(out.length, s.read(out, 0, out.length));
		return out;
	}

	private static byte[] b(int... v) {
		final byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	@Test
	void sampleLayouts() {
		assertArrayEquals(b(0xFE, 0xFF, 0x34, 0x12), write(16, true, false, -2, 0x1234));
		assertArrayEquals(b(0xFF, 0xFE, 0x12, 0x34), write(16, true, true, -2, 0x1234));
		// Unsigned 16-bit adds 0x8000: -2 becomes 0x7FFE and 0x1234 becomes 0x9234, written low
		// byte first.
		assertArrayEquals(b(0xFE, 0x7F, 0x34, 0x92), write(16, false, false, -2, 0x1234));
		assertArrayEquals(b(0x56, 0x34, 0x12, 0xFE, 0xFF, 0xFF), write(24, true, false, 0x123456, -2));
		assertArrayEquals(b(0x12, 0x34, 0x56, 0xFF, 0xFF, 0xFE), write(24, true, true, 0x123456, -2));
		// Unsigned 24-bit adds 0x800000, so the lowest value -8388608 maps to 0 and -2 maps to
		// 0x7FFFFE.
		assertArrayEquals(b(0x00, 0x00, 0x00, 0xFE, 0xFF, 0x7F), write(24, false, false, -8388608, -2));
		// At 8 bits each sample is one byte, so byte order plays no part.
		assertArrayEquals(b(0xFE, 0x7F), write(8, true, false, -2, 127));
		// Unsigned 8-bit adds 128: -2 becomes 126 (0x7E) and 127 becomes 255.
		assertArrayEquals(b(0x7E, 0xFF), write(8, false, false, -2, 127));
	}

	@Test
	void otherDepthIsRefused() {
		final FLAC_DecodedAudioInputStream s = new FLAC_DecodedAudioInputStream(new ByteArrayInputStream(new byte[0]),
				new AudioFormat(44100, 16, 2, true, false), -1);
		final FlacFrame frame = new FlacFrame();
		frame.header.bitsPerSample = 20;
		frame.header.channels = 2;
		frame.header.blockSize = 4;
		// A 20-bit frame gives 1 and queues nothing, so the next read reports the end.
		assertEquals(1, s.writeFrame(null, frame, new int[2][4], 2));
		assertEquals(-1, s.read(new byte[16], 0, 16));
	}

	@Test
	void readAfterTheEndStaysAtTheEnd() {
		final FLAC_DecodedAudioInputStream s = new FLAC_DecodedAudioInputStream(new ByteArrayInputStream(new byte[0]),
				new AudioFormat(44100, 16, 2, true, false), -1);
		// With an empty source and nothing queued, the first read gives -1 and a second read does
		// too.
		assertEquals(-1, s.read(new byte[16], 0, 16));
		assertEquals(-1, s.read(new byte[16], 0, 16));
	}
}
