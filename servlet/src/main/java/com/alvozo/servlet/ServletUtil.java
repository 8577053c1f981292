/*
 * Static helpers shared by the servlet classes: header- or container-based login checking, simple
 * URL encoding and decoding, null-tolerant property and session access, MIME type lookup by file
 * extension, and request attribute wrappers used by Framework's error methods. They keep no state
 * of their own; each one reads from or writes to the request, session, response or Properties
 * passed in.
 */
package com.alvozo.servlet;

import com.alvozo.jdl.MatrixSession;

import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServletUtil {

    public static final String MATRIX_SERVLET_EXCEPTION = "MatrixServletException";
	
	/**
	 * Builds a backend session and attaches a user name, taken first from the configured header
	 * and then, when checkRemoteUser is set, from the container's remote user and auth type. A
	 * context is returned only when a user name was found; otherwise, or if creating or
	 * configuring the context throws, the result is null. An HTTP session is created only on
	 * success.
	 */
	public static MatrixSession checkAuthentication( 
			HttpServletRequest req, // CLIENT REQUEST
			String serverName,
			String serverHost,
			String smUserVariable, //header holding the user name.
			boolean checkRemoteUser, //do authcheck for remote.
			boolean checkBasic,
			boolean checkPdUser
	) throws ServletException,
			IOException {
		HttpSession session = req.getSession(false);
		MatrixSession context = null;
		String username = null;
		String authType = null;
		try {
			//backend matrix session
			context = MatrixSession.create(serverHost);
			context.setLanguage(req.getHeader("Accept-Language"));
			context.setTimezone(req.getHeader("mx-timezone"));
			// check to see what kind of authenticaion it is
			if( username == null && smUserVariable != null && smUserVariable.length() != 0 ) {
				// take the user name from the configured request header
				username = req.getHeader(smUserVariable);
				authType = "SM";
			} 
			if( username == null && checkRemoteUser == true) {
				username =  req.getRemoteUser();
				authType = req.getAuthType();
			}
		} catch (Exception e) {
			username = null;
		}
		if (username != null && context != null) {
			if (session == null) {
				session = req.getSession(true);
			}
			context.setSessionId(session.getId());
			context.setUserName(username);
			context.setAuthType(authType);
		} else context = null;
		return context;
	}
	
	
	public static String encodeURL( String sRaw ) {
		
		StringBuffer sb=new StringBuffer();
		
		if( sRaw != null ) {
			// Only spaces are escaped, to "%20"; every other character is copied unchanged, and a
			// null or empty input returns null.
			for( int iX=0; iX<sRaw.length(); iX++ ){
				if( sRaw.charAt(iX) == ' ' )
					sb.append( "%20" );
				else
					sb.append(sRaw.charAt(iX));
			}
		}
		return sb.length()==0 ? null : sb.toString();
	}
	
	public static String decodeURL( String sEncoded ) {
		
		StringBuffer sb=new StringBuffer();
		
		if( sEncoded != null ) {
			for( int iX=0; iX<sEncoded.length(); iX++ ){
				// A percent sign followed by two hex digits becomes one character, for example
				// "%41" gives 'A' (4*16+1 = 65), and the index then skips both digits; a '+'
				// becomes a space.
				if( sEncoded.charAt(iX) == '%' &&
						iX + 2 < sEncoded.length() ) {
					int iHigh = Character.digit( sEncoded.charAt(iX+1), 16 );
					int iLow = Character.digit( sEncoded.charAt(iX+2), 16 );
					if( iHigh != -1 && iLow != -1 )
						sb.append((char)((iHigh << 4) + iLow));
					iX += 2;
				}
				else if( sEncoded.charAt(iX) == '+' )
					sb.append( ' ' );
				else
					sb.append(sEncoded.charAt(iX));
			}
		}
		// As in encodeURL, an empty result is returned as null rather than as an empty string.
		return sb.length()==0 ? null : sb.toString();
	}

	public static String encodeURL( HttpServletResponse response, String url ) {
		return response.encodeURL(encodeURL(url));
	}

	public static String getPropertyValue ( Properties p, String name ) {
		String value = null;
		if( p != null ) {
			value = p.getProperty( name );
		} 
		return value;
	}

	public static boolean getPropertyBoolean( Properties p, String name ) {
		return "true".equalsIgnoreCase( getPropertyValue( p, name ) );
	}
	
	/**
	 * Unlike the two-argument form, a missing key or a null Properties yields deflt instead of
	 * false.
	 */
	public static boolean getPropertyBoolean( Properties p, String name, boolean deflt ) {
		String property = getPropertyValue( p, name );
		return property == null ? deflt : "true".equalsIgnoreCase( property );
	}

	public static Object getSessionValue( HttpSession session, String name ) {
		Object value = null;
		if( session != null ) {
			value = session.getValue(name);
		}
		return value;
	}
	
	public static void putSessionValue(HttpSession session, String name, Object value) {
		// A null session, name or value makes this a no-op, so it cannot be used to remove an
		// existing entry.
		if( session != null && name != null && value != null ) {
			session.putValue(name,value);
		}
	}
	
	
	public static String getMimeType( String file_name ) {
		String mime_type = null;
		// The extension is the text after the last dot; a name with no dot is used whole as the
		// key, and a null name throws here, outside the try.
		String extension = file_name.substring(file_name.lastIndexOf('.') + 1);
		ResourceBundle bundle = null;
		// A missing bundle or a missing key ends in the catch, giving null.
		try {
			bundle = ResourceBundle.getBundle("com.alvozo.servlet.MimeTypesResourceBundle");
			mime_type = bundle.getString( extension );
		} catch( Exception e ) {
			mime_type = null;
		}
		return mime_type;
	}
	
    public static void setAttribute(HttpServletRequest req, String name, Object value) {
    	req.setAttribute(name,value);
    }
    
    public static Object getAttribute(HttpServletRequest req, String name) {
    	return req.getAttribute(name);
    }
    public static void clearAttribute(HttpServletRequest req, String name) {
    	// Under the servlet API's setAttribute rules, a null value removes the attribute.
    	req.setAttribute(name,null);
    }

}
