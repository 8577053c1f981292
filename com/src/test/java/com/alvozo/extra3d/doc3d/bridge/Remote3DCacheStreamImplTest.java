/*
 * Checks that Remote3DCacheStreamImpl, which serves model bytes to a client while filling a
 * CacheLayer3D, leaves the whole model in the layer as ZGL even when the client stops early. It
 * also checks that the finisher is called with the layer once the stream is closed and unexported.
 * Plain XGL input is deflated into the layer. Input flagged as already compressed is stored and
 * served unchanged.
 */
package com.alvozo.extra3d.doc3d.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alvozo.cache.CacheLayer3D;
import com.alvozo.cache.CacheStreamFinisher;
import com.alvozo.extra3d.doc3d.Remote3DModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.rmi.server.UnicastRemoteObject;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class Remote3DCacheStreamImplTest {

	/**
	 * Reads until -1, so the whole stream is drained.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		for (int n; (n = in.read(buffer)) >= 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Two thousand meshes make the model far larger than the 100 bytes the client reads, so most
	 * of it is never read by the client.
	 */
	static byte[] model() {
		StringBuffer xgl = new StringBuffer("<WORLD>");
		for (int i = 0; i < 2000; i++)
			xgl.append("<MESH ID=\"" + i + "\"><P ID=\"0\">0,0," + i + "</P></MESH>");
		return xgl.append("</WORLD>").toString().getBytes();
	}

	/** A client that stops reading early still leaves the whole model, as ZGL, in the layer. */
	@Test
	public void closedStreamLeavesWholeModelInLayer() throws Exception {
		final byte[] xgl = model();
		final CacheLayer3D layer = new CacheLayer3D("7");
		final Object[] closed = new Object[1];
		CacheStreamFinisher finisher = new CacheStreamFinisher() {
			public void streamClosed(Object streamSource) {
				closed[0] = streamSource;
			}
		};
		Remote3DCacheStreamImpl stream = new Remote3DCacheStreamImpl(new ByteArrayInputStream(xgl), false, layer, finisher);
		InputStream client = new Remote3DModel(stream).getInputStream();
		// The client reads only the first 100 bytes and then closes.
		assertEquals(100, client.read(new byte[100]));
		client.close();
		// The layer and the finisher are checked only after the remote object has been unexported
		// with force.
		UnicastRemoteObject.unexportObject(stream, true);
		assertSame(layer, closed[0]);
		// Inflating the layer's ZGL gives back every byte of the original XGL, not only the 100
		// bytes that were read.
		assertArrayEquals(xgl, readAll(new InflaterInputStream(new ByteArrayInputStream(layer.getZGLData()))));

		// Data that is already ZGL is kept as it came.
		ByteArrayOutputStream zgl = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(zgl);
		deflater.write(xgl);
		deflater.close();
		CacheLayer3D zglLayer = new CacheLayer3D("8");
		// The true flag marks the input as already ZGL, so the model reports itself as compressed.
		stream = new Remote3DCacheStreamImpl(new ByteArrayInputStream(zgl.toByteArray()), true, zglLayer, finisher);
		Remote3DModel zglModel = new Remote3DModel(stream);
		assertEquals(true, zglModel.isCompressed());
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		zglModel.getInputStream().writeToOutputStream(received);
		assertArrayEquals(zgl.toByteArray(), received.toByteArray());
		UnicastRemoteObject.unexportObject(stream, true);
		// The layer holds the received deflated bytes as they are, not deflated a second time.
		assertArrayEquals(zgl.toByteArray(), zglLayer.getZGLData());
	}
}
