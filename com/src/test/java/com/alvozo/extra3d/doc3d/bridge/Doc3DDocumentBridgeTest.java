/*
 * Opens 3D files through Doc3DDocumentBridge.createDocument, with the handler's cache in a
 * temporary folder. It checks which producer class each render mode, fetch flag and
 * Publish3DModels setting selects. It also checks what the model stream holds (plain XGL or
 * deflated ZGL) and what the cache holds afterwards. Each test writes its input with write and
 * then calls open, which passes the handler's first original file. The helper read drains a
 * Remote3DModel, and inflate undoes deflate compression. A second producer whose docId is 0 shows
 * that no native load took place.
 */
package com.alvozo.extra3d.doc3d.bridge;

import static org.junit.Assert.*;

import com.alvozo.cache.CacheUtilities;
import com.alvozo.coreserver.DocumentTypeHolder;
import com.alvozo.doc2d.bridge.BridgeTestBase;
import com.alvozo.document.Document2;
import com.alvozo.extra3d.doc3d.Doc3D;
import com.alvozo.extra3d.doc3d.Doc3DProducer;
import com.alvozo.extra3d.doc3d.Remote3DModel;
import com.alvozo.serverapi.DocumentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.rmi.MarshalledObject;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

/**
 * 3D documents opened through Doc3DDocumentBridge, with the document handler's cache in a fresh
 * folder.
 */
public class Doc3DDocumentBridgeTest extends BridgeTestBase {

	/**
	 * A two-facet ASCII STL solid, where each facet becomes one <F> element in the XGL that the
	 * first test counts.
	 */
	static final String STL = "solid cube\n"
		+ "facet normal 0 0 1\n outer loop\n  vertex 0 0 1\n  vertex 1 0 1\n  vertex 1 1 1\n endloop\nendfacet\n"
		+ "facet normal 0 0 -1\n outer loop\n  vertex 0 0 0\n  vertex 1 1 0\n  vertex 1 0 0\n endloop\nendfacet\n"
		+ "endsolid cube\n";

	public Doc3DDocumentBridgeTest() {
		super(true);
	}

	void write(String name, byte[] data) throws Exception {
		// Files go under the docs folder of the temporary root, and each test then passes the same
		// name to handler.
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "docs/" + name));
		out.write(data);
		out.close();
	}

	/**
	 * Returns null when the bridge does not take the file. In these tests a false fetch gives
	 * Doc3DProducerImpl and a true fetch gives a caching producer. A non-null publish sets
	 * Publish3DModels.
	 */
	Document2 open(DocumentHandler handler, String renderMode, boolean viewOnly, boolean fetch, String publish) throws Exception {
		String[] files = { handler.getOriginalFiles()[0].getLocalFile().getPath() };
		Properties producerProps = new Properties();
		if (publish != null)
			producerProps.setProperty("Publish3DModels", publish);
		return new Doc3DDocumentBridge().createDocument(producerProps, new Properties(), files, new Properties[1],
			renderMode, viewOnly, fetch, new DocumentTypeHolder(), new HashMap(), handler, null);
	}

	static byte[] read(Remote3DModel model) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the whole remote stream, so the result is the bytes exactly as served, whether
		// compressed or not.
		model.getInputStream().writeToOutputStream(out);
		return out.toByteArray();
	}

	static String inflate(byte[] zgl) throws Exception {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(zgl));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buffer)) >= 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	/** An STL file without caching, its model read by a client through RMI. */
	@Test
	public void stlOpensAsPlain3DDocument() throws Exception {
		write("cube.stl", STL.getBytes("US-ASCII"));
		Document2 doc = open(handler("cube.stl"), "Basic", false, false, null);
		assertTrue(((Doc3D) doc).getProducer() instanceof Doc3DProducerImpl);
		assertEquals("Technical", doc.getProperties().get("DocumentType"));
		// Marshalling the document and reading it back gives what an RMI client holds, so the
		// producer is now a remote reference rather than the implementation.
		Doc3DProducer producer = ((Doc3D) new MarshalledObject(doc).get()).getProducer();
		assertFalse(producer instanceof Doc3DProducerImpl);

		long size = producer.getModelSize();
		Remote3DModel model = producer.getModel();
		assertFalse(model.isCompressed());
		assertFalse(producer.isModelSizeCompressed());
		String xgl = new String(read(model), "UTF-8");
		// When isModelSizeCompressed is false, getModelSize is the byte count of the plain XGL.
		assertEquals(size, xgl.getBytes("UTF-8").length);
		assertTrue(xgl, xgl.startsWith("<WORLD>") && xgl.indexOf("<MESH ID=\"0\">") > 0 && xgl.indexOf("<MESHREF>0</MESHREF>") > 0);
		// split gives one more piece than there are <F> tags, so two facets give three pieces.
		assertEquals(2, xgl.split("<F>").length - 1);
		assertTrue(producer.getLayerIds(true).isEmpty());
		assertTrue(producer.get3DLayerId().startsWith("L3D."));
	}

	/** The first model read fills the cache; a second producer serves from it without a native load. */
	@Test
	public void cachedModelIsServedWithoutNativeLoad() throws Exception {
		write("cube.stl", STL.getBytes("US-ASCII"));
		DocumentHandler handler = handler("cube.stl");
		// Basic with fetch on gives the cache producer. Its first model read loads natively (docId
		// above 0) and stores the model under LAYER3D_PREFIX plus the layer id.
		Doc3DCacheProducerImpl first = (Doc3DCacheProducerImpl) ((Doc3D) open(handler, "Basic", false, true, null)).getProducer();
		long size = first.getModelSize();
		assertFalse(first.use4Up());
		Remote3DModel model = first.getModel();
		assertFalse(model.isCompressed());
		byte[] xgl = read(model);
		assertTrue(first.docId > 0);
		String layerId = first.get3DLayerId();
		assertTrue(handler.checkCacheObject(CacheUtilities.LAYER3D_PREFIX + layerId));

		Doc3DCacheProducerImpl second = (Doc3DCacheProducerImpl) ((Doc3D) open(handler("cube.stl"), "Basic", false, true, null)).getProducer();
		assertEquals(layerId, second.get3DLayerId());
		model = second.getModel();
		// The second producer serves the cached copy deflated, while the model size stays the
		// uncompressed count.
		assertTrue(model.isCompressed());
		assertEquals(new String(xgl, "UTF-8"), inflate(read(model)));
		assertEquals(size, second.getModelSize());
		assertFalse(second.isModelSizeCompressed());
		assertFalse(second.use4Up());
		assertEquals(0, second.docId);
	}

	/** "3D+" with Publish3DModels converts through WorldConverter; "JT" later takes the published copy. */
	@Test
	public void publishedModelIsCachedAndPreferred() throws Exception {
		write("cube.stl", STL.getBytes("US-ASCII"));
		DocumentHandler handler = handler("cube.stl");
		// The published model is deflated and stored under both the published and the plain layer
		// prefixes.
		Doc3DProducer first = ((Doc3D) open(handler, "3D+", false, true, "true")).getProducer();
		assertTrue(first instanceof Doc3DPublishProducerImpl);
		Remote3DModel model = first.getModel();
		assertTrue(model.isCompressed());
		byte[] published = read(model);
		String world = inflate(published);
		// The cube counts twice: once as its level-one box and once as the full-detail cube.
		assertTrue(world, world.indexOf("<STR NAME=\"TOTAL OBJECT COUNT\">2</STR>") > 0);
		assertTrue(world, world.indexOf("<STR NAME=\"LOD LEVEL COMPLETE\">1</STR>") > 0);
		// The level-one box mesh, then the full-detail mesh it stands for.
		assertTrue(world, world.indexOf("<MESH ID=\"100\">") < world.indexOf("<MESH ID=\"0\">"));
		String layerId = first.get3DLayerId();
		assertTrue(handler.checkCacheObject(CacheUtilities.PUBLISHED_LAYER3D_PREFIX + layerId));
		assertTrue(handler.checkCacheObject(CacheUtilities.LAYER3D_PREFIX + layerId));

		// A later open in JT mode gets the published bytes unchanged, with no native load (docId
		// 0).
		Doc3DPublishProducerImpl second = (Doc3DPublishProducerImpl) ((Doc3D) open(handler("cube.stl"), "JT", false, true, "true")).getProducer();
		model = second.getModel();
		assertTrue(model.isCompressed());
		assertArrayEquals(published, read(model));
		assertEquals(0, second.docId);
	}

	/** A model cached unpublished is published from the cache, with no native load. */
	@Test
	public void unpublishedCacheIsPublishedWithoutNativeLoad() throws Exception {
		write("cube.stl", STL.getBytes("US-ASCII"));
		DocumentHandler handler = handler("cube.stl");
		// With Publish3DModels false, 3D+ caches the plain XGL but no published copy.
		Doc3DProducer plain = ((Doc3D) open(handler, "3D+", false, true, "false")).getProducer();
		String xgl = new String(read(plain.getModel()), "UTF-8");
		String layerId = plain.get3DLayerId();
		assertFalse(handler.checkCacheObject(CacheUtilities.PUBLISHED_LAYER3D_PREFIX + layerId));

		// The publisher builds its world from the cached XGL, and afterwards a published copy
		// exists in the cache.
		Doc3DPublishProducerImpl publisher = (Doc3DPublishProducerImpl) ((Doc3D) open(handler("cube.stl"), "JT", false, true, "true")).getProducer();
		String world = inflate(read(publisher.getModel()));
		assertTrue(world, !world.equals(xgl) && world.indexOf("LOD LEVEL COMPLETE") > 0);
		assertEquals(0, publisher.docId);
		assertTrue(handler.checkCacheObject(CacheUtilities.PUBLISHED_LAYER3D_PREFIX + layerId));
	}

	/** A model asked for again before the first one is read comes whole, from each producer. */
	@Test
	public void modelAskedForAgainComesWhole() throws Exception {
		write("cube.stl", STL.getBytes("US-ASCII"));
		String[] modes = { "Basic", "Basic", "3D+" };
		for (int i = 0; i < modes.length; i++) {
			// The first pass opens Basic without fetch, and the later passes open Basic and 3D+
			// with fetch. Each producer is asked for its model twice before either stream is read.
			Doc3DProducer producer = ((Doc3D) open(handler("cube.stl"), modes[i], false, i > 0, "false")).getProducer();
			Remote3DModel first = producer.getModel();
			Remote3DModel second = producer.getModel();
			assertEquals(modes[i], new String(read(first), "UTF-8"), new String(read(second), "UTF-8"));
		}
	}

	/** XGL and ZGL files are streamed as they are, with no renderer load. */
	@Test
	public void xglAndZglFilesOpenDirectly() throws Exception {
		byte[] xgl = "<WORLD><MESH ID=\"1\"><P ID=\"0\">0,0,0</P></MESH></WORLD>".getBytes("UTF-8");
		ByteArrayOutputStream zgl = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(zgl);
		deflater.write(xgl);
		deflater.close();
		write("model.xgl", xgl);
		write("model.zgl", zgl.toByteArray());
		String[] names = { "model.xgl", "model.zgl" };
		byte[][] contents = { xgl, zgl.toByteArray() };
		for (int i = 0; i < 2; i++) {
			// With fetch on, both extensions select Doc3DXGLProducerImpl, which serves the file
			// bytes unchanged. Only the .zgl file counts as compressed, in both its size and its
			// stream.
			Doc3D doc = (Doc3D) open(handler(names[i]), "Basic", false, true, null);
			Doc3DProducer producer = doc.getProducer();
			assertTrue(producer instanceof Doc3DXGLProducerImpl);
			assertEquals(names[i], doc.getProperties().get("FileName"));
			assertEquals(i == 1, producer.isModelSizeCompressed());
			assertEquals(contents[i].length, producer.getModelSize());
			Remote3DModel model = producer.getModel();
			assertEquals(i == 1, model.isCompressed());
			assertArrayEquals(contents[i], read(model));
		}
	}

	/** A 2D file is not taken in Basic mode, and nothing is taken view-only. */
	@Test
	public void typesTheBridgeDoesNotTake() throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "png", new File(tmp.getRoot(), "docs/page.png"));
		// An 8x8 PNG in Basic mode gives null, so the bridge does not take it. An STL opened
		// view-only also gives null.
		assertNull(open(handler("page.png"), "Basic", false, false, null));
		write("cube.stl", STL.getBytes("US-ASCII"));
		assertNull(open(handler("cube.stl"), "Basic", true, false, null));
	}
}
