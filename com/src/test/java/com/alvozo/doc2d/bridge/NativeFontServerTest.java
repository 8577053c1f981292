/*
 * Checks that NativeFontServer, called through its RMI stub once the native bridge has started,
 * returns one glyph per character code, each with an outline and an advance. It also checks that
 * an unknown font name raises FontLoadException. The class setup must run first, because it sets
 * the RMI host name and starts NativeBridge.
 */
package com.alvozo.doc2d.bridge;

import static org.junit.Assert.*;

import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.layer.FontLoadException;
import com.alvozo.doc2d.layer.Glyph;
import com.alvozo.doc2d.layer.RemoteFontServer;

import java.awt.geom.Rectangle2D;
import java.rmi.server.RemoteObject;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Glyph outlines of a system font from the renderer, through the font server.
 */
public class NativeFontServerTest {

    @BeforeClass
    public static void start() {
        // Makes exported stubs point at the loopback address, so the stub call stays on this
        // machine.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        assertTrue(NativeBridge.startup(new Properties()));
    }

    @Test
    public void systemFontGivesOutlinesAndAdvances() throws Exception {
        // The stub sends arguments and glyphs through RMI serialization, as a remote client would
        // see them.
        RemoteFontServer server = (RemoteFontServer) RemoteObject.toStub(new NativeFontServer());
        Glyph[] glyphs = server.getGlyphs("Dialog", (short) 100, new short[] { 'l', 'W', ' ' });
        assertEquals(3, glyphs.length);
        Rectangle2D l = glyphs[0].getPath().getBounds2D();
        Rectangle2D w = glyphs[1].getPath().getBounds2D();
        // At size 100 a lowercase l should be about one em tall, and the range allows for
        // differences between fonts.
        assertTrue(l.getHeight() > 50 && l.getHeight() < 120);
        assertTrue(w.getWidth() > l.getWidth());
        assertTrue(glyphs[1].getAdvance() > glyphs[0].getAdvance());
        // A space has no outline but still moves the pen forward.
        assertTrue(glyphs[2].getPath().getBounds2D().isEmpty());
        assertTrue(glyphs[2].getAdvance() > 0);
    }

    @Test(expected = FontLoadException.class)
    public void unknownFontIsRefused() throws Exception {
        new NativeFontServer().getGlyphs("No Such Font 7f3a", (short) 12, new short[] { 'A' });
    }
}
