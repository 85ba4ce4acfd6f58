/*
 * Gives a new CaptureLine or PlaybackLine for each request matching the 16-bit signed
 * little-endian line infos, in the request's first format or else 44.1 kHz stereo.
 */
package stubs.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** Stand-in for a sound card: the one mixer, with capture and playback lines of 16-bit signed little-endian PCM. */
final class StubMixer implements Mixer {
	static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "stubs",
		"Stand-in for a sound card (stubs.capture / stubs.playback)", "1.0") {};
	static final StubMixer MIXER = new StubMixer();
	private static final int NS = AudioSystem.NOT_SPECIFIED;
	private static final AudioFormat PCM16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NS, 16, NS, NS, NS, false);
	private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, PCM16);
	private static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, PCM16);

	public Mixer.Info getMixerInfo() { return INFO; }
	public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE }; }
	public Line.Info[] getTargetLineInfo() { return new Line.Info[] { TARGET }; }
	public Line.Info[] getSourceLineInfo(final Line.Info info) { return info.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo(final Line.Info info) { return info.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0]; }
	public boolean isLineSupported(final Line.Info info) { return info.matches(SOURCE) || info.matches(TARGET); }
	public int getMaxLines(final Line.Info info) { return isLineSupported(info) ? NS : 0; }

	/** A new line in the format the request names (the line's default format for open()) */
	public Line getLine(final Line.Info info) {
		final AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
		final AudioFormat format = formats.length > 0 ? formats[0] : new AudioFormat(44100f, 16, 2, true, false);
		if (info.matches(TARGET))
			return new CaptureLine(TARGET, format);
		if (info.matches(SOURCE))
			return new PlaybackLine(SOURCE, format);
		throw new IllegalArgumentException("Line not supported: " + info);
	}

	/**
	 * Always empty, unlike Java Sound mixers, which list the lines open on them.
	 */
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(final Line[] lines, final boolean maintainSync) { throw new IllegalArgumentException("Synchronization not supported"); }
	public void unsynchronize(final Line[] lines) { throw new IllegalArgumentException("Synchronization not supported"); }
	public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) { return false; }
	public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
	/**
	 * Does nothing, and isOpen below always answers true.
	 */
	public void open() {}
	public void close() {}
	public boolean isOpen() { return true; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(final Control.Type control) { return false; }
	public Control getControl(final Control.Type control) { throw new IllegalArgumentException("Unsupported control type: " + control); }
	public void addLineListener(final LineListener listener) {}
	public void removeLineListener(final LineListener listener) {}
}
