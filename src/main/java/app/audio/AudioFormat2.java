/*
 * Pairs a Java Sound AudioFormat with a Mixer that can capture audio in it. fromFormat asks each
 * installed mixer whether it supports a TargetDataLine in the format and wraps each one that does;
 * describe and matches then work from the mixer's info and the format.
 */
package app.audio;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/** A capture format on the mixer whose line takes it. */
public final class AudioFormat2 {
	public final AudioFormat javaFormat;
	public final Mixer mixer;

	public AudioFormat2(final AudioFormat javaFormat, final Mixer mixer) {
		this.javaFormat = javaFormat;
		this.mixer = mixer;
	}

	/** Lists, for every mixer, the capture line that takes the format. */
	public static final AudioFormat2[] fromFormat(final AudioFormat format) {
		final DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
		final ArrayList<AudioFormat2> list = new ArrayList<>();
		for (final Mixer.Info mi : AudioSystem.getMixerInfo()) {
			final Mixer mixer = AudioSystem.getMixer(mi);
			// Mixers without a capture line for the format are skipped, so the array is empty when
			// no device can record in it.
			if (mixer.isLineSupported(info))
				list.add(new AudioFormat2(format, mixer));
		}
		return list.toArray(new AudioFormat2[0]);
	}

	/** The mixer's name. */
	public final String getName() { return mixer.getMixerInfo().getName(); }

	public final String describe() { return getName() + ", " + javaFormat; }

	public final boolean matches(final AudioFormat2 other) {
		// A null other never matches; otherwise both the mixer infos and the formats must agree.
		return other != null && mixer.getMixerInfo().equals(other.mixer.getMixerInfo())
			&& javaFormat.matches(other.javaFormat);
	}
}
