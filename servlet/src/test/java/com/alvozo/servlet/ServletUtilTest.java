/*
 * Unit checks of ServletUtil's URL coding and of its MIME types by file extension.
 */
package com.alvozo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServletUtilTest {

	@Test
	public void urlCoding() {
		assertEquals("my%20plan.dwg", ServletUtil.encodeURL("my plan.dwg"));
		// Both %20 and + decode to a space, and an empty string decodes to null.
		assertEquals("my plan A.dwg", ServletUtil.decodeURL("my%20plan+%41.dwg"));
		assertNull(ServletUtil.decodeURL(""));
	}

	@Test
	public void mimeTypeFromExtension() {
		// Only the last extension counts.
		assertEquals("application/pdf", ServletUtil.getMimeType("report.v2.pdf"));
		assertNull(ServletUtil.getMimeType("notes.unknownext"));
	}
}
