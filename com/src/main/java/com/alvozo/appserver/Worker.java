/*
 * Serves one HTTP/1.0 GET at a time from the files under WebServer.root, on a pooled thread. A
 * caller hands over a connection with setSocket, which wakes run. run calls handleClient, closes
 * the socket, and then either puts itself back into WebServer.workers or ends when the pool
 * already holds workerCount workers. The worker's own monitor guards the socket field, and
 * WebServer.workers is locked separately while the pool changes.
 */
package com.alvozo.appserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * A worker of the WebServer: waits for a socket, answers one HTTP GET with
 * the file under WebServer.root, then goes back to the idle pool.
 */
class Worker implements Runnable {
	private Socket socket;

	/**
	 * notify wakes run, which waits on this same monitor, so once wait returns run sees the new
	 * socket.
	 */
	synchronized void setSocket(Socket socket) {
		this.socket = socket;
		notify();
	}

	public synchronized void run() {
		while (true) {
			// The loop on the field also covers wakeups without a socket; an interrupt ends the
			// thread.
			while (socket == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			try {
				handleClient();
			} catch (Exception e) {
				System.out.println("Web Server: " + e);
			}
			try {
				socket.close();
			} catch (IOException e) { }
			// Cleared so that the next pass waits for a new socket instead of serving the closed
			// one again.
			socket = null;
			synchronized (WebServer.workers) {
				// Workers started when the pool was empty end once the pool is full again.
				if (WebServer.workers.size() >= WebServer.workerCount)
					return;
				WebServer.workers.addElement(this);
			}
		}
	}

	void handleClient() throws IOException {
		// A client that stops sending makes a read throw after the timeout; run catches it and
		// closes the socket.
		socket.setSoTimeout(WebServer.timeout);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		OutputStream os = socket.getOutputStream();
		// ISO-8859-1 maps each char to one byte, so headers go out exactly as written.
		PrintStream out = new PrintStream(os, false, "ISO-8859-1");
		String request = in.readLine();
		if (request == null)
			return;
		String line;
		// Reads the request headers up to the blank line and ignores them.
		while ((line = in.readLine()) != null && line.length() > 0)
			;
		StringTokenizer st = new StringTokenizer(request);
		String method = st.hasMoreTokens() ? st.nextToken() : "";
		String path = st.hasMoreTokens() ? st.nextToken() : "";
		if (!method.equals("GET")) {
			error(out, 405, "Method Not Allowed");
			return;
		}
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		// Decoding comes after the query is cut off, so an encoded %3F stays part of the file
		// name.
		path = URLDecoder.decode(path, "UTF-8");
		File rootDir = WebServer.root.getCanonicalFile();
		File file = new File(rootDir, path).getCanonicalFile();
		if (file.isDirectory())
			file = new File(file, "index.html");
		// Canonical paths resolve ".." and links, so a request such as /../x that ends outside
		// rootDir gets the same 404 as a missing file.
		if (!file.toPath().startsWith(rootDir.toPath()) || !file.isFile()) {
			error(out, 404, "Not Found");
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null)
			type = "application/octet-stream";
		out.print("HTTP/1.0 200 OK\r\n");
		out.print("Content-Type: " + type + "\r\n");
		out.print("Content-Length: " + file.length() + "\r\n");
		out.print("Connection: close\r\n\r\n");
		out.flush();
		InputStream fileIn = new FileInputStream(file);
		try {
			fileIn.transferTo(os);
		} finally {
			fileIn.close();
		}
		os.flush();
	}

	void error(PrintStream out, int code, String text) {
		String body = "<HTML><BODY><H1>" + code + " " + text + "</H1></BODY></HTML>\r\n";
		out.print("HTTP/1.0 " + code + " " + text + "\r\n");
		out.print("Content-Type: text/html\r\n");
		// body.length() counts chars, which equals the bytes sent because the body is ASCII.
		out.print("Content-Length: " + body.length() + "\r\n");
		out.print("Connection: close\r\n\r\n");
		out.print(body);
		out.flush();
	}
}
