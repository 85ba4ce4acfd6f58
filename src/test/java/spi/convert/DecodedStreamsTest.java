/*
 * Makes one second of a two-tone stereo signal as MP3 and Ogg Vorbis through the program's
 * encoders, and as Ogg Opus built by hand from libopus packets. Each file is opened through
 * AudioSystem and converted to 16-bit little-endian PCM. The test then checks which converter
 * stream class did the work, the tone amplitude in each channel and the frame count. Each test
 * writes into its own temporary folder.
 */
package spi.convert;

import static org.junit.jupiter.api.Assertions.*;

import audio.encoder.AudioEncoder;
import audio.encoder.Mp3Encoder;
import audio.encoder.OggVorbisEncoder;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each type decodes through AudioSystem to 16-bit PCM: left 1 kHz, right 500 Hz, 1 s. */
class DecodedStreamsTest {
	@TempDir Path dir;

	/**
	 * Interleaved stereo with peak 8000: even indices are left at 1000 Hz, odd indices right at
	 * 500 Hz.
	 */
	static short[] sine(int rate, int frames) {
		short[] pcm = new short[frames * 2];
		for (int i = 0; i < frames; i++) {
			pcm[2 * i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / rate));
			pcm[2 * i + 1] = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / rate));
		}
		return pcm;
	}

	/** Decodes as the player does, checks the stream class and the tones; returns the frames. */
	static int decode(File file, String streamClass) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		AudioFormat f = in.getFormat();
		// Asks for signed 16-bit little-endian stereo at the file's own rate, with 4 bytes per
		// frame and frame rate equal to sample rate.
		AudioInputStream din = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16, 2, 4, f.getSampleRate(), false), in);
		assertEquals(streamClass, din.getClass().getName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		din.transferTo(out);
		din.close();
		// out.size() / 2 samples; an odd trailing byte would be dropped.
		short[] pcm = new short[out.size() / 2];
		ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
		int rate = (int) f.getSampleRate();
		// Tolerance 800 is 10% of the 8000 peak. The third check finds no 1 kHz tone in the right
		// channel, so the channels are neither swapped nor mixed.
		assertEquals(8000, amplitude(pcm, 0, 1000, rate), 800);
		assertEquals(8000, amplitude(pcm, 1, 500, rate), 800);
		assertEquals(0, amplitude(pcm, 1, 1000, rate), 800);
		return pcm.length / 2;
	}

	/** Amplitude of the tone f in the channel over 0.5 s from 0.25 s on. */
	static double amplitude(short[] pcm, int ch, int f, int rate) {
		// Correlates the channel with cosine and sine at f over frames rate/4 to 3·rate/4. A tone
		// of peak A sums to A × N/2 over N = rate/2 frames, so × 4/rate gives A. At 44100 Hz,
		// 22050 frames of peak 8000 sum to 88200000, and × 4/44100 = 8000. pcm must hold at least
		// 3·rate/4 frames.
		double re = 0, im = 0;
		for (int i = rate / 4; i < rate * 3 / 4; i++) {
			re += pcm[2 * i + ch] * Math.cos(2 * Math.PI * f * i / rate);
			im += pcm[2 * i + ch] * Math.sin(2 * Math.PI * f * i / rate);
		}
		return Math.hypot(re, im) * 4 / rate;
	}

	/**
	 * Encodes at 44100 Hz, 16-bit stereo with 4096-sample blocks and calls release with no
	 * closeFile. The file is then expected at "a" plus the extension.
	 */
	static File encode(AudioEncoder enc, Path dir, String ext) throws Exception {
		enc.configure(44100, 16, 2, 4096);
		enc.init();
		enc.startWrite(dir.resolve("a").toString());
		short[] pcm = sine(44100, 44100);
		// The last block holds 88200 − 21 × 4096 = 2184 samples; copyOfRange pads the array to
		// 4096 with zeros, but only 2184 are passed as the count.
		for (int i = 0; i < pcm.length; i += 4096) enc.write(java.util.Arrays.copyOfRange(pcm, i, i + 4096), Math.min(4096, pcm.length - i));
		enc.release();
		return dir.resolve("a." + ext).toFile();
	}

	@Test void mp3() throws Exception {
		Mp3Encoder enc = new Mp3Encoder();
		enc.setOptions(1, 2, 2);
		int frames = decode(encode(enc, dir, "mp3"), "spi.convert.Mp3_DecodedAudioInputStream");
		// Encoder delay and the last frame's padding come on top.
		assertTrue(frames >= 44100 && frames <= 44100 + 3 * 1152, "frames " + frames);
	}

	@Test void oggVorbis() throws Exception {
		// Vorbis must give exactly the 44100 frames written, with nothing added.
		assertEquals(44100, decode(encode(new OggVorbisEncoder(), dir, "ogg"), "javazoom.spi.vorbis.sampled.convert.DecodedVorbisAudioInputStream"));
	}

	/**
	 * JNA binding to libopus with only encoder creation and encoding one frame of interleaved
	 * 16-bit samples.
	 */
	interface Opus extends Library {
		Opus LIB = Native.load("opus", Opus.class);
		Pointer opus_encoder_create(int rate, int channels, int application, int[] error);
		int opus_encode(Pointer enc, short[] pcm, int frames, byte[] data, int max);
	}

	/** Ogg Opus made here from libopus packets: pre-skip 312, the end trimmed by the last granule. */
	@Test void opus() throws Exception {
		Pointer enc = Opus.LIB.opus_encoder_create(48000, 2, 2049, new int[1]);
		// 48000 + 960 frames fill 51 packets of 960, one more than the 48000 frames expected back.
		short[] pcm = sine(48000, 48000 + 960);
		ByteArrayOutputStream ogg = new ByteArrayOutputStream();
		// The header page carries the begin-of-stream flag 2 and granule 0; the tag page follows
		// as sequence 1.
		page(ogg, 2, 0, 0, "OpusHead\1\2\u0038\1\u0080\u00bb\0\0\0\0\0".getBytes("ISO-8859-1"));
		page(ogg, 0, 0, 1, "OpusTags\0\0\0\0\0\0\0\0".getBytes("ISO-8859-1"));
		byte[] packet = new byte[4000];
		// One packet per page, with the granule at the frames encoded so far. The last page,
		// marked end of stream (4), has granule 48312, and after the 312-frame pre-skip that
		// leaves exactly 48000 frames out of the 48960 encoded.
		for (int i = 0; i < 51; i++) {
			// Offset i × 1920 shorts is 960 stereo frames, and 250 caps the packet size in bytes.
			int n = Opus.LIB.opus_encode(enc, java.util.Arrays.copyOfRange(pcm, i * 1920, i * 1920 + 1920), 960, packet, 250);
			page(ogg, i == 50 ? 4 : 0, i == 50 ? 48312 : (i + 1) * 960, i + 2, java.util.Arrays.copyOf(packet, n));
		}
		File file = Files.write(dir.resolve("a.opus"), ogg.toByteArray()).toFile();
		assertEquals(48000, decode(file, "spi.convert.Opus_DecodedAudioInputStream"));
	}

	/**
	 * Builds an Ogg page with serial number 1 holding one packet in one lacing segment, so the
	 * body must stay under 255 bytes. The buffer is 27 header bytes, 1 lacing byte and the body.
	 */
	static void page(ByteArrayOutputStream out, int type, long granule, int seq, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(28 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("OggS".getBytes()).put((byte) 0).put((byte) type).putLong(granule).putInt(1).putInt(seq).putInt(0);
		b.put((byte) 1).put((byte) body.length).put(body);
		// Ogg's CRC-32: polynomial 0x04c11db7, MSB first, starting at 0 with no final xor. It runs
		// over the whole page while the checksum field is still 0, then is written at offset 22.
		int crc = 0;
		for (byte x : b.array()) {
			crc ^= (x & 255) << 24;
			for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
		}
		out.writeBytes(b.putInt(22, crc).array());
	}
}
