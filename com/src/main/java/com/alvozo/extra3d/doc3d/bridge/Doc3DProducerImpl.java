package com.alvozo.extra3d.doc3d.bridge;

import com.alvozo.cache.CacheUtilities;
import com.alvozo.coreserver.XrefResolver;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.doc2d.bridge.Doc2DProducerImpl;
import com.alvozo.extra3d.doc3d.Doc3DProducer;
import com.alvozo.extra3d.doc3d.Loaded3DDocInfo;
import com.alvozo.extra3d.doc3d.Model3DData;
import com.alvozo.extra3d.doc3d.Remote3DModel;
import com.alvozo.serverapi.APIException;
import com.alvozo.serverapi.DocumentHandler;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
* A Doc3DProducerImpl object encapsulates the routines required to acquire the 3D model data for a 3D document.  In
* particular, it defines methods for managing the Layer interfaces for the document and for querying the document for
* general information.
*/

public class Doc3DProducerImpl extends Doc2DProducerImpl implements Doc3DProducer,Doc2DProducer
{

	/**
	 * Uncached 3D producer. Every call goes to the native document, and nothing is stored between
	 * instances.
	 */
	Loaded3DDocInfo loadedDocInfo = null;
	Model3DData modelData = null;
	boolean fromCache = false;
	boolean compressed = false;

	public Doc3DProducerImpl(Properties docProperties,String[] fileLists,Properties[] subDocProps,
		XrefResolver resolver,boolean variant,Map documentFiles,DocumentHandler docHandler)
		throws Exception
	{
		super(docProperties,fileLists,subDocProps,resolver,variant,documentFiles,docHandler);
		fromCache = variant;
		// The document is loaded here only when variant is false. Otherwise model data is loaded
		// lazily from docId.
		if(!variant) {
			loadedDocInfo = NativeBridge.load3DDocument(docProperties,fileLists,subDocProps,resolver);
			docId = loadedDocInfo.getDocID();
		}
	}
	
	private void loadModelData()
	{
		// Also after a model handed out earlier took the stream.
		if(modelData==null || modelData.getInputStream()==null) {
			modelData = NativeBridge.load3DData(docId);
		}
	}
	
	public int[] getFirstPages()
	{
		/*
		 * This method simply returns 1 for all 3D pages.
		 */
		int[] tmpFirsts = new int[1];
		tmpFirsts[0] = 1;
		return tmpFirsts;
	}
	
	public Remote3DModel getModel() throws Exception, RemoteException
	{
		InputStream tmpStream = null;
		if(fromCache) {
			loadModelData();
			tmpStream = modelData.getInputStream();
		}
		else {
			// A model handed out earlier took the document's stream, so the model data is read again.
			if(loadedDocInfo.getInputStream()==null)
				loadedDocInfo.putInputStream(NativeBridge.load3DData(docId).getInputStream());
			tmpStream = loadedDocInfo.getInputStream();
		}
		// Check for a zlib header without consuming the stream
		tmpStream.mark(5);
		if(tmpStream.read()==0x78)
			if((0x78<<8 | tmpStream.read())%31==0)
				compressed = true;
		tmpStream.reset();
		Remote3DModel tmpModel = null;
		if(fromCache)
			tmpModel = new Remote3DModel(new Remote3DStreamImpl(modelData.getInputStream(),compressed));
		else
			tmpModel = new Remote3DModel(new Remote3DStreamImpl(loadedDocInfo.getInputStream(),compressed));
		// The returned model now owns the stream, so the source stops holding it.
		if(fromCache)
			modelData.putInputStream(null);
		else
			loadedDocInfo.putInputStream(null);
		return tmpModel;
	}
	
	public long getModelSize() throws RemoteException
	{
		if(fromCache) {
			loadModelData();
			return modelData.getDataCount();
		}
		return loadedDocInfo.getDataCount();
	}
	
	public boolean isModelSizeCompressed() throws RemoteException
	{
		// Only getModel sets this, so it stays false until getModel has seen a zlib header.
		return compressed;
	}
	
	public boolean use4Up() throws RemoteException
	{
		if(fromCache)
			return false;
		return loadedDocInfo.get4Up();
	}
	
	public float getLoadFraction() throws Exception
	{
		return 0f;
	}

	/**
	* Static method to retrieve the defined default value.
	* @return Returns zero.
	*/

	public static int getDefaultValue()
	{
		return 0;
	}
	
	/**
	* Method to retrieve the set of layer IDs for this document.  A new cache ID is obtained for each 3D layer of
	* the loaded document.
	* @param flush If false, no layer list is built.
	* @return Return a list of the layer cache IDs for this document, or null if flush is false.
	* @exception Exception If a cache ID cannot be obtained.
	*/
	
	public List getLayerIds(boolean flush) throws APIException,RemoteException,Exception
	{
		ArrayList layerIds = new ArrayList();
		if(!flush)
			return null;
		long[] tmpIds = NativeBridge.getLayers(docId,1);
		String[] layerList = new String[tmpIds.length];
		String cacheName = null;
		for(int i=0;i<tmpIds.length;i++) {
			// Unlike the cache producer, this keeps the full ID with its "LF." prefix.
			cacheName = documentHandler.getNewCacheID(tmpIds[i],CacheUtilities.LAYER_PREFIX);
			layerList[i] = cacheName;
			cacheIdToRasterId.put(layerList[i],new Long(tmpIds[i]));
			layerIds.add(layerList[i]);
		}
		return layerIds;
	}
	
	public String get3DLayerId() throws RemoteException
	{
		try {
			// Each call gets a new ID, so repeated calls do not share one layer.
			return documentHandler.getNewCacheID(0,CacheUtilities.LAYER3D_PREFIX);
		} catch(Exception exception) {
			throw new RemoteException("Problem obtaining a cache ID: ",exception);
		}
	}
}
