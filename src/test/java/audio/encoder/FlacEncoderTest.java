/*
 * Checks FlacEncoder through the call order configure, init, startWrite, write, then closeFile and
 * release. The written file must decode bit-exactly through AudioSystem and the FLAC provider. A
 * new recording must replace a longer old file entirely, and a setting FLAC refuses must make init
 * throw.
 */
package audio.encoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spi.convert.FLAC_DecodedAudioInputStream;

class FlacEncoderTest {

	@Test
	void writtenFileDecodesThroughAudioSystem(@TempDir Path dir) throws Exception {
		// 1 s of a stereo sweep: 10 full frames of 4096 samples and a short last one
		final int frames = 44100;
		final short[] pcm = new short[frames * 2];
		double phase = 0;
		for (int i = 0; i < frames; i++) {
			// The phase is summed step by step, so the frequency sweeps from 100 to 10100 Hz
			// without jumps; left is a sine and right a scaled negative cosine.
			phase += 2 * Math.PI * (100 + 10000.0 * i / frames) / 44100;
			pcm[2 * i] = (short) (12000 * Math.sin(phase));
			pcm[2 * i + 1] = (short) (-9000 * Math.cos(phase));
		}
		final FlacEncoder encoder = new FlacEncoder();
		encoder.configure(44100, 16, 2, 8192);
		encoder.init();
		// startWrite gets the path without an extension, and the test then opens take.flac.
		encoder.startWrite(dir.resolve("take").toString());
		final short[] block = new short[8192];
		for (int pos = 0; pos < pcm.length; pos += block.length) {
			// Blocks are 8192 shorts, and the last holds 88200 − 10 · 8192 = 6280.
			final int size = Math.min(block.length, pcm.length - pos);
			System.arraycopy(pcm, pos, block, 0, size);
			encoder.write(block, size);
		}
		encoder.closeFile();
		encoder.release();

		final byte[] expected = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			// Expected bytes are little-endian, low byte first, matching the target format's
			// bigEndian=false.
			expected[2 * i] = (byte) pcm[i];
			expected[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(dir.toFile(), "take.flac"));
				AudioInputStream pcmIn = AudioSystem.getAudioInputStream(new AudioFormat(44100, 16, 2, true, false), in)) {
			// The class check makes the test fail if another provider does the conversion.
			assertTrue(pcmIn instanceof FLAC_DecodedAudioInputStream, pcmIn.getClass().getName());
			// read as the player does, in 4096-byte pieces that do not meet the frame ends
			final byte[] buf = new byte[4096];
			for (int n; (n = pcmIn.read(buf, 0, buf.length)) >= 0;)
				out.write(buf, 0, n);
		}
		// Lossless coding must give back the exact samples.
		assertArrayEquals(expected, out.toByteArray());
	}

	@Test
	void recordingOverALongerFileLeavesNoOldBytes(@TempDir Path dir) throws Exception {
		final short[] block = new short[8192];
		for (int i = 0; i < block.length; i++)
			block[i] = (short) (8000 * Math.sin(i * 0.03));
		// 100000 zero bytes, longer than the recording, so any leftover old bytes would show in
		// the comparison.
		Files.write(dir.resolve("old.flac"), new byte[100000]);
		for (String name : new String[] {"new", "old"}) {
			final FlacEncoder encoder = new FlacEncoder();
			encoder.configure(44100, 16, 2, 8192);
			encoder.init();
			encoder.startWrite(dir.resolve(name).toString());
			for (int n = 0; n < 10; n++)
				encoder.write(block, block.length);
			// Both runs end with release only, so they finish their files the same way, and any
			// difference would come from the old bytes.
			encoder.release();
		}
		assertArrayEquals(Files.readAllBytes(dir.resolve("new.flac")), Files.readAllBytes(dir.resolve("old.flac")));
	}

	@Test
	void rejectedSettingFailsInit() {
		final FlacEncoder encoder = new FlacEncoder();
		// FLAC holds at most 8 channels
		encoder.configure(44100, 16, 9, 9 * 1024);
		assertThrows(IOException.class, encoder::init);
		// release after a failed init must not throw.
		encoder.release();
	}
}
