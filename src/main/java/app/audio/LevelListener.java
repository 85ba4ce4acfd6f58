package app.audio;

/**
 *  An interface to notify about the current levels of a PeakTracker.
 */
public interface LevelListener {

    /**
     * Called each time a buffer has been processed.
     *
     * @param peakL the max audio value of channel A
     * @param peakR the max audio value of channel B
     * @param levelL the audio decay value of channel A
     * @param levelR the audio decay value of channel B
     */
    public void onLevels (int peakL, int peakR, int levelL, int levelR);
}
