package com.alvozo.appserver;

import com.alvozo.util.Config;
import com.alvozo.util.LoopbackHttp;

import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * An application server made as its start makes it, with its pages and web server on free ports
 * of 127.0.0.1 and the settings a test gives; core servers register through its RMI handle.
 */
public class TestAppServer {

	/** Settings given in the test. */
	static class TestConfig extends Config {
		Properties values = new Properties();
		TestConfig(String[] keysAndValues) {
			super("test");
			for (int i = 0; i < keysAndValues.length; i += 2)
				values.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		public String getString(String key) {
			String value = values.getProperty(key);
			if (value == null) throw new MissingResourceException(key, "test", key);
			return value;
		}
		public String getString(String key, String defaultValue) {
			return values.getProperty(key, defaultValue);
		}
	}

	static Config shipped = AppServerImpl.config;
	static Config shippedManager = CoreServersManager.config;

	AppServerImpl impl;
	public final AppServer server;
	public final int port;

	/** Settings: Port and RefreshTime 0, then the given keys and values. */
	public TestAppServer(String[] keysAndValues) throws Exception {
		port = LoopbackHttp.freePort();
		TestConfig config = new TestConfig(new String[] {"Port", "" + port, "RefreshTime", "0"});
		config.values.putAll(new TestConfig(keysAndValues).values);
		AppServerImpl.config = config;
		CoreServersManager.config = config;
		WebServer.port = LoopbackHttp.freePort();
		try {
			impl = new AppServerImpl();
		} finally {
			AppServerImpl.config = shipped;
			CoreServersManager.config = shippedManager;
		}
		server = (AppServer) RemoteObject.toStub(impl);
		// the next server's web server port is set only once this one listens
		LoopbackHttp.awaitListening(WebServer.port);
	}

	public String get(String page) throws Exception {
		return LoopbackHttp.exchange(port, "GET /" + page + " HTTP/1.0\r\n\r\n");
	}

	public String post(String page, String form) throws Exception {
		return LoopbackHttp.exchange(port, "POST /" + page + " HTTP/1.0\r\nContent-Length: " + form.length() + "\r\n\r\n" + form);
	}

	public void close() throws Exception {
		UnicastRemoteObject.unexportObject(impl, true);
	}
}
