package com.alvozo.doc.bridge;

import com.alvozo.coreserver.DocumentTypeHolder;
import com.alvozo.coreserver.XrefResolver;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.document.Document2;
import com.alvozo.serverapi.DocumentHandler;

import java.util.Map;
import java.util.Properties;

/**
 * Turns the local files of a session's document into a document, or answers null for files of
 * a type it does not take; a session offers the files to each bridge in turn. The type tests
 * below are over the format ids of NativeBridge.getFileFormat (0 where it knows none).
 */
public abstract class DocumentBridge {
    /** Raster images: PNG, JPEG, GIF, BMP, TIFF. */
    static final int[] RASTER_FORMATS = { 1, 2, 3, 4, 5 };
    /** Vector drawings: DS2. */
    static final int[] VECTOR_FORMATS = { 20 };
    /** 3D models the renderer converts: ASCII STL. */
    static final int[] MODEL_FORMATS = { 300 };
    /** 3D models already in XGL: XGL, ZGL. */
    static final int[] XGL_FORMATS = { 567, 568 };
    /** 3D models with variants: none of the renderer's formats. */
    static final int[] VARIANT_FORMATS = { };

    public abstract Document2 createDocument(Properties globalProperties, Properties labelledProperties,
                                             String[] fileNames, Properties[] props, String contextType,
                                             boolean executeCommands, boolean useCache, DocumentTypeHolder typeHolder,
                                             Map docHolder, DocumentHandler docHandler, XrefResolver xRefResolver) throws Exception;

    static boolean isIn(int type, int[] formats) {
        for (int i = 0; i < formats.length; i++)
            if (formats[i] == type)
                return true;
        return false;
    }

    /** A 3D model format, which no 2D producer draws. */
    protected boolean isForeignFormat(int type) {
        return isIn(type, MODEL_FORMATS) || isIn(type, XGL_FORMATS);
    }

    /** A format the renderer does not know (0). */
    protected boolean isOtherFormat(int type) {
        return type == 0;
    }

    /** An id the renderer gives that none of the tables here names. */
    protected boolean isExternalFormat(int type) {
        return type != 0 && !isIn(type, RASTER_FORMATS) && !isIn(type, VECTOR_FORMATS)
            && !isIn(type, MODEL_FORMATS) && !isIn(type, XGL_FORMATS);
    }

    /** Not shown in 2D when the client asked for 3D: the model formats. */
    protected boolean isExcludedIn3D(int type) {
        return isForeignFormat(type);
    }

    /** A raster image. */
    protected boolean isPlainType(int type) {
        return isIn(type, RASTER_FORMATS);
    }

    /** A 3D model already in XGL. */
    protected boolean is3DType(int type) {
        return isIn(type, XGL_FORMATS);
    }

    /** Not a model the 3D producers load from the renderer. */
    protected boolean isExcludedType(int type) {
        return !isIn(type, MODEL_FORMATS) && !isIn(type, VARIANT_FORMATS);
    }

    protected boolean isVariantType(int type) {
        return isIn(type, VARIANT_FORMATS);
    }

    /**
     * A standard document is raster images only (no vector layer met so far); anything else is
     * technical.
     */
    protected boolean isStandardDocument(int[] types, Doc2DProducer producer) throws Exception {
        if (types == null)
            return false;
        for (int i = 0; i < types.length; i++)
            if (!isPlainType(types[i]))
                return false;
        return !producer.isVector();
    }
}
