/*
 * Wraps an AudioFormat2 as a combo box entry whose text is built once from the device name, frame
 * rate, sample size and a mono or stereo word.
 */
package gui;

import app.audio.AudioFormat2;

final class DeviceItem {

    final ControlPanel owner;

    private final AudioFormat2 device;
    private final String label;


    DeviceItem(ControlPanel owner, AudioFormat2 device) {
        this.owner = owner;
        this.device = device;
        int sr = (int) this.device.javaFormat.getFrameRate();
        int bc = this.device.javaFormat.getSampleSizeInBits();
        int ch = this.device.javaFormat.getChannels();

        // For a device named Line In at 44100 frames per second, 16 bits and 2 channels, this
        // gives Line In [44100, 16 S], where S is the AL.Stereo text; any channel count other than
        // 2 gets the AL.Mono text.
        label = this.device.getName() + " [" + Integer.toString(sr) + ", " + Integer.toString(bc)
                + " " + (ch == 2 ? Messages.getString("AL.Stereo") : Messages.getString("AL.Mono"))
                + "]";
    }

    final AudioFormat2 getDevice() {
        return device;
    }

    public final String toString() {
        return label;
    }
}
