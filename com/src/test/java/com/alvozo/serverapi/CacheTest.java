/*
 * Checks the three caches against the temporary folders that HandlerTestBase configures.
 * Thumbnails are saved and read per page and size. Document cache ids and objects stored under
 * them carry over to later handlers for the same files, until the original's modification time
 * changes; the id then comes back null and the stored objects are deleted. Font objects land in a
 * folder derived from the font id. CacheManager is run with true and then with false over a
 * prepared cache tree, and the test checks what each run removes.
 */
package com.alvozo.serverapi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The thumbnail, document and font caches and their cleanup.
 */
public class CacheTest extends HandlerTestBase {

    @Test
    public void thumbnailComesBackUnchanged() throws Exception {
        write("docs/plan.png", "p");
        StandardDocumentHandler handler = handler("plan.png");
        // Nothing has been saved for this page and size yet.
        assertNull(handler.getPageAsThumbnail(0, 64, 48));
        // A 300000-byte image with a marker in its last byte shows that the whole buffer comes
        // back, not just its start.
        byte[] image = new byte[300000];
        image[299999] = 7;
        handler.savePageThumbnail(image, 0, 64, 48);
        assertArrayEquals(image, handler.getPageAsThumbnail(0, 64, 48));
        assertNull(handler.getPageAsThumbnail(1, 64, 48));
        // With FirstPagesOnly set, the thumbnail saved above is not returned, even for page 0.
        assertNull(handler("plan.png", "FirstPagesOnly", "true").getPageAsThumbnail(0, 64, 48));
    }

    @Test
    public void documentCacheLivesUntilTheOriginalChanges() throws Exception {
        File original = write("docs/plan.png", "p");
        StandardDocumentHandler first = handler("plan.png");
        assertTrue(first.useCache());
        // With create set to false and nothing cached yet, no id is given out.
        assertNull(first.getDocCacheID(5L, "DOC.", false));
        String id = first.getDocCacheID(5L, "DOC.", true);
        // The id starts with the given prefix and carries the 5L argument as ".5.".
        assertTrue(id.startsWith("DOC.") && id.indexOf(".5.") != -1);
        first.saveCacheObject(new byte[] {1, 2, 3}, "L1");

        StandardDocumentHandler second = handler("plan.png");
        assertEquals(id, second.getDocCacheID(5L, "DOC.", false));
        assertTrue(second.checkCacheObject("L1"));
        assertArrayEquals(new byte[] {1, 2, 3}, second.getCacheObject("L1"));
        assertTrue(second.deleteCacheObject("L1"));
        assertFalse(second.checkCacheObject("L1"));
        second.saveCacheObject(new byte[] {4}, "L2");

        // Moving the original's modification time back a minute makes the third handler treat it
        // as changed.
        original.setLastModified(original.lastModified() - 60000);
        StandardDocumentHandler third = handler("plan.png");
        assertNull(third.getDocCacheID(5L, "DOC.", false));
        // The entry's folder sits under a subfolder named after the first two letters of the file
        // name; the stale entry's objects are gone.
        assertFalse(new File(path("Cache/Documents/pl/plan.png/L2.cch")).exists());
    }

    @Test
    public void cacheWithMarkupDroppedWhenTheOriginalChanges() throws Exception {
        File original = write("docs/plan.png", "p");
        write("docs/b.png", "b");
        write("markups/notes.rdl", "n");
        String id = handler("plan.png;b.png").getDocCacheID(5L, "DOC.", true);
        // Two originals joined by a semicolon give the same id again when the files are unchanged.
        assertEquals(id, handler("plan.png;b.png").getDocCacheID(5L, "DOC.", false));
        assertNotNull(handler("plan.png", "MarkupFiles", "notes.rdl").getDocCacheID(5L, "DOC.", true));
        original.setLastModified(original.lastModified() - 60000);
        // An entry that includes a markup file is dropped too when the original changes.
        assertNull(handler("plan.png", "MarkupFiles", "notes.rdl").getDocCacheID(5L, "DOC.", false));
    }

    @Test
    public void fontObjectsGoToTheFontCache() throws Exception {
        // The cast picks the Logger constructor; this handler has no original files.
        StandardDocumentHandler handler = new StandardDocumentHandler((Logger) null);
        // The colon in "Arial:Bold" becomes a dash, and the size is appended after a dot.
        assertEquals("F.Arial-Bold.12", handler.getFontCacheID("Arial:Bold", (short) 12, "F."));
        handler.saveCacheObject(new byte[] {9}, "glyphs");
        // The object goes to the font cache because the last id given out was a font id; the "Ar"
        // subfolder comes from the first two letters.
        assertTrue(new File(path("Cache/Fonts/Ar/Arial-Bold/glyphs.cch")).exists());
    }

    @Test
    public void firstRunClearsAndNightlyRunDropsUnused() throws Exception {
        File old = write("Cache/Documents/pl/plan.png/L1.cch", "x");
        write("Cache/Documents/pl/plan.png.idx", "i");
        File recent = write("Cache/Documents/ot/other.png/L1.cch", "y");
        File font = write("Cache/Fonts/Ar/Arial/g.cch", "z");
        // Ages only plan.png's entry folder by two days; other.png's entry keeps its current time.
        old.getParentFile().setLastModified(System.currentTimeMillis() - 2 * StandardServerAPI.DAY_IN_MILLISECONDS);

        // The run with true removes the aged entry and its .idx file but keeps the recent document
        // entry and the font entry.
        new CacheManager(true).run();
        assertFalse(old.getParentFile().exists());
        assertFalse(new File(path("Cache/Documents/pl/plan.png.idx")).exists());
        assertTrue(recent.exists());
        assertTrue(font.exists());

        // The run with false removes the remaining entries as well, leaving the documents folder
        // empty.
        new CacheManager(false).run();
        assertFalse(recent.exists());
        assertFalse(font.exists());
        assertEquals(0, new File(path("Cache/Documents")).list().length);
    }
}
