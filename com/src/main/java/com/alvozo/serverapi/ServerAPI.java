/*
 * Makes a document handler factory reachable over RMI on the loopback interface. export installs
 * an RMI security manager if none is set, reads the port from DocumentHandler.properties on the
 * classpath, starts a registry on that port bound to loopback, and rebinds a proxy wrapping this
 * factory under the given name. Subclasses supply the three createDocumentHandler variants.
 */
package com.alvozo.serverapi;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Properties;

public abstract class ServerAPI implements DocumentHandlerFactory {
  
  public void export(String name) throws Exception {
	  
	if (System.getSecurityManager() == null)
		System.setSecurityManager(new RMISecurityManager());
	Properties properties = new Properties();
	// 1099 is kept when the file, the RMIPort key or a valid number is missing.
	int port = 1099;
	InputStream propertyfile = ClassLoader.getSystemResourceAsStream("DocumentHandler.properties");
	if (propertyfile != null) {
		try {
			properties.load(propertyfile);
		} finally {
			propertyfile.close();
		}
		try {
			// A missing key passes null and a bad value fails to parse; both exceptions are
			// swallowed, leaving the default port.
			port = Integer.parseInt(properties.getProperty("RMIPort"));
		} catch (Exception e) {
		}
	}
	// Ports outside 1024 to 65535 fall back to the default, so RMIPort=80 exports on 1099.
	if (port < 1024 || port > 65535)
		port = 1099;

	try {
		System.out.println(".");
		LocateRegistry.createRegistry(port, null, new RMIServerSocketFactory() {
			public ServerSocket createServerSocket(int port) throws IOException {
				// A backlog of 0 lets ServerSocket use its default, and binding to loopback
				// accepts only local connections.
				return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
			}
		});
	} catch (ExportException e) {// ignore if already started
	} catch (RemoteException e) {
		System.err.println(e.getMessage());
		e.printStackTrace();
	}

	// build the full url name
	DocumentHandlerFactoryProxyImpl documentHandler = new DocumentHandlerFactoryProxyImpl(this);
	// rebind replaces whatever is already bound under this name instead of failing.
	Naming.rebind(
		"//"
			+ InetAddress.getLoopbackAddress().getHostAddress()
			+ ":"
			+ port
			+ "/"
			+ name,
		documentHandler);
	System.out.println("Name=" + properties.getProperty("Name"));
}

public abstract DocumentHandler createDocumentHandler(Logger logger)
		throws APIException, Exception;

public abstract DocumentHandler createDocumentHandler(Properties properties, Logger logger)
		throws APIException, Exception;

public abstract DocumentHandler createDocumentHandler(Properties properties, Logger logger, ClientFile[] clientFiles)
		throws APIException, Exception;

}
