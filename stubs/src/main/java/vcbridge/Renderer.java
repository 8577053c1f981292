package vcbridge;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the native document renderer that the vcbridge JNI library wraps (the renderer
 * itself is not rebuilt). The C library libvcbridge forwards each native of
 * com.alvozo.doc.bridge.NativeProducer that the project calls to the static method of the same
 * name here, which does the work in plain Java:
 * <ul>
 * <li>raster images (PNG, JPEG, GIF, BMP, TIFF through ImageIO): one page per file, one raster
 * layer (layer type 1);</li>
 * <li>DS2 files (*.ds2, the project's own vector layer format): one page, one vector layer
 * (layer type 0) whose DS2 data is the file's bytes; symbols are DS2 data too;</li>
 * <li>XMS files (*.xms, the project's markup XML): one page, one vector layer whose DS2 data
 * holds a polyline for each LINE element (x1, y1, x2, y2 in 1/1200 inch); text is not drawn;</li>
 * <li>3D: ASCII STL converted to XGL; XGL and ZGL files handed back as they are;</li>
 * <li>glyph outlines of system fonts from Java2D.</li>
 * </ul>
 * Format ids from getFileFormat: -1 unknown, 1 PNG, 2 JPEG, 3 GIF, 4 BMP, 5 TIFF (rasters),
 * 20 DS2 (vector), 21 XMS (markup), 300 ASCII STL, 567 XGL, 568 ZGL (3D).
 * <p>
 * Pages are numbered from 1. Handles of documents, layers, rasters and symbols are longs from
 * one counter, starting at 1; getDocumentProperties gives null for a handle it does not know.
 * Raster regions: format 0 is RGB (3 bytes a pixel, rows packed),
 * format 1 is one byte a pixel holding an index into getPalette, format 2 is bitonal (1 bit a
 * pixel, most significant bit first, each row padded to a whole byte, a set bit is ink); the
 * second argument is the reduction factor and the region is given in reduced pixels.
 * For a bitonal raster palette entry 0 is the ink colour and entry 1 the paper colour; for an
 * RGB raster the palette is a grey ramp and format 1 gives grey levels.
 * <p>
 * The project's data classes are built by reflection, since this module is compiled first.
 */
public class Renderer {

    static final int FORMAT_UNKNOWN = -1;
    static final int FORMAT_PNG = 1;
    static final int FORMAT_JPEG = 2;
    static final int FORMAT_GIF = 3;
    static final int FORMAT_BMP = 4;
    static final int FORMAT_TIFF = 5;
    static final int FORMAT_DS2 = 20;
    static final int FORMAT_XMS = 21;
    static final int FORMAT_STL = 300;
    static final int FORMAT_XGL = 567;
    static final int FORMAT_ZGL = 568;

    /** Resolution taken when an image does not give one (as the producer does). */
    static final double DEFAULT_DPI = 200.0;

    static long nextHandle = 1;
    static Map docs = new HashMap();
    static Map layers = new HashMap();
    static Map rasters = new HashMap();

    /** An image of a raster layer or a loaded raster: read lazily, kept once decoded. */
    static class Picture {
        File file;
        byte[] data;
        int width, height, rasterType;
        double hRes, vRes;
        BufferedImage image;
        int[] indexMap;
        byte[] red, green, blue;

        BufferedImage image() {
            if (image == null) {
                try {
                    image = (file != null) ? ImageIO.read(file) : ImageIO.read(new ByteArrayInputStream(data));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read image: " + e.getMessage());
                }
                if (image == null)
                    throw new IllegalStateException("Cannot read image");
                makePalette();
            }
            return image;
        }

        void makePalette() {
            if (image.getColorModel() instanceof IndexColorModel) {
                IndexColorModel icm = (IndexColorModel) image.getColorModel();
                int n = icm.getMapSize();
                red = new byte[n];
                green = new byte[n];
                blue = new byte[n];
                icm.getReds(red);
                icm.getGreens(green);
                icm.getBlues(blue);
                indexMap = new int[n];
                for (int i = 0; i < n; i++)
                    indexMap[i] = i;
                if (rasterType == 1 && grey(icm.getRGB(0)) > grey(icm.getRGB(1))) {
                    // ink (the darker colour) goes first
                    indexMap[0] = 1;
                    indexMap[1] = 0;
                    byte t = red[0]; red[0] = red[1]; red[1] = t;
                    t = green[0]; green[0] = green[1]; green[1] = t;
                    t = blue[0]; blue[0] = blue[1]; blue[1] = t;
                }
            } else {
                red = new byte[256];
                for (int i = 0; i < 256; i++)
                    red[i] = (byte) i;
                green = red;
                blue = red;
            }
        }
    }

    static class Page {
        String fileName;
        String pageName;
        long[] layers;
        double[] bounds;
        double[] resolution;
    }

    static class Layer {
        int type;
        String name;
        byte[] ds2;
        Picture picture;
    }

    static class Doc {
        List pages = new ArrayList();
        byte[] model;
    }

    // ---------------------------------------------------------------- startup / formats

    public static boolean startup(Properties options) {
        return true;
    }

    public static void shutdown() {
        docs.clear();
        layers.clear();
        rasters.clear();
    }

    public static int getFileFormat(String filePath) {
        File file = new File(filePath);
        if (!file.isFile())
            return FORMAT_UNKNOWN;
        try {
            return fileFormat(file);
        } catch (IOException e) {
            return FORMAT_UNKNOWN;
        }
    }

    static int fileFormat(File file) throws IOException {
        if (file.getName().toLowerCase().endsWith(".ds2"))
            return FORMAT_DS2;
        if (file.getName().toLowerCase().endsWith(".xms"))
            return FORMAT_XMS;
        byte[] head = new byte[512];
        int n;
        FileInputStream in = new FileInputStream(file);
        try {
            n = in.read(head);
        } finally {
            in.close();
        }
        if (n <= 0)
            return FORMAT_UNKNOWN;
        String text = new String(head, 0, n, "ISO-8859-1");
        if (text.trim().startsWith("solid") && text.indexOf("facet") >= 0)
            return FORMAT_STL;
        if (isXgl(text))
            return FORMAT_XGL;
        if (n > 1 && (head[0] & 0xff) == 0x78 && (((head[0] & 0xff) << 8) | (head[1] & 0xff)) % 31 == 0) {
            byte[] inflated = new byte[512];
            InflaterInputStream zin = new InflaterInputStream(new FileInputStream(file));
            try {
                int m = zin.read(inflated);
                if (m > 0 && isXgl(new String(inflated, 0, m, "ISO-8859-1")))
                    return FORMAT_ZGL;
            } catch (IOException e) {
                return FORMAT_UNKNOWN;
            } finally {
                zin.close();
            }
        }
        String format = imageFormat(file);
        if ("png".equals(format))
            return FORMAT_PNG;
        if ("jpeg".equals(format) || "jpg".equals(format))
            return FORMAT_JPEG;
        if ("gif".equals(format))
            return FORMAT_GIF;
        if ("bmp".equals(format))
            return FORMAT_BMP;
        if ("tif".equals(format) || "tiff".equals(format))
            return FORMAT_TIFF;
        return FORMAT_UNKNOWN;
    }

    static boolean isXgl(String text) {
        String t = text.trim();
        if (t.startsWith("<?xml")) {
            int end = t.indexOf("?>");
            if (end < 0)
                return false;
            t = t.substring(end + 2).trim();
        }
        return t.startsWith("<WORLD");
    }

    static String imageFormat(File file) throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(file);
        if (iis == null)
            return null;
        try {
            Iterator readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext())
                return null;
            return ((ImageReader) readers.next()).getFormatName().toLowerCase();
        } finally {
            iis.close();
        }
    }

    // ---------------------------------------------------------------- documents

    public static Object loadDocument(Properties decryptProps, String[] fileNames, Properties[] options, Object xrefResolver) {
        try {
            return load(fileNames);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static Object load(String[] fileNames) throws IOException {
        Doc doc = new Doc();
        int[] firstPages = new int[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            firstPages[i] = doc.pages.size() + 1;
            File file = new File(fileNames[i]);
            if (!file.isFile())
                throw new IllegalArgumentException("No such file: " + fileNames[i]);
            int format = fileFormat(file);
            Page page = new Page();
            page.fileName = fileNames[i];
            page.pageName = file.getName();
            if (format == FORMAT_DS2 || format == FORMAT_XMS) {
                byte[] ds2 = format == FORMAT_DS2 ? Files.readAllBytes(file.toPath()) : xmsLines(file);
                page.layers = new long[] {addLayer(vectorLayer(ds2, page.pageName))};
                page.bounds = ds2Bounds(((Layer) layers.get(new Long(page.layers[0]))).ds2);
                page.resolution = new double[] {1200.0, 1200.0};
            } else if (format >= FORMAT_PNG && format <= FORMAT_TIFF) {
                Picture picture = readPicture(file, null);
                Layer layer = new Layer();
                layer.type = 1;
                layer.name = page.pageName;
                layer.picture = picture;
                page.layers = new long[] {addLayer(layer)};
                page.resolution = new double[] {res(picture.hRes), res(picture.vRes)};
                page.bounds = new double[] {0, 0, picture.width / page.resolution[0], picture.height / page.resolution[1]};
            } else if (format == FORMAT_STL || format == FORMAT_XGL || format == FORMAT_ZGL) {
                if (doc.model == null)
                    doc.model = model(file, format);
                page.layers = new long[0];
                page.resolution = new double[] {DEFAULT_DPI, DEFAULT_DPI};
                page.bounds = new double[] {0, 0, 0, 0};
            } else
                throw new IllegalArgumentException("Unsupported file format: " + fileNames[i]);
            doc.pages.add(page);
        }
        long hDoc = newHandle();
        docs.put(new Long(hDoc), doc);
        return make("com.alvozo.doc2d.Loaded2DDocInfo", new Class[] {long.class, int.class, int[].class},
                    new Object[] {new Long(hDoc), new Integer(doc.pages.size()), firstPages});
    }

    public static void unloadDocument(long hDoc) {
        Doc doc = (Doc) docs.remove(new Long(hDoc));
        if (doc == null)
            return;
        for (Iterator it = doc.pages.iterator(); it.hasNext();) {
            long[] ids = ((Page) it.next()).layers;
            for (int i = 0; i < ids.length; i++)
                layers.remove(new Long(ids[i]));
        }
    }

    public static Properties getDocumentProperties(long hDoc) {
        Doc doc = (Doc) docs.get(new Long(hDoc));
        if (doc == null)
            return null;
        Properties p = new Properties();
        p.setProperty("PageCount", String.valueOf(doc.pages.size()));
        if (doc.pages.size() > 0)
            p.setProperty("FileName", ((Page) doc.pages.get(0)).fileName);
        return p;
    }

    public static Properties getPageProperties(long hDoc, int pageNo) {
        Page page = page(hDoc, pageNo);
        Properties p = new Properties();
        p.setProperty("PageName", page.pageName);
        p.setProperty("FileName", page.fileName);
        return p;
    }

    public static Properties getLayerProperties(long hDoc, long hLayer) {
        Layer layer = layer(hLayer);
        Properties p = new Properties();
        p.setProperty("LayerName", layer.name);
        p.setProperty("Visible", "true");
        return p;
    }

    public static long[] getLayers(long hDoc, int pageNo) {
        return page(hDoc, pageNo).layers.clone();
    }

    public static int getLayerType(long hDoc, long hLayer) {
        return layer(hLayer).type;
    }

    public static byte[] getLayerAsDS2(long hDoc, long hLayer) {
        Layer layer = layer(hLayer);
        if (layer.type != 0)
            throw new IllegalArgumentException("Not a vector layer: " + hLayer);
        return layer.ds2;
    }

    public static long getLayerAsRaster(long hDoc, long hLayer) {
        Layer layer = layer(hLayer);
        if (layer.type != 1)
            throw new IllegalArgumentException("Not a raster layer: " + hLayer);
        long hRaster = newHandle();
        rasters.put(new Long(hRaster), layer.picture);
        return hRaster;
    }

    public static double[] getPageResolution(long hDoc, int pageNo) {
        return page(hDoc, pageNo).resolution.clone();
    }

    public static double[] getPageBounds(long hDoc, int pageNo) {
        return page(hDoc, pageNo).bounds.clone();
    }

    // ---------------------------------------------------------------- symbols

    /**
     * The symbol data of a page: the DS2 data of its vector layer. A page number below 1 means
     * the first page.
     */
    public static InputStream getLayerAsSymbol(long hDoc, int pageNo) {
        Page page = page(hDoc, pageNo < 1 ? 1 : pageNo);
        for (int i = 0; i < page.layers.length; i++) {
            Layer layer = layer(page.layers[i]);
            if (layer.type == 0)
                return new ByteArrayInputStream(layer.ds2);
        }
        throw new IllegalArgumentException("Page has no vector layer");
    }

    /** Loads symbol data as a document of one page with one vector layer. */
    public static long loadSymbol(byte[] data) {
        Page page = new Page();
        page.fileName = "";
        page.pageName = "Symbol";
        page.layers = new long[] {addLayer(vectorLayer(data, page.pageName))};
        page.bounds = ds2Bounds(data);
        page.resolution = new double[] {1200.0, 1200.0};
        Doc doc = new Doc();
        doc.pages.add(page);
        long hDoc = newHandle();
        docs.put(new Long(hDoc), doc);
        return hDoc;
    }

    public static void unloadSymbol(long hSymbol) {
        unloadDocument(hSymbol);
    }

    // ---------------------------------------------------------------- rasters

    public static long loadRaster(byte[] rasterData) {
        Picture picture;
        try {
            picture = readPicture(null, rasterData);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        long hRaster = newHandle();
        rasters.put(new Long(hRaster), picture);
        return hRaster;
    }

    public static void unloadRaster(long hRaster) {
        rasters.remove(new Long(hRaster));
    }

    public static Object getRasterInfo(long hRaster) {
        Picture p = raster(hRaster);
        return make("com.alvozo.doc.bridge.RasterInfo",
                    new Class[] {int.class, int.class, int.class, int.class, boolean.class, boolean.class, double.class, double.class},
                    new Object[] {new Integer(p.width), new Integer(p.height), new Integer(p.rasterType), new Integer(0),
                                  Boolean.FALSE, Boolean.FALSE, new Double(p.hRes), new Double(p.vRes)});
    }

    public static Object getPalette(long hRaster) {
        Picture p = raster(hRaster);
        p.image();
        return make("com.alvozo.doc.bridge.Palette", new Class[] {byte[].class, byte[].class, byte[].class},
                    new Object[] {p.red.clone(), p.green.clone(), p.blue.clone()});
    }

    /**
     * A region of a raster at a reduction: x, y, width and height are in pixels of the reduced
     * raster (width / reduction rounded up); parts outside the raster come back as paper.
     */
    public static byte[] getRasterRegion(long hRaster, int reduction, int x, int y, int width, int height, int format, boolean asRGB) {
        Picture p = raster(hRaster);
        BufferedImage img = p.image();
        int r = reduction < 1 ? 1 : reduction;
        if (asRGB)
            format = 0;
        int w = p.width, h = p.height;
        if (format == 0) {
            byte[] out = new byte[width * height * 3];
            java.util.Arrays.fill(out, (byte) 255);
            int[] row = new int[r * width];
            long[] sum = new long[width * 3];
            int[] count = new int[width];
            for (int oy = 0; oy < height; oy++) {
                java.util.Arrays.fill(sum, 0);
                java.util.Arrays.fill(count, 0);
                int sx0 = x * r;
                int sx1 = Math.min(w, (x + width) * r);
                if (sx0 >= sx1)
                    continue;
                for (int sy = (y + oy) * r; sy < Math.min(h, (y + oy + 1) * r); sy++) {
                    img.getRGB(sx0, sy, sx1 - sx0, 1, row, 0, sx1 - sx0);
                    for (int i = 0; i < sx1 - sx0; i++) {
                        int o = i / r;
                        int rgb = onWhite(row[i]);
                        sum[o * 3] += (rgb >> 16) & 0xff;
                        sum[o * 3 + 1] += (rgb >> 8) & 0xff;
                        sum[o * 3 + 2] += rgb & 0xff;
                        count[o]++;
                    }
                }
                for (int o = 0; o < width; o++) {
                    if (count[o] == 0)
                        continue;
                    int at = (oy * width + o) * 3;
                    out[at] = (byte) (sum[o * 3] / count[o]);
                    out[at + 1] = (byte) (sum[o * 3 + 1] / count[o]);
                    out[at + 2] = (byte) (sum[o * 3 + 2] / count[o]);
                }
            }
            return out;
        } else if (format == 1) {
            byte[] out = new byte[width * height];
            if (p.rasterType == 1)
                java.util.Arrays.fill(out, (byte) 1);
            else if (p.rasterType == 0)
                java.util.Arrays.fill(out, (byte) 255);
            for (int oy = 0; oy < height; oy++) {
                int sy = (y + oy) * r;
                if (sy >= h)
                    break;
                for (int o = 0; o < width; o++) {
                    int sx = (x + o) * r;
                    if (sx >= w)
                        break;
                    out[oy * width + o] = (byte) index(p, img, sx, sy);
                }
            }
            return out;
        } else if (format == 2) {
            int stride = (width + 7) / 8;
            byte[] out = new byte[stride * height];
            for (int oy = 0; oy < height; oy++) {
                for (int sy = (y + oy) * r; sy < Math.min(h, (y + oy + 1) * r); sy++) {
                    for (int o = 0; o < width; o++) {
                        int bit = oy * stride + (o >> 3);
                        if ((out[bit] & (0x80 >> (o & 7))) != 0)
                            continue;
                        for (int sx = (x + o) * r; sx < Math.min(w, (x + o + 1) * r); sx++) {
                            if (isInk(p, img, sx, sy)) {
                                out[bit] |= (byte) (0x80 >> (o & 7));
                                break;
                            }
                        }
                    }
                }
            }
            return out;
        }
        throw new IllegalArgumentException("Unknown raster format " + format);
    }

    static int index(Picture p, BufferedImage img, int sx, int sy) {
        if (p.indexMap != null)
            return p.indexMap[img.getRaster().getSample(sx, sy, 0)];
        return grey(onWhite(img.getRGB(sx, sy)));
    }

    static boolean isInk(Picture p, BufferedImage img, int sx, int sy) {
        if (p.rasterType == 1)
            return p.indexMap[img.getRaster().getSample(sx, sy, 0)] == 0;
        return grey(onWhite(img.getRGB(sx, sy))) < 128;
    }

    static int onWhite(int argb) {
        int a = (argb >>> 24) & 0xff;
        if (a == 255)
            return argb;
        int r = (((argb >> 16) & 0xff) * a + 255 * (255 - a)) / 255;
        int g = (((argb >> 8) & 0xff) * a + 255 * (255 - a)) / 255;
        int b = ((argb & 0xff) * a + 255 * (255 - a)) / 255;
        return (r << 16) | (g << 8) | b;
    }

    static int grey(int rgb) {
        return (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
    }

    // ---------------------------------------------------------------- thumbnails

    /**
     * A JPEG of exactly width x height pixels showing the page, fitted and centred. The third
     * argument is the page rotation in degrees (the caller hands its rotation in that place);
     * fillColour is the RGB of the margins, 0 meaning white.
     */
    public static byte[] getThumbnail(long hDoc, int pageNo, int rotation, int width, int height, int fillColour) {
        Page page = page(hDoc, pageNo);
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setColor(fillColour == 0 ? Color.white : new Color(fillColour));
        g.fillRect(0, 0, width, height);
        double pw = page.bounds[2] - page.bounds[0];
        double ph = page.bounds[3] - page.bounds[1];
        boolean turned = ((rotation / 90) & 1) == 1;
        double fw = turned ? ph : pw;
        double fh = turned ? pw : ph;
        if (fw > 0 && fh > 0) {
            double scale = Math.min(width / fw, height / fh);
            AffineTransform at = new AffineTransform();
            at.translate(width / 2.0, height / 2.0);
            at.rotate(Math.toRadians(rotation));
            at.scale(scale, scale);
            at.translate(-page.bounds[0] - pw / 2.0, -page.bounds[1] - ph / 2.0);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.white);
            g.fill(at.createTransformedShape(new java.awt.geom.Rectangle2D.Double(page.bounds[0], page.bounds[1], pw, ph)));
            for (int i = 0; i < page.layers.length; i++) {
                Layer layer = layer(page.layers[i]);
                if (layer.type == 1) {
                    BufferedImage img = layer.picture.image();
                    AffineTransform it = new AffineTransform(at);
                    it.scale(pw / img.getWidth(), ph / img.getHeight());
                    g.drawImage(img, it, null);
                } else
                    drawDs2(g, at, layer.ds2);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(thumb, "jpeg", out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- glyphs

    /**
     * Outlines of the characters codeValues in the font named fontPath (a font file, or the name
     * or family of a font Java2D knows), at size faceNo (1 when not positive), flattened to
     * polygons in Java2D's axes (y down, baseline at 0). Null for a font that cannot be had.
     */
    public static Object getGlyphs(String fontPath, short faceNo, short[] codeValues) {
        Font font = findFont(fontPath);
        if (font == null)
            return null;
        font = font.deriveFont((float) (faceNo > 0 ? faceNo : 1));
        FontRenderContext frc = new FontRenderContext(null, true, true);
        Class glyphClass;
        try {
            glyphClass = Class.forName("com.alvozo.doc.bridge.GlyphData", true, Renderer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot build GlyphData: " + e);
        }
        Object result = Array.newInstance(glyphClass, codeValues.length);
        for (int i = 0; i < codeValues.length; i++) {
            GlyphVector gv = font.createGlyphVector(frc, new char[] {(char) codeValues[i]});
            Shape outline = gv.getGlyphOutline(0);
            List paths = new ArrayList();
            List points = null;
            double[] c = new double[6];
            for (PathIterator pi = outline.getPathIterator(null, 0.01 * font.getSize2D()); !pi.isDone(); pi.next()) {
                int seg = pi.currentSegment(c);
                if (seg == PathIterator.SEG_MOVETO) {
                    points = new ArrayList();
                    paths.add(points);
                    points.add(new double[] {c[0], c[1]});
                } else if (seg == PathIterator.SEG_LINETO) {
                    points.add(new double[] {c[0], c[1]});
                } else if (seg == PathIterator.SEG_CLOSE && points != null && points.size() > 0) {
                    double[] first = (double[]) points.get(0);
                    points.add(new double[] {first[0], first[1]});
                }
            }
            double[][][] outlinePaths = new double[paths.size()][][];
            for (int j = 0; j < outlinePaths.length; j++)
                outlinePaths[j] = (double[][]) ((List) paths.get(j)).toArray(new double[0][]);
            double advance = gv.getGlyphMetrics(0).getAdvance();
            Array.set(result, i, make("com.alvozo.doc.bridge.GlyphData", new Class[] {double[][][].class, double.class},
                                      new Object[] {outlinePaths, new Double(advance)}));
        }
        return result;
    }

    static Font findFont(String fontPath) {
        if (fontPath == null)
            return null;
        File file = new File(fontPath);
        if (file.isFile()) {
            try {
                return Font.createFont(Font.TRUETYPE_FONT, file);
            } catch (Exception e) {
                return null;
            }
        }
        String[] logical = {"Dialog", "DialogInput", "Serif", "SansSerif", "Monospaced"};
        for (int i = 0; i < logical.length; i++)
            if (logical[i].equalsIgnoreCase(fontPath))
                return new Font(logical[i], Font.PLAIN, 1);
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        for (int i = 0; i < fonts.length; i++)
            if (fonts[i].getFontName().equalsIgnoreCase(fontPath))
                return fonts[i];
        for (int i = 0; i < fonts.length; i++)
            if (fonts[i].getFamily().equalsIgnoreCase(fontPath))
                return new Font(fonts[i].getFamily(), Font.PLAIN, 1);
        return null;
    }

    // ---------------------------------------------------------------- 3D

    public static Object load3DDocument(Properties decryptProps, String[] fileNames, Properties[] options, Object xrefResolver) {
        File file = new File(fileNames[0]);
        if (!file.isFile())
            throw new IllegalArgumentException("No such file: " + fileNames[0]);
        Doc doc = new Doc();
        try {
            int format = fileFormat(file);
            if (format != FORMAT_STL && format != FORMAT_XGL && format != FORMAT_ZGL)
                throw new IllegalArgumentException("Not a 3D file: " + fileNames[0]);
            doc.model = model(file, format);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Page page = new Page();
        page.fileName = fileNames[0];
        page.pageName = file.getName();
        page.layers = new long[0];
        page.resolution = new double[] {DEFAULT_DPI, DEFAULT_DPI};
        page.bounds = new double[] {0, 0, 0, 0};
        doc.pages.add(page);
        long hDoc = newHandle();
        docs.put(new Long(hDoc), doc);
        return make("com.alvozo.extra3d.doc3d.Loaded3DDocInfo",
                    new Class[] {long.class, InputStream.class, long.class, boolean.class},
                    new Object[] {new Long(hDoc), new ByteArrayInputStream(doc.model), new Long(doc.model.length), Boolean.FALSE});
    }

    public static Object load3DData(long hDoc) {
        Doc doc = doc(hDoc);
        if (doc.model == null)
            throw new IllegalArgumentException("Not a 3D document: " + hDoc);
        return make("com.alvozo.extra3d.doc3d.Model3DData", new Class[] {InputStream.class, long.class},
                    new Object[] {new ByteArrayInputStream(doc.model), new Long(doc.model.length)});
    }

    static byte[] model(File file, int format) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (format == FORMAT_STL)
            return stlToXgl(new String(data, "ISO-8859-1"));
        return data;
    }

    /**
     * ASCII STL to XGL: one MESH per solid (shared points, one normal per facet, one grey
     * material) and one OBJECT referring to it.
     */
    static byte[] stlToXgl(String stl) throws IOException {
        String[] tok = stl.trim().split("\\s+");
        StringBuffer out = new StringBuffer();
        out.append("<WORLD>\n<BACKGROUND><BACKCOLOR>1,1,1</BACKCOLOR></BACKGROUND>\n");
        out.append("<LIGHTING><AMBIENTLIGHT><COLOR>0.3,0.3,0.3</COLOR></AMBIENTLIGHT>");
        out.append("<DIRECTIONALLIGHT><DIRECTION>0,0,-1</DIRECTION><SPECULAR>1,1,1</SPECULAR></DIRECTIONALLIGHT></LIGHTING>\n");
        int meshes = 0;
        int i = 0;
        while (i < tok.length) {
            if (!tok[i].equals("solid")) {
                i++;
                continue;
            }
            i++;
            Map points = new LinkedHashMap();
            Map normals = new LinkedHashMap();
            StringBuffer faces = new StringBuffer();
            while (i < tok.length && !tok[i].equals("endsolid")) {
                if (tok[i].equals("facet") && i + 4 < tok.length && tok[i + 1].equals("normal")) {
                    int n = id(normals, vector(tok, i + 2));
                    i += 5;
                    int[] v = new int[3];
                    int k = 0;
                    while (i < tok.length && !tok[i].equals("endfacet")) {
                        if (tok[i].equals("vertex")) {
                            if (k < 3)
                                v[k] = id(points, vector(tok, i + 1));
                            k++;
                            i += 4;
                        } else
                            i++;
                    }
                    if (k != 3)
                        throw new IOException("STL facet without three vertices");
                    faces.append("<F><MATREF>0</MATREF>");
                    for (int j = 0; j < 3; j++)
                        faces.append("<FV").append(j + 1).append("><PREF>").append(v[j]).append("</PREF><NREF>")
                             .append(n).append("</NREF></FV").append(j + 1).append('>');
                    faces.append("</F>\n");
                }
                i++;
            }
            out.append("<MESH ID=\"").append(meshes).append("\">\n");
            out.append("<MAT ID=\"0\"><AMB>0.5,0.5,0.5</AMB><DIFF>0.7,0.7,0.7</DIFF><SPEC>0.2,0.2,0.2</SPEC>"
                       + "<EMISS>0,0,0</EMISS><SHINE>0.2</SHINE></MAT>\n");
            appendVectors(out, "P", points);
            appendVectors(out, "N", normals);
            out.append(faces);
            out.append("</MESH>\n");
            meshes++;
        }
        if (meshes == 0)
            throw new IOException("No solid in STL data");
        for (int m = 0; m < meshes; m++)
            out.append("<OBJECT><MESHREF>").append(m).append("</MESHREF></OBJECT>\n");
        out.append("</WORLD>\n");
        return out.toString().getBytes("UTF-8");
    }

    static String vector(String[] tok, int at) throws IOException {
        if (at + 2 >= tok.length)
            throw new IOException("STL data ends inside a vector");
        try {
            return Double.parseDouble(tok[at]) + "," + Double.parseDouble(tok[at + 1]) + "," + Double.parseDouble(tok[at + 2]);
        } catch (NumberFormatException e) {
            throw new IOException("Bad number in STL data: " + e.getMessage());
        }
    }

    static int id(Map ids, String key) {
        Integer id = (Integer) ids.get(key);
        if (id == null) {
            id = new Integer(ids.size());
            ids.put(key, id);
        }
        return id.intValue();
    }

    static void appendVectors(StringBuffer out, String tag, Map ids) {
        for (Iterator it = ids.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            out.append('<').append(tag).append(" ID=\"").append(e.getValue()).append("\">").append(e.getKey())
               .append("</").append(tag).append(">\n");
        }
    }

    // ---------------------------------------------------------------- DS2

    /**
     * Page bounds in inches of a DS2 layer: from the top left of the page (or the leftmost and
     * topmost point, if that lies beyond it) to the rightmost and lowest point.
     */
    static double[] ds2Bounds(byte[] ds2) {
        java.awt.geom.Rectangle2D box = walkDs2(ds2, null);
        if (box == null)
            return new double[] {0, 0, 0, 0};
        return new double[] {Math.min(0, box.getMinX()) / 1200, Math.min(0, box.getMinY()) / 1200,
                             box.getMaxX() / 1200, box.getMaxY() / 1200};
    }

    /** DS2 data (version 75) with a black polyline for each LINE element of an XMS file. */
    static byte[] xmsLines(File file) throws IOException {
        org.w3c.dom.NodeList lines;
        try {
            lines = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("LINE");
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException("Bad XMS file " + file + ": " + e.getMessage());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeShort(75);
        for (int i = 0; i < lines.getLength(); i++) {
            org.w3c.dom.Element line = (org.w3c.dom.Element) lines.item(i);
            out.writeShort(2201);
            out.write(new byte[] {0, 0, 0});
            out.writeInt(2);
            String[] names = {"x1", "y1", "x2", "y2"};
            for (int j = 0; j < names.length; j++)
                out.writeInt((int) Double.parseDouble(line.getAttribute(names[j])));
        }
        return bytes.toByteArray();
    }

    /** Draws a DS2 layer: pageToThumb maps page inches to the thumbnail. */
    static void drawDs2(Graphics2D g, AffineTransform pageToThumb, byte[] ds2) {
        AffineTransform old = g.getTransform();
        g.transform(pageToThumb);
        g.scale(1 / 1200.0, 1 / 1200.0);
        g.setStroke(new java.awt.BasicStroke(0));
        walkDs2(ds2, g);
        g.setTransform(old);
    }

    /**
     * Walks the records of DS2 data (layout in the project's DrawingReader), drawing them on g
     * when g is given; returns the box of all points in 1/1200 inch, null when there are none.
     * A record the renderer does not know ends the walk.
     */
    static java.awt.geom.Rectangle2D walkDs2(byte[] ds2, Graphics2D g) {
        java.awt.geom.Rectangle2D box = null;
        java.io.DataInputStream in = new java.io.DataInputStream(new ByteArrayInputStream(ds2));
        double[] grid = null;
        try {
            int version = in.readUnsignedShort();
            while (in.available() >= 2) {
                int type = in.readUnsignedShort();
                if (type == 2201) {
                    Color colour = new Color(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                    int count = in.readInt();
                    java.awt.geom.Path2D.Double line = new java.awt.geom.Path2D.Double();
                    for (int i = 0; i < count; i++) {
                        int x = in.readInt(), y = in.readInt();
                        if (i == 0)
                            line.moveTo(x, y);
                        else
                            line.lineTo(x, y);
                        box = include(box, x, y);
                    }
                    if (g != null && count > 0) {
                        g.setColor(colour);
                        g.draw(line);
                    }
                } else if (type == 2300) {
                    if (version < 75)
                        in.readFully(new byte[16]);
                    int x0 = in.readInt(), y0 = in.readInt(), x1 = in.readInt(), y1 = in.readInt();
                    double angle = in.readDouble();
                    in.readFully(new byte[version < 75 ? 3 : 2]);     // reserved
                    in.readFully(new byte[3]);                        // fill colour
                    if (version < 75)
                        in.readFully(new byte[4]);
                    in.readUnsignedByte();                            // transparency
                    box = include(include(box, x0, y0), x1, y1);
                    if (in.readUnsignedShort() != 2301)
                        break;
                    byte[] image = new byte[in.readInt()];
                    in.readFully(image);
                    if (g != null)
                        drawPicture(g, image, x0, y0, x1, y1, angle);
                } else if (type == 2400) {
                    grid = new double[] {in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                                         in.readUnsignedShort(), in.readUnsignedShort()};
                    box = include(include(box, grid[0], grid[1]), grid[2], grid[3]);
                } else if (type == 2401) {
                    int length = in.readInt();
                    int position = in.readUnsignedByte();
                    byte[] image = new byte[length - 1];
                    in.readFully(image);
                    if (g != null && grid != null && grid[4] > 0 && grid[5] > 0) {
                        double cw = (grid[2] - grid[0]) / grid[4], ch = (grid[3] - grid[1]) / grid[5];
                        double cx = grid[0] + (position % (int) grid[4]) * cw;
                        double cy = grid[1] + (position / (int) grid[4]) * ch;
                        drawPicture(g, image, cx, cy, cx + cw, cy + ch, 0);
                    }
                } else
                    break;
            }
        } catch (IOException e) {
            // data ends inside a record: what was read so far stands
        }
        return box;
    }

    static java.awt.geom.Rectangle2D include(java.awt.geom.Rectangle2D box, double x, double y) {
        if (box == null)
            return new java.awt.geom.Rectangle2D.Double(x, y, 0, 0);
        box.add(x, y);
        return box;
    }

    /** An image that ImageIO reads, between two corners, turned counter-clockwise by angle degrees. */
    static void drawPicture(Graphics2D g, byte[] image, double x0, double y0, double x1, double y1, double angle) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            return;
        }
        if (img == null)
            return;
        AffineTransform old = g.getTransform();
        g.rotate(-Math.toRadians(angle), Math.min(x0, x1), Math.min(y0, y1));
        g.translate(x0, y0);
        g.scale((x1 - x0) / img.getWidth(), (y1 - y0) / img.getHeight());
        g.drawImage(img, 0, 0, null);
        g.setTransform(old);
    }

    // ---------------------------------------------------------------- helpers

    static long newHandle() {
        return nextHandle++;
    }

    static long addLayer(Layer layer) {
        long h = newHandle();
        layers.put(new Long(h), layer);
        return h;
    }

    static Layer vectorLayer(byte[] ds2, String name) {
        Layer layer = new Layer();
        layer.type = 0;
        layer.name = name;
        layer.ds2 = ds2;
        return layer;
    }

    static Doc doc(long hDoc) {
        Doc doc = (Doc) docs.get(new Long(hDoc));
        if (doc == null)
            throw new IllegalArgumentException("Unknown document handle " + hDoc);
        return doc;
    }

    static Page page(long hDoc, int pageNo) {
        Doc doc = doc(hDoc);
        if (pageNo < 1 || pageNo > doc.pages.size())
            throw new IllegalArgumentException("No page " + pageNo + " (pages are 1 to " + doc.pages.size() + ")");
        return (Page) doc.pages.get(pageNo - 1);
    }

    static Layer layer(long hLayer) {
        Layer layer = (Layer) layers.get(new Long(hLayer));
        if (layer == null)
            throw new IllegalArgumentException("Unknown layer handle " + hLayer);
        return layer;
    }

    static Picture raster(long hRaster) {
        Picture p = (Picture) rasters.get(new Long(hRaster));
        if (p == null)
            throw new IllegalArgumentException("Unknown raster handle " + hRaster);
        return p;
    }

    static double res(double dpi) {
        return dpi > 0 ? dpi : DEFAULT_DPI;
    }

    /** Size, raster type and resolution from the image header, without decoding the pixels. */
    static Picture readPicture(File file, byte[] data) throws IOException {
        ImageInputStream iis = (file != null) ? ImageIO.createImageInputStream(file)
                                              : ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        if (iis == null)
            throw new IllegalArgumentException("Cannot read image");
        try {
            Iterator readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext())
                throw new IllegalArgumentException("Not an image the renderer reads");
            ImageReader reader = (ImageReader) readers.next();
            reader.setInput(iis, true, false);
            Picture p = new Picture();
            p.file = file;
            p.data = data;
            p.width = reader.getWidth(0);
            p.height = reader.getHeight(0);
            java.awt.image.ColorModel cm = reader.getImageTypes(0).next().getColorModel();
            if (cm instanceof IndexColorModel)
                p.rasterType = ((IndexColorModel) cm).getMapSize() == 2 ? 1 : 2;
            else
                p.rasterType = 0;
            try {
                IIOMetadata meta = reader.getImageMetadata(0);
                if (meta != null && meta.isStandardMetadataFormatSupported()) {
                    Node root = meta.getAsTree("javax_imageio_1.0");
                    p.hRes = dpi(root, "HorizontalPixelSize");
                    p.vRes = dpi(root, "VerticalPixelSize");
                }
            } catch (Exception e) {
                // no resolution: 0 stands for "not given"
            }
            reader.dispose();
            return p;
        } finally {
            iis.close();
        }
    }

    /** Dots per inch from a standard-metadata pixel size (millimetres a pixel); 0 when absent. */
    static double dpi(Node node, String name) {
        if (node.getNodeName().equals(name)) {
            NamedNodeMap attrs = node.getAttributes();
            Node value = attrs == null ? null : attrs.getNamedItem("value");
            if (value != null) {
                double mm = Double.parseDouble(value.getNodeValue());
                return mm > 0 ? Math.round(25.4 / mm * 100) / 100.0 : 0;
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            double d = dpi(child, name);
            if (d > 0)
                return d;
        }
        return 0;
    }

    static Object make(String className, Class[] types, Object[] args) {
        try {
            Class c = Class.forName(className, true, Renderer.class.getClassLoader());
            return c.getConstructor(types).newInstance(args);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build " + className + ": " + e);
        }
    }
}
