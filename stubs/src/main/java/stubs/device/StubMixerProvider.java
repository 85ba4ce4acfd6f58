package stubs.device;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Stand-in for a sound card: offers its one mixer while -Dstubs.capture=FILE or -Dstubs.playback=FILE is set. */
public final class StubMixerProvider extends MixerProvider {
	@Override
	public Mixer.Info[] getMixerInfo() {
		if (System.getProperty("stubs.capture") == null && System.getProperty("stubs.playback") == null)
			return new Mixer.Info[0];
		return new Mixer.Info[] { StubMixer.INFO };
	}

	@Override
	public Mixer getMixer(final Mixer.Info info) {
		if (getMixerInfo().length == 0 || info != null && info != StubMixer.INFO)
			throw new IllegalArgumentException("Mixer not supported: " + info);
		return StubMixer.MIXER;
	}
}
