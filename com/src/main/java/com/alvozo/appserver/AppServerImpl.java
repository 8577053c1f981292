package com.alvozo.appserver;

import com.alvozo.coreserver.CoreServer;
import com.alvozo.util.Config;
import com.alvozo.util.WrapperFactory;
import com.alvozo.util.WrapperFactoryImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

/**
 * The application server: core servers register with it, clients get a
 * core server from it, and its pages show the core servers.
 */
public class AppServerImpl extends UnicastRemoteObject implements AppServer {

	static Config config = Config.load("AppServer");

	CoreServersManager coreServersManager;
	WrapperFactory wrapperFactory;

	public AppServerImpl() throws RemoteException {
		coreServersManager = new CoreServersManager();
		wrapperFactory = new WrapperFactoryImpl();
		new AppServerPages(coreServersManager, config).start();
		WebServer.init();
	}

	public String addCoreServer(CoreServer coreServer, boolean billingReport) throws RemoteException {
		InetAddress address;
		try {
			address = InetAddress.getByName(getClientHost());
		} catch (ServerNotActiveException e) {
			address = InetAddress.getLoopbackAddress();
		} catch (UnknownHostException e) {
			throw new RemoteException("Unknown core server host", e);
		}
		CoreServer wrappedCoreServer = (CoreServer) wrapperFactory.createWrapper(address.getHostAddress(), coreServer);
		return coreServersManager.addCoreServer(coreServer, wrappedCoreServer, address, billingReport);
	}

	public CoreServer getCoreServer(Properties connectionProperties) throws RemoteException {
		return coreServersManager.getCoreServer(connectionProperties);
	}

	/**
	 * Starts the application server and binds it under Name in the registry
	 * on RMIPort of 127.0.0.1, which it creates when none runs there.
	 */
	public static void main(String argv[]) throws Exception {
		int rmiPort = config.getInt("RMIPort", 1099);
		try {
			LocateRegistry.createRegistry(rmiPort, null, new RMIServerSocketFactory() {
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}
			});
		} catch (ExportException e) {
			// a registry already runs on that port
		}
		String name = config.getString("Name", "//127.0.0.1:" + rmiPort + "/AppServer");
		Naming.rebind(name, new AppServerImpl());
		System.out.println("Application Server Started as " + name);
	}
}
