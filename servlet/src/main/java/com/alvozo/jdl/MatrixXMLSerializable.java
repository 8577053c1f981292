package com.alvozo.jdl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text coding used in the XML exchange with clients.
 */
public class MatrixXMLSerializable {

	/**
	 * Base64 (MIME alphabet) of the UTF-8 bytes of the text.
	 */
	public static String encodeMime64String( String text ) {
		return Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_8 ) );
	}
}
