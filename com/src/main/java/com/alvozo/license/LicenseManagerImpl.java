/*
 * Runs the license manager as an RMI service. It loads signed license files from a configured
 * directory into an id-keyed map, hands licenses out to clients, takes them back, and announces
 * each loaded file over multicast. The map is shared by the synchronized obtain and free methods
 * and by loadLicenseDirectory. loadLicenseDirectory skips files already in the file list. main
 * handles a stop request, makes sure an RMI registry answers, builds the real manager and binds it
 * under the configured name unless Standalone is set.
 */
package com.alvozo.license;

import com.alvozo.util.Config;
import com.alvozo.util.ServiceStopper;
import com.alvozo.util.Status;
import com.alvozo.util.Stopable;
import com.alvozo.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LicenseManagerImpl extends UnicastRemoteObject
		implements LicenseManager, Stopable {
	static final short STATE_IDLE = 0;
	static final short STATE_ACTIVE = 1;
	static Config config =
		Config.load("LicenseManager");
	Map licenses;
	List licenseFiles;
	MulticastSocket multicastSocket;
	InetAddress multicastGroup;
	/**
	 * One VMID per process, created in the static block, identifies this manager in every
	 * broadcast.
	 */
	static VMID vmId;
	CoreServerLicenseManager coreServerLicenses;
	/**
	 * While this is set, every per-user obtainLicense call fails with its text as the reason.
	 */
	static String unavailableReason = null;
	static { vmId = new VMID(); }

	public LicenseManagerImpl(boolean dummy)
			throws RemoteException, IOException,
			LicenseException {
		// used only as the stop reference handed to ServiceStopper
	}

	public LicenseManagerImpl()
			throws RemoteException, IOException,
			LicenseException {
		licenseFiles = new ArrayList();
		licenses = new Hashtable();
		coreServerLicenses = new CoreServerLicenseManager();
		// Multicast is optional: if the socket cannot be opened or joined, it is set to null and
		// broadcastLicense then sends nothing.
		try {
			multicastSocket = new MulticastSocket(5675);
			multicastGroup =
				InetAddress.getByName(config.getString("MulticastGroup", "228.53.46.7"));
			multicastSocket.joinGroup(multicastGroup);
			new LicenseMulticastListener(this);
		} catch (IOException e) {
			multicastSocket = null;
		}
		// Licenses are loaded before the updater and the status server start, so both begin with
		// the directory already read.
		loadLicenseDirectory();
		new LicenseUpdater(this,
			config.getInt("UpdateDelay"));
		new LicenseStatusServer(this,config).start();
	}

	void loadLicenseDirectory() throws IOException,
			LicenseException {
		String licenseDirStr =
			config.getString("LicenseDirectory");
		File licenseDir = new File(licenseDirStr);
		if (!licenseDir.exists())
			throw new LicenseException(
				"License directory " + licenseDir +
				" does not exist");
		File files[] = licenseDir.listFiles(
			new LicenseFileFilter(this));
		for (int i=0; i<files.length; i++) {
			// A file is added to the list before it is loaded, so a file that throws is not tried
			// again on a later run, and the exception also stops the remaining files in this run.
			if (!licenseFiles.contains(files[i])) {
				licenseFiles.add(files[i]);
				List licenseInfo =
					LicenseFile.loadLicenses(files[i],
					coreServerLicenses);
				for (Iterator j=licenseInfo.iterator(); j.hasNext(); ) {
					License licenseObj = (License) j.next();
					// Licenses are keyed by id; a later file with the same id replaces the earlier
					// entry.
					licenses.put(licenseObj.getId(),licenseObj);
				}
				if (licenseInfo.size() > 0) {
					// Only the first license of each file is announced, with state 0.
					broadcastLicense(
						((License)licenseInfo.get(0)).getId(),0);
				}
			}
		}
	}

	/**
	 * Searches in three passes of falling preference: a license this user already holds (status
	 * 2), one reserved for this user (status 1), then any free one (status 0). Each pass needs
	 * matching permissions, the exact edition, and a version check of the client's product against
	 * the license version. The first match in map order wins.
	 */
	public synchronized License obtainLicense(Set permissions,
			ClientInfo clientInfo,String user,String edition)
			throws RemoteException,LicenseUnavailableException {
		if (unavailableReason != null)
			throw new LicenseUnavailableException(
				unavailableReason);
		// Check if user has an existing license
		Iterator iterator = licenses.values().iterator();
		while (iterator.hasNext()) {
			License license =
				(License) iterator.next();
			if (license.getStatus() == 2) {
				Status.log(4,
					"Checking if user already has license");
				if (license.getUser().equals(user)
				&&  license.supportsPermissions(permissions)
				&&  license.getEdition().equals(edition)
				&&  Version.checkVersion(
						clientInfo.product.getVersion(),
						license.getVersion())) {
					Status.log(4,
						"Using license already acquired by user");
					// A license the user already holds is acquired again for this client instead
					// of being reserved.
					license.acquire(clientInfo);
					return license;
				}
			}
		}
		// Check if user has a reserved license
		iterator = licenses.values().iterator();
		while (iterator.hasNext()) {
			License license =
				(License) iterator.next();
			if (license.getStatus() == 1) {
				Status.log(4,
					"Checking reserved license");
				if (license.getUser().equals(user)
				&&  license.supportsPermissions(permissions)
				&&  license.getEdition().equals(edition)
				&&  Version.checkVersion(
						clientInfo.product.getVersion(),
						license.getVersion())) {
					Status.log(4,
						"Using reserved license");
					license.reserve(clientInfo,user);
					return license;
				}
			}
		}
		// Check if any free license with matching permissions exists
		iterator = licenses.values().iterator();
		while (iterator.hasNext()) {
			License license =
				(License) iterator.next();
			if (license.getStatus() == 0) {
				if (license.supportsPermissions(permissions)
				&&  license.getEdition().equals(edition)
				&&  Version.checkVersion(
						clientInfo.product.getVersion(),
						license.getVersion())) {
					license.reserve(clientInfo,user);
					return license;
				}
			}
		}
		// Nothing matched in any pass; the exception carries only the edition.
		throw new LicenseUnavailableException(edition);
	}

	/**
	 * Looks up the single portal entry for the edition under the name LicenseFile builds. It
	 * returns that entry without reserving or acquiring it, so repeated callers all get the same
	 * map entry.
	 */
	public synchronized License obtainLicense(
			Set permissions,String version,String edition)
			throws RemoteException,LicenseUnavailableException {
		// Check portal licenses
		License license = (License) licenses.get(
			"Portal License " + edition);
		if (license == null)
			throw new LicenseUnavailableException(
				"Portal License " + edition);
		if (!license.supportsPermissions(permissions)
		||  !Version.checkVersion(version,license.getVersion()))
			throw new LicenseUnavailableException(
				"Portal License " + edition);
		return license;
	}

	public synchronized void freeLicense(
			String licenseId,int clientId,boolean reserved)
			throws RemoteException {
		// An unknown id is ignored without error; clientId and reserved are passed straight to
		// release.
		Iterator iterator = licenses.values().iterator();
		while (iterator.hasNext()) {
			License license =
				(License) iterator.next();
			if (license.getId().equals(licenseId)) {
				license.release(clientId,reserved);
				return;
			}
		}
	}

	public synchronized boolean hasFreeLicenseType(String edition) {
		Iterator iterator = licenses.values().iterator();
		while (iterator.hasNext()) {
			License license =
				(License) iterator.next();
			if (license.getStatus() == 0) {
				if (license.getEdition().equals(edition))
					return true;
			}
		}
		return false;
	}

	public ServerLicenseLink obtainCoreServerLicense(
			String serverLocation,String edition,String version,String serverVersion)
			throws RemoteException,LicenseUnavailableException {
		return coreServerLicenses.obtainServerLicense(
			serverLocation,edition,version,serverVersion);
	}

	public boolean createBillingLog() throws RemoteException {
		return LicenseFile.isBillingReport();
	}

	/**
	 * Returns the live map itself, so callers see licenses loaded later.
	 */
	public Map getLicenses() throws RemoteException {
		return licenses;
	}

	public CoreServerLicenseManager getCoreServerLicenses() {
		return coreServerLicenses;
	}

	void broadcastLicense(String id,int state)
			throws IOException {
		ByteArrayOutputStream byteOut =
			new ByteArrayOutputStream();
		DataOutputStream out =
			new DataOutputStream(byteOut);
		// Packet layout: a fixed marker string, the state as a short, this process's VMID, then
		// the license id, each string in writeUTF form. It is sent to the group on the same port
		// the socket listens on.
		out.writeUTF("JEDI");
		out.writeShort(state);
		out.writeUTF(vmId.toString());
		out.writeUTF(id);
		byte bytes[] = byteOut.toByteArray();
		DatagramPacket packet =
			new DatagramPacket(bytes,bytes.length,
				multicastGroup,5675);
		if (multicastSocket != null)
			multicastSocket.send(packet);
	}
	
	public void onServiceStop() {
		System.out.println("Stopping License Manager");
	}
	
	public int timeToWait() { return 0; }

	public static void main(String argv[]) {
		int port =
			config.getInt("StopPort",8477);
		// A shutdown request on the stop port is handled before anything else starts.
		ServiceStopper.checkForShutdown(argv,port,
			"License Manager");
		try {
			System.setSecurityManager(
				new RMISecurityManager());
			// The dummy-constructor instance only serves as the object ServiceStopper holds; it
			// loads nothing and opens no sockets.
			ServiceStopper.stop(
				new LicenseManagerImpl(true),port);
			// RMIPort falls back to 1099 when it is unset, unreadable, or outside 1024 to 65535.
			int rmiPort = 1099;
			try {
				rmiPort = config.getInt("RMIPort");
			} catch (Exception e) { }
			if ((rmiPort < 1024) || (rmiPort > 65535)) {
				System.out.println("RMIPort is out of range, using default port 1099");
				rmiPort = 1099;
			}
			try {
				System.out.println(".");
				// An ExportException from this call is ignored; the loop below then checks whether
				// any registry answers on the port.
				LocateRegistry.createRegistry(rmiPort);
			} catch (ExportException e) {
			} catch (RemoteException e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
			long startTime = System.currentTimeMillis();
			long t = startTime;
			// Polls until registry.list succeeds; if 60 seconds pass from the start without
			// success, the process exits with status 1.
			while (true) {
				try {
					Registry registry = LocateRegistry.getRegistry(rmiPort);
					registry.list();
					break;
				} catch (RemoteException e) {
					System.out.print(".");
					long time = System.currentTimeMillis();
					if (time > t + 60000) {
						System.out.println("Registry not located.");
						System.exit(1);
					}
				}
			}
			LicenseManagerImpl lm =
				new LicenseManagerImpl();
			// With the system property Standalone set to true, binding is skipped and the manager
			// runs without a registry name.
			if (!Boolean.getBoolean("Standalone")) {
				String name = config.getString("Name");
				System.out.println("Name=" + name);
				Naming.rebind(name,lm);
			}
			System.out.println("License Manager Started.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
