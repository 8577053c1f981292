/*
 * Drives the application server through its real entry points. Each test exports FakeCoreServer
 * objects over RMI, registers their stubs through the server's addCoreServer, then reads the HTML
 * pages over loopback HTTP and inspects the CoreServersManager directly. The fake returns fixed
 * figures: the load given at construction, 256 free of 1024 total memory, and peak connections of
 * 7. These figures make pages and hand-out choices predictable. setUp starts a server with default
 * settings before each test, and tests that need other settings close it and start their own.
 * tearDown unexports the server and every fake in exported.
 */
package com.alvozo.appserver;

import static org.junit.Assert.*;

import com.alvozo.coreserver.CoreServer;
import com.alvozo.util.Config;
import com.alvozo.util.Log;
import com.alvozo.util.LogEvent;
import com.alvozo.util.LoopbackHttp;
import com.alvozo.util.WrapperFactory;
import com.alvozo.util.WrapperFactoryImpl_Stub;

import java.io.File;
import java.rmi.NoSuchObjectException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The application server's core server registry, hand-out and pages, with
 * small core servers exported over RMI on 127.0.0.1 that register as a core server does.
 */
public class AppServerPagesTest {

	/** A core server that answers with fixed figures, clients and log. */
	static class FakeCoreServer implements CoreServer {
		final String name;
		float load;
		/**
		 * Counts getName calls so a test can prove that a call made through a wrapper reached this
		 * object; synchronized because RMI may dispatch calls on several threads.
		 */
		int nameCalls;
		Vector clients = new Vector();
		List events = new Vector();
		FilterSearchProperties filter;
		int position;

		FakeCoreServer(String name, float load) {
			this.name = name;
			this.load = load;
		}

		public synchronized String getName() { nameCalls++; return name; }
		public String getEdition() { return "Standard"; }
		public Map getServerProperties() {
			Map map = new HashMap();
			map.put("LOAD", Float.valueOf(load));
			map.put("CLIENT_COUNT", Integer.valueOf(clients.size()));
			map.put("FREE_MEMORY", Long.valueOf(256));
			map.put("TOTAL_MEMORY", Long.valueOf(1024));
			return map;
		}
		public Vector getClientList() { return clients; }
		public int getPeakConnections() { return 7; }
		public boolean readFromStartOfLogFile(FilterSearchProperties filter) {
			this.filter = filter;
			position = 0;
			return true;
		}
		/**
		 * filter and position form a cursor: readFromStartOfLogFile stores the filter and rewinds
		 * to 0, and each call here walks forward past events the filter rejects, returning null
		 * once the list is exhausted.
		 */
		public LogEvent readNextEvent() {
			while (position < events.size()) {
				LogEvent event = (LogEvent) events.get(position++);
				if (filter.accept(event)) return event;
			}
			return null;
		}
		public com.alvozo.coreserver.RemoteSession openSession(Properties properties) { return null; }
	}

	TestAppServer appServer;
	CoreServersManager manager;
	/**
	 * Every fake exported by register, kept so that tearDown can unexport it.
	 */
	List exported = new Vector();

	void start(String[] settings) throws Exception {
		appServer = new TestAppServer(settings);
		// Kept so tests can drive the load balancer and read per-server info without going through
		// RMI.
		manager = appServer.impl.coreServersManager;
	}

	@Before
	public void setUp() throws Exception {
		start(new String[0]);
	}

	@After
	public void tearDown() throws Exception {
		appServer.close();
		for (int i = 0; i < exported.size(); i++) {
			try {
				// The second argument, true, unexports even while calls are in flight.
				// NoSuchObjectException means the test already unexported that fake, as the
				// dead-server test does.
				UnicastRemoteObject.unexportObject((FakeCoreServer) exported.get(i), true);
			} catch (NoSuchObjectException e) {
				// unexported by the test
			}
		}
	}

	/** Registers a core server as a core server does: its RMI handle, over RMI to the application server. */
	CoreServer register(FakeCoreServer fake, boolean billing) throws Exception {
		// Port 0 lets RMI choose the port. The stub, not the fake, is handed to addCoreServer, so
		// the application server reaches the fake over RMI.
		CoreServer stub = (CoreServer) UnicastRemoteObject.exportObject(fake, 0);
		exported.add(fake);
		// addCoreServer returns the name it read from the registered server, which must be the
		// fake's own name.
		assertEquals(fake.name, appServer.server.addCoreServer(stub, billing));
		return stub;
	}

	String get(String path) throws Exception {
		return appServer.get(path);
	}

	String post(String path, String body) throws Exception {
		return appServer.post(path, body);
	}

	CoreServerInfo info(int number) {
		// Builds IDs of the form coreserver000000 plus the number, so 1 gives coreserver0000001,
		// which the pages show for the first server registered in a test.
		return manager.getCoreServerInfoFromID("coreserver000000" + number);
	}

	@Test(timeout = 60000)
	public void registeredServersAreListedAndHandedOut() throws Exception {
		FakeCoreServer a = new FakeCoreServer("Alpha", 0.5f);
		FakeCoreServer b = new FakeCoreServer("Beta", 0.2f);
		CoreServer stubA = register(a, false);
		CoreServer stubB = register(b, false);

		String page = get("");
		assertTrue(page.startsWith("HTTP/1.1 200 OK"));
		assertTrue(page.contains("<A HREF=\"coreserver0000001\"><B>Alpha</B></A>"));
		assertTrue(page.contains("<A HREF=\"coreserver0000002\"><B>Beta</B></A>"));
		assertTrue(page.contains("Running"));
		// 75.0% matches the fake's figures: 256 free of 1024 total leaves 768 of 1024 in use.
		assertTrue(page.contains("75.0%"));
		assertTrue(page.contains("/127.0.0.1"));

		// least load: once the figures are known, Beta every time
		info(1).requestInfo();
		info(2).requestInfo();
		Properties direct = new Properties();
		direct.setProperty("DirectConnection", "true");
		// With DirectConnection set, the hand-out is the registered stub itself, so it equals
		// stubB; without it, a different remote object comes back, as the next lines show.
		assertEquals(stubB, appServer.server.getCoreServer(direct));
		assertEquals(stubB, appServer.server.getCoreServer(direct));

		// the wrapped handle is another remote object whose calls reach the server
		CoreServer wrapped = appServer.server.getCoreServer(new Properties());
		assertFalse(stubB.equals(wrapped));
		// The count must rise by exactly one, which shows that the wrapper forwarded getName to
		// Beta.
		int calls = b.nameCalls;
		assertEquals("Beta", wrapped.getName());
		assertEquals(calls + 1, b.nameCalls);
		// the wrapper factory answers through its stub too
		WrapperFactory factory = (WrapperFactory) RemoteObject.toStub(appServer.impl.wrapperFactory);
		// The exported factory's stub is the generated stub class, and a wrapper created through
		// it must still reach Beta.
		assertTrue(factory instanceof WrapperFactoryImpl_Stub);
		assertEquals("Beta", ((CoreServer) factory.createWrapper("127.0.0.1", stubB)).getName());

		// With method set to 1 the balancer hands out Alpha, Beta, Alpha in turn, as the three
		// asserts require.
		manager.loadBalancer.method = 1;
		assertEquals(stubA, manager.getCoreServer(direct));
		assertEquals(stubB, manager.getCoreServer(direct));
		assertEquals(stubA, manager.getCoreServer(direct));
		// a list shorter than the next index, with no server active: one lap, then none
		manager.getCoreServersList().remove(1);
		info(1).setState(CoreServerInfo.STATE_UNKNOWN);
		assertNull(manager.loadBalancer.getCoreServerInfo());
	}

	@Test
	public void deadServerIsMarkedAndReplaced() throws Exception {
		appServer.close();
		// A check delay of 1 lets the background check notice Beta's death within the five-second
		// wait below.
		start(new String[] {"Check Delay", "1"});
		FakeCoreServer a = new FakeCoreServer("Alpha", 0.1f);
		FakeCoreServer b = new FakeCoreServer("Beta", 0.2f);
		register(a, false);
		CoreServer stubB = register(b, false);
		// Alpha is unexported before any call, so the next hand-out finds it unreachable, marks it
		// died and gives Beta instead.
		UnicastRemoteObject.unexportObject(a, true);

		Properties direct = new Properties();
		direct.setProperty("DirectConnection", "true");
		assertEquals(stubB, manager.getCoreServer(direct));
		assertEquals(CoreServerInfo.STATE_DIED, info(1).getState());
		assertTrue(get("").contains("Not Responding"));

		UnicastRemoteObject.unexportObject(b, true);
		// Polls up to 50 times, 100 ms apart (about five seconds), for the periodic check to mark
		// Beta died; no request is made in the meantime.
		for (int i = 0; i < 50 && info(2).getState() != CoreServerInfo.STATE_DIED; i++)
			Thread.sleep(100);
		assertEquals(CoreServerInfo.STATE_DIED, info(2).getState());
		// With both servers died there is nothing to hand out.
		assertNull(manager.getCoreServer(direct));

		// A new registration turns both died entries into replaced, and the main page then shows
		// them as being removed.
		register(new FakeCoreServer("Gamma", 0f), false);
		assertEquals(CoreServerInfo.STATE_REPLACED, info(1).getState());
		assertEquals(CoreServerInfo.STATE_REPLACED, info(2).getState());
		assertTrue(get("").contains("Removing"));
	}

	@Test
	public void clientListAndUpdatePages() throws Exception {
		FakeCoreServer a = new FakeCoreServer("Alpha", 0f);
		Map client = new Hashtable();
		// The angle brackets check that the client page escapes HTML in the user ID.
		client.put("USER ID", "<jdoe>");
		client.put("LICENSE_ID", "L-17");
		client.put("PERMISSIONS", "view");
		client.put("HOST", "127.0.0.1");
		// 3723000 ms is one hour, two minutes and three seconds before now, the connected time
		// that the 0:01:02:0 assertion below checks.
		client.put("LOGIN_DATE", new Date(System.currentTimeMillis() - 3723000L));
		a.clients.add(client);
		register(a, false);

		String page = get("coreserver0000001");
		assertTrue(page.contains("Client List for Alpha"));
		assertTrue(page.contains("&lt;jdoe&gt;") && !page.contains("<jdoe>"));
		assertTrue(page.contains("L-17"));
		assertTrue(page.contains("view"));
		assertTrue(page.contains("0:01:02:0"));
		assertTrue(page.contains("coreserver0000001.update"));

		// The first update request stops hand-out to the server: its state becomes unknown and
		// getCoreServer returns null. The second request restores the active state.
		assertTrue(get("coreserver0000001.update").contains("will no longer receive clients"));
		assertEquals(CoreServerInfo.STATE_UNKNOWN, info(1).getState());
		assertTrue(get("").contains("Running - Not receiving clients"));
		assertNull(manager.getCoreServer(new Properties()));
		assertTrue(get("coreserver0000001.update").contains("will now receive clients"));
		assertEquals(CoreServerInfo.STATE_ACTIVE, info(1).getState());

		// Once a server is marked died, the same update page removes it instead of toggling it,
		// leaving it replaced.
		info(1).setDied();
		assertTrue(get("coreserver0000001").contains("Remove this core server"));
		assertTrue(get("coreserver0000001.update").contains("has been removed"));
		assertEquals(CoreServerInfo.STATE_REPLACED, info(1).getState());

		// An ID never registered gets the not-in-database page.
		assertTrue(get("coreserver0000042").contains("not in the application server database"));
	}

	@Test(timeout = 60000)
	public void logPagesMergeFilterAndSearch() throws Exception {
		assertTrue(get("alllogfiles.log").contains("No log events found"));
		// a request that fails still has its connection closed
		assertTrue(LoopbackHttp.exchange(appServer.port, "POST /alllogfiles.log HTTP/1.0\r\nContent-Length: x\r\n\r\n")
			.startsWith("HTTP/1.1 200 OK"));
		FakeCoreServer a = new FakeCoreServer("Alpha", 0f);
		FakeCoreServer b = new FakeCoreServer("Beta", 0f);
		// The events are a minute old, one second apart, and alternate between the two servers, so
		// the merged page must interleave them by time: ev-one, ev-two, ev-three, ev-four.
		long t = System.currentTimeMillis() - 60000;
		a.events.add(new LogEvent(new Date(t), Log.CONNECTION_MADE, "jdoe", "hostA", "ev-one"));
		b.events.add(new LogEvent(new Date(t + 1000), Log.LICENSE_DENIED, "<Bob>", "hostB", "ev-two"));
		a.events.add(new LogEvent(new Date(t + 2000), Log.DISCONNECTION, "jdoe", "hostA", "ev-three"));
		b.events.add(new LogEvent(new Date(t + 3000), Log.MESSAGE, "<Bob>", "hostB", "ev-four"));
		register(a, false);
		register(b, false);

		String all = get("alllogfiles.log");
		int first = all.indexOf("ev-one"), second = all.indexOf("ev-two"), third = all.indexOf("ev-three"), fourth = all.indexOf("ev-four");
		assertTrue(first > 0 && first < second && second < third && third < fourth);
		// Each merged row names its server, and the count of 4 covers the events of both servers.
		assertTrue(all.contains("<TD><FONT SIZE=2>Beta</FONT></TD>"));
		assertTrue(all.contains(">4</FONT>"));

		String one = get("coreserver0000001.log");
		assertTrue(one.contains("Log File Contents for Alpha"));
		assertTrue(one.contains("ev-one") && one.contains("ev-three") && !one.contains("ev-two"));

		// The checked event types select a subset, here the disconnection and license-denied
		// events, and the form echoes each checkbox's state.
		String filtered = post("alllogfiles.log", "DISCONNECTION=true&LICENSE_DENIED=true");
		assertTrue(filtered.contains("ev-two") && filtered.contains("ev-three"));
		assertFalse(filtered.contains("ev-one") || filtered.contains("ev-four"));
		assertTrue(filtered.contains("NAME=CONNECTION_MADE VALUE=false> "));
		assertTrue(filtered.contains("NAME=DISCONNECTION VALUE=true CHECKED> "));

		// %3Cbob%3E is the form encoding of the lower-case search term. It matches the mixed-case
		// user ID because case is ignored by default, and the option list echoes the term
		// HTML-escaped.
		String found = post("alllogfiles.log", "searchFor=%3Cbob%3E");
		assertTrue(found.contains("ev-two") && found.contains("ev-four"));
		assertFalse(found.contains("ev-one"));
		assertTrue(found.contains("<OPTION VALUE=\"&lt;bob&gt;\">&lt;bob&gt;"));

		// With matchCase on, the lower-case term no longer matches Beta's mixed-case user ID, so
		// no events are found.
		String matchCase = post("coreserver0000002.log", "searchFor=%3Cbob%3E&matchCase=true");
		assertTrue(matchCase.contains("No log events found"));
		assertTrue(matchCase.contains("NAME=\"matchCase\" VALUE=true"));
	}

	@Test
	public void billingWritesAndShowsUsageReport() throws Exception {
		File usageLog = File.createTempFile("usage", ".log");
		// Only the unique path is kept. The file is deleted so that any length it gains comes from
		// the billing thread.
		usageLog.delete();
		usageLog.deleteOnExit();
		// Report.config is static, so it is swapped for this test and restored in finally so that
		// later tests see the shipped settings.
		Config shipped = Report.config;
		Report.config = new TestAppServer.TestConfig(new String[] {"UsageLog", usageLog.getPath()});
		try {
			register(new FakeCoreServer("Alpha", 0f), false);
			// With no billing server registered, the main page has no link to the usage log.
			assertFalse(get("").contains(usageLog.getName()));
			register(new FakeCoreServer("Beta", 0f), true);
			// the first pass runs as billing starts; the next one, woken early, counts three requests
			long written = awaitBillingPass(0);
			Properties direct = new Properties();
			direct.setProperty("DirectConnection", "true");
			for (int i = 0; i < 3; i++)
				appServer.server.getCoreServer(direct);
			// The interrupt wakes the billing thread from its timed wait so that the next pass
			// runs at once.
			manager.billingThread.interrupt();
			awaitBillingPass(written);
			assertTrue(get("").contains("openWindow('" + usageLog.getName() + "')"));
			String report = get(usageLog.getName());
			assertTrue(report.contains("Usage Report"));
			// The report row must include the 3 direct hand-outs made after the first pass.
			assertTrue(report, report.contains("<TD ALIGN=RIGHT><FONT SIZE=2>3</FONT></TD><TD ALIGN=RIGHT><FONT SIZE=2>14</FONT></TD>"));
		} finally {
			Report.config = shipped;
		}
	}

	/** Waits until the billing thread has written past the given length and waits for its next pass. */
	long awaitBillingPass(long length) throws Exception {
		File usageLog = Report.getFile();
		// Waits up to 100 times, 50 ms apart, until the file is longer than the given length and
		// the thread is back in its timed wait, which marks a finished pass. The assert below
		// fails the test if five seconds pass first.
		for (int i = 0; i < 100 && (usageLog.length() <= length
				|| manager.billingThread.getState() != Thread.State.TIMED_WAITING); i++)
			Thread.sleep(50);
		assertEquals(Thread.State.TIMED_WAITING, manager.billingThread.getState());
		// The new length is the baseline for the next wait.
		return usageLog.length();
	}
}
