package app.audio;

/** Utility class that times and compares voltage levels */
public final class SilenceDetector extends BackgroundTask {
	// State
	private int normLevel = -25; // Level at which to transition from alarm to normal state
	private int alarmLevel = -30; // Level at which to transition from normal to alarm state
	private int normDelay = 5; // Time interval at which to transition from alarm to normal state
	private int alarmDelay = 5; // Time interval at which to transition from normal to alarm state
	
	private final int samplesPerSecond;
	private int normAmplitude = 5193, alarmAmplitude = 3277, normSamples = 240000, alarmSamples = 240000, counter = 0;
	public boolean alarmActive = false;

	/** Silence detector contructor */
	public SilenceDetector(final String name, final int sampleRate) {
		super(name);
		// Delays are converted into sample counts on the same scale as the length passed to
		// process, e.g. 48000 Hz and a delay of 5 gives 5 × 96000 = 480000.
		samplesPerSecond = sampleRate * 2;
	}

	public String getTag() {
		return "SilenceDetector-" + name;
	}

	public final int getNormLevel() { return normLevel; }
	public final int getAlarmLevel() { return alarmLevel; }
	public final int getNormDelay() { return normDelay; }
	public final int getAlarmDelay() { return alarmDelay; }

	/** Set alarm delay */
	public final void setAlarmDelay(final int delay) {
		alarmDelay = delay;
		alarmSamples = delay * samplesPerSecond;
		notifyEvent(4);
		logger.log(1, getTag(), "setAlarmDelay", "SD.AlarmDelay1", Integer.toString(delay));
	}

	/** Set normal delay */
	public final void setNormDelay(final int delay) {
		normDelay = delay;
		normSamples = delay * samplesPerSecond;
		notifyEvent(5);
		logger.log(1, getTag(), "setNormDelay", "SD.NormDelay1", Integer.toString(delay));
	}

	/** Set alarm level */
	public final void setAlarmLevel(int level, final boolean isSquareDistance) {
		// Out-of-range input falls back to the default before the clamp against normLevel, so
		// alarmLevel never ends above normLevel.
		if (level < -60 || level > 0)
			level = -30;
		if (level > normLevel) // Alarm level must be less than normal level!
			level = normLevel;
		alarmLevel = level;
		// Level in dB converted to a 16-bit amplitude: 32768 × 10^(level/20), rounded. For
		// example, -30 gives 1036, or 1073296 when squared for a square-distance comparison.
		level = (int) (32768 * Math.pow(10.0, level / 20.0) + 0.5);
		if (isSquareDistance)
			level *= level;
		alarmAmplitude = level;
		notifyEvent(6);
		logger.log(1, getTag(), "setAlarmLevel", "SD.AlarmLevel1", Integer.toString(alarmLevel));
	}

	/** Set nornal level */
	public final void setNormLevel(int level, final boolean isSquareDistance) {
		// Mirror of setAlarmLevel: normLevel is clamped so it never falls below alarmLevel.
		if (level < -60 || level > 0)
			level = -25;
		if (level < alarmLevel) // Normal level must be greater than alarm level!
			level = alarmLevel;
		normLevel = level;
		level = (int) (32768 * Math.pow(10.0, level / 20.0) + 0.5);
		if (isSquareDistance)
			level *= level;
		normAmplitude = level;
		notifyEvent(7);
		logger.log(1, getTag(), "setLevels", "SD.NormLevel1", Integer.toString(normLevel));
	}

	/** Turn entire alarm on or off */
	public final void setEnabled(final boolean state) {
		enabled = state;
		alarmActive = false;
		counter = 0;
		logger.log(1, getTag(), "setState", state? "MsgOn" : "MsgOff");
		if (!state) cancel();
		notifyEvent(state ? 1 : 0);
	}

	/**
	 * Hysteresis on the lower of the two levels. The alarm trips once it stays under
	 * alarmAmplitude for alarmSamples and clears once it stays above normAmplitude for
	 * normSamples. Any block on the other side restarts the count.
	 */
	public final void process(final int level1, final int level2, final int length) {
		if (!enabled)
			return;

		final int min = level1 < level2 ? level1 : level2;
		if (alarmActive) {
			if (min > normAmplitude) {
				if (counter < normSamples) {
					counter += length;
					if (counter >= normSamples) {
						alarmActive = false;
						counter = 0;
						notifyEvent(8);
						logger.log(1, getTag(), "process", "SD.Normal");
					}
				}
			}
			else
				counter = 0;
		}
		else if (min < alarmAmplitude) {
			if (counter < alarmSamples) {
				counter += length;
				if (counter >= alarmSamples) {
					alarmActive = true;
					counter = 0;
					notifyEvent(9);
					logger.log(1, getTag(), "process", "SD.Alarm");
				}
			}
		}
		else
			counter = 0;
	}
}
