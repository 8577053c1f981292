/*
 * Serves a 3D document's model stream, size, compression flag and layer list, with answers kept in
 * a CacheDoc record for the document and a CacheLayer3D record for its model. Each model query
 * first reads the cached layer record, found through get3DLayerId and readLayer3D. If that gives
 * no answer, the query loads the document through NativeBridge and writes what it learned back to
 * the cache. When fromCache is set, model bytes come from load3DData keyed by docId; otherwise
 * they come from the stream held in the loaded document info. A model that is handed out takes the
 * stream, so the reference is cleared here, and this object is passed to each cache stream so
 * streamClosed can store the layer record again.
 */
package com.alvozo.extra3d.doc3d.bridge;

import com.alvozo.cache.CacheDoc;
import com.alvozo.cache.CacheException;
import com.alvozo.cache.CacheLayer3D;
import com.alvozo.cache.CacheStreamFinisher;
import com.alvozo.cache.CacheUtilities;
import com.alvozo.cache.Cacheable;
import com.alvozo.coreserver.XrefResolver;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.doc2d.bridge.Doc2DCacheProducerImpl;
import com.alvozo.doc2d.layer.raster.RasterTileId;
import com.alvozo.extra3d.doc3d.Doc3DProducer;
import com.alvozo.extra3d.doc3d.Loaded3DDocInfo;
import com.alvozo.extra3d.doc3d.Model3DData;
import com.alvozo.extra3d.doc3d.Remote3DModel;
import com.alvozo.serverapi.APIException;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.util.OutputFileInputStream;
import com.alvozo.util.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Doc3DCacheProducerImpl extends Doc2DCacheProducerImpl implements Doc3DProducer, Doc2DProducer, CacheStreamFinisher
{
	/**
	 * Filled only by the native load path (fromCache false); it supplies docId, the source stream,
	 * the data count and the 4-up flag.
	 */
	Loaded3DDocInfo loadedDocInfo = null;
	/**
	 * Used only when fromCache is true, and refreshed by loadModelData whenever its stream has
	 * been taken.
	 */
	Model3DData modelData = null;
	boolean fromCache = false;
	/**
	 * Result of the last compression check, either read from the layer record or found by sniffing
	 * the stream.
	 */
	boolean isCompressed = false;
	/**
	 * Layer record shared by getModel, getModelSize and isModelSizeCompressed, so a size or flag
	 * set by one is seen by the others; it is read or created lazily.
	 */
	CacheLayer3D layer3D = null;
	String baseName;
	
	public Doc3DCacheProducerImpl(Properties docProperties,String[] fileLists,Properties[] subDocProps,
		XrefResolver resolver,boolean variant,int[] docTypes,Map documentFiles,DocumentHandler docHandler)
		throws Exception
	{
		super(docProperties,fileLists,subDocProps,resolver,false,docTypes,documentFiles,docHandler);
		baseName = fileLists[0];
		// Keeps the text after the last backslash, e.g. "C:\docs\part.xgl" becomes "part.xgl";
		// with no backslash, lastIndexOf gives -1 and the whole name is kept.
		baseName = baseName.substring(baseName.lastIndexOf("\\")+1);
		// fromCache is taken from variant here, while super always receives false.
		fromCache = variant;
		docCacheId = docHandler.getDocCacheID(0L,null,false);
		if(docCacheId==null)
			createDocCache();
		else {
			// A stored ID is reused only if it has the document prefix and reads back as a
			// CacheDoc; in any other case a new document cache is created.
			if(!CacheUtilities.verifyPrefix(docCacheId,CacheUtilities.DOC_PREFIX)) {
				createDocCache();
			} else {
				docCacheName = CacheUtilities.stripPrefix(docCacheId);
				Cacheable	tmpCache = CacheUtilities.readCacheObject(docCacheId,CacheUtilities.DOC_TYPE,docHandler);
				if(tmpCache instanceof CacheDoc) {
					cacheDoc = (CacheDoc)tmpCache;
				} else
					createDocCache();
			}
		}
	}
	
	protected void loadDocument()
	{
		if(fromCache)
			super.loadDocument();
		else {
			loadedDocInfo = NativeBridge.load3DDocument(docProperties,docFiles,subDocProperties,xrefResolver);
			// Callers treat docId<=0 as "not loaded yet" and call this method before touching
			// native data.
			docId = loadedDocInfo.getDocID();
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
	
	protected void loadModelData()
	{
		// Also after a model handed out earlier took the stream.
		if(modelData==null || modelData.getInputStream()==null) {
			modelData = NativeBridge.load3DData(docId);
		}
	}
	
	public Remote3DModel getModel() throws Exception, RemoteException
	{
		String tmpId = get3DLayerId();
		if(layer3D==null)
			layer3D = readLayer3D(tmpId);
		// Cached ZGL bytes are served directly as a compressed stream, without loading the
		// document at all.
		if(layer3D!=null) {
			byte[] tmpData = layer3D.getZGLData();
			if(tmpData!=null) {
				return new Remote3DModel(new Remote3DStreamImpl(new ByteArrayInputStream(tmpData),true));
			}
		} else {
			// No record exists yet, so a new one is made with the same ID, so that later writes
			// land under the same cache key.
			layer3D = new CacheLayer3D(tmpId);
		}
		if(docId<=0)
			loadDocument();
		// A model handed out earlier took the document's stream, so the model data is read again.
		else if(!fromCache && loadedDocInfo.getInputStream()==null)
			loadedDocInfo.putInputStream(NativeBridge.load3DData(docId).getInputStream());
		if(fromCache)
			loadModelData();
		// Sniffing uses mark/reset, so the stream can still be read in full afterwards.
		if(layer3D.isCompressedSet()) {
			isCompressed = layer3D.getIsCompressed();
		} else {
			if(fromCache)
				isCompressed = isStreamCompressed(modelData.getInputStream());
			else
				isCompressed = isStreamCompressed(loadedDocInfo.getInputStream());
			layer3D.setIsCompressed(isCompressed);
			// Stored before the stream is handed out; unlike the other methods, a CacheException
			// thrown here propagates out of getModel.
			CacheUtilities.writeCacheObject(layer3D,CacheUtilities.LAYER3D_PREFIX+tmpId,CacheUtilities.LAYER3D_TYPE,documentHandler);
		}
		Remote3DModel tmpModel = null;
		if(fromCache) {
			InputStream tmpStream = null;
			// At log level 8 the stream is wrapped in an OutputFileInputStream named from
			// baseName, e.g. "part.xgl-source.xgl".
			if(Status.willLog(8)) {
				tmpStream = new OutputFileInputStream(modelData.getInputStream(),baseName+"-source.xgl");
			} else
				tmpStream = modelData.getInputStream();
			tmpModel = new Remote3DModel(new Remote3DCacheStreamImpl(tmpStream,isCompressed,layer3D,this));
			// The model now owns the stream; clearing it makes the next call reload the data
			// instead of reusing a consumed stream.
			modelData.putInputStream(null);
		} else {
				InputStream tmpStream = null;
			if(Status.willLog(8)) {
				tmpStream = new OutputFileInputStream(loadedDocInfo.getInputStream(),baseName+"-source.xgl");
			} else
				tmpStream = loadedDocInfo.getInputStream();
			tmpModel = new Remote3DModel(new Remote3DCacheStreamImpl(tmpStream,isCompressed,layer3D,this));
			loadedDocInfo.putInputStream(null);
		}
		return tmpModel;
	}
	
	public long getModelSize() throws RemoteException
	{
		long tmpSize = -1;
		String tmpId = get3DLayerId();
		if(layer3D==null)
			layer3D = readLayer3D(tmpId);
		if(layer3D!=null) {
			tmpSize = layer3D.getDataSize();
			// A cached size of zero or below counts as unknown, so the document is loaded and the
			// size is recomputed.
			if(tmpSize>0) {
				return tmpSize;
			}
		} else {
			layer3D = new CacheLayer3D(tmpId);
		}
		if(docId<=0)
			loadDocument();
		if(fromCache) {
			loadModelData();
			tmpSize = modelData.getDataCount();
		}
		else {
			tmpSize = loadedDocInfo.getDataCount();
		}
		// The size is returned even if storing it fails, because the failure is only logged.
		layer3D.setDataSize(tmpSize);
		try {
			CacheUtilities.writeCacheObject(layer3D,CacheUtilities.LAYER3D_PREFIX+tmpId,CacheUtilities.LAYER3D_TYPE,documentHandler);
		} catch(CacheException cacheExcept) {
			Status.log(2,"Problem writing object to cache: "+cacheExcept);
		}
		return tmpSize;
	}
	
	public boolean isModelSizeCompressed() throws RemoteException
	{
		String tmpId = get3DLayerId();
		if(layer3D==null)
			layer3D = readLayer3D(tmpId);
		if(layer3D!=null) {
			// Only a flag that was set explicitly in the record is trusted; otherwise the stream
			// is sniffed again.
			if(layer3D.isCompressedSet())
				return layer3D.getIsCompressed();
		} else {
			layer3D = new CacheLayer3D(tmpId);
		}
		if(docId<=0)
			loadDocument();
		if(fromCache)
			loadModelData();
		try {
			if(fromCache)
				isCompressed = isStreamCompressed(modelData.getInputStream());
			else
				isCompressed = isStreamCompressed(loadedDocInfo.getInputStream());
		} catch(IOException ioExcept) {
			// Wrapped because this method may only throw RemoteException.
			throw new RemoteException("Problem determining compression: ",ioExcept);
		}
		layer3D.setIsCompressed(isCompressed);
		try {
			CacheUtilities.writeCacheObject(layer3D,CacheUtilities.LAYER3D_PREFIX+tmpId,CacheUtilities.LAYER3D_TYPE,documentHandler);
		} catch(CacheException cacheExcept) {
			Status.log(2,"Problem writing object to cache: "+cacheExcept);
		}
		return isCompressed;
	}
	
	/**
	 * A null ID, a failed read or an object of another type all give null, and callers then create
	 * a new record.
	 */
	protected CacheLayer3D readLayer3D(String layerId)
	{
		Cacheable tmpCacheObj = null;
		if(layerId==null)
			return null;
		try {
			tmpCacheObj = CacheUtilities.readCacheObject(CacheUtilities.LAYER3D_PREFIX+layerId,CacheUtilities.LAYER3D_TYPE,documentHandler);
		} catch(CacheException cacheExcept) {
			Status.log(2,"Problem reading Layer3D object from cache: "+cacheExcept);
			return null;
		}
		if(tmpCacheObj instanceof CacheLayer3D) {
			return (CacheLayer3D)tmpCacheObj;
		} else
			return null;
	}
	
	// Checks for a zlib header at the start of the stream, leaving the stream position unchanged
	protected boolean isStreamCompressed(InputStream tmpStream) throws IOException
	{
		boolean tmpCompressed = false;
		// The two bytes read stay within the mark limit of 5. If the stream ends after 0x78, then
		// 0x7800|-1 is -1 and -1%31 is -1, so the result is false.
		tmpStream.mark(5);
		if(tmpStream.read()==0x78)
			if((0x78<<8 | tmpStream.read())%31==0)
				tmpCompressed = true;
		tmpStream.reset();
		return tmpCompressed;
	}
	
	public boolean use4Up() throws RemoteException
	{
		// A stored flag wins. With fromCache set, false is stored without loading the document.
		if(cacheDoc.use4UpSet())
			return cacheDoc.getUse4Up();
		else {
			boolean tmpUse4Up = false;
			if(!fromCache) {
				if(docId<=0)
					loadDocument();
				tmpUse4Up = loadedDocInfo.get4Up();
			}
			cacheDoc.setUse4Up(tmpUse4Up);
			try {
				CacheUtilities.writeCacheObject(cacheDoc,docCacheId,CacheUtilities.DOC_TYPE,documentHandler);
			} catch(CacheException cacheExcept) {
				Status.log(2,"Problem writing object to cache: "+cacheExcept);
			}
			return tmpUse4Up;
		}
	}
	
	public float getLoadFraction() throws Exception
	{
		return 0f;
	}
	
	public static int getDefaultValue()
	{
		return 0;
	}
	
	public List getLayerIds(boolean flush) throws APIException,RemoteException,Exception
	{
		boolean layersInvalid = false;
		Vector layerIds = null;
		layerIds = cacheDoc.getDoc3DLayerIds();
		if(layerIds!=null) {
			Iterator layerItr = layerIds.iterator();
			// The cached list is valid only if every layer record exists and every type-2 layer
			// also has its raster record.
			while(layerItr.hasNext() && layersInvalid==false) {
				String cacheId = (String)layerItr.next();
				if(!documentHandler.checkCacheObject(CacheUtilities.LAYER_PREFIX+cacheId)) {
					layersInvalid = true;
					break;
				} else {
					if(cacheDoc.getLayerType(cacheId)!=2)
						continue;
					String rasterId = cacheDoc.getLayerRaster(cacheId);
					if(!documentHandler.checkCacheObject(CacheUtilities.RASTER_PREFIX+rasterId)) {
						layersInvalid = true;
						break;
					}
				}
			}
			if(layersInvalid) {
			/*
			 * If we are here, the layer list is bad.  Clean it up and try again.
			 */
				layerItr = layerIds.iterator();
				while(layerItr.hasNext()) {
					String cacheId = (String)layerItr.next();
					documentHandler.deleteCacheObject(CacheUtilities.LAYER_PREFIX+cacheId);
					if(cacheDoc.getLayerType(cacheId)==2) {
						String rasterId = cacheDoc.getLayerRaster(cacheId);
						documentHandler.deleteCacheObject(CacheUtilities.RASTER_PREFIX+rasterId);
						List rasterTiles = cacheDoc.getRasterTileIds(rasterId);
						Iterator rasterItr = rasterTiles.iterator();
						while(rasterItr.hasNext()) {
							RasterTileId tileId = (RasterTileId)rasterItr.next();
							documentHandler.deleteCacheObject(CacheUtilities.generateTilePrefix(tileId)+rasterId);
						}
						cacheDoc.removeRasterTileIds(rasterId);
						cacheDoc.removeLayerRaster(cacheId);
					}
					cacheDoc.removeLayerType(cacheId);
				}
				cacheDoc.setDoc3DLayerIds(null);
				layerIds = null;
			} else
				return layerIds;
		}
		// Without flush, this returns the still-valid cached list, or null if there is none or it
		// was discarded.
		if(!flush)
			return layerIds;
		if(docId<=0)
			loadDocument();
		if(layerIds==null)
			layerIds = new Vector();
		long[] tmpIds = NativeBridge.getLayers(docId,1);
		String[] layerList = new String[tmpIds.length];
		String cacheName = null;
		for(int i=0;i<tmpIds.length;i++) {
			// One new cache ID per native layer, stored without its prefix; the native layer ID is
			// kept in cacheIdToRasterId under that name.
			cacheName = documentHandler.getNewCacheID(tmpIds[i],CacheUtilities.LAYER_PREFIX);
			layerList[i] = CacheUtilities.stripPrefix(cacheName);
			cacheIdToRasterId.put(layerList[i],new Long(tmpIds[i]));
			layerIds.add(layerList[i]);
		}
		cacheDoc.setDoc3DLayerIds(layerIds);
		// A write failure here propagates to the caller instead of being logged.
		CacheUtilities.writeCacheObject(cacheDoc,docCacheId,CacheUtilities.DOC_TYPE,documentHandler);
		return layerIds;
	}
	
	public String get3DLayerId() throws RemoteException
	{
		String tmpLayer3DId = cacheDoc.getLayer3DId();
		// The ID is created once and stored in the CacheDoc, so every method and later object uses
		// the same layer key. If the write fails, the ID is kept only in memory for this object.
		if(tmpLayer3DId==null) {
		/*
		 * No Layer3D ID has been stored yet.
		 * We must create a new Layer3D ID and store it.
		 */
			String tmpCacheId = null;
			try {
				tmpCacheId = documentHandler.getNewCacheID(0,CacheUtilities.LAYER3D_PREFIX);
			} catch(Exception exception) {
				throw new RemoteException("Problem obtaining a cache ID: ",exception);
			}
			tmpLayer3DId = CacheUtilities.stripPrefix(tmpCacheId);
			cacheDoc.setLayer3DId(tmpLayer3DId);
			try {
				CacheUtilities.writeCacheObject(cacheDoc,docCacheId,CacheUtilities.DOC_TYPE,documentHandler);
			} catch(CacheException cacheExcept) {
				Status.log(2,"Problem writing object to cache: "+cacheExcept);
			}
		}
		return tmpLayer3DId;
	}
	
	public void streamClosed(Object streamSource)
	{
		// Only the current layer record is written; callbacks for any other source are ignored.
		if(!(streamSource instanceof CacheLayer3D))
			return;
		if(streamSource!=layer3D)
			return;
		String layerId = layer3D.getLayerId();
		try {
			CacheUtilities.writeCacheObject(layer3D,CacheUtilities.LAYER3D_PREFIX+layerId,CacheUtilities.LAYER3D_TYPE,documentHandler);
		} catch(CacheException cacheExcept) {
			Status.log(2,"Problem writing object to cache: "+cacheExcept);
		}
	}
}
