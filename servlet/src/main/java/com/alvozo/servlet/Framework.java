/*
 * Gives pages and helpers one static entry point for configuration, request parameters and
 * per-session login, user, page and flag state, without their needing a servlet reference. Most
 * methods forward to one shared FrameworkServlet instance, and init hands that instance the
 * container's configuration. Per-session properties are kept apart from it, in a Properties object
 * stored in the HttpSession under "alvozo.properties" and created on first write. Request errors
 * travel as a request attribute written by setError and read back by getError. getPagePathURL
 * joins the configured page path with a target name.
 */
package com.alvozo.servlet;

import com.alvozo.jdl.MatrixSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Framework extends HttpServlet {

	//Public constants used as request parameters
	public static final String PARAM_OBJECT_ID       = "mxObjectId";
	public static final String PARAM_OBJECT_TYPE     = "mxObjectType";
	public static final String PARAM_OBJECT_NAME     = "mxObjectName";
	public static final String PARAM_OBJECT_REVISION = "mxObjectRevision";
	public static final String PARAM_SET             = "mxSet";
	public static final String PARAM_ROLE            = "mxRole";
	public static final String PARAM_VIEW            = "mxView";
	public static final String PARAM_RELATIONSHIP_ID = "mxRelationshipId";
	public static final String PARAM_FORMAT          = "mxFormat";
	public static final String PARAM_FILE            = "mxFile";
	public static final String PARAM_FORM            = "mxForm";
	public static final String PARAM_APP_SCRIPTING   = "mxAppScripting";
	

	
    /**
     * Static and created when the class loads, so every Framework servlet instance and every
     * static caller share this one object, and each init call passes its own config to it.
     */
    private static FrameworkServlet _servlet = new FrameworkServlet();
    
	private static Properties _properties;
	private static Hashtable _bundles = new Hashtable();
	private static final String PACKAGE_NAME = "com.alvozo.servlet.";

	/**
	 * Runs the normal HttpServlet setup first, then hands the same config to the shared instance.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		_servlet.init(config);
	}
	

	/*
	 * GET/SET methods that use the FrameworkServlet class
	 */
	protected static Properties getProperties() {
		return _servlet.getProperties();
	}
	
	/**
	 * Per-session properties, separate from the servlet-wide ones above; null when nothing has
	 * been stored for this session yet or when the session is null.
	 */
	protected static Properties getProperties( HttpSession session ) {
		return (Properties)ServletUtil.getSessionValue(session,"alvozo.properties");
	}
	
	public static String getParameter( HttpServletRequest req, String param_name ) {
		return _servlet.getParameter(req,param_name);
	}
	
	public static Enumeration getParameterNames( HttpServletRequest req ) {
		return _servlet.getParameterNames(req);
	}
	
	public static String[] getParameterValues( HttpServletRequest req, String param_name ) {
		return _servlet.getParameterValues(req,param_name);
	}
	
	public static String getQueryString( HttpServletRequest req ) {
		return _servlet.getQueryString(req);
	}
	
	public static String getCharset() {
		return _servlet.charset;
	}
	
	public static String getPropertyValue ( String name ) {
		return _servlet.getPropertyValue( name );
	}
	
	/**
	 * Creates the session's Properties on first write and stores it in the session, so later
	 * getProperties(session) calls return the same object and the put below lands in it.
	 */
	public static void setPropertyValue ( HttpSession session, String name, String value ) {
		Properties p = getProperties( session );
		if( p == null ) {
			p = new Properties();
			ServletUtil.putSessionValue(session,"alvozo.properties",p);
		}
		p.put( name, value );
	}
	
	/**
	 * Null-tolerant lookup: a null Properties and a missing key both yield null.
	 */
	protected static String getPropertyValue (Properties p, String name ) {
		String value = null;
		if( p != null ) {
			value = p.getProperty( name );
		}
		return value;
	}
	
	public boolean getPropertyBoolean ( String name ) {
		return _servlet.getPropertyBoolean( name );
	}
	
	public static boolean getPropertyBoolean ( HttpSession session, String name ) {
		return getPropertyBoolean( getProperties( session ), name );
	}
	
	/**
	 * Only a value equal to "true", ignoring case, counts as true; "TRUE" gives true, while "yes",
	 * a missing key or a null Properties give false.
	 */
	protected static boolean getPropertyBoolean( Properties p, String name ) {
		return "true".equalsIgnoreCase( getPropertyValue( p, name ) );
	}
	
   public static MatrixSession getContext (
		  HttpSession session 
	   ) {
       return _servlet.getContext(session);
   }
   
   public static void setContext(
		   HttpSession session,
		   MatrixSession context
	) {
       _servlet.setContext(session,context);
   }
   
   public static void removeContext(
		   HttpSession session
 	) {
       _servlet.removeContext(session);
    }
   
   public static boolean isLoggedIn(HttpServletRequest request) {
      return _servlet.isLoggedIn(request);
   }
   
   public static String getUser(HttpSession session) {
      return _servlet.getUser(session);
   }
   public static void setUser(HttpSession session, String user) {
      _servlet.setUser(session,user);
   }
   
   public static String getPassword(HttpSession session) {
      return _servlet.getPassword(session);
   }
   public static void setPassword(HttpSession session, String password) {
      _servlet.setPassword(session,password);
   }
     
    public static String getTargetPage(HttpSession session) {
      return _servlet.getTargetPage(session);
    }
    public static void setTargetPage(HttpSession session, String page) {
      _servlet.setTargetPage(session,page);
    }
    public static void removeTargetPage(HttpSession session) {
      _servlet.removeTargetPage(session);
    }

    public static String getCurrentPage(HttpSession session) {
      return _servlet.getCurrentPage(session);
    }
    public static void setCurrentPage(HttpSession session, String page) {
      _servlet.setCurrentPage(session,page);
    }
    public static void removeCurrentPage(HttpSession session) {
      _servlet.removeCurrentPage(session);
    }

    public static boolean getPageLoadOnlyFlag( HttpSession session ) {
      return _servlet.getPageLoadOnlyFlag(session);
    }
    public static void setPageLoadOnlyFlag( HttpSession session, boolean value ) {
      _servlet.setPageLoadOnlyFlag(session,value);
    }
    public static void removePageLoadOnlyFlag( HttpSession session ) {
      _servlet.removePageLoadOnlyFlag(session);
    }
    
    /**
     * Adds a slash only when the path lacks one: a page path of "/app" or "/app/" with target
     * "home.jsp" both give "/app/home.jsp", and a null path gives "/home.jsp".
     */
    public static String getPagePathURL( String target ) {
    	String page_path = _servlet.getPagePath();
        if( page_path == null || ! page_path.endsWith("/") ) {
        	page_path = (page_path == null) ? "/" : page_path + "/";
        }
        page_path += target;
        return page_path;
    }
    
    public static String encodeURL( HttpServletResponse response, String url ) {
    	return ServletUtil.encodeURL(response,url);
    }
    
    /**
     * Nulls are ignored, so passing a null exception leaves any error already recorded on the
     * request in place.
     */
    public static void setError(HttpServletRequest req, Exception e) {
    	if( req != null && e != null )
    		ServletUtil.setAttribute(req,ServletUtil.MATRIX_SERVLET_EXCEPTION,e);
    }
    
    /**
     * Returns null when the request is null, when nothing was recorded, or when the attribute
     * holds something other than an Exception, which surfaces here as a ClassCastException.
     */
    public static Exception getError(HttpServletRequest req) {
    	Exception e = null;
    	if( req != null ) {
    		try {
    			e = ((Exception)ServletUtil.getAttribute(req,ServletUtil.MATRIX_SERVLET_EXCEPTION));
    		} catch( ClassCastException ex ) {
    			return null;
    		} 
    	}
    	return e;
    }

    /**
     * Setting the attribute to null through ServletUtil removes it, so getError then returns null.
     */
    public static void clearError(HttpServletRequest req) {
    	if( req != null ) {
    		ServletUtil.clearAttribute(req,ServletUtil.MATRIX_SERVLET_EXCEPTION);
    	}
    }
    
    /**
     * A request parameter wins over a request attribute of the same name; the attribute is
     * consulted only when the parameter is absent, and it is cast to String.
     */
    public static String getParam( HttpServletRequest req, String name ) {
    	String value = req.getParameter(name);
    	if( value == null ) {
    		value = (String)req.getAttribute(name);
    	}
    	return value;
    }
}
