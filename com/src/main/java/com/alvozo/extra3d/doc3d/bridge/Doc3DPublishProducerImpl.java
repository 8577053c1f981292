package com.alvozo.extra3d.doc3d.bridge;

import com.alvozo.cache.CacheException;
import com.alvozo.cache.CacheLayer3D;
import com.alvozo.cache.CacheUtilities;
import com.alvozo.cache.CacheZGLSaveInputStream;
import com.alvozo.cache.Cacheable;
import com.alvozo.coreserver.XrefResolver;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.extra3d.doc3d.Doc3DProducer;
import com.alvozo.extra3d.doc3d.Remote3DModel;
import com.alvozo.extra3d.xgl.WorldConverter;
import com.alvozo.extra3d.xgl.XglException;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.util.OutputFileInputStream;
import com.alvozo.util.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

/**
A Doc3DPublishProducerImpl object is a Doc3DCacheProducerImpl that can convert the 3D model data into its published
* form before passing it on and caching it.
 */

public class Doc3DPublishProducerImpl extends Doc3DCacheProducerImpl implements Doc3DProducer, Doc2DProducer
{
	/**
	 * Size of the last converted stream. It is set only when the converter returns a
	 * ByteArrayInputStream and stays 0 until then.
	 */
	long publishedSize = 0;
	boolean publishRequested = false;
	
	public Doc3DPublishProducerImpl(Properties docProperties,String[] fileLists,Properties[] subDocProps,
		XrefResolver resolver,boolean variant,int[] docTypes, boolean publishRequested, Map documentFiles,DocumentHandler docHandler)
		throws Exception
	{
		super(docProperties,fileLists,subDocProps,resolver,variant,docTypes,documentFiles,docHandler);
		this.publishRequested = publishRequested;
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
	
	/**
	 * Returns the 3D model data.  If publishing was requested and the data is not yet published, the data is
	 * converted to its published form first.
	 */
	public Remote3DModel getModel() throws Exception, RemoteException
	{
		String tmpId = get3DLayerId();
		if(layer3D==null)
			layer3D = readLayer3D(tmpId);
		if(layer3D!=null) {
		// We have previously read the object from cache, do some testing
			byte[] tmpData = null;
			// Cached data that is not yet published is inflated and converted here, without
			// loading the document.
			if(publishRequested && !layer3D.isDataPublished()) {
			/*
			 * If we are here, publishing was requested and the data being read is not yet published.
			 * We perform the publish, set the new size, then pass the data downstream.
			 */
				tmpData = layer3D.getZGLData();
				if(tmpData!=null) {
					// Cached ZGL data is treated as compressed, so it is always inflated before
					// conversion.
					InputStream newStream = unpackStream(new ByteArrayInputStream(tmpData),true);
					System.gc();
					// The new layer is marked published and compressed, with the converted size.
					// Making it layer3D lets streamClosed accept it and store it under the
					// published prefix.
					CacheLayer3D newLayer = new CacheLayer3D(layer3D.getLayerId());
					newLayer.setDataSize(publishedSize);
					newLayer.setIsCompressed(true);
					newLayer.dataIsPublished();
					layer3D = newLayer;
					return new Remote3DModel(new Remote3DCacheStreamImpl(newStream,true,layer3D,this));
				}
			} else {
			/*
			 * If we are here, either publishing is not required or the data is already published.  No unpacking is necessary.
			 */
				tmpData = layer3D.getZGLData();
				if(tmpData!=null) {
					return new Remote3DModel(new Remote3DStreamImpl(new ByteArrayInputStream(tmpData),true));
				}
			}
		} else {
		// Create a new CacheLayer3D object to contain the stream data
			layer3D = new CacheLayer3D(tmpId);
		}
		if(docId<=0)
			loadDocument();
		// A model handed out earlier took the document's stream, so the model data is read again.
		else if(!fromCache && loadedDocInfo.getInputStream()==null)
			loadedDocInfo.putInputStream(NativeBridge.load3DData(docId).getInputStream());
		if(fromCache)
			loadModelData();
		if(layer3D.isCompressedSet()) {
			isCompressed = layer3D.getIsCompressed();
		} else {
			if(fromCache)
				isCompressed = isStreamCompressed(modelData.getInputStream());
			else
				isCompressed = isStreamCompressed(loadedDocInfo.getInputStream());
			layer3D.setIsCompressed(isCompressed);
			CacheUtilities.writeCacheObject(layer3D,CacheUtilities.LAYER3D_PREFIX+tmpId,CacheUtilities.LAYER3D_TYPE,documentHandler);
		}
		Remote3DModel tmpModel = null;
		if(fromCache) {
			InputStream tmpStream = null;
			if(Status.willLog(8)) {
				tmpStream = new OutputFileInputStream(modelData.getInputStream(),baseName+"-source.xgl");
			} else
				tmpStream = modelData.getInputStream();
			tmpModel = new Remote3DModel(new Remote3DCacheStreamImpl(tmpStream,isCompressed,layer3D,this));
			modelData.putInputStream(null);
		} else {
			InputStream tmpStream = null;
			if(Status.willLog(8)) {
				tmpStream = new OutputFileInputStream(loadedDocInfo.getInputStream(),baseName+"-source.xgl");
			} else
				tmpStream = loadedDocInfo.getInputStream();
			if(publishRequested) {
			/*
			 * If we are here, we need to publish the data.  We read it from the native code, unpack it now, then pass it
			 * downstream for subsequent writing to cache.
			 */
				loadedDocInfo.putInputStream(null);
				// isCompressed decides whether the native stream is inflated before conversion.
				InputStream newStream = unpackStream(new CacheZGLSaveInputStream(tmpStream,isCompressed,layer3D,this),isCompressed);
				System.gc();
				CacheLayer3D newLayer = new CacheLayer3D(layer3D.getLayerId());
				newLayer.setDataSize(publishedSize);
				newLayer.setIsCompressed(true);
				newLayer.dataIsPublished();
				layer3D = newLayer;
				tmpModel = new Remote3DModel(new Remote3DCacheStreamImpl(newStream,true,layer3D,this));
			} else {
				tmpModel = new Remote3DModel(new Remote3DCacheStreamImpl(tmpStream,isCompressed,layer3D,this));
				loadedDocInfo.putInputStream(null);
			}
		}
		return tmpModel;
	}
	
	/**
	 * Convert the model data read from the InputStream into its published form.
	 * @param loadStream The stream holding the model data.
	 * @param needsInflating True if the stream data must be inflated first.
	 * @return Returns the stream holding the published data.
	 */
	private InputStream unpackStream(InputStream loadStream, boolean needsInflating) throws XglException
	{
		WorldConverter converter = null;
		if(needsInflating)
			converter = new WorldConverter(new InflaterInputStream(loadStream));
		else
			converter = new WorldConverter(loadStream);
		InputStream tmpStream = converter.convert();
		System.gc();
		InputStream toCacheStream = tmpStream;
		// available() on an unread ByteArrayInputStream is its full length, so it gives the
		// published size. Other stream types leave publishedSize as it was.
		if(tmpStream instanceof ByteArrayInputStream)
			publishedSize = ((ByteArrayInputStream)tmpStream).available();
		// At log level 8 the converted data is copied to "<baseName>-Published.xgl". If that copy
		// cannot be opened, the plain stream is returned.
		if(Status.willLog(8)) {
			try {
				toCacheStream = new OutputFileInputStream(tmpStream,baseName+"-Published.xgl");
			} catch(IOException ioExcept) {
			// Fall back to the stream without the debug copy
			}
		}
		return toCacheStream;
	}
	
	/**
	 * This is essentially a replacement method for readLayer3D.  It will check to see if there is a published version of
	 * the data before defaulting to the unpublished version.
	 * @param layerId The cache ID that identifies the object.
	 * @return Returns the CacheLayer3D object.
	 */
	protected CacheLayer3D readLayer3D(String layerId)
	{
		Cacheable tmpCacheObj = null;
		if(layerId==null)
			return null;
		try {
			// Published data is preferred, so while the published copy stays cached the layer is
			// not converted again.
			if(CacheUtilities.checkCacheObject(CacheUtilities.PUBLISHED_LAYER3D_PREFIX+layerId,documentHandler))
			// Check for a published version
				tmpCacheObj = CacheUtilities.readCacheObject(CacheUtilities.PUBLISHED_LAYER3D_PREFIX+layerId,CacheUtilities.LAYER3D_TYPE,documentHandler);
			else
			// If not, just read whatever has been cached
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

	public void streamClosed(Object streamSource)
	{
		if(!(streamSource instanceof CacheLayer3D))
			return;
		if(streamSource!=layer3D)
			return;
		String layerId = layer3D.getLayerId();
		String idString = null;
		// The write key follows the layer's published flag, so a published layer is stored apart
		// from the unpublished entry.
		if(layer3D.isDataPublished())
			idString = CacheUtilities.PUBLISHED_LAYER3D_PREFIX+layerId;
		else
			idString = CacheUtilities.LAYER3D_PREFIX+layerId;
		try {
			CacheUtilities.writeCacheObject(layer3D,idString,CacheUtilities.LAYER3D_TYPE,documentHandler);
		} catch(CacheException cacheExcept) {
			Status.log(2,"Problem writing object to cache: "+cacheExcept);
		}
	}
}
