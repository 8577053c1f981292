/*
 * Forwards each DocumentHandler call unchanged to the handler given at construction, and returns
 * that handler's result or lets its exception go back to the caller. As a UnicastRemoteObject it
 * is exported when made, so under RMI the arguments and results cross the network. DocumentFile,
 * ClientFile and SymbolFile are Serializable and travel as copies, and a DocumentFile's transient
 * tempFile is left behind. The proxy keeps no state besides the handler, so all session state
 * lives there.
 */
package com.alvozo.serverapi;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

/**
 * The remote object a core server session talks to: it hands every call on
 * to the DocumentHandler it wraps. Exported with DocumentHandlerProxyImpl_Stub
 * and dispatched through DocumentHandlerProxyImpl_Skel.
 */
public class DocumentHandlerProxyImpl extends UnicastRemoteObject implements DocumentHandlerProxy {

    /**
     * Set once by the constructor and never checked for null, so a proxy made with null throws
     * NullPointerException on its first call.
     */
    DocumentHandler handler;

    /**
     * The UnicastRemoteObject constructor exports this object, so it can take calls as soon as it
     * exists.
     */
    public DocumentHandlerProxyImpl(DocumentHandler handler) throws RemoteException {
        this.handler = handler;
    }

    /**
     * Called through RMI, the file arrives as a serialized copy without its transient tempFile, so
     * any local copy the caller made with getLocalFile is not seen here.
     */
    public DocumentFile addMarkupFile(DocumentFile file, String extension, boolean deleteOnShutdown) throws APIException, Exception {
        return handler.addMarkupFile(file, extension, deleteOnShutdown);
    }

    public boolean checkCacheObject(String filename) throws APIException, Exception {
        return handler.checkCacheObject(filename);
    }

    /**
     * For a handler extending DocumentHandlerBase that does not override closeDocument, this call
     * does nothing.
     */
    public void closeDocument() throws APIException, Exception {
        handler.closeDocument();
    }

    public boolean deleteCacheObject(String filename) throws APIException, Exception {
        return handler.deleteCacheObject(filename);
    }

    public void deleteMarkupFile(DocumentFile file, boolean deleteOnShutdown) throws APIException, Exception {
        handler.deleteMarkupFile(file, deleteOnShutdown);
    }

    public byte[] getCacheObject(String filename) throws APIException, Exception {
        return handler.getCacheObject(filename);
    }

    public String getDocCacheID(long lastModified, String cachestring, boolean createFresh) throws APIException, Exception {
        return handler.getDocCacheID(lastModified, cachestring, createFresh);
    }

    public String getFontCacheID(String fontName, short fontHeight, String cachestring) throws APIException, Exception {
        return handler.getFontCacheID(fontName, fontHeight, cachestring);
    }

    public Properties getLoadProperties() throws APIException, Exception {
        return handler.getLoadProperties();
    }

    /**
     * Through RMI the array and its DocumentFile objects reach the caller as copies, so changes
     * made to them there do not reach the handler.
     */
    public DocumentFile[] getMarkupFiles() throws APIException, Exception {
        return handler.getMarkupFiles();
    }

    public String getMarkupPermissions() throws APIException, Exception {
        return handler.getMarkupPermissions();
    }

    public String getNewCacheID(long lastModified, String cacheID) throws APIException, Exception {
        return handler.getNewCacheID(lastModified, cacheID);
    }

    public DocumentFile[] getOriginalFiles() throws APIException, Exception {
        return handler.getOriginalFiles();
    }

    public byte[] getPageAsThumbnail(int page, int width, int height) throws APIException, Exception {
        return handler.getPageAsThumbnail(page, width, height);
    }

    public String getPermissions() throws APIException, Exception {
        return handler.getPermissions();
    }

    public Properties getSessionProperties() throws APIException, Exception {
        return handler.getSessionProperties();
    }

    /**
     * The FileNotFoundException the interface declares passes through to the remote caller with
     * its type kept, so it can still be caught apart from other failures.
     */
    public SymbolFile getSymbolFile(int index) throws APIException, FileNotFoundException, Exception {
        return handler.getSymbolFile(index);
    }

    public SymbolFile getSymbolFile(String name) throws APIException, FileNotFoundException, Exception {
        return handler.getSymbolFile(name);
    }

    public String getThumbnailLabel(int page) throws APIException, Exception {
        return handler.getThumbnailLabel(page);
    }

    /**
     * Through RMI, message and reply must both be serializable; a DocumentHandlerBase subclass
     * that does not override handleMessage replies null.
     */
    public Object handleMessage(Object message) throws APIException, Exception {
        return handler.handleMessage(message);
    }

    public void notifyMeeting(String channel, String URL, String document, String userName, String room) throws Exception {
        handler.notifyMeeting(channel, URL, document, userName, room);
    }

    /**
     * Called through RMI, both files arrive as fresh copies, so the markupFile the handler gets is
     * never the same object as a file it handed out earlier and cannot be matched to it by
     * identity.
     */
    public DocumentFile replaceMarkupFile(DocumentFile markupFile, DocumentFile newMarkupFile, boolean deleteOnShutdown) throws APIException, Exception {
        return handler.replaceMarkupFile(markupFile, newMarkupFile, deleteOnShutdown);
    }

    public String resolveVariable(String variable, String value) throws APIException, Exception {
        return handler.resolveVariable(variable, value);
    }

    /**
     * The base file comes as a copy under RMI, and its toString gives its id, which is handy when
     * logging the resolved xref.
     */
    public DocumentFile resolveXref(DocumentFile baseFile, String XRef) throws APIException, FileNotFoundException, Exception {
        return handler.resolveXref(baseFile, XRef);
    }

    public void saveCacheObject(byte[] object, String filename) throws APIException, Exception {
        handler.saveCacheObject(object, filename);
    }

    public void saveNativeMarkups(byte[] markup, String markupName, int markupNumber, String format) throws APIException, Exception {
        handler.saveNativeMarkups(markup, markupName, markupNumber, format);
    }

    public void savePageThumbnail(byte[] image, int page, int width, int height) throws APIException, Exception {
        handler.savePageThumbnail(image, page, width, height);
    }

    /**
     * The handler's answer is passed on as it is; the proxy caches nothing, so every call reaches
     * the handler.
     */
    public boolean useCache() throws APIException, Exception {
        return handler.useCache();
    }
}
