/*
 * Runs real HTTP exchanges against FrameworkServlet-based servlets in an embedded Jetty server
 * started once for the whole class. start mounts the Framework servlet, a small PageServlet under
 * several mappings with differing properties files, and MatrixXMLServlet both inside and outside a
 * BASIC constraint, plus a second context under /ctx. Each test sends one or two requests through
 * HttpTry and checks the status, headers or body. Tests share the one server, and any session
 * state passes between requests only through cookies a test sends itself.
 */
package com.alvozo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FrameworkServlet as the base of other servlets (one short subclass), the Framework facade loaded
 * on startup, and the authentication of MatrixXMLServlet from a header or the container's user.
 */
public class FrameworkServletTest {

	/** a servlet built on FrameworkServlet the way the framework's servlets are */
	public static class PageServlet extends FrameworkServlet {
		/**
		 * One servlet exercises several FrameworkServlet helpers by branching on the request.
		 * /page echoes the forwarded request URI, a request that is not logged in goes to doLogin,
		 * resume tries forwardToTargetPage, and fail raises an error through Framework.setError
		 * and handleError. Anything else prints the content type, the language and the name
		 * parameter, separated by spaces.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			if (req.getServletPath().equals("/page")) {
				// The servlet container sets this attribute only on a forwarded request, which is
				// how errorForwardsToCurrentPage sees the original /app path.
				resp.getWriter().print("page " + req.getAttribute("javax.servlet.forward.request_uri"));
				return;
			}
			if (!isLoggedIn(req)) {
				doLogin(req, resp);
				return;
			}
			// When forwardToTargetPage returns false, the request falls through to the checks
			// below.
			if (req.getParameter("resume") != null && forwardToTargetPage(req, resp)) return;
			if (req.getParameter("fail") != null) {
				// Records the page the error handler should forward to; without current,
				// errorWithoutPageAnswersStatus expects a 500 carrying the message.
				if (req.getParameter("current") != null) setCurrentPage(req.getSession(false), req.getParameter("current"));
				Framework.setError(req, new Exception(req.getParameter("fail")));
				handleError(req, resp);
				return;
			}
			resp.setContentType("text/plain; charset=UTF-8");
			resp.getWriter().print(getRequestedContentType(req) + " " + getRequestedLanguage(req) + " " + getParameter(req, "name"));
		}

		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			doGet(req, resp);
		}
	}

	private static Server server;
	private static String base;

	/**
	 * Points each servlet at its own properties file through the properties init parameter.
	 * Framework gets init order 1 so it loads before the servlets at order 2.
	 */
	private static ServletHolder holder(Class servlet, String properties) {
		ServletHolder h = new ServletHolder(servlet);
		h.setInitParameter("properties", properties);
		h.setInitOrder(servlet == Framework.class ? 1 : 2);
		return h;
	}

	@BeforeClass
	public static void start() throws Exception {
		server = HttpTry.server();
		// SESSIONS provides the HttpSession that the login and resume tests rely on; SECURITY
		// installs the ConstraintSecurityHandler configured below.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		context.setContextPath("/");
		context.addServlet(holder(Framework.class, HttpTry.propertiesFile("alvozo.proxy.server", "/proxy")), "/framework");
		// One holder serves both /app and /page, so both paths share one servlet instance and one
		// properties file.
		ServletHolder page = holder(PageServlet.class, HttpTry.propertiesFile(
			"alvozo.login.page", "/login.html", "alvozo.language", "iw", "alvozo.auth.user.header", "X-User"));
		context.addServlet(page, "/app");
		context.addServlet(page, "/page");
		// /basic has no login page and turns on the basic check, which
		// basicChallengeWithoutLoginPage expects to answer 401 with a Basic challenge.
		context.addServlet(holder(PageServlet.class, HttpTry.propertiesFile(
			"alvozo.auth.check.basic", "true", "alvozo.language", "en")), "/basic");
		ServletHolder xml = holder(MatrixXMLServlet.class, HttpTry.propertiesFile("AppServer.Name", "127.0.0.1",
			"alvozo.language", "en", "alvozo.auth.user.header", "X-User", "alvozo.auth.check.remote.user", "true"));
		context.addServlet(xml, "/xml");
		context.addServlet(xml, "/secure/xml");

		// the container authenticates /secure/* (BASIC) and hands the servlet its remote user
		UserStore users = new UserStore();
		users.addUser("carol", new Password("secret"), new String[] { "user" });
		HashLoginService login = new HashLoginService("try");
		login.setUserStore(users);
		// Only users with the role user pass this constraint, and setAuthenticate(true) makes it
		// demand authentication at all.
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/secure/*");
		mapping.setConstraint(constraint);
		ConstraintSecurityHandler security = (ConstraintSecurityHandler)context.getSecurityHandler();
		security.setLoginService(login);
		security.setAuthenticator(new BasicAuthenticator());
		security.setConstraintMappings(Collections.singletonList(mapping));

		// a second application under a context path; its language has no entry in the charset table
		ServletContextHandler sub = new ServletContextHandler(ServletContextHandler.SESSIONS);
		sub.setContextPath("/ctx");
		sub.addServlet(holder(PageServlet.class, HttpTry.propertiesFile(
			"alvozo.login.page", "/login.html", "alvozo.language", "th", "alvozo.auth.user.header", "X-User")), "/app");

		// ContextHandlerCollection chooses a handler by context path, so /ctx requests reach sub
		// and all others reach context.
		server.setHandler(new ContextHandlerCollection(context, sub));
		server.start();
		// The port is known only after start, since the connector asks for an ephemeral one.
		base = HttpTry.base(server);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void loginRedirectCarriesProxyPrefix() throws Exception {
		// Without an X-User header the request is not logged in. The expected Location puts the
		// proxy prefix from the Framework properties in front of the login page.
		HttpTry r = HttpTry.send(base + "/app?a=1", null);
		assertEquals(302, r.code);
		assertTrue(r.header("Location"), r.header("Location").contains("/proxy/login.html"));
	}

	@Test
	public void basicChallengeWithoutLoginPage() throws Exception {
		HttpTry r = HttpTry.send(base + "/basic", null);
		assertEquals(401, r.code);
		assertTrue(r.header("WWW-Authenticate"), r.header("WWW-Authenticate").startsWith("Basic realm="));
	}

	@Test
	public void errorForwardsToCurrentPage() throws Exception {
		// The test expects the error to forward to /page with status 200, and that page's body
		// names the original /app URI.
		HttpTry r = HttpTry.send(base + "/app?fail=boom&current=/page", null, "X-User", "dave");
		assertEquals(200, r.code);
		assertEquals("page /app", r.body);
	}

	@Test
	public void errorWithoutPageAnswersStatus() throws Exception {
		HttpTry r = HttpTry.send(base + "/app?fail=boom", null, "X-User", "dave");
		assertEquals(500, r.code);
		assertTrue(r.body, r.body.contains("boom"));
	}

	@Test
	public void contentTypeAndLanguageFromHeaders() throws Exception {
		// The test expects wml from the WML Accept type, and fr because it is listed first, even
		// though en carries the higher implicit weight. The second request expects the full tag
		// de-ch, and html when Accept is absent.
		HttpTry r = HttpTry.send(base + "/app", null, "X-User", "dave",
			"Accept", "text/vnd.wap.wml", "Accept-Language", "fr;q=0.8, en");
		assertEquals("wml fr null", r.body);
		r = HttpTry.send(base + "/app", null, "X-User", "dave", "Accept-Language", "de-ch,de;q=0.9");
		assertEquals("html de-ch null", r.body);
	}

	@Test
	public void requestWithoutAcceptOrAgentHeaders() throws Exception {
		// A raw HTTP/1.0 request is used because HttpURLConnection always adds Accept and
		// User-Agent headers. HTTP/1.0 also makes the server close the connection, so readAllBytes
		// returns at the end of the reply.
		try (Socket s = new Socket("127.0.0.1", new URL(base).getPort())) {
			s.getOutputStream().write("GET /app HTTP/1.0\r\nX-User: dave\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(reply, reply.endsWith("\r\n\r\nhtml null null"));
		}
	}

	@Test
	public void loginForwardsToTargetUnderContextPath() throws Exception {
		// The first request is not logged in, so it gets a redirect and a session cookie. The
		// second request resumes without a name parameter, so the expected x shows the first
		// request's parameters were kept.
		HttpTry login = HttpTry.send(base + "/ctx/app?name=x", null);
		assertEquals(302, login.code);
		HttpTry r = HttpTry.send(base + "/ctx/app?resume=1", null, "Cookie", login.cookie(), "X-User", "dave",
			"Accept-Language", "en");
		assertEquals(200, r.code);
		assertEquals("html en x", r.body);
	}

	@Test
	public void parameterKeptWhenLanguageHasNoCharset() throws Exception {
		// The language th has no entry in the charset table, so the test expects the form's own
		// ISO-8859-1 decoding to stand unchanged.
		HttpTry r = HttpTry.send(base + "/ctx/app", "name=caf%E9", "X-User", "dave", "Accept-Language", "th",
			"Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1");
		assertEquals("html th caf\u00E9", r.body);
	}

	@Test
	public void parameterDecodedWithLanguageCharset() throws Exception {
		// byte 0xE0 is alef in ISO8859_8, the charset of alvozo.language=iw
		HttpTry r = HttpTry.send(base + "/app", "name=%E0", "X-User", "dave", "Accept", "text/html",
			"Accept-Language", "he", "Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1");
		assertEquals("html he \u05D0", r.body);
	}

	@Test
	public void convertColorPadsComponents() {
		// Each component becomes two lowercase hex digits: 255 gives ff, 10 gives 0a and 0 gives
		// 00.
		assertEquals("ff0a00", new FrameworkServlet().convertColor(new Color(255, 10, 0)));
	}

	@Test
	public void xmlServletTakesUserFromHeader() throws Exception {
		// The request carries no credentials, so the user comes from the X-User header named in
		// the /xml properties. authType is only asked for, so the reply shows the value the
		// servlet assigned.
		HttpTry r = HttpTry.send(base + "/xml", "<mxRequest><authType/></mxRequest>", "X-User", "dave");
		assertEquals("<?xml version=\"1.0\"?><mxReply><authType>SM</authType></mxReply>", r.body);
		assertEquals("ZGF2ZQ==", r.header("mx-username"));
	}

	@Test
	public void xmlServletTakesContainerRemoteUser() throws Exception {
		// Under /secure the container checks the BASIC credentials first, and the test expects
		// authType BASIC and the container's user in mx-username.
		HttpTry r = HttpTry.send(base + "/secure/xml", "<mxRequest><authType/></mxRequest>",
			"Authorization", "Basic Y2Fyb2w6c2VjcmV0");
		assertEquals("<?xml version=\"1.0\"?><mxReply><authType>BASIC</authType></mxReply>", r.body);
		assertEquals("Y2Fyb2w=", r.header("mx-username"));
	}
}
