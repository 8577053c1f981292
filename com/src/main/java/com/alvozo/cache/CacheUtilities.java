package com.alvozo.cache;

import com.alvozo.doc2d.layer.raster.RasterTileId;
import com.alvozo.serverapi.DocumentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Names and stores the objects of the document cache through the DocumentHandler's cache
 * objects. A cache name is a prefix ending in '.' followed by an ID; an object is stored as its
 * type number followed by the serialized object, and is read back only under the same type.
 * Failures of the handler come back as CacheException.
 */
public class CacheUtilities
{
	public static final String DOC_PREFIX = "DOC.";
	public static final String LAYER_PREFIX = "LF.";
	public static final String RASTER_PREFIX = "RS.";
	public static final String REGISTRY_PREFIX = "REG.";
	public static final String LAYER3D_PREFIX = "L3D.";
	public static final String PUBLISHED_LAYER3D_PREFIX = "P3D.";

	public static final int DOC_TYPE = 1;
	public static final int LAYER_TYPE = 2;
	public static final int RASTER_TYPE = 3;
	public static final int TILE_TYPE = 4;
	public static final int REGISTRY_TYPE = 5;
	public static final int LAYER3D_TYPE = 6;

	/**
	 * @return The prefix of the cache name of one tile: "T" level "-" column "-" row ".", to be
	 * followed by the raster's ID.
	 */
	public static String generateTilePrefix(RasterTileId tileId)
	{
		return "T"+tileId.level+"-"+tileId.column+"-"+tileId.row+".";
	}

	public static boolean verifyPrefix(String cacheId,String prefix)
	{
		return cacheId!=null && cacheId.startsWith(prefix);
	}

	/**
	 * @return The cache ID without its prefix (the text after the first '.').
	 */
	public static String stripPrefix(String cacheId)
	{
		return cacheId.substring(cacheId.indexOf('.')+1);
	}

	public static void writeCacheObject(Cacheable object,String name,int type,DocumentHandler handler) throws CacheException
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeInt(type);
			out.writeObject(object);
			out.close();
			handler.saveCacheObject(bytes.toByteArray(),name);
		} catch(CacheException cacheExcept) {
			throw cacheExcept;
		} catch(Exception except) {
			throw new CacheException(except);
		}
	}

	/**
	 * @return The object stored under the name, or null when there is none or it was stored
	 * under another type.
	 */
	public static Cacheable readCacheObject(String name,int type,DocumentHandler handler) throws CacheException
	{
		byte[] data;
		try {
			data = handler.getCacheObject(name);
		} catch(CacheException cacheExcept) {
			throw cacheExcept;
		} catch(Exception except) {
			throw new CacheException(except);
		}
		if(data==null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			if(in.readInt()!=type)
				return null;
			Object object = in.readObject();
			in.close();
			return (Cacheable)object;
		} catch(IOException ioExcept) {
			throw new CacheException(ioExcept);
		} catch(ClassNotFoundException classExcept) {
			throw new CacheException(classExcept);
		}
	}

	public static boolean checkCacheObject(String name,DocumentHandler handler) throws CacheException
	{
		try {
			return handler.checkCacheObject(name);
		} catch(Exception except) {
			throw new CacheException(except);
		}
	}

	/**
	 * @return The document types kept in the handler's document cache, or null when the document
	 * has no cache yet.
	 */
	public static int[] getDocumentType(DocumentHandler handler) throws CacheException
	{
		String docCacheId;
		try {
			docCacheId = handler.getDocCacheID(0L,null,false);
		} catch(Exception except) {
			throw new CacheException(except);
		}
		if(!verifyPrefix(docCacheId,DOC_PREFIX))
			return null;
		Cacheable cacheObj = readCacheObject(docCacheId,DOC_TYPE,handler);
		if(cacheObj instanceof CacheDoc)
			return ((CacheDoc)cacheObj).getDocumentTypes();
		return null;
	}
}
