/*
 * Funnels every call into the native library through one worker thread. Each public method takes
 * lock, so only one caller at a time writes the shared CallState. It stores a call code and its
 * arguments, then blocks in awaitIdle. NativeCallWorker waits on the same state monitor, runs the
 * matching native method, writes the result field for that call, resets callCode to CALL_NONE and
 * notifies. The caller then reads its result, or has the worker's exception rethrown, before
 * releasing lock, so call codes and argument slots must agree exactly between the two classes.
 */
package com.alvozo.doc.bridge;

import com.alvozo.coreserver.XrefResolver;
import com.alvozo.doc2d.Loaded2DDocInfo;
import com.alvozo.extra3d.doc3d.Loaded3DDocInfo;
import com.alvozo.extra3d.doc3d.Model3DData;

import java.io.InputStream;
import java.util.Properties;

/**
 * Class <code>NativeBridge</code> routes all native calls through a single worker thread.
 * Each call stores its call code and arguments in the shared call state, then waits
 * until NativeCallWorker has executed the native method and stored the result.
 *
 */
public class NativeBridge {
    /**
     * The single CallState shared with the worker. Its monitor carries the handshake between
     * caller and worker and is separate from lock.
     */
    static CallState state = new CallState();
    /**
     * Held for the whole of each public call, from writing the call code to reading the result, so
     * a second caller cannot overwrite the callCode, arguments or results of a call still in
     * flight.
     */
    static Object lock = new Object();
    /**
     * The constructor starts the daemon thread during class initialization. When that thread first
     * reads NativeBridge.state, the JVM's class-initialization rules make it block until this
     * initialization has finished.
     */
    static NativeCallWorker worker = new NativeCallWorker();

    /**
     * Marks the worker as idle. It is the starting value in CallState and also the value the
     * worker writes back when a call ends, which is what awaitIdle waits for.
     */
    static final int CALL_NONE = -1;
    /**
     * The values need only differ from each other and from CALL_NONE. The worker switches on them
     * as case labels, where a duplicate would not compile.
     */
    static final int CALL_LOAD_DOCUMENT = 0;
    static final int CALL_UNLOAD_DOCUMENT = 1;
    static final int CALL_GET_DOCUMENT_PROPERTIES = 2;
    static final int CALL_GET_PAGE_PROPERTIES = 3;
    static final int CALL_GET_LAYERS = 7;
    static final int CALL_GET_LAYER_TYPE = 9;
    static final int CALL_GET_LAYER_AS_DS2 = 10;
    static final int CALL_GET_LAYER_AS_RASTER = 11;
    static final int CALL_LOAD_RASTER = 12;
    static final int CALL_UNLOAD_RASTER = 13;
    static final int CALL_LOAD_MARKUPS_AS_DOCUMENT = 14;
    static final int CALL_GET_MARKUPS_AS = 15;
    static final int CALL_UNLOAD_MARKUP_DOCUMENT = 16;
    static final int CALL_GET_MARKUP_PAGE_COUNT = 17;
    static final int CALL_GET_RASTER_REGION = 18;
    static final int CALL_UNLOAD_PAGE = 19;
    static final int CALL_GET_GLYPHS = 21;
    static final int CALL_GET_PALETTE = 22;
    static final int CALL_GET_RASTER_INFO = 23;
    static final int CALL_STARTUP = 24;
    static final int CALL_SHUTDOWN = 25;
    static final int CALL_GET_LAYER_PROPERTIES = 26;
    static final int CALL_GET_PAGE_RESOLUTION = 27;
    static final int CALL_GET_THUMBNAIL = 28;
    static final int CALL_GET_PAGE_BOUNDS = 29;
    static final int CALL_GET_FILE_FORMAT = 30;
    static final int CALL_LOAD_3D_DOCUMENT = 31;
    static final int CALL_GET_LAYER_AS_SYMBOL = 32;
    static final int CALL_LOAD_SYMBOL = 33;
    static final int CALL_UNLOAD_SYMBOL = 34;
    static final int CALL_LOAD_3D_DATA = 35;
    static final int CALL_GET_IMAGE_LIB_VER = 36;


    // Wait for the native thread to perform current task.
    //
    private static void awaitIdle() {
        synchronized (state) {
            // Loops rather than waiting once because wait can return spuriously. The loop ends
            // only after the worker has reset callCode.
            while (state.callCode != CALL_NONE) {
                try {
                    // Clears any error left from an earlier call, since the worker only ever sets
                    // this field. This way only a failure of the call now pending is rethrown
                    // below.
                    state.error = null;
                    // Wakes the worker if it is parked in wait. If the worker has not reached its
                    // wait yet, it finds the new callCode on its own when it next checks.
                    state.notifyAll();
                    // Releases the state monitor so the worker can take it. The worker keeps the
                    // monitor while the native method runs, so this wait cannot return during the
                    // call.
                    state.wait();

                    if (state.error != null) {
                        // Rethrows on the caller's thread the RuntimeException the native call
                        // raised (an Error comes wrapped in one). callCode is already CALL_NONE by
                        // then, so the next call can proceed.
                        throw state.error;
                    }
                } catch (InterruptedException e) {
                    // An interrupt becomes an unchecked exception instead of a result. callCode is
                    // not reset here, so a call not yet taken stays pending for the worker.
                    e.printStackTrace();
                    throw new RuntimeException("Native wrapper interrupted");
                }
            }
        }
    }

    public static String getImageLibVer() {
        // No arguments are stored; the version comes back through the dedicated libVersion field
        // rather than through result.
        synchronized (lock) {
            state.callCode = CALL_GET_IMAGE_LIB_VER;
            awaitIdle();

            return state.libVersion;
        }
    }

    public static Loaded2DDocInfo loadDocument(Properties decryptProps, String[] fileNames, Properties[] options, XrefResolver xrefResolver) {
        synchronized (lock) {
            state.callCode = CALL_LOAD_DOCUMENT;
            // Each argument's slot index equals its parameter position, so objectArgs[0] to
            // objectArgs[3] carry the four parameters. The worker's CALL_LOAD_DOCUMENT case reads
            // them back with the same casts.
            state.objectArgs[0] = decryptProps;
            state.objectArgs[1] = fileNames;
            state.objectArgs[2] = options;
            state.objectArgs[3] = xrefResolver;

            awaitIdle();

            state.objectArgs[3] = null; // Release the resolver reference

            // The cast holds because the worker stores the Loaded2DDocInfo returned by
            // NativeProducer.loadDocument in result. If the call failed, awaitIdle has already
            // thrown, so a value left in result by an earlier call is never returned.
            return (Loaded2DDocInfo) state.result;
        }
    }

    public static Loaded3DDocInfo load3DDocument(Properties decryptProps, String[] fileNames, Properties[] options, XrefResolver xrefResolver) {
        synchronized (lock) {
            state.callCode = CALL_LOAD_3D_DOCUMENT;
            state.objectArgs[0] = decryptProps;
            state.objectArgs[1] = fileNames;
            state.objectArgs[2] = options;
            state.objectArgs[3] = xrefResolver;

            awaitIdle();

            state.objectArgs[3] = null; // Release the resolver reference

            return (Loaded3DDocInfo) state.result;
        }
    }

    public static Model3DData load3DData(long hDoc) {
        synchronized (lock) {
            state.callCode = CALL_LOAD_3D_DATA;
            state.longArgs[0] = hDoc;

            awaitIdle();

            return (Model3DData) state.result;
        }
    }

    public static void unloadDocument(long hDoc) {
        synchronized (lock) {
            state.callCode = CALL_UNLOAD_DOCUMENT;
            state.longArgs[0] = hDoc;

            awaitIdle();
        }
    }

    public static int getFileFormat(String filePath) {
        synchronized (lock) {
            state.callCode = CALL_GET_FILE_FORMAT;
            state.objectArgs[0] = filePath;

            awaitIdle();

            return state.intResult;
        }
    }

    public static InputStream getLayerAsSymbol(long hDoc, int pageNumer) {
        synchronized (lock) {
            state.callCode = CALL_GET_LAYER_AS_SYMBOL;
            state.longArgs[0] = hDoc;
            // The page number goes in intArgs[1], not intArgs[0], because every argument keeps the
            // slot of its parameter position whichever array holds it. The worker reads the same
            // index.
            state.intArgs[1] = pageNumer;

            awaitIdle();

            return (InputStream) state.result;
        }
    }

    // Method to load symbol data in the native library.
    //
    public static long loadSymbol(byte[] hplData) {
        synchronized (lock) {
            state.callCode = CALL_LOAD_SYMBOL;
            state.objectArgs[0] = hplData;
            awaitIdle();
            // A primitive long comes back in longResult, not result, so no cast or boxing is
            // involved.
            return state.longResult;
        }
    }

    // Method to unload symbol data in the native library.
    //
    public static void unloadSymbol(long hSymbol) {
        synchronized (lock) {
            state.callCode = CALL_UNLOAD_SYMBOL;
            state.longArgs[0] = hSymbol;
            awaitIdle();
        }
    }

    public static Properties getDocumentProperties(long hDoc) {
        synchronized (lock) {
            state.callCode = CALL_GET_DOCUMENT_PROPERTIES;
            state.longArgs[0] = hDoc;

            awaitIdle();

            return (Properties) state.result;
        }
    }

    public static Properties getPageProperties(long hDoc, int pageNo) {
        synchronized (lock) {
            state.callCode = CALL_GET_PAGE_PROPERTIES;
            state.longArgs[0] = hDoc;
            state.intArgs[1] = pageNo;

            awaitIdle();

            return (Properties) state.result;
        }
    }

    public static Properties getLayerProperties(long hDoc, long hLayer) {
        synchronized (lock) {
            state.callCode = CALL_GET_LAYER_PROPERTIES;
            state.longArgs[0] = hDoc;
            state.longArgs[1] = hLayer;

            awaitIdle();

            return (Properties) state.result;
        }
    }

    public static long[] getLayers(long hDoc, int pageNo) {
        synchronized (lock) {
            state.callCode = CALL_GET_LAYERS;
            state.longArgs[0] = hDoc;
            state.intArgs[1] = pageNo;

            awaitIdle();

            return (long[]) state.result;
        }
    }

    public static int getLayerType(long hDoc, long hLayer) {
        synchronized (lock) {
            state.callCode = CALL_GET_LAYER_TYPE;
            state.longArgs[0] = hDoc;
            state.longArgs[1] = hLayer;

            awaitIdle();

            return state.intResult;
        }
    }

    public static byte[] getLayerAsDS2(long hDoc, long hLayer) {
        synchronized (lock) {
            state.callCode = CALL_GET_LAYER_AS_DS2;
            state.longArgs[0] = hDoc;
            state.longArgs[1] = hLayer;

            awaitIdle();

            return (byte[]) state.result;
        }
    }

    public static long getLayerAsRaster(long hDoc, long hLayer) {
        synchronized (lock) {
            state.callCode = CALL_GET_LAYER_AS_RASTER;
            state.longArgs[0] = hDoc;
            state.longArgs[1] = hLayer;

            awaitIdle();

            return state.longResult;
        }
    }

    public static long loadRaster(byte[] rasterData) {
        synchronized (lock) {
            state.callCode = CALL_LOAD_RASTER;
            state.objectArgs[0] = rasterData;
            awaitIdle();
            return state.longResult;
        }
    }

    public static void unloadRaster(long hRaster) {
        synchronized (lock) {
            state.callCode = CALL_UNLOAD_RASTER;
            state.longArgs[0] = hRaster;
            awaitIdle();
        }
    }

    /**
     * The eight parameters map to slots 0 to 7 across three arrays: the handle in longArgs[0], the
     * six ints in intArgs[1] to intArgs[6], and asRGB in boolArgs[7]. The worker's
     * CALL_GET_RASTER_REGION case reads exactly these indices.
     */
    public static byte[] getRasterRegion(long hRaster, int reduction, int x, int y, int width, int height, int format, boolean asRGB) {
        synchronized (lock) {
            state.callCode = CALL_GET_RASTER_REGION;
            state.longArgs[0] = hRaster;
            state.intArgs[1] = reduction;
            state.intArgs[2] = x;
            state.intArgs[3] = y;
            state.intArgs[4] = width;
            state.intArgs[5] = height;
            state.intArgs[6] = format;
            state.boolArgs[7] = asRGB;
            awaitIdle();

            return (byte[]) state.result;
        }
    }

    public static byte[] getThumbnail(long hDoc, int pageNo, int rotation, int width, int height, int fillColour) {
        synchronized (lock) {
            state.callCode = CALL_GET_THUMBNAIL;
            state.longArgs[0] = hDoc;
            state.intArgs[1] = pageNo;
            state.intArgs[2] = rotation;
            state.intArgs[3] = width;
            state.intArgs[4] = height;
            state.intArgs[5] = fillColour;

            awaitIdle();

            return (byte[]) state.result;
        }
    }

    public static void unloadPage(long hDoc, int pageNo) {
        synchronized (lock) {
            state.callCode = CALL_UNLOAD_PAGE;
            state.longArgs[0] = hDoc;
            state.intArgs[1] = pageNo;

            awaitIdle();
        }
    }

    public static GlyphData[] getGlyphs(String fontPath, short faceNo, short[] codeValues) {
        synchronized (lock) {
            state.callCode = CALL_GET_GLYPHS;
            state.objectArgs[0] = fontPath;
            // faceNo is widened from short to int to fit intArgs. The worker casts it back to
            // short, which restores the value exactly.
            state.intArgs[1] = faceNo;
            state.objectArgs[2] = codeValues;

            awaitIdle();

            return (GlyphData[]) state.result;
        }
    }

    public static Palette getPalette(long hObj) {
        synchronized (lock) {
            state.callCode = CALL_GET_PALETTE;
            state.longArgs[0] = hObj;

            awaitIdle();

            return (Palette) state.result;
        }
    }

    public static RasterInfo getRasterInfo(long hRaster) {
        synchronized (lock) {
            state.callCode = CALL_GET_RASTER_INFO;
            state.longArgs[0] = hRaster;

            awaitIdle();

            return (RasterInfo) state.result;
        }
    }

    public static double[] getPageResolution(long hDoc, int pageNo) {
        synchronized (lock) {
            state.callCode = CALL_GET_PAGE_RESOLUTION;
            state.longArgs[0] = hDoc;
            state.intArgs[1] = pageNo;

            awaitIdle();

            return (double[]) state.result;
        }
    }

    public static double[] getPageBounds(long hDoc, int pageNo) {
        synchronized (lock) {
            state.callCode = CALL_GET_PAGE_BOUNDS;
            state.longArgs[0] = hDoc;
            state.intArgs[1] = pageNo;

            awaitIdle();

            return (double[]) state.result;
        }
    }

    public static boolean startup(Properties options) {
        synchronized (lock) {
            state.callCode = CALL_STARTUP;
            state.objectArgs[0] = options;

            awaitIdle();

            // The native method's boolean is read from boolResult, which only boolean-returning
            // calls write.
            return state.boolResult;
        }
    }

    /**
     * The worker thread keeps looping after this call; only the native side is asked to shut down.
     */
    public static void shutdown() {
        synchronized (lock) {
            state.callCode = CALL_SHUTDOWN;

            awaitIdle();
        }
    }

    public static boolean loadMarkupsAsDocument(long hDoc, byte[] fileName) {
        synchronized (lock) {
            state.callCode = CALL_LOAD_MARKUPS_AS_DOCUMENT;
            state.longArgs[0] = hDoc;
            // Mixed arrays again: hDoc in longArgs[0] and the byte array in objectArgs[1],
            // matching the worker's CALL_LOAD_MARKUPS_AS_DOCUMENT case.
            state.objectArgs[1] = fileName;

            awaitIdle();

            return state.boolResult;
        }
    }

    public static int getMarkupPageCount(long hDoc) {
        synchronized (lock) {
            state.callCode = CALL_GET_MARKUP_PAGE_COUNT;
            state.longArgs[0] = hDoc;

            awaitIdle();

            return state.intResult;
        }
    }

    public static byte[] getMarkupsAs(long hDoc, int pageNo, int format) {
        synchronized (lock) {
            state.callCode = CALL_GET_MARKUPS_AS;
            state.longArgs[0] = hDoc;
            state.intArgs[1] = pageNo;
            state.intArgs[2] = format;

            awaitIdle();

            return (byte[]) state.result;
        }
    }

    public static void unloadMarkupDocument(long hDoc) {
        synchronized (lock) {
            state.callCode = CALL_UNLOAD_MARKUP_DOCUMENT;
            state.longArgs[0] = hDoc;

            // Void calls read nothing back, so returning normally only means the worker recorded
            // no error for this call.
            awaitIdle();
        }
    }
}
