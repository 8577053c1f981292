/*
 * Runs a socket server on a pool of Worker objects, with settings read from the "AppServer" config
 * by loadProps. process starts workerCount Worker threads and keeps each one in the shared workers
 * vector. It then accepts connections forever, handing each socket to the first worker it removes
 * from the vector, or to a new thread-backed Worker when the vector is empty. init runs process on
 * a background thread, and main lets its first argument set the port.
 */
package com.alvozo.appserver;

import com.alvozo.util.Config;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class WebServer {

	static Config config = Config.load("AppServer");
	static Vector workers = new Vector();
	static int port = 0;
	static File root;
	static int timeout = 0;
	static int workerCount = 5;

	static void loadProps() throws IOException {
		String rootPath;
		try {
			// A port set by main is kept, and a configured 0 or a failed read falls back to 80.
			if (port==0) port = config.getInt("WebServer.Port");
		} catch (Exception exc) {
			port = 80;
		}
		if (port==0) port = 80;
		rootPath = config.getString("WebServer.Root", null);
		if (rootPath!=null) {
			root = new File(rootPath);
			// A configured root that does not exist falls back to the JVM's working directory.
			if (!root.exists()) root = null;
		}
		if (root==null) {
			rootPath = System.getProperty("user.dir");
			root = new File(rootPath);
		}
		try {
			timeout = config.getInt("WebServer.Timeout");
		} catch (Exception exc) {
			timeout = 2;
		}
		// Minutes are converted to milliseconds, so 3 gives 180000 and a negative value gives
		// 120000, while 0 stays 0.
		if      (timeout>0) timeout *= 60000;
		else if (timeout<0) timeout  = 2*60000;
		try {
			workerCount = config.getInt("WebServer.Workers");
		} catch (Exception exc) {
			workerCount = 5;
		}
		// A count above 25 is reset to 5 rather than capped at 25. Zero or a negative count is
		// kept, so no pool threads start.
		if (workerCount>25) workerCount=5;
	}

	static void printProps() {
		System.out.println("Web Server running on port "+port);
		System.out.println("Web Server root directory is "+root);
	}

	public static void init() {
		new Thread() {
			public void run() {
				try {
					process();
				} catch (Exception exc) {
					System.out.println(exc.getMessage());
				}
			}
		}.start();
	}

	public static void main(String args[]) throws Exception {
		if (args.length>0) port = Integer.parseInt(args[0]);
		process();
	}

	public static void process() throws Exception {
		Worker working;
		loadProps();
		printProps();
		for (int i=0; i<workerCount; i++) {
			working = new Worker();
			(new Thread(working, "worker #" + i)).start();
			workers.addElement(working);
		}
		ServerSocket server = null;
		try {
			server = new ServerSocket(port);
		} catch (IOException exc) {
			System.out.println("WebServer unable to use port: " + port);
			// Failing to bind stops the whole JVM with exit status 0.
			System.exit(0);
		}
		while (true) {
			Socket socket = server.accept();
			working = null;
			synchronized(workers) {
				// The extra worker is not added to the vector here.
				if (workers.isEmpty()) {
					working = new Worker();
					working.setSocket(socket);
					(new Thread(working, "additional worker")).start();
				} else {
					working = (Worker)workers.elementAt(0);
					workers.removeElementAt(0);
					working.setSocket(socket);
				}
			}
		}
	}
}
