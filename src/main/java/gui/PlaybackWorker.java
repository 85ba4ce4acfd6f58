/*
 * SwingWorker that plays the source named in the PlayerDialog's path field. doInBackground runs
 * play, which decodes the stream to 16-bit signed little-endian PCM and writes it to a sound line
 * in 4096-byte chunks until the stream ends or the worker is cancelled. done runs on the event
 * thread and re-enables Start and restores the dialog title, whether playback finished, failed or
 * was cancelled.
 */
package gui;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import logging.EventLogger;

// audio player worker (SwingWorker)
	class PlaybackWorker extends javax.swing.SwingWorker {
final PlayerDialog dialog;
// ==========================================================================
		PlaybackWorker(PlayerDialog dialog) {
			super();
			this.dialog = dialog;
		}
// ==========================================================================
		protected Void play() { // audio player here
			AudioInputStream in = null;
			AudioInputStream din = null;
			SourceDataLine line = null;
			try {
				// The prefix test ignores case. Any other text, including other URL schemes, is
				// opened as a file path.
				if (dialog.pathField.getText().toLowerCase().startsWith("http://")) { // поток на HTTP-сервере?
					in = AudioSystem.getAudioInputStream(new HttpAudioSource(dialog.pathField.getText(), true, 524288).open(dialog));
				} else { // обычный файл на диске?
					in = AudioSystem.getAudioInputStream(new File(dialog.pathField.getText()));
				}
				if (in != null) {
					AudioFormat baseFormat = in.getFormat();
					int channels = baseFormat.getChannels();
					// Frame size is channels*2 bytes, and frame rate equals sample rate; for
					// example stereo at 44100 Hz gives 4-byte frames at 44100 frames per second.
					// The final false selects little-endian order.
					AudioFormat decodedFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
						baseFormat.getSampleRate(),
						16,
						channels,
						channels*2,
						baseFormat.getSampleRate(),
						false);
					din = AudioSystem.getAudioInputStream(decodedFormat, in);
					// Play now.
					DataLine.Info info = new DataLine.Info(SourceDataLine.class, decodedFormat);
					// This exception falls through to the generic catch below and is logged with
					// its stack trace.
					if (!AudioSystem.isLineSupported(info))
						throw new LineUnavailableException("sorry, the sound format cannot be played");
					line = (SourceDataLine) AudioSystem.getLine(info);
					line.open();
					line.start();
					byte[] data = new byte[4096];
					int nBytesRead;
					// Cancellation is checked before each read, so a cancel stops playback within
					// one 4096-byte chunk.
					while (!isCancelled() && (nBytesRead = din.read(data, 0, data.length)) >= 0) {
						line.write(data, 0, nBytesRead);
					}
					// Blocks until the audio already written has played, so the tail is not cut
					// off when the line closes.
					line.drain();
				}
			} catch (UnsupportedAudioFileException ex) { // ошибка формата
				// Format errors are logged with the message only; every other failure below
				// includes the exception.
				EventLogger.getInstance().log(4, "AudioPlayer", "player.run", ex.getMessage());
			} catch (Exception ex) {
				EventLogger.getInstance().log(4, "AudioPlayer", "player.run", ex.getMessage(), ex);
			} finally { // cleanup
				// Each resource is closed only if it was opened, in reverse order of opening.
				// Close errors on the streams are ignored.
				if (line != null) line.close();
				if (din != null) try {din.close();} catch (IOException ex) {}
				if (in != null) try {in.close();} catch (IOException ex) {}
			}
			return null;
		}

		@Override protected void done() {
			dialog.setControlsEnabled(false);
			dialog.setTitle(dialog.baseTitle);
		}

		@Override protected Object doInBackground() {
			return play();
		}
}
