package com.alvozo.coreserver;

import static org.junit.Assert.*;

import com.alvozo.appserver.CoreServersManager;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.Doc2DDocument;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.doc2d.Page;
import com.alvozo.doc2d.layer.Glyph;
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
import com.alvozo.util.Config;
import com.alvozo.util.LoopbackHttp;
import com.alvozo.util.WrapperFactoryImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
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
 * A core server built past its licence step (as the licence check would hand on), registered
 * with an application server's manager and pages on 127.0.0.1, and used by a client over RMI.
 */
public class CoreServerImplTest {

	/**
	 * Client licences as the licence manager gives them: refused (no licence), or, behind the
	 * check, the licence built here.
	 */
	static class Licences implements LicenseManager {
		License licence;
		Set freed = new HashSet();

		public License obtainLicense(Set permissions, ClientInfo clientInfo, String user, String edition)
				throws LicenseUnavailableException {
			if (licence == null)
				throw new LicenseUnavailableException(edition);
			licence.reserve(clientInfo, user);
			return licence;
		}
		public License obtainLicense(Set permissions, String version, String edition) throws LicenseUnavailableException {
			throw new LicenseUnavailableException(edition);
		}
		public void freeLicense(String licenseId, int clientId, boolean reserved) {
			freed.add(licenseId + "/" + clientId);
		}
		public ServerLicenseLink obtainCoreServerLicense(String location, String edition, String version, String user)
				throws LicenseUnavailableException {
			throw new LicenseUnavailableException(edition);
		}
		public boolean hasFreeLicenseType(String edition) { return false; }
		public boolean createBillingLog() { return false; }
	}

	static final String STL = "solid cube\n"
		+ "facet normal 0 0 1\n outer loop\n  vertex 0 0 1\n  vertex 1 0 1\n  vertex 1 1 1\n endloop\nendfacet\n"
		+ "endsolid cube\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static int nextPort = 28080;
	int port;
	Properties handlerConfig;
	Properties savedHandlerConfig;
	Licences licences;
	CoreServerImpl coreServer;
	CoreServersManager manager;
	CoreServer client;

	@BeforeClass
	public static void startRenderer() {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		assertTrue(NativeBridge.startup(new Properties()));
	}

	@Before
	public void setUp() throws Exception {
		Field field = Class.forName("com.alvozo.serverapi.StandardDocumentHandler").getDeclaredField("config");
		field.setAccessible(true);
		handlerConfig = (Properties) field.get(null);
		savedHandlerConfig = (Properties) handlerConfig.clone();
		handlerConfig.setProperty("OriginalFilePath", path("docs"));
		handlerConfig.setProperty("SymbolFilePath", path("symbols"));
		handlerConfig.setProperty("CacheDocumentsAndFonts", "false");
		handlerConfig.setProperty("CacheThumbnails", "false");
		handlerConfig.remove("Symbol0.Source");

		licences = new Licences();
		UnicastRemoteObject.exportObject(licences, 0);
		coreServer = new CoreServerImpl("Core One", "3D+", "1.0", true, new File(tmp.getRoot(), "core.log"),
			(LicenseManager) RemoteObject.toStub(licences), null,
			new DocumentHandlerFactoryProxyImpl(new StandardServerAPI()));

		manager = new CoreServersManager();
		port = nextPort++;
		Constructor pages = Class.forName("com.alvozo.appserver.AppServerPages").getDeclaredConstructor(
			new Class[] { CoreServersManager.class, Config.class });
		pages.setAccessible(true);
		((Thread) pages.newInstance(new Object[] { manager, new Config("test") {
			public String getString(String key, String defaultValue) {
				return key.equals("Port") ? "" + port : key.equals("RefreshTime") ? "0" : defaultValue;
			}
			public String getString(String key) {
				return getString(key, "");
			}
		} })).start();
		// registration as the application server makes it: the core server's handle and a wrapper
		CoreServer stub = (CoreServer) RemoteObject.toStub(coreServer);
		CoreServer wrapped = (CoreServer) new WrapperFactoryImpl().createWrapper("127.0.0.1", stub);
		assertEquals("Core One", manager.addCoreServer(stub, wrapped, InetAddress.getByName("127.0.0.1"), false));
		// a client gets it from the application server, through the wrapper
		client = (CoreServer) manager.getCoreServer(new Properties());
	}

	@After
	public void tearDown() throws Exception {
		handlerConfig.clear();
		handlerConfig.putAll(savedHandlerConfig);
		UnicastRemoteObject.unexportObject(licences, true);
		UnicastRemoteObject.unexportObject(coreServer, true);
	}

	String path(String name) {
		File file = new File(tmp.getRoot(), name);
		file.mkdirs();
		return file.getPath();
	}

	void write(String name, byte[] data) throws Exception {
		OutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
		out.write(data);
		out.close();
	}

	String get(String page) throws Exception {
		return request("GET /" + page + " HTTP/1.0\r\n\r\n");
	}

	String post(String page, String form) throws Exception {
		return request("POST /" + page + " HTTP/1.0\r\nContent-Length: " + form.length() + "\r\n\r\n" + form);
	}

	String request(String text) throws Exception {
		return LoopbackHttp.exchange(port, text);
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
		licences.licence = new License(null, "L-7", new HashSet(), 0, "3D+", "1.0");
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

	/** Runs the core server's start in its own process with settings naming the licence manager. */
	String start(int registryPort) throws Exception {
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
		while ((n = in.read(buffer)) > 0)
			output.write(buffer, 0, n);
		assertEquals(1, process.waitFor());
		return output.toString("ISO-8859-1");
	}

	@Test
	public void startStopsWithoutItsLicence() throws Exception {
		assertTrue(start(28199).contains("cannot be reached"));
		Registry registry = LocateRegistry.createRegistry(28199, null,
			p -> new java.net.ServerSocket(p, 0, InetAddress.getLoopbackAddress()));
		try {
			registry.rebind("LicenseManager", RemoteObject.toStub(licences));
			assertTrue(start(28199).contains("refused a core server license"));
		} finally {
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

		// no client licence: refused, logged
		try {
			client.openSession(user("bob"));
			fail("session without a licence");
		} catch (LicenseUnavailableException e) { }
		assertEquals(0, coreServer.getClientList().size());

		RemoteSession session = behindTheCheck();
		Map entry = (Map) coreServer.getClientList().get(0);
		assertEquals("ann", entry.get("USER ID"));
		assertEquals("L-7", entry.get("LICENSE_ID"));
		assertEquals(new Integer(1), coreServer.getServerProperties().get("CLIENT_COUNT"));
		String clients = get("coreserver0000001");
		assertTrue(clients.contains("ann") && clients.contains("L-7") && clients.contains("desk-ann"));

		Document2 plan = session.openDocument(document("plan.png"));
		assertTrue(plan instanceof Doc2DDocument);
		Doc2DProducer producer = ((Doc2DDocument) plan).getProducer();
		assertEquals(1, producer.getPageCount());
		Page page = producer.getPage(1);
		Layer layer = producer.getLayer((String) page.getLayers().get(0));
		assertEquals(2, layer.getType());

		Document2 cube = session.openDocument(document("cube.stl"));
		assertTrue(cube instanceof Doc3D);
		assertTrue(((Doc3D) cube).getProducer().getModelSize() > 0);

		session.close();
		assertEquals(0, coreServer.getClientList().size());
		assertEquals(1, coreServer.getPeakConnections());
		assertTrue(licences.freed.contains("L-7/2"));

		String log = get("coreserver0000001.log");
		assertTrue(log.contains("License denied") && log.contains("desk-bob"));
		assertTrue(log.contains("Connection made") && log.contains("Disconnection"));
		assertTrue(log.contains("<FONT SIZE=3>3</FONT>"));
	}

	@Test
	public void logPagesFilterAndSearch() throws Exception {
		try {
			client.openSession(user("bob"));
		} catch (LicenseUnavailableException e) { }
		behindTheCheck().close();

		String all = get("coreserver0000001.log");
		assertTrue(all.contains("desk-bob") && all.contains("<FONT SIZE=3>3</FONT>"));
		String filtered = post("coreserver0000001.log", "CONNECTION_MADE=on");
		assertTrue(filtered.contains("License L-7") && filtered.contains("<FONT SIZE=3>1</FONT>"));
		assertFalse(filtered.contains("desk-bob"));

		String found = post("alllogfiles.log", "searchFor=BOB");
		assertTrue(found.contains("desk-bob") && found.contains("Core One") && found.contains("<FONT SIZE=3>1</FONT>"));
		assertFalse(found.contains("desk-ann"));
		assertTrue(post("alllogfiles.log", "searchFor=BOB&matchCase=on").contains("No log events found"));
	}

	@Test
	public void symbolsAreCachedAndXmsTextExpanded() throws Exception {
		path("symbols");
		write("symbols/line.ds2", ds2Line());
		write("docs/plan.ds2", ds2Line());
		RemoteSession session = behindTheCheck();
		session.openDocument(document("plan.ds2"));
		RemoteSymbolCache cache = session.getSymbolCache();

		SymbolInfo byName = cache.getSymbol("line.ds2");
		assertEquals(1200, byName.getLayer().getBounds().width, 1);
		assertEquals("line.ds2", byName.getName());
		assertNotNull(cache.retrieveSymbol(byName.getKey()));
		SymbolInfo byIndex = cache.getSymbol(0);
		assertEquals(byName.getKey(), byIndex.getKey());
		assertEquals(1, byIndex.getLayer().getType());
		assertNull(cache.getSymbol(5));

		write("symbols/stamp.xms", ("<XMS><BLOCK><LINE x1=\"0\" y1=\"0\" x2=\"2400\" y2=\"0\"/>"
			+ "<TEXT>Checked [$Date]</TEXT></BLOCK></XMS>").getBytes("UTF-8"));
		SymbolInfo stamp = cache.getSymbol("stamp.xms");
		assertTrue(stamp.getKey().toString().startsWith("modified[stamp.xms]:"));
		CachedSymbol cached = cache.retrieveSymbol(stamp.getKey());
		assertTrue(cached.isModified());
		assertNotNull(stamp.getLayer());
		session.close();
	}

	@Test
	public void fontServerGivesGlyphsOfASystemFont() throws Exception {
		RemoteSession session = behindTheCheck();
		Glyph[] glyphs = session.getFontServer().getGlyphs("Dialog", (short) 12, new short[] { 'A', 'b' });
		assertEquals(2, glyphs.length);
		assertTrue(glyphs[0].getAdvance() > 0);
		session.close();
	}
}
