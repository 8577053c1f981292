/*
 * Decides whether a set of input files becomes a 3D document and builds it, or returns null when
 * it should not handle them. createDocument first settles the document type array. It uses the
 * value already in docTypeInfo, then the cache when fetching, then the first file's detected
 * format, and writes the result back to docTypeInfo. Types 567 and 568 go straight to an XGL
 * producer. Other types pass render-mode and exclusion filters and then get a publish, cache or
 * plain producer, chosen by fetch and render mode. That producer and the returned document share
 * one DocumentRenderStart.
 */
package com.alvozo.extra3d.doc3d.bridge;

import com.alvozo.cache.CacheUtilities;
import com.alvozo.coreserver.XrefResolver;
import com.alvozo.coreserver.DocumentTypeHolder;
import com.alvozo.document.Document2;
import com.alvozo.doc.bridge.DocumentBridge;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc.DocumentRenderStart;
import com.alvozo.extra3d.doc3d.Doc3D;
import com.alvozo.extra3d.doc3d.Doc3DProducer;
import com.alvozo.extra3d.doc3d.Doc3DVariant;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Doc3DDocumentBridge extends DocumentBridge {
	public int getProducerType() {
		return Doc3DProducerImpl.getDefaultValue();
	}

	public Document2 createDocument(Properties producerProps, Properties cacheProps,
				String fileList[], Properties fileProperties[], String renderMode,
				boolean viewOnly, boolean fetch, DocumentTypeHolder docTypeInfo,
				java.util.Map docHolder, com.alvozo.serverapi.DocumentHandler documentHandler,
				XrefResolver xrefManager) throws Exception {
		boolean publish3DModels = false;
		Doc3D doc = null;
		// View-only requests never get a 3D document; the caller receives null.
		if (viewOnly)
			return null;
		int docTypes[] = docTypeInfo.getDocumentTypes();
		if ((docTypes == null) && fetch) {
			docTypes = CacheUtilities.getDocumentType(documentHandler);
			docTypeInfo.setDocumentTypes(docTypes);
		}
		if (docTypes == null) {
			docTypes = new int[1];
			docTypes[0] = NativeBridge.getFileFormat(fileList[0]);
			// An undetected format (-1) is stored as type 0, so every later check sees type 0
			// rather than -1.
			if (docTypes[0] == -1)
				docTypes[0] = 0;
			docTypeInfo.setDocumentTypes(docTypes);
		}
		if ((docTypes[0] == 567) || (docTypes[0] == 568)) {
			Doc3DXGLProducerImpl xglProducer = new Doc3DXGLProducerImpl(
				fileList,docTypes[0],docHolder);
			Map resultProperties =
				xglProducer.getProperties();
			Map properties = new HashMap();
			// Result properties are added after producerProps, so the XGL producer's values win on
			// shared keys; the order further down is the reverse.
			properties.putAll(producerProps);
			properties.putAll(resultProperties);
			properties.put("DocumentType","Technical");
			doc = new Doc3D(xglProducer,properties);
			return doc;
		}
		// In Basic mode both plain and 3D types are declined; in 3D+ mode only 3D types are; any
		// other mode skips this filter.
		if (renderMode.equals("Basic")) {
			if (isPlainType(docTypes[0]))
				return null;
			else if (is3DType(docTypes[0]))
				return null;
		} else if (renderMode.equals("3D+")) {
			if (is3DType(docTypes[0]))
				return null;
		}
		if (isExcludedType(docTypes[0]))
			return null;
		if (producerProps.containsKey("Publish3DModels")) {
			publish3DModels =
				"true".equals(producerProps.getProperty("Publish3DModels","false"));
		}
		boolean variant = false;
		if (isVariantType(docTypes[0]))
			variant = true;
		Doc3DProducer producer;
		if (fetch) {
			if (renderMode.equals("3D+")
			||  renderMode.equals("JT")) {
				producer = new Doc3DPublishProducerImpl(
					cacheProps,fileList,fileProperties,xrefManager,
					variant,docTypes,publish3DModels,docHolder,documentHandler);
			}
			else {
				producer = new Doc3DCacheProducerImpl(
					cacheProps,fileList,fileProperties,xrefManager,
					variant,docTypes,docHolder,documentHandler);
			}
		} else {
			producer = new Doc3DProducerImpl(
				cacheProps,fileList,fileProperties,xrefManager,variant,
				docHolder,documentHandler);
		}
		DocumentRenderStart producerStart = new DocumentRenderStart();
		producer.setStartDocRender(producerStart);
		Map properties = new HashMap();
		properties.putAll(producer.getProperties());
		// Caller properties go in after the producer's, so producerProps wins on any shared key;
		// DocumentType is then forced to Technical in every case.
		properties.putAll(producerProps);
		properties.put("DocumentType","Technical");
		if (variant) doc = new Doc3DVariant(producer,properties,variant);
		else doc = new Doc3D(producer,properties,variant);
		doc.setRenderStart(producerStart);
		return doc;
	}
}
