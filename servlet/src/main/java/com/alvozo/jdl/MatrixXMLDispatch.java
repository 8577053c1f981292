package com.alvozo.jdl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Dispatches one XML request against a backend session.
 * <p>
 * The request is a root element (any name) whose child elements each name a
 * session field; the element's text, when not empty, is the value the field is
 * set to, and an empty element only asks for the field:
 * <pre>
 * &lt;mxRequest&gt;&lt;userName&gt;alice&lt;/userName&gt;&lt;language/&gt;&lt;/mxRequest&gt;
 * </pre>
 * Every named field joins the active field set kept by the caller (the HTTP
 * session's set), and the reply lists each active field with its value:
 * <pre>
 * &lt;mxReply&gt;&lt;userName&gt;alice&lt;/userName&gt;&lt;language&gt;en&lt;/language&gt;&lt;/mxReply&gt;
 * </pre>
 * Setting userName logs the session in as that user. serverHost and sessionId
 * can be asked for but not set. A request that is not well-formed XML, names
 * an unknown field or sets a read-only one throws before anything is set or
 * written.
 */
public class MatrixXMLDispatch {

	/// the session fields, in reply order
	private static final String[] FIELDS = {
		"userName", "authType", "language", "timezone", "sessionId", "serverHost"
	};

	public static void dispatch(
			MatrixSession context,
			BufferedReader in,
			BufferedWriter out,
			HashSet activeFields
	) throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse( new InputSource( in ) );

		// check the whole request before anything is set
		Element root = document.getDocumentElement();
		for( Node n = root.getFirstChild(); n != null; n = n.getNextSibling() ) {
			if( n.getNodeType() != Node.ELEMENT_NODE ) continue;
			String name = n.getNodeName();
			if( indexOf( name ) < 0 ) {
				throw new SAXException( "unknown field: " + name );
			}
			if( getText( n ).length() != 0 && ( name.equals("sessionId") || name.equals("serverHost") ) ) {
				throw new SAXException( "read-only field: " + name );
			}
		}

		for( Node n = root.getFirstChild(); n != null; n = n.getNextSibling() ) {
			if( n.getNodeType() != Node.ELEMENT_NODE ) continue;
			String name = n.getNodeName();
			String value = getText( n );
			if( value.length() != 0 ) {
				setField( context, name, value );
			}
			activeFields.add( name );
		}

		out.write( "<?xml version=\"1.0\"?>" );
		out.write( "<mxReply>" );
		for( int i = 0; i < FIELDS.length; i++ ) {
			if( !activeFields.contains( FIELDS[i] ) ) continue;
			String value = getField( context, FIELDS[i] );
			if( value == null ) {
				out.write( "<" + FIELDS[i] + "/>" );
			} else {
				out.write( "<" + FIELDS[i] + ">" + escape( value ) + "</" + FIELDS[i] + ">" );
			}
		}
		out.write( "</mxReply>" );
		out.flush();
	}

	private static int indexOf( String name ) {
		for( int i = 0; i < FIELDS.length; i++ ) {
			if( FIELDS[i].equals( name ) ) return i;
		}
		return -1;
	}

	private static String getText( Node n ) {
		return n.getTextContent().trim();
	}

	private static void setField( MatrixSession context, String name, String value ) {
		if( name.equals("userName") ) context.setUserName( value );
		else if( name.equals("authType") ) context.setAuthType( value );
		else if( name.equals("language") ) context.setLanguage( value );
		else if( name.equals("timezone") ) context.setTimezone( value );
	}

	private static String getField( MatrixSession context, String name ) {
		if( name.equals("userName") ) return context.getUserName();
		if( name.equals("authType") ) return context.getAuthType();
		if( name.equals("language") ) return context.getLanguage();
		if( name.equals("timezone") ) return context.getTimezone();
		if( name.equals("sessionId") ) return context.getSessionId();
		return context.getServerHost();
	}

	private static String escape( String text ) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
