package com.alvozo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stops a running service: the service listens on a stop port on the
 * loopback address, and a second start of the program with the argument
 * <code>stop</code> connects to that port and asks it to stop.
 */
public class ServiceStopper extends Thread {
	private static final int STOP_REQUEST = 's';

	private final Stopable service;
	private final ServerSocket serverSocket;

	private ServiceStopper(Stopable service, ServerSocket serverSocket) {
		super("ServiceStopper");
		this.service = service;
		this.serverSocket = serverSocket;
		setDaemon(true);
	}

	/**
	 * With a <code>stop</code> argument, asks the service running on the
	 * stop port to stop and exits; otherwise returns.
	 */
	public static void checkForShutdown(String[] args, int port, String serviceName) {
		if (args == null || args.length == 0 || !"stop".equalsIgnoreCase(args[0]))
			return;
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = socket.getOutputStream();
			out.write(STOP_REQUEST);
			out.flush();
			socket.getInputStream().read();
			System.out.println(serviceName + " stopped.");
			System.exit(0);
		} catch (IOException e) {
			System.out.println(serviceName + " is not running on stop port " + port + ": " + e.getMessage());
			System.exit(1);
		}
	}

	/** Listens on the loopback stop port; a stop request stops the service and exits. */
	public static void stop(Stopable service, int port) throws IOException {
		ServerSocket serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		new ServiceStopper(service, serverSocket).start();
	}

	public void run() {
		while (true) {
			try (Socket socket = serverSocket.accept()) {
				InputStream in = socket.getInputStream();
				if (in.read() != STOP_REQUEST)
					continue;
				service.onServiceStop();
				int wait = service.timeToWait();
				if (wait > 0)
					Thread.sleep(wait);
				socket.getOutputStream().write(STOP_REQUEST);
				socket.getOutputStream().flush();
			} catch (Exception e) {
				Status.log(2, "ServiceStopper: " + e);
				continue;
			}
			System.exit(0);
		}
	}
}
