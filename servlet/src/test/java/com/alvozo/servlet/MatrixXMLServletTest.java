/*
 * Deploys the web application from src/main/webapp in Jetty, as it is packaged, and exercises
 * MatrixXMLServlet over HTTP. The tests cover a GET status page, and a POST that sets session
 * state which a second request reuses through its cookie. They also send a malformed body and a
 * request that names no user.
 */
package com.alvozo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The war's own web.xml and XMLServlet.properties (web root) in Jetty, as deployed. */
public class MatrixXMLServletTest {

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpTry.server();
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading lets the webapp use the servlet classes already on the test
		// classpath.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		url = HttpTry.base(server) + "/MatrixXMLServlet";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void getAnswersRunningPage() throws Exception {
		HttpTry r = HttpTry.send(url, null);
		assertEquals(200, r.code);
		assertTrue(r.body, r.body.contains("XMLServlet is running"));
	}

	@Test
	public void postSetsUserAndSessionKeepsActiveFields() throws Exception {
		// language is only asked for here, so the expected de comes from the Accept-Language
		// header rather than from the request body.
		HttpTry r = HttpTry.send(url, "<mxRequest><userName>alice</userName><language/></mxRequest>",
			"Accept-Language", "de");
		assertEquals("<?xml version=\"1.0\"?><mxReply><userName>alice</userName><language>de</language></mxReply>", r.body);
		assertEquals("YWxpY2U=", r.header("mx-username"));

		// The session keeps the active field set, so the reply still lists userName and language
		// beside the newly set timezone, in the fixed field order.
		HttpTry again = HttpTry.send(url, "<mxRequest><timezone>UTC</timezone></mxRequest>", "Cookie", r.cookie());
		assertEquals("<?xml version=\"1.0\"?><mxReply><userName>alice</userName><language>de</language>"
			+ "<timezone>UTC</timezone></mxReply>", again.body);
		assertEquals("YWxpY2U=", again.header("mx-username"));
	}

	@Test
	public void malformedBodyAnswersException() throws Exception {
		HttpTry r = HttpTry.send(url, "<mxRequest><userName>bob</mxRequest>");
		// A malformed body is answered with status 200 and an exception document, and without an
		// mx-username header.
		assertEquals(200, r.code);
		assertTrue(r.body, r.body.startsWith("<?xml version=\"1.0\"?><exception>"));
		assertEquals(null, r.header("mx-username"));
	}

	@Test
	public void requestWithoutUserAnswersNone() throws Exception {
		HttpTry r = HttpTry.send(url, "<mxRequest><language>fr</language></mxRequest>");
		assertEquals("<?xml version=\"1.0\"?><mxReply><language>fr</language></mxReply>", r.body);
		assertEquals("bm9uZQ==", r.header("mx-username"));
	}
}
