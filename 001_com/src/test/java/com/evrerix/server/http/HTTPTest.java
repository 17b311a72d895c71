package com.evrerix.server.http;

import static org.junit.Assert.assertEquals;

import com.evrerix.util.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** The HTTP server serves a buffer and a file to an HTTP client. */
public class HTTPTest {
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setReadTimeout(5000);
		assertEquals(200, c.getResponseCode());
		return new String(Utils.bytesToEOF(c.getInputStream()));
	}

	@Test(timeout = 20000)
	public void servesBufferAndFile() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HTTP http = new HTTP(new InetSocketAddress("127.0.0.11", port), 5, 5);
		http.start();
		File f = File.createTempFile("httptest", ".txt");
		try {
			Files.write(f.toPath(), "from a file".getBytes());
			http.addFile("fw/buffer.bin", "from a buffer".getBytes());
			http.addFile("file.txt", f);
			String base = "http://127.0.0.11:" + port + "/";
			assertEquals("from a buffer", get(base + "fw/buffer.bin"));
			assertEquals("from a file", get(base + "file.txt"));
			HttpURLConnection c = (HttpURLConnection) new URL(base + "nothing").openConnection();
			assertEquals(404, c.getResponseCode());
			// Encodings with q-values: gzip where it is wanted, 412 where nothing is acceptable
			c = (HttpURLConnection) new URL(base + "file.txt").openConnection();
			c.setRequestProperty("Accept-Encoding", "gzip;q=0.5, identity;q=0.2");
			assertEquals("gzip", c.getContentEncoding());
			assertEquals("from a file", new String(Utils.bytesToEOF(new GZIPInputStream(c.getInputStream()))));
			c = (HttpURLConnection) new URL(base + "file.txt").openConnection();
			c.setRequestProperty("Accept-Encoding", "gzip;q=0, identity;q=0");
			assertEquals(412, c.getResponseCode());
		} finally {
			http.close();
			f.delete();
		}
	}
}
