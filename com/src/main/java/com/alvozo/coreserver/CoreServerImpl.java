/*
 * Runs a core server as an RMI object. main starts the native renderer, obtains a core server
 * license from the license manager, looks up the document handler factory and the application
 * server, and registers itself with the application server. openSession obtains a client license
 * and builds a RemoteSessionImpl. Package-private methods keep the session list, free licenses and
 * append log lines. The application server reads the log back with readFromStartOfLogFile followed
 * by repeated readNextEvent calls, which share the logReader and logFilter state.
 */
package com.alvozo.coreserver;

import com.alvozo.appserver.AppServer;
import com.alvozo.appserver.FilterSearchProperties;
import com.alvozo.doc.bridge.DocumentBridge;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.bridge.Doc2DBridge;
import com.alvozo.extra3d.doc3d.bridge.Doc3DDocumentBridge;
import com.alvozo.license.ClientInfo;
import com.alvozo.license.License;
import com.alvozo.license.LicenseManager;
import com.alvozo.license.LicenseUnavailableException;
import com.alvozo.license.ServerLicenseLink;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.serverapi.DocumentHandlerFactory;
import com.alvozo.serverapi.Logger;
import com.alvozo.util.Config;
import com.alvozo.util.Log;
import com.alvozo.util.LogEvent;
import com.alvozo.util.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The core server: it serves client sessions under client licenses, keeps
 * the figures, client list and log that the application server reads, and
 * opens documents through the document bridges.
 * <p>
 * Its log file holds one event a line: time in milliseconds, event type,
 * id, host and text, separated by tabs.
 */
public class CoreServerImpl extends UnicastRemoteObject implements CoreServer {

	/**
	 * Loaded when the class loads; main reads Name, Edition, Version, the lookup names,
	 * MarkupEnabled and LogFile from it.
	 */
	static Config config = Config.load("CoreServer");

	String name;
	String edition;
	String version;
	boolean markupEnabled;
	LicenseManager licenseManager;
	ServerLicenseLink serverLicense;
	DocumentHandlerFactory documentHandlerFactory;
	DocumentBridge[] bridges;
	Vector sessions = new Vector();
	/**
	 * The highest number of sessions held at once; only addSession raises it, and nothing lowers
	 * it.
	 */
	int peakConnections;
	/**
	 * Raised under this object's lock in openSession, so clients get distinct ids counting from 1.
	 */
	int clientCounter;
	File logFile;
	/**
	 * One log read is in progress at a time for all callers: a new readFromStartOfLogFile restarts
	 * it for everyone.
	 */
	BufferedReader logReader;
	FilterSearchProperties logFilter;
	/**
	 * Static, so every core server in this JVM hands out the same xms factory.
	 */
	static XmsConverter.Factory xmsConverterFactory = new XmsConverter.Factory();

	/**
	 * A core server that holds its core server license (serverLicense, from the
	 * license manager).
	 */
	public CoreServerImpl(String name, String edition, String version, boolean markupEnabled, File logFile,
			LicenseManager licenseManager, ServerLicenseLink serverLicense,
			DocumentHandlerFactory documentHandlerFactory) throws RemoteException {
		this.name = name;
		this.edition = edition;
		this.version = version;
		this.markupEnabled = markupEnabled;
		this.logFile = logFile;
		this.licenseManager = licenseManager;
		this.serverLicense = serverLicense;
		this.documentHandlerFactory = documentHandlerFactory;
		bridges = new DocumentBridge[] { new Doc2DBridge(), new Doc3DDocumentBridge() };
	}

	public String getName() throws RemoteException {
		return name;
	}

	public String getEdition() throws RemoteException {
		return edition;
	}

	public Map getServerProperties() throws RemoteException {
		Map properties = new HashMap();
		// getProcessCpuLoad gives a fraction, or a negative value when it is unavailable; 0.25
		// becomes 25.0, and a negative value becomes 0.
		double cpuLoad = ((com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
		properties.put("LOAD", new Float(cpuLoad < 0 ? 0f : (float)(cpuLoad * 100)));
		properties.put("CLIENT_COUNT", new Integer(sessions.size()));
		properties.put("FREE_MEMORY", new Long(Runtime.getRuntime().freeMemory()));
		properties.put("TOTAL_MEMORY", new Long(Runtime.getRuntime().totalMemory()));
		return properties;
	}

	public Vector getClientList() throws RemoteException {
		Vector clients = new Vector();
		// Holding the Vector's lock keeps addSession from changing it while it is listed.
		synchronized (sessions) {
			for (int i = 0; i < sessions.size(); i++)
				clients.add(((RemoteSessionImpl)sessions.get(i)).getClientInfo());
		}
		return clients;
	}

	public int getPeakConnections() throws RemoteException {
		return peakConnections;
	}

	/**
	 * Opens a session for the client the properties describe (Userid,
	 * Permissions as a comma-separated list, Host, Version) under a client
	 * license; a refused license is logged as LICENSE_DENIED and thrown.
	 */
	public RemoteSession openSession(Properties properties) throws RemoteException, LicenseUnavailableException {
		String user = properties.getProperty("Userid", "");
		String host = properties.getProperty("Host");
		// An explicit Host property wins; otherwise the RMI caller's host is used, or "" when the
		// call did not come through RMI.
		if (host == null) {
			try {
				host = getClientHost();
			} catch (ServerNotActiveException e) {
				host = "";
			}
		}
		String permissions = properties.getProperty("Permissions", "");
		Set permissionSet = new HashSet();
		// "view, markup" gives the set {view, markup}; an empty string or ",," gives an empty set.
		StringTokenizer tokens = new StringTokenizer(permissions, ",");
		while (tokens.hasMoreTokens())
			permissionSet.add(tokens.nextToken().trim());
		ClientInfo clientInfo;
		synchronized (this) {
			// A client without a Version property is taken to have the server's own version.
			clientInfo = new ClientInfo(++clientCounter, properties.getProperty("Version", version));
		}
		License license;
		try {
			license = licenseManager.obtainLicense(permissionSet, clientInfo, user, edition);
		} catch (LicenseUnavailableException e) {
			// The denial is logged before being rethrown so that it shows on the log pages; the
			// client id already counted is not reused.
			log(Log.LICENSE_DENIED, user, host, e.getMessage());
			throw e;
		}
		// The session gets the raw permissions string, not the parsed set.
		return new RemoteSessionImpl(this, license, clientInfo.id, user, host, permissions, properties);
	}

	public boolean isMarkupEnabled() {
		return markupEnabled;
	}

	/** The factory of the converters of a markup format ("xms"), or null for another format. */
	public XmsConverter.Factory getConverterFactory(String format) {
		// The match ignores case, so "XMS" also gets the factory.
		if (format.equalsIgnoreCase("xms"))
			return xmsConverterFactory;
		return null;
	}

	DocumentBridge[] getBridges() {
		return bridges;
	}

	DocumentHandler createDocumentHandler(Properties properties, Logger logger) throws Exception {
		return documentHandlerFactory.createDocumentHandler(properties, logger);
	}

	void addSession(RemoteSessionImpl session) {
		synchronized (sessions) {
			sessions.add(session);
			// Checked inside the lock: if sessions go 3, then 2, then 3, the peak stays 3, and a
			// fourth session makes it 4.
			if (sessions.size() > peakConnections)
				peakConnections = sessions.size();
		}
	}

	void removeSession(RemoteSessionImpl session) {
		sessions.remove(session);
	}

	void freeLicense(License license, int clientId) {
		try {
			// A RemoteException is only reported, so whatever called freeLicense carries on.
			licenseManager.freeLicense(license.getId(), clientId, true);
		} catch (RemoteException e) {
			Status.log(1, "Could not free license " + license.getId() + ": " + e);
		}
	}

	/** Appends an event to the log file. */
	synchronized void log(int eventType, String id, String host, String text) {
		try {
			// The file is opened in append mode and closed for each event; the method lock keeps
			// lines from interleaving.
			Writer out = new FileWriter(logFile, true);
			try {
				out.write(System.currentTimeMillis() + "\t" + eventType + "\t" + field(id) + "\t" + field(host)
					+ "\t" + field(text) + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Status.log(1, "Could not write to the log file " + logFile + ": " + e);
		}
	}

	private static String field(String value) {
		// Keeps each event on one line of five tab-separated fields: "a\tb" becomes "a b", and
		// null becomes "".
		return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Reads the log from its start again, giving out only the events that
	 * pass the filter and search; false when the log cannot be read.
	 */
	public synchronized boolean readFromStartOfLogFile(FilterSearchProperties filterSearchProperties) throws RemoteException {
		// Drops any earlier read before starting again from the top.
		closeLogReader();
		logFilter = filterSearchProperties;
		try {
			// With no log file yet, this reports success and leaves logReader null, so
			// readNextEvent returns null at once, as for an empty log.
			if (!logFile.exists())
				return true;
			logReader = new BufferedReader(new FileReader(logFile));
			return true;
		} catch (IOException e) {
			Status.log(1, "Could not read the log file " + logFile + ": " + e);
			return false;
		}
	}

	public synchronized LogEvent readNextEvent() throws RemoteException {
		if (logReader == null)
			return null;
		try {
			String line;
			while ((line = logReader.readLine()) != null) {
				// With a limit of 5, trailing empty fields are kept: "123\t1\tu\th\t" gives five
				// fields with empty text, while shorter lines are skipped.
				String[] fields = line.split("\t", 5);
				if (fields.length < 5)
					continue;
				LogEvent event = new LogEvent(new Date(Long.parseLong(fields[0])), Integer.parseInt(fields[1]),
					fields[2], fields[3], fields[4]);
				if (logFilter == null || logFilter.accept(event))
					return event;
			}
		} catch (IOException e) {
			Status.log(1, "Could not read the log file " + logFile + ": " + e);
		}
		// At the end of the log or on a read error, the reader is closed, so later calls return
		// null until the read is restarted.
		closeLogReader();
		return null;
	}

	private void closeLogReader() {
		if (logReader != null) {
			try {
				logReader.close();
			} catch (IOException e) {
			}
			logReader = null;
		}
	}

	/**
	 * Starts the core server: the renderer, its core server license from the
	 * license manager (refused: it says so and stops), the document handler
	 * service and its registration with the application server.
	 */
	public static void main(String argv[]) {
		String name = config.getString("Name", "Core Server");
		String edition = config.getString("Edition", "Basic");
		String version = config.getString("Version", "1.0");
		// Nothing else starts without the renderer; the process ends with status 1.
		if (!NativeBridge.startup(new Properties())) {
			System.out.println("The renderer did not start.");
			System.exit(1);
		}
		LicenseManager licenseManager;
		String licenseManagerName = config.getString("LicenseManager.Name", "//127.0.0.1:1099/LicenseManager");
		try {
			licenseManager = (LicenseManager)Naming.lookup(licenseManagerName);
		} catch (Exception e) {
			System.out.println("The license manager " + licenseManagerName + " cannot be reached (" + e + "). Core server stopped.");
			NativeBridge.shutdown();
			System.exit(1);
			// Java does not know that System.exit never returns, so this return lets
			// licenseManager count as assigned below.
			return;
		}
		ServerLicenseLink serverLicense;
		try {
			serverLicense = licenseManager.obtainCoreServerLicense(name, edition, version, version);
		} catch (LicenseUnavailableException e) {
			System.out.println("The license manager refused a core server license: no license of the " + edition
				+ " edition is free (" + e + "). Core server stopped.");
			NativeBridge.shutdown();
			System.exit(1);
			return;
		} catch (RemoteException e) {
			System.out.println("The license manager cannot be reached (" + e + "). Core server stopped.");
			NativeBridge.shutdown();
			System.exit(1);
			return;
		}
		try {
			// The license manager decides whether a billing report is kept; the flag is passed on
			// to addCoreServer.
			boolean billingReport = licenseManager.createBillingLog();
			DocumentHandlerFactory documentHandlerFactory = (DocumentHandlerFactory)Naming.lookup(
				config.getString("DocumentHandler.Name", "//127.0.0.1:1099/DocumentHandler"));
			// LogFile is a path relative to the working directory unless it is set to an absolute
			// one.
			CoreServerImpl coreServer = new CoreServerImpl(name, edition, version,
				config.getBoolean("MarkupEnabled", true), new File(config.getString("LogFile", "CoreServer.log")),
				licenseManager, serverLicense, documentHandlerFactory);
			AppServer appServer = (AppServer)Naming.lookup(config.getString("AppServer.Name", "//127.0.0.1:1099/AppServer"));
			// Registration comes last, so the application server only lists a core server that is
			// fully built; the name it returns is printed.
			System.out.println("Core server started as " + appServer.addCoreServer(coreServer, billingReport) + ".");
		} catch (Exception e) {
			// Any failure in this last stage shuts the renderer down and ends the process with
			// status 1.
			System.out.println("Core server stopped: " + e);
			NativeBridge.shutdown();
			System.exit(1);
		}
	}
}
