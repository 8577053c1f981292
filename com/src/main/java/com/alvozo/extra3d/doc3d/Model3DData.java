package com.alvozo.extra3d.doc3d;

import java.io.InputStream;

/**
 * Model3DData is the model of an already loaded document as the renderer hands it back: a
 * stream that supports mark/reset and the number of bytes in it.
 */
public class Model3DData
{
	InputStream inputStream;
	long dataCount;

	public Model3DData(InputStream inputStream,long dataCount)
	{
		this.inputStream = inputStream;
		this.dataCount = dataCount;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void putInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public long getDataCount()
	{
		return dataCount;
	}
}
