/*
 * Checks that MatrixXMLDispatch.dispatch rejects a bad request as a whole. Neither the session nor
 * the shared active-field set changes, and the same session and set still answer a later good
 * request.
 */
package com.alvozo.jdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;

import org.junit.Test;
import org.xml.sax.SAXException;

public class MatrixXMLDispatchTest {

	private static String dispatch(MatrixSession context, String request, HashSet active) throws Exception {
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		MatrixXMLDispatch.dispatch(context, new BufferedReader(new StringReader(request)), bw, active);
		bw.flush();
		return out.toString();
	}

	@Test
	public void badFieldSetsNothing() throws Exception {
		MatrixSession context = MatrixSession.create("127.0.0.1");
		HashSet active = new HashSet();
		String[] bad = {
			"<r><userName>eve</userName><color>red</color></r>",
			"<r><userName>eve</userName><serverHost>10.0.0.1</serverHost></r>"
		};
		for (int i = 0; i < bad.length; i++) {
			try {
				dispatch(context, bad[i], active);
				fail(bad[i]);
			} catch (SAXException expected) {
			}
		}
		// Each rejected request sets userName before its bad field, so a null here shows that the
		// whole request was checked before any field was set.
		assertNull(context.getUserName());
		assertEquals(0, active.size());
		// The empty serverHost element only asks for the field, so it is allowed although
		// serverHost is read-only, and the reply gives the host passed to create.
		assertEquals("<?xml version=\"1.0\"?><mxReply><serverHost>127.0.0.1</serverHost></mxReply>",
			dispatch(context, "<r><serverHost/></r>", active));
	}
}
