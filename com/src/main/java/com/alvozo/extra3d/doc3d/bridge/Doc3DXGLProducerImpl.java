package com.alvozo.extra3d.doc3d.bridge;

import com.alvozo.doc.DocumentRenderStart;
import com.alvozo.extra3d.doc3d.Doc3DProducer;
import com.alvozo.extra3d.doc3d.Remote3DModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Producer of a document that is already a model: an XGL file (type 567) or a ZGL file (type
 * 568, zlib-compressed XGL). The file is streamed as it is, with no renderer call.
 */
public class Doc3DXGLProducerImpl extends UnicastRemoteObject implements Doc3DProducer
{
	File modelFile;
	boolean compressed;
	DocumentRenderStart startDocRender;

	public Doc3DXGLProducerImpl(String[] fileList,int docType,Map documentFiles) throws RemoteException
	{
		modelFile = new File(fileList[0]);
		compressed = (docType==568);
	}

	public Map getProperties()
	{
		Map properties = new HashMap();
		properties.put("FileName",modelFile.getName());
		return properties;
	}

	public void setStartDocRender(DocumentRenderStart startDocRender)
	{
		this.startDocRender = startDocRender;
	}

	public int[] getFirstPages()
	{
		int[] tmpFirsts = new int[1];
		tmpFirsts[0] = 1;
		return tmpFirsts;
	}

	public Remote3DModel getModel() throws Exception, RemoteException
	{
		return new Remote3DModel(new Remote3DStreamImpl(new BufferedInputStream(new FileInputStream(modelFile)),compressed));
	}

	public long getModelSize()
	{
		return modelFile.length();
	}

	public boolean isModelSizeCompressed()
	{
		return compressed;
	}

	public boolean use4Up()
	{
		return false;
	}

	public float getLoadFraction()
	{
		return 0f;
	}

	/**
	 * A model file has no 2D layers.
	 */
	public List getLayerIds(boolean flush)
	{
		return new ArrayList();
	}

	/**
	 * No cache ID is made for a model file, which has no document handler.
	 */
	public String get3DLayerId()
	{
		return null;
	}
}
