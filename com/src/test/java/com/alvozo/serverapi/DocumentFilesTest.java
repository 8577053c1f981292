/*
 * Checks how a handler finds original and markup files and writes markup files into the save
 * folder. HandlerTestBase turns forcePath on, which refuses ".." in names and paths and only finds
 * originals inside the configured folders. Markups come from an explicit list plus a wildcard name
 * pattern. Added copies get numbered suffixes unless OverWriteFiles is set. Native markup names
 * are built from the original's name without its last extension, the session name and a number.
 */
package com.alvozo.serverapi;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * How a handler finds original and markup files, and writes markup files back.
 */
public class DocumentFilesTest extends HandlerTestBase {

    @Test
    public void fileUrlWithoutForcePath() throws Exception {
        File file = write("elsewhere/a.png", "abc");
        // With forcePath off, a full file URL is accepted as an original and becomes a
        // DocumentFileURL.
        StandardDocumentHandler.forcePath = false;
        DocumentFile found = handler(file.toURI().toURL().toString()).getOriginalFiles()[0];
        assertTrue(found instanceof DocumentFileURL);
        assertEquals("a.png", found.getName());
        // Three bytes, from the content "abc".
        assertEquals(3, found.getSize());
        assertEquals(file, found.getLocalFile());
    }

    @Test
    public void forcePathRefusesParentFolders() throws Exception {
        write("docs/a.png", "abc");
        try {
            handler("../docs/a.png");
            fail();
        } catch (APIException ex) {
            assertEquals("'..' not allowed in file name:../docs/a.png", ex.getMessage());
        }
        try {
            // Refused even though the path leads back into the same docs folder, because it
            // contains "..".
            handler("a.png", "MarkupFileNamePrefix", "a*", "MarkupFilePath", path("docs") + "/../docs");
            fail();
        } catch (APIException ex) {
            assertTrue(ex.getMessage().startsWith("'..' not allowed in file path:"));
        }
    }

    @Test
    public void forcePathKeepsNamesInsideUrlFolder() throws Exception {
        write("docs/a.png", "abc");
        File outside = write("outside.png", "x");
        // The original folder is given as a file: URI instead of a plain path.
        StandardDocumentHandler.config.setProperty("OriginalFilePath", new File(root, "docs").toURI().toString());
        assertEquals(3, handler("a.png").getOriginalFiles()[0].getSize());
        // A file outside that folder is not found, whether named by URI or by plain path.
        for (String name : new String[] {outside.toURI().toString(), outside.getPath()}) {
            try {
                handler(name);
                fail(name);
            } catch (APIException ex) {
                assertTrue(ex.getMessage().startsWith("Could not find file"));
            }
        }
    }

    @Test
    public void markupFilesByListAndPattern() throws Exception {
        write("docs/plan.png", "p");
        write("markups/notes.rdl", "n");
        write("markups/plan-anna.xms", "1");
        write("markups/plan-bob.xms", "2");
        write("markups/plan-bob.txt", "3");
        write("markups/old-plan-c.xms", "4");
        // The pattern matches plan-anna.xms and plan-bob.xms; plan-bob.txt has the wrong extension
        // and old-plan-c.xms does not start with "plan-".
        DocumentFile[] markups = handler("plan.png", "MarkupFiles", "notes.rdl", "MarkupFileNamePrefix", "plan-*.xms").getMarkupFiles();
        String[] names = new String[markups.length];
        for (int i = 0; i < names.length; i++)
            names[i] = markups[i].getName();
        // The listed file comes first; the order of pattern matches is not checked, so the names
        // are sorted before comparing.
        assertEquals("notes.rdl", names[0]);
        Arrays.sort(names);
        assertEquals(Arrays.asList("notes.rdl", "plan-anna.xms", "plan-bob.xms"), Arrays.asList(names));
    }

    @Test
    public void addReplaceAndDeleteMarkup() throws Exception {
        write("docs/plan.png", "p");
        write("markups/m.xms", "first");
        StandardDocumentHandler handler = handler("plan.png", "MarkupFiles", "m.xms");
        DocumentFile markup = handler.getMarkupFiles()[0];

        // A copy of the markup goes into the NewMarkupSaveDir folder, with the given suffix added
        // to its name.
        DocumentFile added = handler.addMarkupFile(markup, "bak", false);
        assertEquals(new File(root, "saved/m.xms.bak"), added.getLocalFile());
        assertEquals("first", read(added.getLocalFile()));
        // When the name is taken, .1 and then .2 are appended.
        assertEquals(new File(root, "saved/m.xms.bak.1"), handler.addMarkupFile(markup, "bak", false).getLocalFile());
        assertEquals(new File(root, "saved/m.xms.bak.2"), handler.addMarkupFile(markup, "bak", false).getLocalFile());

        handler.setProperty("OverWriteFiles", "true");
        // With OverWriteFiles true, the plain .bak name is reused instead of being numbered.
        assertEquals(new File(root, "saved/m.xms.bak"), handler.addMarkupFile(markup, "bak", false).getLocalFile());

        DocumentFile replacement = new DocumentFilePrivate("new", "new.xms", write("new.xms", "second"), null);
        DocumentFile replaced = handler.replaceMarkupFile(added, replacement, false);
        // The replacement's content is written to the existing file, which keeps its location.
        assertEquals(added.getLocalFile(), replaced.getLocalFile());
        assertEquals("second", read(added.getLocalFile()));

        handler.deleteMarkupFile(replaced, false);
        assertFalse(added.getLocalFile().exists());
    }

    @Test
    public void nativeMarkupsStayInSaveFolder() throws Exception {
        write("docs/plan.v2.png", "p");
        StandardDocumentHandler handler = handler("plan.v2.png");
        // "plan.v2.png" loses only its last extension; the format SpicerEDT gives .edt, and the
        // file holds the two bytes given.
        handler.saveNativeMarkups(new byte[] {1, 2}, "review", 3, "SpicerEDT");
        assertEquals(2, new File(root, "saved/AlvozoMarkup-plan.v2-review-3.edt").length());
        // A null session name becomes "Session", and the format "other" gives .mark.
        handler.saveNativeMarkups(new byte[] {1}, null, 1, "other");
        assertTrue(new File(root, "saved/AlvozoMarkup-plan.v2-Session-1.mark").exists());
        // Creating this folder makes the session name below resolve to a path out of the save
        // folder, so the refusal comes from the name check rather than from a missing folder.
        new File(root, "saved/AlvozoMarkup-plan.v2-").mkdirs();
        try {
            handler.saveNativeMarkups(new byte[] {1}, "/../../x", 1, "cgm");
            fail();
        } catch (APIException ex) {
            assertEquals("Could not create new markup file: Invalid markup file name: AlvozoMarkup-plan.v2-/../../x-1.cgm", ex.getMessage());
        }
        // Nothing was written where the "/../../x" name would have led.
        assertFalse(new File(root, "x-1.cgm").exists());
    }
}
