package com.alvozo.serverapi;

import static org.junit.Assert.*;

import com.alvozo.util.LoopbackHttp;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service as a core server uses it: the factory looked up in a registry on 127.0.0.1,
 * handlers reached through the stub and skeleton.
 */
public class DocumentHandlerServiceTest extends HandlerTestBase {

    /**
     * Static, so the registry and factory are shared by every test in the class and released once,
     * after the last test.
     */
    static int port;
    static Registry registry;
    static DocumentHandlerFactoryProxyImpl factory;

    /**
     * Exported when constructed, so the handler on the server side calls event back over RMI;
     * messages are kept in arrival order.
     */
    static class RecordingLogger extends UnicastRemoteObject implements Logger {
        List<String> events = new ArrayList<String>();

        RecordingLogger() throws RemoteException {
        }

        public void event(String text) {
            events.add(text);
        }
    }

    @BeforeClass
    public static void bind() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        port = LoopbackHttp.freePort();
        // The null client factory keeps default client sockets; the server socket factory binds
        // each registry port to the loopback address only.
        registry = LocateRegistry.createRegistry(port, null, p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress()));
        factory = new DocumentHandlerFactoryProxyImpl(new StandardServerAPI());
        // rebind replaces any binding already under this name.
        registry.rebind("DocumentHandler", factory);
    }

    @AfterClass
    public static void unbind() throws Exception {
        UnicastRemoteObject.unexportObject(factory, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    DocumentHandlerFactory lookup() throws Exception {
        return (DocumentHandlerFactory) Naming.lookup("//127.0.0.1:" + port + "/DocumentHandler");
    }

    @Test
    public void handlerFindsOriginalFilesOverRmi() throws Exception {
        write("docs/plan.png", "plan");
        write("other/b.png", "bb");
        StandardDocumentHandler.config.setProperty("OriginalFilePath", path("docs") + ";" + path("other"));
        RecordingLogger logger = new RecordingLogger();
        Properties properties = new Properties();
        properties.setProperty("OriginalFiles", "plan.png;b.png");
        properties.setProperty("OriginalFileProperties[1]", "Layer=2;Scale=1");

        DocumentHandler handler = lookup().createDocumentHandler(properties, logger);
        // A stub class shows the handler was reached through RMI rather than as a local object.
        assertEquals(DocumentHandlerProxyImpl_Stub.class, handler.getClass());
        DocumentFile[] files = handler.getOriginalFiles();
        // A file's id is its absolute path.
        assertEquals(new File(root, "docs/plan.png").getAbsolutePath(), files[0].getId());
        assertEquals("b.png", files[1].getName());
        // "OriginalFileProperties[1]" applies to the second file, b.png, and "Layer=2;Scale=1" is
        // split at the semicolon.
        assertEquals("2", files[1].getProperties().getProperty("Layer"));
        // Two bytes, from the content "bb", found in the second configured folder.
        assertEquals(2, files[1].getSize());

        assertNull(handler.resolveXref(files[0], "none.png"));
        // A missing xref gives null and logs a message naming the xref search path.
        assertEquals("Could not find XRef 'none.png' in path '" + path("xrefs") + "'", logger.events.get(0));

        properties.setProperty("OriginalFiles", "missing.png");
        try {
            lookup().createDocumentHandler(properties, logger);
            fail();
        } catch (APIException ex) {
            // The error names the whole semicolon-joined search path.
            assertEquals("Could not find file 'missing.png' in path '" + path("docs") + ";" + path("other") + "'", ex.getMessage());
        }
        // Unexports the logger forcibly; the logger in the second test is null and needs no
        // cleanup.
        UnicastRemoteObject.unexportObject(logger, true);
    }

    @Test
    public void clientFileContentIsReadBack() throws Exception {
        File local = write("client/drawing.png", "client content");
        ClientFile clientFile = new ClientFile(local);
        Properties properties = new Properties();
        properties.setProperty("OriginalFiles", "drawing.png");

        DocumentHandler handler = lookup().createDocumentHandler(properties, null, new ClientFile[] {clientFile});
        DocumentFile file = handler.getOriginalFiles()[0];
        // "client content" is 14 characters, reported as the ClientFileLength property.
        assertEquals("14", file.getProperties().getProperty("ClientFileLength"));
        File copy = file.getLocalFile();
        assertEquals("client content", read(copy));
        // A second read opens the client's stream again.
        file.cleanup();
        assertFalse(copy.exists());
        // Asking for the local file again creates a new copy with the same content.
        assertEquals("client content", read(file.getLocalFile()));
        file.cleanup();
    }
}
