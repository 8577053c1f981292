package com.alvozo.extra3d.doc3d;

import java.util.Map;

/**
 * A 3D document of a variant type, whose model data the producer loads on demand.
 */
public class Doc3DVariant extends Doc3D
{
	public Doc3DVariant(Doc3DProducer producer,Map properties,boolean variant)
	{
		super(producer,properties,variant);
	}
}
