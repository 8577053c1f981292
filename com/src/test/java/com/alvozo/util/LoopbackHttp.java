package com.alvozo.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The tests' HTTP client: one request to a server on 127.0.0.1, the whole reply back. */
public class LoopbackHttp {
	/** A port of 127.0.0.1 that is free now, for the settings of a server a test starts. */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Waits up to ten seconds for a server that is starting to listen on the port. */
	public static void awaitListening(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (java.net.ConnectException e) {
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	public static String exchange(int port, String request) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				reply.write(buffer, 0, n);
			return reply.toString("ISO-8859-1");
		} finally {
			socket.close();
		}
	}
}
