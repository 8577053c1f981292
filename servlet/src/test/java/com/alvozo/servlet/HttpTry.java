/*
 * Starts the tests' Jetty servers on a loopback connector with an ephemeral port, and performs one
 * HTTP exchange for each send. Each exchange keeps the status, the body and the connection, so
 * headers can be read afterwards. propertiesFile writes servlet configuration to temporary files
 * that are deleted when the JVM exits.
 */
package com.alvozo.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/** Test helper: a Jetty server on 127.0.0.1 (ephemeral port) and one HTTP exchange with it. */
class HttpTry {

	int code;
	String body;
	HttpURLConnection conn;

	static Server server() {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; base reads the bound port once the server has
		// started.
		connector.setPort(0);
		server.addConnector(connector);
		return server;
	}

	static String base(Server server) {
		return "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	/** writes the properties to a temporary file and returns its path */
	static String propertiesFile(String... keyValues) throws IOException {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
		File f = File.createTempFile("XMLServlet", ".properties");
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
		return f.getPath();
	}

	/** headers are name/value pairs; a null body means GET */
	static HttpTry send(String url, String body, String... headers) throws IOException {
		HttpTry t = new HttpTry();
		t.conn = (HttpURLConnection)new URL(url).openConnection();
		// Redirects are not followed, so tests can check the 302 and its Location themselves.
		t.conn.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2) t.conn.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			t.conn.setDoOutput(true);
			OutputStream out = t.conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		t.code = t.conn.getResponseCode();
		// HttpURLConnection throws from getInputStream for status 400 and above, so those bodies
		// come from getErrorStream, which may return null.
		InputStream in = t.code < 400 ? t.conn.getInputStream() : t.conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
			in.close();
		}
		t.body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
		return t;
	}

	String header(String name) {
		return conn.getHeaderField(name);
	}

	/** the session cookie the reply set, as a Cookie request header value */
	String cookie() {
		String c = header("Set-Cookie");
		// Keeps only the name=value part, dropping the attributes after the first semicolon.
		return c == null ? null : c.substring(0, c.indexOf(';'));
	}
}
