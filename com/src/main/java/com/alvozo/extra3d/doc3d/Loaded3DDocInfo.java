package com.alvozo.extra3d.doc3d;

import java.io.InputStream;

/**
 * Loaded3DDocInfo is what the renderer hands back when it loads a 3D document: the document
 * handle, the model data as a stream that supports mark/reset, the number of bytes in it and
 * whether the model is best shown in four views.
 */
public class Loaded3DDocInfo extends Model3DData
{
	long docId;
	boolean fourUp;

	public Loaded3DDocInfo(long docId,InputStream inputStream,long dataCount,boolean fourUp)
	{
		super(inputStream,dataCount);
		this.docId = docId;
		this.fourUp = fourUp;
	}

	public long getDocID()
	{
		return docId;
	}

	public boolean get4Up()
	{
		return fourUp;
	}
}
