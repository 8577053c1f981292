package com.alvozo.servlet;

import com.alvozo.jdl.MatrixSession;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is the parent class for the alvozo framework servlet class.
 */
public class FrameworkServlet extends HttpServlet  {

    //------------------------------------------------------------------
    // local constants
    //------------------------------------------------------------------

    /// name of the property value for the login page
    public static final String PROPERTY_LOGIN_PAGE = "alvozo.login.page";

    /// name of the property value for the logout page
    public static final String PROPERTY_LOGOUT_PAGE = "alvozo.logout.page";

    /// name of the property value for the home page
    public static final String PROPERTY_HOME_PAGE = "alvozo.home.page";

    /// name of the property value for the login failure page
    public static final String PROPERTY_LOGIN_FAILURE_PAGE = "alvozo.login.failure.page";

    /// name of the property whose value declares if the servlet will provide a display or command line usage
    public static final String PROPERTY_SERVLET_UI = "alvozo.servlet.ui";

    /**
     * Read once in init into the debug flag. Later changes go through setDebug only.
     */
    final static public String PROPERTY_DEBUG = "alvozo.debug";
    public static final String PROPERTY_PAGE_PATH = "alvozo.page.path";
    public static final String PROPERTY_RESOURCE_PATH = "alvozo.resource.path";
    final static public String PROPERTY_CONTENT_TYPE = "alvozo.content.type";
    final static public String PROPERTY_LANGUAGE = "alvozo.language";
    public static final String PROPERTY_PAGE_LOCAL = "alvozo.page.local";
    public static final String PROPERTY_RESOURCE_LOCAL = "alvozo.resource.local";

    /**
     * This key is also accepted directly as a servlet init parameter name by init.
     */
    public static final String PROPERTY_SERVER_HOST = "AppServer.Name";
    public static final String PROPERTY_SERVER_NAME = "alvozo.server.name";
    final static public String PROPERTY_AUTH_USER_HEADER = "alvozo.auth.user.header";
    final static public String PROPERTY_AUTH_CHECK_BASIC = "alvozo.auth.check.basic";
    final static public String PROPERTY_AUTH_CHECK_REMOTE_USER = "alvozo.auth.check.remote.user";
    public static final String PROPERTY_AUTH_CHECK_PDUSER = "alvozo.auth.check.pduser";
    /// name of the property whose value declares the proxy server prefixed to page URLs
    public static final String PROPERTY_PROXY_SERVER = "alvozo.proxy.server";

    /// name of the property for the load program
    final static public String PROPERTY_LOAD_PROGRAM = "alvozo.load.program";

    /**
     * Session attribute keys. SESSION_LOGIN_PAGE has the same text as PROPERTY_LOGIN_PAGE, but one
     * names a session attribute and the other a configuration property.
     */
    final static public String SESSION_TARGET_PAGE = "alvozo.target.page";
    final static public String SESSION_LOGIN_PAGE = "alvozo.login.page";
    final static public String SESSION_CURRENT_PAGE = "alvozo.current.page";
    final static public String SESSION_USER = "alvozo.user";
    final static public String SESSION_PASSWORD = "alvozo.password";
    final static public String SESSION_VAULT = "alvozo.vault";
    final static public String SESSION_CONTEXT = "alvozo.context";
    final static public String SESSION_HASHSET = "alvozo.hashset";
    public static final String SESSION_PAGE_LOAD_ONLY = "alvozo.page.load.only";
    public static final String SESSION_BINDINGS_LISTENER = "alvozo.bindings.listener";
    public static final String SESSION_PROPERTIES = "alvozo.properties";

    /// name of the initialization parameter that identifies the properties file name parameter
    final static public String INIT_PARAM_PROPERTIES = "properties";

    //------------------------------------------------------------------
    // local variables
    //------------------------------------------------------------------

    /// the properties to be used by the framework servlet
    private Properties _properties = new Properties();

    /// flag signalling if messages will be displayed to standard out or not
    private boolean _debug = false;

    /// flag signalling the servlet will provide a display
    private boolean _servletUI = false;

    /// character set for character to byte and byte to character conversion
    public String charset;

    /// table of character set names for supported ISO language codes
    private static Hashtable charsetMap = new Hashtable();

    //------------------------------------------------------------------
    // static method calls
    //------------------------------------------------------------------

    static {
        // Keys are lowercase ISO 639 language codes, plus one language_COUNTRY key. Values are
        // Java charset names passed straight to String decoding.
        charsetMap.put("ar", "ISO8859_6");
        charsetMap.put("be", "ISO8859_5");
        charsetMap.put("bg", "ISO8859_5");
        charsetMap.put("ca", "ISO8859_1");
        charsetMap.put("cs", "ISO8859_2");
        charsetMap.put("da", "ISO8859_1");
        charsetMap.put("de", "ISO8859_1");
        charsetMap.put("el", "ISO8859_7");
        charsetMap.put("en", "ISO8859_1");
        charsetMap.put("es", "ISO8859_1");
        charsetMap.put("et", "ISO8859_1");
        charsetMap.put("fi", "ISO8859_1");
        charsetMap.put("fr", "ISO8859_1");
        charsetMap.put("he", "ISO8859_8");
        charsetMap.put("hr", "ISO8859_2");
        charsetMap.put("hu", "ISO8859_2");
        charsetMap.put("is", "ISO8859_1");
        charsetMap.put("it", "ISO8859_1");
        charsetMap.put("iw", "ISO8859_8");
        charsetMap.put("ja", "JISAutoDetect");
        charsetMap.put("ko", "EUC_KR");
        charsetMap.put("lt", "ISO8859_2");
        charsetMap.put("lv", "ISO8859_2");
        charsetMap.put("mk", "ISO8859_5");
        charsetMap.put("nl", "ISO8859_1");
        charsetMap.put("no", "ISO8859_1");
        charsetMap.put("pl", "ISO8859_2");
        charsetMap.put("pt", "ISO8859_1");
        charsetMap.put("ro", "ISO8859_2");
        charsetMap.put("ru", "ISO8859_5");
        charsetMap.put("sh", "ISO8859_5");
        charsetMap.put("sk", "ISO8859_2");
        charsetMap.put("sl", "ISO8859_2");
        charsetMap.put("sq", "ISO8859_2");
        charsetMap.put("sr", "ISO8859_5");
        charsetMap.put("sv", "ISO8859_1");
        charsetMap.put("tr", "ISO8859_9");
        charsetMap.put("uk", "ISO8859_5");
        charsetMap.put("zh", "GB2312");
        charsetMap.put("zh_TW", "Big5");  // Big5 Chinese
    }

    //------------------------------------------------------------------
    // methods
    //------------------------------------------------------------------

    /**
     * Initialize the servlet engine extension.
     * @param config a servlet configuration object
     * @return none
     * @throws javax.servlet.ServletException thrown if the required initialization parameter is missing.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {

        // initialize parent class
        super.init(config);

        // initialize properties
        boolean found = false;

        String serverHost = null;
        String debug = null;
        String servletUI = null;
        
        try {

            // load the properties file named by the init parameter
            String fileName = config.getInitParameter(INIT_PARAM_PROPERTIES);
            // Configuration sources are tried in a fixed order, and each one is consulted only
            // while nothing earlier succeeded: the file named by the "properties" init parameter,
            // then the AppServer.Name init parameter, then a class-path resource, then a servlet
            // context resource, then the XMLServlet resource bundle. The first source that
            // succeeds supplies all properties, and later sources are never merged in.
            if (fileName != null) {
                File file = new File(fileName);
                // A missing or unreadable file is not an error here. Control falls through to the
                // next source.
                if (file.exists() && file.canRead()) {
                    try (FileInputStream stream = new FileInputStream(fileName)) {
                        _properties.load(stream);
                    }
                    found = true;
                }
            }

            // use the server host init parameter
            if (!found) {
                // When this source wins, the properties hold only the server host, so every other
                // property reads as absent.
                serverHost = config.getInitParameter(PROPERTY_SERVER_HOST);
                if (serverHost != null) {
                    _properties.setProperty(PROPERTY_SERVER_HOST, serverHost);
                    if (debug != null) {
                        _properties.setProperty(PROPERTY_DEBUG, debug);
                    }
                    if (servletUI != null) {
                        _properties.setProperty(PROPERTY_SERVLET_UI, servletUI);
                    }
                    found = true;
                }
            }

            // load the properties resource from the class path of the configuration
            if (!found) {
                // The resource is looked up through the class of the container's config object, so
                // the path is resolved from that class's loader root, not from the web
                // application.
                InputStream stream = config.getClass().getResourceAsStream("/XMLServlet.properties");
                if (stream != null) {
                    try (stream) {
                        _properties.load(stream);
                    }
                    found = true;
                    serverHost = _properties.getProperty(PROPERTY_SERVER_HOST);
                }
            }

            // load the properties resource from the servlet context
            if (!found) {
                // This looks up the same file name again, this time relative to the web
                // application root.
                InputStream stream = getServletContext().getResourceAsStream("/XMLServlet.properties");
                if (stream != null) {
                    try (stream) {
                        _properties.load(stream);
                    }
                    found = true;
                    serverHost = _properties.getProperty(PROPERTY_SERVER_HOST);
                }
            }

            // read the settings from the resource bundle
            if (!found) {
                // Only AppServer.Name, the debug key and the UI key are taken from the bundle, and
                // any other keys are ignored. The bundle counts as a source only when it supplies
                // AppServer.Name.
                ResourceBundle bundle = ResourceBundle.getBundle("XMLServlet");
                if (bundle != null) {
                    Enumeration keys = bundle.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement().toString();
                        String value = bundle.getString(key);
                        if (key.equals(PROPERTY_SERVER_HOST)) {
                            serverHost = value;
                        }
                        if (key.equals(PROPERTY_DEBUG)) {
                            debug = value;
                        }
                        if (key.equals(PROPERTY_SERVLET_UI)) {
                            servletUI = value;
                        }
                    }
                    if (serverHost != null) {
                        _properties.setProperty(PROPERTY_SERVER_HOST, serverHost);
                        if (debug != null) {
                            _properties.setProperty(PROPERTY_DEBUG, debug);
                        }
                        if (servletUI != null) {
                            _properties.setProperty(PROPERTY_SERVLET_UI, servletUI);
                        }
                        found = true;
                    }
                }
            }

            if (_properties != null) {
                // The flags are read after every source has been tried, so whichever source won
                // decides them. Absent keys follow the ServletUtil boolean rule.
                _debug = getPropertyBoolean(PROPERTY_DEBUG);
                _servletUI = getPropertyBoolean(PROPERTY_SERVLET_UI);
            }

            // With no usable source, initialization fails and the container does not put the
            // servlet into service.
            if (!found) {
                throw new ServletException("missing init parameter: properties");
            }
            
        } catch (IOException e) {
            // Only the exception text is kept. The original IOException is not attached as a
            // cause.
            throw new ServletException(e.toString());
        }     
        
        // initialize the character set filter
        charset = getCharset();
    }

    /**
     *
     * @return The properties to be used by the servlet.
     */
    protected Properties getProperties() {
        return _properties;
    }

    /**
     * Get the property value for the request property.
     * @param propName the property name to get the property value for
     * @return the property value
     */
    protected String getPropertyValue(String propName) {
        return ServletUtil.getPropertyValue(getProperties(), propName);
    }

    /**
     * Get the property value for the request property.
     * @param propName the property name to get the property value for
     * @return the property value
     */
    protected boolean getPropertyBoolean(String propName) {
        return ServletUtil.getPropertyBoolean(getProperties(), propName);
    }

    /**
     * Get the property value for the request property using a default value if a property value does not exist.
     * @param propName the property name to get the property value for
     * @param defaultValue the default value to use when a property is missing
     * @return the property value
     */
    protected boolean getPropertyBoolean(String propName, boolean defaultValue) {
        return ServletUtil.getPropertyBoolean(getProperties(), propName, defaultValue);
    }

    /**
     * Get the value of the HTTP GET method parameter that corresponds to the named parameter.
     * @param request the incoming HTTP request.
     * @param parameterName the parameter name to get the parameter value for
     * @return the parameter value
     */
    protected String getParameter(HttpServletRequest request, String parameterName) {
        String value = request.getParameter(parameterName);
        try {
            // This assumes the container decoded the query bytes as ISO-8859-1, so encoding back
            // with ISO8859_1 recovers the raw bytes, which are then decoded with the configured
            // charset. For example, byte 0xE1 arrives as U+00E1 and becomes U+03B1 when the
            // charset is ISO8859_7. If the charset name is unsupported, the exception is printed
            // and the container's value is returned unchanged.
            value = (value == null) ? null : new String(value.getBytes("ISO8859_1"), charset);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace(System.err);
        }
        return value;
    }

    /**
     * Get query string of the HTTP GET method.
     * @param request the incoming HTTP request.
     * @return the query string
     */
    protected String getQueryString(HttpServletRequest request) {
        String queryString = request.getQueryString();
        try {
            // The query string gets the same ISO-8859-1 round trip as single parameters. Only the
            // decoding changes; percent escapes in the raw query string stay as they are.
            queryString = (queryString == null) ? null : new String(queryString.getBytes("ISO8859_1"), charset);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace(System.err);
        }
        return queryString;
    }

    /**
     * Get an enumeration of parameter names sourced from the HTTP GET method.
     * @param request the incoming HTTP request.
     * @return the enumeration of parameter names.
     */
    protected Enumeration getParameterNames(HttpServletRequest request) {
        Enumeration requestNames = request.getParameterNames();
        Vector parameterNames = new Vector();
        while (requestNames.hasMoreElements()) {
            try {
                String name = (String)requestNames.nextElement();
                // A name whose conversion throws is printed and left out of the result, so the
                // returned enumeration can be shorter than the request's.
                parameterNames.addElement((name == null) ? null : new String(name.getBytes("ISO8859_1"), charset));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace(System.err);
            }
        }
        return parameterNames.elements();
    }

    /**
     * Get the array of parameter values that is named by an allowed parameter name.
     * @param request the incoming HTTP request.
     * @param parameterName the parameter name to get the parameter values for
     * @return the array of parameter values for the named parameter.
     */
    protected String[] getParameterValues(HttpServletRequest request, String parameterName) {

        String[] values = request.getParameterValues(parameterName);
        for (int i = 0; values != null && i < values.length; i++) {
            try {
                // Entries are converted in place in the array the request returned. An entry whose
                // conversion throws keeps its container-decoded value.
                values[i] = (values[i] == null) ? null : new String(values[i].getBytes("ISO8859_1"), charset);
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace(System.err);
            }
        }

        return values;
    }

    /**
     * Get the character set name for the configured language setting
     * @return the character set name
     */
    protected String getCharset() {
        // This is called once from init, after the properties are loaded, and the result is cached
        // in the charset field. A property change after init has no effect on request decoding.
        String language = getPropertyValue("alvozo.language");
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
        // Returns ISO8859_1 for any language code not in the table, which leaves the container's
        // values unchanged. The default locale's getLanguage() never yields "zh_TW", so Big5 is
        // chosen only when alvozo.language is set to exactly that string.
        String charset = (String)charsetMap.get(language);
        return (charset == null) ? "ISO8859_1" : charset;
    }

    /**
     * Get the hash set stored in the session.
     * @param session the session cookie
     * @return the hash set
     */
    public HashSet getHashSet(HttpSession session) {
        return (HashSet)ServletUtil.getSessionValue(session, SESSION_HASHSET);
    }

    /**
     * Set the hash set for the session cookie.
     * @param session the session cookie
     * @param hashSet the hash set
     * @return none
     */
    public void setHashSet(HttpSession session, HashSet hashSet)  {
        ServletUtil.putSessionValue(session, SESSION_HASHSET, hashSet);
    }

    /**
     * Remove the hash set for the session cookie.
     * @param session the session cookie
     * @return none
     */
    public void removeHashSet(HttpSession session)  {
        if (session != null) {
            // This is guarded so callers may pass the result of getSession(false) directly.
            session.removeValue(SESSION_HASHSET);
        }
    }

    /**
     * Get the user context stored in the session.
     * @param session the session cookie
     * @return the user context
     */
    public MatrixSession getContext(HttpSession session) {
        return (MatrixSession)ServletUtil.getSessionValue(session, SESSION_CONTEXT);
    }

    /**
     * Set the user context for the session cookie.
     * @param session the session cookie
     * @param context the user context
     * @return none
     */
    public void setContext(HttpSession session, MatrixSession context)  {
        // The session must be non-null, because its id is copied into the context before the
        // context is stored.
        context.setSessionId(session.getId());
        ServletUtil.putSessionValue(session, SESSION_CONTEXT, context);
    }

    /**
     * Remove the user context for the session cookie.
     * @param session the session cookie
     * @return none
     */
    public void removeContext(HttpSession session) {
        if (session != null) {
            session.removeValue(SESSION_CONTEXT);
        }
    }

    /**
     * Verify if the session holds a user context.
     * @param session the session cookie
     * @return true if the context exists and false if the user needs to authentication
     */
    public boolean isLoggedIn(HttpSession session) {
        // Only the presence of a context is tested here. No authentication is attempted, unlike
        // the request overload.
        return (getContext(session) != null);
    }

    /**
     * Verify if the session holds a user context.  If it does not, the request is checked for
     * authentication and a found context is stored in the session.
     * @param request the incoming HTTP request.
     * @return true if the context is valid and false if the user needs to authentication
     */
    public boolean isLoggedIn(HttpServletRequest request) {
        // false keeps a request without a session from creating one just to check the login state.
        HttpSession session = request.getSession(false);
        boolean loggedIn = isLoggedIn(session);

        // check remote authentication if required
        if (!loggedIn) {
            try {
                // Authentication is attempted only when the session holds no context. All switches
                // come from the loaded properties.
                MatrixSession context = ServletUtil.checkAuthentication(request,
                    getServerName(), getServerHost(),
                    getPropertyValue(PROPERTY_AUTH_USER_HEADER),
                    getPropertyBoolean(PROPERTY_AUTH_CHECK_REMOTE_USER),
                    getPropertyBoolean(PROPERTY_AUTH_CHECK_BASIC),
                    getPropertyBoolean(PROPERTY_AUTH_CHECK_PDUSER));
                if (context != null) {
                    // store context in the session
                    setContext(request.getSession(false), context);
                    loggedIn = true;
                }
            }
            catch (Exception error) {
                // Any exception raised while checking or storing the context is printed and counts
                // as not logged in, so callers never see it.
                error.printStackTrace(System.err);
                loggedIn = false;
            }
        }

        return loggedIn;
    }

    /**
     * Handle user login.
     * @param request the incoming HTTP request.
     * @param response the servlet response.
     * @return none.
     * @throws java.io.IOException thrown if cannot respond to HTTP request.
     */
    protected void doLogin(HttpServletRequest request,
            HttpServletResponse response)
        throws IOException {

        // get current session
        HttpSession session = request.getSession(true);

        // get target page
        String target = request.getRequestURI();
        // The query string is kept so that, after login, the user returns to the same request
        // including its parameters.
        String query = request.getQueryString();
        if (query != null) {
            target = target + "?" + query;
        }

        // get login page
        String login = getLoginPage();
        if (login != null) {
            if (getDebug()) {
                debug("doLogin:target<<" + target + ">>");
                debug("doLogin:redirect<<" + login + ">>");
            }

            // save target for later
            setTargetPage(session, target);

            // redirect to login page
            response.sendRedirect(response.encodeRedirectURL(login));
        }
        else {
            if (getDebug()) {
                debug("doLogin:<<missing login page>>");
            }
            // Basic authentication is challenged only when no login page is configured and the
            // basic check is enabled.
            if (getPropertyBoolean(PROPERTY_AUTH_CHECK_BASIC)) {
                // send basic authentication request
                response.setContentType("text/plain");
                // The realm text is fixed, so every servlet in this family presents the same realm
                // to the client.
                response.setHeader("WWW-Authenticate", "Basic realm=\"eMatrix\"");
                // A date in the past makes clients and caches treat the challenge response as
                // already expired, so it is not reused from a cache.
                response.setHeader("Expires", "Tues, 01 Jan 1980 00:00:00 GMT");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not authorized");
            }
            else {
                // cannot process request
                response.setContentType("text/plain");
                response.sendError(HttpServletResponse.SC_ACCEPTED, "missing " + PROPERTY_LOGIN_PAGE);
            }
        }
    }

    /***********************************************************
     * Get the user name stored in the session.
     * @param session the session cookie
     * @return the user name
    ***********************************************************/
    public String getUser(HttpSession session)  {
        return (String)ServletUtil.getSessionValue(session, SESSION_USER);
    }

    /***********************************************************
     * Set the user name for the session cookie.
     * @param session the session cookie
     * @param user the user name
     * @return none
    ***********************************************************/
    public void setUser(HttpSession session, String user)  {
        ServletUtil.putSessionValue(session, SESSION_USER, user);
    }

    /***********************************************************
     * Get the user password stored in the session.
     * @param session the session cookie
     * @return the user password
    ***********************************************************/
    public String getPassword(HttpSession session)  {
        return (String)ServletUtil.getSessionValue(session, SESSION_PASSWORD);
    }

    /***********************************************************
     * Set the user password for the session cookie.
     * @param session the session cookie
     * @param password the user password
     * @return none
    ***********************************************************/
    public void setPassword(HttpSession session, String password)  {
        ServletUtil.putSessionValue(session, SESSION_PASSWORD, password);
    }

    /***********************************************************
     * This method gets the user's vault value for the eMatrix server session.
     * @param session the session cookie
     * @return the user vault value.
    ***********************************************************/
    public String getVault(HttpSession session) {
        return (String)ServletUtil.getSessionValue(session, SESSION_VAULT);
    }

    /***********************************************************
     * This method sets the user's vault value for the eMatrix server session.
     * @param session the session cookie
     * @param vault the user vault value
     * @return none.
    ***********************************************************/
    public void setVault(HttpSession session, String vault) {
        ServletUtil.putSessionValue(session, SESSION_VAULT, vault);
    }

    /**
     * Get the target page to open after a successful login.
     * @param session the session cookie
     * @return the target page URL
    **/
    public String getTargetPage(HttpSession session) {
        return getTargetPage(session, true);
    }

    /**
     * Get the target page to open after a successful login.
     * @param session the session cookie
     * @param withProxy indicator if the proxy server should be included
     * @return the target page URL
    **/
    public String getTargetPage(HttpSession session, boolean withProxy) {
        String pageName = (String)ServletUtil.getSessionValue(session, SESSION_TARGET_PAGE);
        if (pageName != null && withProxy) {
            // With the flag, the proxy prefix is prepended for building client URLs. Stored
            // values never carry the prefix.
            pageName = getProxyServer() + pageName;
        }
        return pageName;
    }

    /**
     * Set the target page as the session's page to open after a successful login.
     * @param session the session cookie
     * @param page the target page URL
     * @return none
    **/
    public void setTargetPage(HttpSession session, String page) {
        ServletUtil.putSessionValue(session, SESSION_TARGET_PAGE, page);
    }

    /**
     * Remove the target page as the session's page to open after a successful login.
     * @param session the session cookie
     * @return none
    **/
    public void removeTargetPage(HttpSession session) {
        if (session != null) {
            session.removeValue(SESSION_TARGET_PAGE);
        }
    }

    /**
     * Get the current page URL stored in the session.
     * @param session the session cookie
     * @return the current page URL
    **/
    public String getCurrentPage(HttpSession session) {
        return (String)ServletUtil.getSessionValue(session, SESSION_CURRENT_PAGE);
    }

    /**
     * Set the current page URL in the session.
     * @param session the session cookie
     * @param page the current page URL
     * @return none
    **/
    public void setCurrentPage(HttpSession session, String page) {
        ServletUtil.putSessionValue(session, SESSION_CURRENT_PAGE, page);
    }

    /**
     * Remove the current page URL from the session.
     * @param session the session cookie
     * @return none
    **/
    public void removeCurrentPage(HttpSession session) {
        if (session != null) {
            session.removeValue(SESSION_CURRENT_PAGE);
        }
    }

    /**
     * This method gets the login page value as a URL.
     * @return the page value.
     */
    public String getLoginPage() {
        // For example, proxy "/proxy" and page "/login.jsp" give "/proxy/login.jsp". An absent
        // page stays null and is never prefixed.
        String pageName = getPropertyValue(PROPERTY_LOGIN_PAGE);
        if (pageName != null) {
            pageName = getProxyServer() + pageName;
        }
        return pageName;
    }

    /**
     * This method gets the login failure page value as a URL.
     * @return the page value.
     */
    public String getLoginFailurePage() {
        String pageName = getPropertyValue(PROPERTY_LOGIN_FAILURE_PAGE);
        if (pageName != null) {
            pageName = getProxyServer() + pageName;
        }
        return pageName;
    }

    /**
     * This method gets the logout page value as a URL.
     * @return the page value.
     */
    public String getLogoutPage() {
        String pageName = getPropertyValue(PROPERTY_LOGOUT_PAGE);
        if (pageName != null) {
            pageName = getProxyServer() + pageName;
        }
        return pageName;
    }
    
    /**
     * This method gets the home page value as a URL.
     * @return the page value.
     */
    public String getHomePage() {
        String pageName = getPropertyValue(PROPERTY_HOME_PAGE);
        if (pageName != null) {
            pageName = getProxyServer() + pageName;
        }
        return pageName;
    }

    /**
     * Get the page path name from the framework.
     * @return the page path.
     */
    protected String getPagePath() {
        return getPropertyValue(PROPERTY_PAGE_PATH);
    }

    /**
     * Get the resource path name from the framework.
     * @return the resource path.
     */
    protected String getResourcePath() {
        return getPropertyValue(PROPERTY_RESOURCE_PATH);
    }

    /**
     * Get the content type name from the framework.
     * @return the content type.
     */
    protected String getContentType() {
        return getPropertyValue(PROPERTY_CONTENT_TYPE);
    }

    /**
     * Get the language code from the framework.
     * @return the language code.
     */
    protected String getLanguage() {
        return getPropertyValue(PROPERTY_LANGUAGE);
    }

    /**
     * Get the flag declaring if pages are local.
     * @return the flag value, true by default.
     */
    protected boolean isPageLocal() {
        return getPropertyBoolean(PROPERTY_PAGE_LOCAL, true);
    }

    /**
     * Get the flag declaring if resources are local.
     * @return the flag value, true by default.
     */
    protected boolean isResourceLocal() {
        return getPropertyBoolean(PROPERTY_RESOURCE_LOCAL, true);
    }

    /**
     * Get the page load only flag stored in the session.
     * @param session the session cookie
     * @return the flag value, false if not set.
     */
    protected boolean getPageLoadOnlyFlag(HttpSession session) {
        // An absent session or absent attribute both read as false.
        boolean flag = false;
        if (session != null) {
            Boolean pageLoadOnlyFlag = (Boolean)session.getValue(SESSION_PAGE_LOAD_ONLY);
            if (pageLoadOnlyFlag != null) {
                flag = pageLoadOnlyFlag.booleanValue();
            }
        }
        return flag;
    }

    /**
     * Set the page only flag
     * @param session the session cookie
     * @param flag the flag value
     * @return none
    **/
    protected void setPageLoadOnlyFlag(HttpSession session, boolean flag) {
        if (session != null) {
            // The flag is stored as a Boolean object because session attributes must be objects.
            // Nothing is stored when the session is null.
            session.putValue(SESSION_PAGE_LOAD_ONLY, new Boolean(flag));
        }
    }

    /**
     * Remove the page only flag
     * @param session the session cookie
     * @return none
    **/
    protected void removePageLoadOnlyFlag(HttpSession session) {
        if (session != null) {
            session.removeValue(SESSION_PAGE_LOAD_ONLY);
        }
    }

    /**
     * This method extracts the name from the context path.  This assumes that the
     * matrix name is the first part of the request path.
     * @param path servlet context path.
     * @return path a Matrix name.
     */
    protected String getName(String path) {
        String token = null;

        if (path != null) {
            // Delimiters are returned as tokens, so the second token is the first path segment.
            // For example, "/matrix/page.jsp" yields "/" and then "matrix". An empty path, or "/"
            // alone, runs out of tokens and returns null.
            StringTokenizer parser = new StringTokenizer(path, "/", true);
            try {
                token = parser.nextToken();
                token = parser.nextToken();
            }
            catch (NoSuchElementException error) {
                token = null;
            }
        }
        return token;
    }

    /**
     * Get the host name of the ematrix server.
     * @return the host name, localhost by default
     */
    protected String getServerHost() {
        // Falls back to "localhost" when AppServer.Name is absent from the loaded properties.
        String host = getPropertyValue(PROPERTY_SERVER_HOST);
        if (host == null) {
            host = "localhost";
        }
        return host;
    }

    /**
     * Get the name of this server.
     * @return the name for the host server
     */
    protected String getServerName() {
        String name = getPropertyValue(PROPERTY_SERVER_NAME);
        if (name == null) {
            // Falls back to ":bos" when no server name is configured.
            name = ":bos";
        }
        return name;
    }

    /**
     * This method closes the current session.
     * @param session the session cookie
     * @return none.
    **/
    public void doLogout(HttpSession session) {
        // Invalidating drops every attribute stored by the setters above, including the user,
        // password and context.
        if (session != null) {
            // close HTML session
            session.invalidate();
        }
    }

    /***********************************************************
     * Write a HTML header with the specified text.
     * @param hout the print writer
     * @param text the title text
     * @return none
    **/
    protected void header(PrintWriter hout, String text) {
        hout.println("<P><FONT SIZE=\"4\">" + text);
        hout.println("<HR ALIGN=\"CENTER\"></FONT></P>");
    }

    /***********************************************************
     * Get the flag setting that declares if the servlet will provide a display or command line usage.
     * @return true if the servlet UI was enabled and false otherwise
    ***********************************************************/
    protected boolean getServletUI() {
        return _servletUI;
    }

    /***********************************************************
     * Set the flag that declares if the servlet will provide a display or command line usage.
     * @param value the enabled status of the servlet UI
     * @return none
    ***********************************************************/
    protected void setServletUI(boolean value) {
        _servletUI = value;
    }

    /***********************************************************
     * Get the flag on the debug mode of the servlet.
     * @return true if debug mode was enabled and false otherwise
    ***********************************************************/
    protected boolean getDebug() {
        return _debug;
    }

    /***********************************************************
     * Set the servlet's debug mode.
     * @param value the enabled status of the servlet debug mode
     * @return none
    ***********************************************************/
    protected void setDebug(boolean value) {
        _debug = value;
    }

    /**
     * Print debug messages to standard output
     * @param message the debug message
     * @return none
    **/
    protected void debug(String message) {
        // Output goes to standard out, prefixed with the runtime class name, so subclasses are
        // told apart. Callers also test getDebug() first so that message strings are not built
        // when debugging is off.
        if (_debug) {
            System.out.print(getClass().getName());
            System.out.print(":");
            System.out.println(message);
        }
    }


    /**
     * Respond to a HTTP request that is not supported by responding with an error code indicating the
     * method is not supported.
     * @param response the servlet response object
     * @return none
     * @throws java.io.IOException exception thrown or response cannot be obtained.
    **/
    public static void respondNotImplemented(HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        // The content type is set before sendError, so the container's error body is marked as
        // plain text.
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not Implemented");
    }

    /**
     * Get the content type required by the current client.
     * @param request the HTTP servlet request
     * @return the content type, html or wml
    **/
    protected String getRequestedContentType(HttpServletRequest request) {
        String contentType = "html";

        // check if HTML, WML or Generic
        String accept = request.getHeader("Accept");
        accept = (accept == null) ? "" : accept.toUpperCase();
        // HTML is tested before WML, so a header that lists both yields "html".
        if (accept.indexOf("HTML") != -1) {
            contentType = "html";
        }
        else  if (accept.indexOf("WML") != -1) {
            contentType = "wml";
        }
        else {
            // no accept values where given so lookup agent type by its first four characters
            String agent = request.getHeader("User-Agent");
            // The first four characters of the agent are compared case-sensitively. Agents shorter
            // than four characters are compared whole, and a missing agent as empty.
            String uAgent = (agent == null) ? "" : (agent.length() >= 4) ? agent.substring(0, 4) : agent;
            if (uAgent.equals("Noki") || uAgent.equals("Eric") || uAgent.equals("WapI") ||
                uAgent.equals("MC21") || uAgent.equals("AUR ") || uAgent.equals("R380") ||
                uAgent.equals("UP.B") || uAgent.equals("WinW") || uAgent.equals("UPG1") ||
                uAgent.equals("upsi") || uAgent.equals("QWAP") || uAgent.equals("Jigs") ||
                uAgent.equals("Java") || uAgent.equals("Alca") || uAgent.equals("MITS") ||
                uAgent.equals("MOT-") || uAgent.equals("My S") || uAgent.equals("WAPJ") ||
                uAgent.equals("fetc") || uAgent.equals("ALAV") || uAgent.equals("Wapa")) {
                contentType = "wml";
            }
        }

        if (getDebug()) {
            debug("getRequestedContentType:header<<" + accept + ">>");
            debug("getRequestedContentType:contentType<<" + contentType + ">>");
        }

        return contentType;
    }

    /**
     * Get the language required by the current client.
     * @param request the HTTP servlet request
     * @return the ISO language code
     */
    protected String getRequestedLanguage(HttpServletRequest request) {
        String language = null;
        String accept = request.getHeader("Accept-Language");
        accept = (accept == null) ? "" : accept.toLowerCase();
        // This splits on commas and whitespace, so only the first listed language is considered.
        // For example, "fr;q=0.8,en" gives the token "fr;q=0.8", which becomes "fr". An empty or
        // missing header returns null.
        StringTokenizer parser = new StringTokenizer(accept, ", \t\n\r\f");
        if (parser.hasMoreTokens()) {
            language = parser.nextToken();
            int endIndex = language.indexOf(';');
            // strip the quality value
            if (endIndex != -1) {
                language = language.substring(0, endIndex);
            }
            language = language.trim();
        }

        if (getDebug()) {
            debug("getRequestedLanguage:header<<" + accept + ">>");
            debug("getRequestedLanguage:language<<" + language + ">>");
        }

        return language;
    }

    /**
     * Forward to the current page if it exits.
     * @param request the incoming HTTP request
     * @param response the outgoing HTTP response
     * @return true if a forward was made and false otherwise
     * @throws java.io.IOException thrown if an error occurs during forward
     * @throws javax.servlet.ServletException thrown if an error occurs during forward
    **/
    public boolean forwardToCurrentPage(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        // false means that with no session, getCurrentPage receives null and no forward happens.
        HttpSession session = request.getSession(false);
        String page = getCurrentPage(session);
        if (page != null) {
            // remove current page  in session
            removeCurrentPage(session);

            // forward to the page
            return forwardTo(page, request, response);
        }

        return false;
    }

    /**
     * Forward to the target page if it exits.
     * @param request the incoming HTTP request
     * @param response the outgoing HTTP response
     * @return true if a forward was made and false otherwise
     * @throws java.io.IOException thrown if an error occurs during forward
     * @throws javax.servlet.ServletException thrown if an error occurs during forward
    **/
    public boolean forwardToTargetPage(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        String page = getTargetPage(session, false);
        if (page != null) {
            // remove target page in session
            removeTargetPage(session);

            // forward to the page; the dispatcher takes a path within this context, so the context
            // path that starts the request URI saved by doLogin is taken off
            if (page.startsWith(request.getContextPath())) {
                page = page.substring(request.getContextPath().length());
            }
            return forwardTo(page, request, response);
        }

        return false;
    }

    /**
     * Forward to the page.
     * @param page the target page URL to forward to
     * @param request the incoming HTTP request
     * @param response the outgoing HTTP response
     * @return true if a forward was made and false otherwise
     * @throws java.io.IOException thrown if an error occurs during forward
     * @throws javax.servlet.ServletException thrown if an error occurs during forward
    **/
    public boolean forwardTo(String page, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        // A null page is reported as no forward, so callers can pass session values straight
        // through.
        if (page == null) {
            return false;
        }

        // create the forwarding dispatcher
        RequestDispatcher dispatcher = getServletConfig().getServletContext().getRequestDispatcher(page);
        if (getDebug()) {
            debug("forwardTo <<" + page + ">>");
        }
        if (dispatcher != null) {
            // forward transaction to target page
            dispatcher.forward(request, response);
            return true;
        }

        return false;
    }

    /**
     * Handle any errors set by the application.
     * @param request the incoming HTTP request.
     * @param response the outgoing HTTP response.
     * @return none.
     * @throws java.io.IOException thrown if an error occurs during forward
     * @throws javax.servlet.ServletException thrown if an error occurs during forward
    **/
    protected void handleError(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        if (getDebug()) {
            String errMsg = null;
            Exception error = Framework.getError(request);
            // A missing error is logged as an empty message.
            errMsg = (error != null) ? error.getMessage() : new String("");
            debug("handleError: " + errMsg);
        }

        // check if error should be displayed
        if (!forwardToCurrentPage(request, response) && !forwardToTargetPage(request, response)) {
            Exception error = Framework.getError(request);
            // A stored error is reported as 500 with its message. Without one, the response is 202
            // with an empty message.
            response.setContentType("text/plain");
            if (error != null) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    error.getMessage());
            }
            else {
                response.sendError(HttpServletResponse.SC_ACCEPTED, "");
            }
        }
    }

    /**
     * Get the HTML string representation of the color.
     * @param color the color to convert to the HTML string reresentation
     * @return the HTML string representation of the color
     */
    public String convertColor(Color color) {
        String colorValue = "";
        if (color != null) {
            // Each component is written as two hex digits. For example, (255, 128, 0)
            // gives "ff8000". A null color gives an empty string.
            colorValue = Integer.toHexString(0x100 | color.getRed()).substring(1)
                + Integer.toHexString(0x100 | color.getGreen()).substring(1)
                + Integer.toHexString(0x100 | color.getBlue()).substring(1);
        }
        return colorValue;
    }

    /**
     * Get the proxy server name for use with a proxy server that is in front of the alvozo web application.
     * @return the proxy server name
     */
    protected static String getProxyServer() {
        // get the configuration value
        String proxyServer = Framework.getPropertyValue(PROPERTY_PROXY_SERVER);

        // return the value
        return (proxyServer == null) ? "" : proxyServer;
    }

    /**
     * Converts encoded &#92;uxxxx sequences to unicode characters and unescapes characters preceded by a backslash
     * @param theString the string to convert
     * @return the decoded string
     */
    protected String convertString(String theString)
    {
        // Strings that are null, empty, or free of backslashes are returned as the same instance
        // without copying.
        if (theString == null || theString.length() <= 0 || theString.indexOf("\\") <= -1) {
        	return theString;
        }

        char aChar;
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
    
        for (int x = 0; x < len; ) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value=0;
                    for (int i=0; i<4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0': case '1': case '2': case '3': case '4':
                            case '5': case '6': case '7': case '8': case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a': case 'b': case 'c':
                            case 'd': case 'e': case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A': case 'B': case 'C':
                            case 'D': case 'E': case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }

                    outBuffer.append((char)value);
                    
                } else {

	                // Only t, r, n and f map to control characters. Any other character after a
	                // backslash is kept literally, so "\\" becomes "\" and "\:" becomes ":".
	                if (aChar == 't') aChar = '\t';
	                else if (aChar == 'r') aChar = '\r';
	                else if (aChar == 'n') aChar = '\n';
	                else if (aChar == 'f') aChar = '\f';
	                outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
        }
        
        return outBuffer.toString();
    }
}
