/*
 * Declares the JNI entry points behind every NativeBridge call, plus a set of public int
 * constants. The static initializer loads the native library the first time a native method here
 * is used, which happens on the worker thread. NativeCallWorker.run calls these methods one at a
 * time from that single thread.
 */
package com.alvozo.doc.bridge;

import com.alvozo.coreserver.XrefResolver;
import com.alvozo.doc2d.Loaded2DDocInfo;
import com.alvozo.extra3d.doc3d.Loaded3DDocInfo;
import com.alvozo.extra3d.doc3d.Model3DData;

import java.io.InputStream;
import java.util.Properties;

/**
 * Class <code>NativeProducer</code> is called by the NativeCallWorker
 * to make the actual native calls via JNI.
 *
 * @see NativeBridge
 */
public class NativeProducer {
    // Enumerated constant values:
    //
    public static final int OPTION_ZERO = 0;
    public static final int OPTION_ONE = 1;
    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int SIDE_ZERO = 0;
    public static final int SIDE_ONE = 1;
    public static final int SIDE_TWO = 2;
    public static final int NO_VALUE = -1;

    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_105 = 105;
    public static final int CODE_106 = 106;

    static {
        // Load the native methods.
        System.loadLibrary("vcbridge");
    }

    // Native methods.
    //
    native static String getImageLibVer();

    /**
     * If the library fails to load during class initialization, an Error surfaces at the first
     * native call. The worker catches it and returns it to the caller wrapped in a
     * RuntimeException.
     */
    native static Loaded2DDocInfo loadDocument(Properties decryptProps, String[] fileNames, Properties[] options, XrefResolver xrefResolver);
    /**
     * Handles are plain longs passed unchanged through NativeBridge and the worker; the Java side
     * never inspects them.
     */
    native static void unloadDocument(long hDoc);
    native static int getFileFormat(String filePath);
    native static Loaded3DDocInfo load3DDocument(Properties decryptProps, String[] fileNames, Properties[] options, XrefResolver xrefResolver);
    native static Model3DData load3DData(long hDoc);
    
    native static Properties getDocumentProperties(long hDoc);
    native static Properties getPageProperties(long hDoc, int pageNo);
    native static Properties getLayerProperties(long hDoc, long hLayer);
    native static long[] getLayers(long hDoc, int pageNo);
    native static int getLayerType(long hDoc, long hLayer);
    native static byte[] getLayerAsDS2(long hDoc, long hLayer);
    native static InputStream getLayerAsSymbol(long hDoc, int pageNumer);
    native static long getLayerAsRaster(long hDoc, long hLayer);
    native static long loadSymbol(byte[] hplData);
    native static void unloadSymbol(long hSymbol);
    /**
     * The returned handle reaches the caller through longResult and is the kind of value
     * unloadRaster takes back.
     */
    native static long loadRaster(byte[] rasterData);
    native static void unloadRaster(long hRaster);
    native static double[] getPageResolution(long hDoc, int pageNo);
    native static double[] getPageBounds(long hDoc, int pageNo);
    native static byte[] getRasterRegion(long hRaster, int reduction, int x, int y, int width, int height, int format, boolean asRGB);
    native static byte[] getThumbnail(long hDoc, int pageNo, int rotation, int width, int height, int fillColour);
    native static void unloadPage(long hDoc, int pageNo);
    /**
     * faceNo arrives here as a short after the worker narrows it from its int slot.
     */
    native static GlyphData[] getGlyphs(String fontPath, short faceNo, short[] codeValues);
    native static Palette getPalette(long hObj);
    native static RasterInfo getRasterInfo(long hRaster);
    
    native static boolean startup(Properties options);
    native static void shutdown();

    // Markups
    //
    native static boolean loadMarkupsAsDocument(long hDoc, byte[] fileName);
    native static int getMarkupPageCount(long hDoc);
    native static byte[] getMarkupsAs(long hDoc, int pageNo, int format);
    native static void unloadMarkupDocument(long hDoc);
}
