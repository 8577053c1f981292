/*
 * Checks what a handler gives out besides files. Symbol files come from numbered SymbolN.Source
 * and SymbolN.Description settings, or otherwise from the files in the symbol folder. Variables
 * resolve from the handler's properties or the current date and time. Xrefs are found in the xref
 * folder, and load and session properties are built from the request. Forced properties keep the
 * configured value over the requested one.
 */
package com.alvozo.serverapi;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

/**
 * Symbol files, variables, xrefs and the property sets a handler gives out.
 */
public class SymbolsAndVariablesTest extends HandlerTestBase {

    @Test
    public void symbolsFromList() throws Exception {
        write("docs/plan.png", "p");
        write("symbols/arrow.ds2", "a");
        write("symbols/valve.ds2", "v");
        StandardDocumentHandler.config.setProperty("Symbol0.Source", "arrow.ds2");
        StandardDocumentHandler.config.setProperty("Symbol0.Description", "Arrow");
        StandardDocumentHandler.config.setProperty("Symbol1.Source", "valve.ds2");
        StandardDocumentHandler.config.setProperty("Symbol1.Description", "Valve");
        StandardDocumentHandler handler = handler("plan.png");

        SymbolFile second = handler.getSymbolFile(1);
        assertEquals("valve.ds2", second.getSource());
        assertEquals("Valve", second.getDescription());
        assertEquals("valve.ds2", second.getDocument().getName());
        // Index -1 gives the first symbol.
        assertEquals("arrow.ds2", handler.getSymbolFile(-1).getSource());
        // Index 2 is past the last configured symbol.
        assertNull(handler.getSymbolFile(2));
        assertEquals("Valve", handler.getSymbolFile("valve.ds2").getDescription());
        // The key starts with the source name followed by a colon.
        assertTrue(second.getKey().toString().startsWith("valve.ds2:"));
    }

    @Test
    public void symbolsFromFolder() throws Exception {
        write("docs/plan.png", "p");
        write("symbols/only.ds2", "o");
        // The subfolder is not counted as a symbol, so only one symbol exists and index 1 is null.
        new java.io.File(root, "symbols/sub").mkdirs();
        StandardDocumentHandler handler = handler("plan.png");
        // Without a configured description, the file name serves as one.
        assertEquals("only.ds2", handler.getSymbolFile(0).getDescription());
        assertNull(handler.getSymbolFile(1));
    }

    @Test
    public void variablesXrefsAndProperties() throws Exception {
        write("docs/plan.png", "p");
        write("xrefs/detail.png", "d");
        StandardDocumentHandler handler = handler("plan.png", "Userid", "anna",
                "LoadProperties", "Scale=2;Units=mm", "Permissions", "print");

        assertEquals("anna", handler.resolveVariable("UserName", null));
        // A given non-empty value is returned as it is; the empty string below gets today's date
        // instead.
        assertEquals("given", handler.resolveVariable("Date", "given"));
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), handler.resolveVariable("Date", ""));
        // The time comes back as eight characters.
        assertEquals(8, handler.resolveVariable("Time", null).length());
        // An unknown name comes back unchanged.
        assertEquals("Other", handler.resolveVariable("Other", null));
        handler.setProperty("Host", "bob/10.0.0.1");
        // A Host value overrides Userid; the part before the slash becomes the user name.
        assertEquals("bob", handler.resolveVariable("UserName", null));

        assertEquals("detail.png", handler.resolveXref(handler.getOriginalFiles()[0], "detail.png").getName());

        Properties load = handler.getLoadProperties();
        assertEquals("mm", load.getProperty("Units"));
        // "Scale=2;Units=mm" gives exactly two entries.
        assertEquals(2, load.size());

        Properties session = handler.getSessionProperties();
        assertEquals("plan.png", session.getProperty("FileName"));
        assertEquals(new java.io.File(root, "docs/plan.png").getAbsolutePath(), session.getProperty("FullFileName"));
        assertEquals("print", session.getProperty("Permissions"));
    }

    @Test
    public void forcedPropertiesKeepTheConfiguredValue() throws Exception {
        write("docs/plan.png", "p");
        StandardDocumentHandler.config.setProperty("Permissions", "view");
        // Listing the name makes the configured "view" win over the "all" in the request.
        StandardDocumentHandler.forcedProperties.add("Permissions");
        assertEquals("view", handler("plan.png", "Permissions", "all").getPermissions());
    }
}
