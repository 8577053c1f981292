/*
 * Builds a CoreServerImpl in this JVM, with an exported Licenses object as its license manager. It
 * registers the core server with a TestAppServer and takes the client handle from the application
 * server, so session calls reach the core server over RMI through the wrapper. setUp rewrites the
 * static config of StandardDocumentHandler through reflection so that documents and symbols come
 * from the temporary folder with caching off; tearDown restores a saved copy and unexports
 * everything. The native bridge starts once per class, with RMI bound to 127.0.0.1. One test
 * instead runs the core server's own main in a child process and expects exit status 1 when its
 * license manager is unreachable or refuses.
 */
package com.alvozo.coreserver;

import static org.junit.Assert.*;

import com.alvozo.appserver.TestAppServer;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.Doc2DDocument;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.doc2d.Page;
import com.alvozo.doc2d.layer.Layer;
import com.alvozo.document.Document2;
import com.alvozo.extra3d.doc3d.Doc3D;
import com.alvozo.license.ClientInfo;
import com.alvozo.license.License;
import com.alvozo.license.LicenseManager;
import com.alvozo.license.LicenseUnavailableException;
import com.alvozo.license.ServerLicenseLink;
import com.alvozo.markup.SymbolInfo;
import com.alvozo.markup.server.CachedSymbol;
import com.alvozo.markup.server.RemoteSymbolCache;
import com.alvozo.serverapi.DocumentHandlerFactoryProxyImpl;
import com.alvozo.serverapi.StandardServerAPI;
import com.alvozo.util.LoopbackHttp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A core server built past its license step (as the license check would hand on), registered
 * with an application server on 127.0.0.1 as its start registers, and used by a client over RMI.
 */
public class CoreServerImplTest {

	/**
	 * Client licenses as the license manager gives them: refused (no license), or, behind the
	 * check, the license built here.
	 */
	static class Licenses implements LicenseManager {
		License license;
		Set freed = new HashSet();

		public License obtainLicense(Set permissions, ClientInfo clientInfo, String user, String edition)
				throws LicenseUnavailableException {
			// While license is null every client request is refused, which the first session
			// attempt relies on; behindTheCheck sets it so that later requests succeed.
			if (license == null)
				throw new LicenseUnavailableException(edition);
			// The license is reserved for this client and user before it is handed back.
			license.reserve(clientInfo, user);
			return license;
		}
		public License obtainLicense(Set permissions, String version, String edition) throws LicenseUnavailableException {
			throw new LicenseUnavailableException(edition);
		}
		public void freeLicense(String licenseId, int clientId, boolean reserved) {
			// Records licenseId/clientId pairs so a test can check which license a closed session
			// gave back.
			freed.add(licenseId + "/" + clientId);
		}
		/**
		 * Always refused, which the start test relies on to see the core server stop for lack of
		 * its own license.
		 */
		public ServerLicenseLink obtainCoreServerLicense(String location, String edition, String version, String user)
				throws LicenseUnavailableException {
			throw new LicenseUnavailableException(edition);
		}
		public boolean hasFreeLicenseType(String edition) { return false; }
		public boolean createBillingLog() { return false; }
	}

	/**
	 * A one-facet ASCII STL solid, enough for the 3D producer to build a model of non-zero size.
	 */
	static final String STL = "solid cube\n"
		+ "facet normal 0 0 1\n outer loop\n  vertex 0 0 1\n  vertex 1 0 1\n  vertex 1 1 1\n endloop\nendfacet\n"
		+ "endsolid cube\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Properties handlerConfig;
	Properties savedHandlerConfig;
	Licenses licenses;
	CoreServerImpl coreServer;
	TestAppServer appServer;
	CoreServer client;

	@BeforeClass
	public static void startRenderer() {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		assertTrue(NativeBridge.startup(new Properties()));
	}

	@Before
	public void setUp() throws Exception {
		// The handler's config is a private static Properties object. It is edited in place, and a
		// clone is kept so tearDown can restore it.
		Field field = Class.forName("com.alvozo.serverapi.StandardDocumentHandler").getDeclaredField("config");
		field.setAccessible(true);
		handlerConfig = (Properties) field.get(null);
		savedHandlerConfig = (Properties) handlerConfig.clone();
		handlerConfig.setProperty("OriginalFilePath", path("docs"));
		handlerConfig.setProperty("SymbolFilePath", path("symbols"));
		handlerConfig.setProperty("CacheDocumentsAndFonts", "false");
		handlerConfig.setProperty("CacheThumbnails", "false");
		handlerConfig.remove("Symbol0.Source");

		licenses = new Licenses();
		// Exported on an RMI-chosen port, and the core server receives only its stub, so license
		// calls cross RMI.
		UnicastRemoteObject.exportObject(licenses, 0);
		coreServer = new CoreServerImpl("Core One", "3D+", "1.0", true, new File(tmp.getRoot(), "core.log"),
			(LicenseManager) RemoteObject.toStub(licenses), null,
			new DocumentHandlerFactoryProxyImpl(new StandardServerAPI()));

		appServer = new TestAppServer(new String[0]);
		assertEquals("Core One", appServer.server.addCoreServer(coreServer, false));
		// a client gets it from the application server, through the wrapper
		client = appServer.server.getCoreServer(new Properties());
	}

	@After
	public void tearDown() throws Exception {
		// Clearing before putAll restores exactly the saved contents, dropping the keys that setUp
		// added.
		handlerConfig.clear();
		handlerConfig.putAll(savedHandlerConfig);
		UnicastRemoteObject.unexportObject(licenses, true);
		UnicastRemoteObject.unexportObject(coreServer, true);
		appServer.close();
	}

	String path(String name) {
		File file = new File(tmp.getRoot(), name);
		// mkdirs creates the folder if needed, so callers can name a directory before writing
		// files into it.
		file.mkdirs();
		return file.getPath();
	}

	void write(String name, byte[] data) throws Exception {
		OutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
		out.write(data);
		out.close();
	}

	String get(String page) throws Exception {
		return appServer.get(page);
	}

	Properties user(String name) {
		Properties properties = new Properties();
		properties.setProperty("Userid", name);
		properties.setProperty("Host", "desk-" + name);
		properties.setProperty("Permissions", "view,markup");
		return properties;
	}

	Properties document(String files) {
		Properties properties = new Properties();
		properties.setProperty("OriginalFiles", files);
		return properties;
	}

	RemoteSession behindTheCheck() throws Exception {
		// The license carries ID L-7, which the client list, the log and the freed set are later
		// checked for.
		licenses.license = new License(null, "L-7", new HashSet(), 0, "3D+", "1.0");
		return client.openSession(user("ann"));
	}

	/** DS2 data: version 75 and one polyline record from (0,0) to (1200,600). */
	static byte[] ds2Line() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(75);
		out.writeShort(2201);
		out.write(new byte[] { 0, 0, (byte) 255 });
		out.writeInt(2);
		out.writeInt(0); out.writeInt(0);
		out.writeInt(1200); out.writeInt(600);
		return bytes.toByteArray();
	}

	/** Runs the core server's start in its own process with settings naming the license manager. */
	String start(int registryPort) throws Exception {
		// A new folder, placed first on the child's class path, holds CoreServer.properties naming
		// the license manager at the given registry port.
		File conf = tmp.newFolder();
		write(conf.getName() + "/CoreServer.properties",
			("LicenseManager.Name=//127.0.0.1:" + registryPort + "/LicenseManager\n").getBytes("ISO-8859-1"));
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Djava.rmi.server.hostname=127.0.0.1", "-Djava.library.path=" + System.getProperty("java.library.path"),
			"-cp", conf + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			"com.alvozo.coreserver.CoreServerImpl").redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		int n;
		// The output is read to end of stream before waitFor, so the child cannot block on a full
		// pipe.
		while ((n = in.read(buffer)) > 0)
			output.write(buffer, 0, n);
		assertEquals(1, process.waitFor());
		return output.toString("ISO-8859-1");
	}

	@Test
	public void startStopsWithoutItsLicense() throws Exception {
		// The first run finds no registry on the free port and reports it cannot be reached. A
		// registry is then bound to loopback on that same port to publish Licenses, which refuses
		// the core-server license.
		int port = LoopbackHttp.freePort();
		assertTrue(start(port).contains("cannot be reached"));
		Registry registry = LocateRegistry.createRegistry(port, null,
			p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress()));
		try {
			registry.rebind("LicenseManager", RemoteObject.toStub(licenses));
			assertTrue(start(port).contains("refused a core server license"));
		} finally {
			// Unexporting the registry frees the port for later tests.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	@Test
	public void sessionsOpenDocumentsThroughTheBridgesAndAreLogged() throws Exception {
		path("docs");
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", new File(tmp.getRoot(), "docs/plan.png"));
		write("docs/cube.stl", STL.getBytes("US-ASCII"));

		String main = get("");
		assertTrue(main.contains("Core One"));

		// no client license: refused, logged
		try {
			client.openSession(user("bob"));
			fail("session without a license");
		} catch (LicenseUnavailableException e) { }
		// The refused session leaves no client entry behind.
		assertEquals(0, coreServer.getClientList().size());

		RemoteSession session = behindTheCheck();
		Map entry = (Map) coreServer.getClientList().get(0);
		assertEquals("ann", entry.get("USER ID"));
		assertEquals("L-7", entry.get("LICENSE_ID"));
		// After one granted session the client count is 1, and the client page lists the user, the
		// license and the host.
		assertEquals(new Integer(1), coreServer.getServerProperties().get("CLIENT_COUNT"));
		String clients = get("coreserver0000001");
		assertTrue(clients.contains("ann") && clients.contains("L-7") && clients.contains("desk-ann"));

		Document2 plan = session.openDocument(document("plan.png"));
		assertTrue(plan instanceof Doc2DDocument);
		Doc2DProducer producer = ((Doc2DDocument) plan).getProducer();
		assertEquals(1, producer.getPageCount());
		Page page = producer.getPage(1);
		// The PNG opens as a one-page 2D document whose page carries the file name.
		assertEquals("plan.png", page.getProperties().getProperty("FileName"));
		Layer layer = producer.getLayer((String) page.getLayers().get(0));
		assertEquals(2, layer.getType());

		Document2 cube = session.openDocument(document("cube.stl"));
		assertTrue(cube instanceof Doc3D);
		assertTrue(((Doc3D) cube).getProducer().getModelSize() > 0);
		// Fonts are also served through the session, and glyph A in Dialog 12 must have a positive
		// advance.
		assertTrue(session.getFontServer().getGlyphs("Dialog", (short) 12, new short[] { 'A' })[0].getAdvance() > 0);

		session.close();
		// Closing the session removes the client and frees its license; the freed set holds L-7
		// with the client ID 2, and the peak count stays at the single concurrent session.
		assertEquals(0, coreServer.getClientList().size());
		assertEquals(1, coreServer.getPeakConnections());
		assertTrue(licenses.freed.contains("L-7/2"));

		String log = get("coreserver0000001.log");
		assertTrue(log.contains("License denied") && log.contains("desk-bob"));
		assertTrue(log.contains("Connection made") && log.contains("Disconnection"));
		// The unfiltered log counts three events: the denial, the connection and the
		// disconnection.
		assertTrue(log.contains("<FONT SIZE=3>3</FONT>"));
		// the core server's log read with a filter
		String filtered = appServer.post("coreserver0000001.log", "CONNECTION_MADE=on");
		// The filter keeps only the connection event, so the count drops to 1 and the denied host
		// is absent.
		assertTrue(filtered.contains("License L-7") && filtered.contains("<FONT SIZE=3>1</FONT>"));
		assertFalse(filtered.contains("desk-bob"));
	}

	@Test
	public void symbolsAreCachedAndXmsTextExpanded() throws Exception {
		path("symbols");
		// The same DS2 data serves as a symbol file and as the document opened before the cache is
		// used.
		write("symbols/line.ds2", ds2Line());
		write("docs/plan.ds2", ds2Line());
		RemoteSession session = behindTheCheck();
		session.openDocument(document("plan.ds2"));
		RemoteSymbolCache cache = session.getSymbolCache();

		SymbolInfo byName = cache.getSymbol("line.ds2");
		// The width must be 1200 within 1, the x extent of the line record.
		assertEquals(1200, byName.getLayer().getBounds().width, 1);
		assertEquals("line.ds2", byName.getName());
		assertNotNull(cache.retrieveSymbol(byName.getKey()));
		SymbolInfo byIndex = cache.getSymbol(0);
		// Index 0 must give the same key as the lookup by name, and index 5, past the cached
		// symbols, gives null.
		assertEquals(byName.getKey(), byIndex.getKey());
		assertEquals(1, byIndex.getLayer().getType());
		assertNull(cache.getSymbol(5));

		// The XMS text holds a [$Date] field. The symbol comes back under a key starting with
		// modified[stamp.xms]:, and its cached entry is flagged modified.
		write("symbols/stamp.xms", ("<XMS><BLOCK><LINE x1=\"0\" y1=\"0\" x2=\"2400\" y2=\"0\"/>"
			+ "<TEXT>Checked [$Date]</TEXT></BLOCK></XMS>").getBytes("UTF-8"));
		SymbolInfo stamp = cache.getSymbol("stamp.xms");
		assertTrue(stamp.getKey().toString().startsWith("modified[stamp.xms]:"));
		CachedSymbol cached = cache.retrieveSymbol(stamp.getKey());
		assertTrue(cached.isModified());
		assertNotNull(stamp.getLayer());
		session.close();
	}
}
