/*
 * Builds a 2D document for a set of input files, or returns null when they should not be loaded
 * here. createDocument settles the document types (from the type holder, then the cache, then by
 * probing each file natively), rejects some single-file requests based on the context type, then
 * picks a caching or direct producer. One DocumentRenderStart is shared by the producer and the
 * returned Doc2DDocument. The document's property map is tagged as Standard or Technical.
 */
package com.alvozo.doc2d.bridge;

import com.alvozo.cache.CacheUtilities;
import com.alvozo.coreserver.XrefResolver;
import com.alvozo.coreserver.DocumentTypeHolder;
import com.alvozo.document.Document2;
import com.alvozo.doc.DocumentRenderStart;
import com.alvozo.doc.bridge.DocumentBridge;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.Doc2DDocument;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.serverapi.DocumentHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Doc2DBridge extends DocumentBridge {

    /**
     * Reports the load figure kept statically by Doc2DProducerImpl, so every bridge instance
     * returns the same value.
     */
    public int getLayerLoad() {
        return Doc2DProducerImpl.getLayerLoad();
    }

    public Document2 createDocument(Properties globalProperties, Properties labelledProperties,
                                    String[] fileNames, Properties[] props, String contextType, boolean executeCommands,
                                    boolean useCache, DocumentTypeHolder typeHolder, Map docHolder,
                                    DocumentHandler docHandler, XrefResolver xRefResolver) throws Exception {

        // Labelled properties are added after the global ones, so a key present in both takes the
        // labelled value.
        Properties combined = new Properties();
        combined.putAll(globalProperties);
        combined.putAll(labelledProperties);

        int[] docTypes = typeHolder.getDocumentTypes();

        // Types already held by typeHolder win. The cache is consulted only when caching is on,
        // and whatever it returns, even null, is stored back in the holder.
        if (docTypes == null && useCache) {
            docTypes = CacheUtilities.getDocumentType(docHandler); //get document types from the cache
            typeHolder.setDocumentTypes(docTypes);
        }

        if (docTypes == null) { //still not found
            // Probes each file in turn, and an unknown format is stored as 0, so on this path
            // docTypes has one entry per file name.
            docTypes = new int[fileNames.length];
            for (int i = 0; i < fileNames.length; i++) {
                docTypes[i] = NativeBridge.getFileFormat(fileNames[i]);
                if (docTypes[i] == -1) {
                    docTypes[i] = 0; //NativeBridge returns -1 on failure, not 0
                }
            }

            typeHolder.setDocumentTypes(docTypes); //store for use elsewhere
        }

        // document types 567 and 568 are not loaded by this bridge
        if ((docTypes != null) && ((docTypes[0] == 567) || (docTypes[0] == 568))) {
            return null;
        }

        //One final test to see if this document should be loaded based on the
        //context type
        if (!executeCommands && (docTypes.length == 1)) { //single file
            // This filter runs only for a single file when commands are not executed, so the loop
            // body runs once; contextType must be non-null here. The 3D contexts also reject types
            // for which isExcludedIn3D holds.
            for (int i = 0; i < docTypes.length; i++) {
                if (contextType.equals("3D+") || contextType.equals("JT")) { //3D requested
                    if (isForeignFormat(docTypes[i]) || isExcludedIn3D(docTypes[i]) || isOtherFormat(docTypes[i]) || isExternalFormat(docTypes[i])) {
                        return null;
                    }
                } else //we want 2D
                {
                    if (isOtherFormat(docTypes[i]) || isForeignFormat(docTypes[i]) || isExternalFormat(docTypes[i])) {
                        return null;
                    }
                }
            }
        }

        Doc2DProducer doc2DProducer;

        // Only the caching producer is given the resolved types.
        if (useCache) { //caching requested
            doc2DProducer = new Doc2DCacheProducerImpl(combined, fileNames, props, xRefResolver,
                        true, docTypes, docHolder, docHandler);
        } else { //no caching.  Load document directly.
            doc2DProducer = new Doc2DProducerImpl(combined, fileNames, props, xRefResolver,
                        true, docHolder, docHandler);
        }

        DocumentRenderStart docStart = new DocumentRenderStart();
        doc2DProducer.setStartDocRender(docStart);

        // Producer properties go in first and global properties after, so a global value overrides
        // a producer value with the same key.
        Map mapProperties = new HashMap();
        mapProperties.putAll(doc2DProducer.getProperties());
        mapProperties.putAll(globalProperties);

        // The result only chooses the DocumentType entry; the document is built the same way in
        // both cases.
        if (isStandardDocument(typeHolder.getDocumentTypes(), doc2DProducer)) {
            mapProperties.put("DocumentType", "Standard");
        } else {
            mapProperties.put("DocumentType", "Technical");
        }

        Doc2DDocument doc2D = new Doc2DDocument(doc2DProducer, mapProperties);

        doc2D.setRenderStart(docStart);

        return doc2D;
    }
}
