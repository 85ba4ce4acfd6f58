/*
 * Serves a body in ICY layout, with a metadata block after every 5 audio bytes, from a local HTTP
 * server. The server sends icy-metaint only when the request carries "Icy-MetaData: 1". The test
 * checks that HttpAudioSource returns only the audio bytes and passes the station name and each
 * non-empty title to the message sink.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class HttpAudioSourceTest {
	/**
	 * Appends one metadata block: a length byte counting 16-byte units, then the UTF-8 text
	 * zero-padded to that length. For example, 18 bytes of text give length 2 and 14 zero bytes,
	 * and empty text gives the single byte 0.
	 */
	static void block(ByteArrayOutputStream out, String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		out.write((t.length + 15) / 16);
		out.writeBytes(t);
		out.writeBytes(new byte[(t.length + 15) / 16 * 16 - t.length]);
	}

	@Test void stripsIcyBlocksAcrossReads() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Audio runs of exactly 5 bytes match icy-metaint 5, so each block starts right after a
		// run. The last run is shorter.
		body.writeBytes("abcde".getBytes());
		block(body, "StreamTitle='Один';StreamUrl='';");
		body.writeBytes("fghij".getBytes());
		block(body, "");
		body.writeBytes("klmno".getBytes());
		block(body, "StreamTitle='Two';");
		body.writeBytes("pq".getBytes());
		// Like a server, sends the blocks only when the client asks for them.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			if ("1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"))) ex.getResponseHeaders().add("icy-metaint", "5");
			ex.getResponseHeaders().add("icy-name", "Station");
			ex.sendResponseHeaders(200, body.size());
			ex.getResponseBody().write(body.toByteArray());
			ex.close();
		});
		server.start();
		try {
			List<String> messages = new ArrayList<>();
			InputStream in = new HttpAudioSource("http://127.0.0.1:" + server.getAddress().getPort() + "/", true, 4).open(messages::add);
			ByteArrayOutputStream audio = new ByteArrayOutputStream();
			// One single-byte read and then 3-byte reads do not line up with the 5-byte runs, so
			// blocks must be stripped across read calls.
			audio.write(in.read());
			byte[] b = new byte[3];
			for (int n; (n = in.read(b)) > 0; ) audio.write(b, 0, n);
			in.close();
			assertEquals("abcdefghijklmnopq", audio.toString());
			// The empty block adds no message, and the Cyrillic title shows the block text is
			// decoded as UTF-8.
			assertEquals(List.of("Station", "Один", "Two"), messages);
		} finally {
			server.stop(0);
		}
	}
}
