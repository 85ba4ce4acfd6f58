package gui;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

// audio stream from an HTTP server (Shoutcast/Icecast)
	final class HttpAudioSource {
		private final String url;
		private final boolean icyMetadata;
		private final int bufferSize;
// ==========================================================================
		HttpAudioSource(String url, boolean icyMetadata, int bufferSize) {
			this.url = url;
			this.icyMetadata = icyMetadata;
			this.bufferSize = bufferSize;
		}

		/**
		 * Connects and returns the audio, with mark/reset over bufferSize bytes. With ICY metadata
		 * the station name (icy-name) and each stream title go to the listener.
		 */
		InputStream open(MessageListener listener) throws IOException {
			URLConnection connection = new URL(url).openConnection();
			if (icyMetadata) connection.setRequestProperty("Icy-MetaData", "1");
			InputStream in = connection.getInputStream();
			if (icyMetadata) {
				String name = connection.getHeaderField("icy-name");
				if (name != null) listener.onMessage(name);
				int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
				if (metaInt > 0) in = new IcyInputStream(in, metaInt, listener);
			}
			return new BufferedInputStream(in, bufferSize);
		}

		/**
		 * Strips the metadata blocks: after every metaInt audio bytes, one length byte (in 16-byte
		 * units) and the text "StreamTitle='...';...".
		 */
		private static final class IcyInputStream extends InputStream {
			private final InputStream in;
			private final int metaInt;
			private final MessageListener listener;
			/** Audio bytes before the next block. */
			private int left;

			IcyInputStream(InputStream in, int metaInt, MessageListener listener) {
				this.in = in;
				this.metaInt = metaInt;
				this.listener = listener;
				this.left = metaInt;
			}

			@Override public int read() throws IOException {
				byte[] data = new byte[1];
				if (read(data, 0, 1) <= 0) return -1;
				return data[0] & 255;
			}

			@Override public int read(byte[] b, int off, int len) throws IOException {
				if (left == 0) {
					int size = in.read();
					if (size < 0) return -1;
					String text = new String(in.readNBytes(size * 16), StandardCharsets.UTF_8);
					int start = text.indexOf("StreamTitle='");
					int end = text.indexOf("';", start);
					if (start >= 0 && end >= 0) listener.onMessage(text.substring(start + 13, end));
					left = metaInt;
				}
				int n = in.read(b, off, Math.min(len, left));
				if (n > 0) left -= n;
				return n;
			}

			@Override public void close() throws IOException {
				in.close();
			}
		}
	}
