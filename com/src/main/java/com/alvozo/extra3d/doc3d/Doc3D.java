package com.alvozo.extra3d.doc3d;

import com.alvozo.doc.BaseDocument;

import java.util.Map;

/**
 * A 3D document as the client holds it: the document properties and the (remote) producer that
 * serves its model.
 */
public class Doc3D extends BaseDocument
{
	Doc3DProducer producer;
	boolean variant;

	public Doc3D(Doc3DProducer producer,Map properties)
	{
		this(producer,properties,false);
	}

	public Doc3D(Doc3DProducer producer,Map properties,boolean variant)
	{
		super(properties);
		this.producer = producer;
		this.variant = variant;
	}

	public Doc3DProducer getProducer()
	{
		return producer;
	}
}
