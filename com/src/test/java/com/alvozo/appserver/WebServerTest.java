/*
 * Launches the web server in its own JVM with a temporary folder as its working directory, then
 * fetches files over loopback. A 20000-byte binary file must come back byte for byte as image/png.
 * Twelve requests in a row must all succeed, and a missing file and a path climbing out of the
 * root must both get 404. The process must still be alive at the end; it is then destroyed.
 */
package com.alvozo.appserver;

import static org.junit.Assert.*;

import com.alvozo.util.LoopbackHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "WebServer &lt;port&gt;" started as its users start it (its own JVM, root: the working
 * directory), then asked over 127.0.0.1.
 */
public class WebServerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	int port;

	@Test
	public void servesFilesFromRootWithItsWorkerPool() throws Exception {
		port = LoopbackHttp.freePort();
		File root = folder.getRoot();
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		OutputStream f = new FileOutputStream(new File(root, "page.png"));
		f.write(data);
		f.close();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "com.alvozo.appserver.WebServer", "" + port);
		// Sending the server's output to a file keeps the child from blocking on an unread pipe.
		pb.directory(root).redirectErrorStream(true).redirectOutput(new File(root, "server.log"));
		Process p = pb.start();
		try {
			LoopbackHttp.awaitListening(port);
			String reply = get("/page.png");
			assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK"));
			assertTrue(reply.indexOf("Content-Type: image/png") > 0);
			String body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
			assertArrayEquals(data, body.getBytes("ISO-8859-1"));
			// more connections in a row than the pool has workers
			for (int i = 0; i < 12; i++)
				assertTrue(get("/page.png?n=" + i).startsWith("HTTP/1.0 200 OK"));
			assertTrue(get("/missing.html").startsWith("HTTP/1.0 404"));
			assertTrue(get("/../outside.txt").startsWith("HTTP/1.0 404"));
			assertTrue(p.isAlive());
		} finally {
			p.destroy();
		}
	}

	String get(String path) throws Exception {
		return LoopbackHttp.exchange(port, "GET " + path + " HTTP/1.0\r\n\r\n");
	}
}
