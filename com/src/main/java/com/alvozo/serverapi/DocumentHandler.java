/*
 * Declares the calls a core server session makes on its document handler. Each method declares
 * Exception, so a caller must be ready for any checked exception. DocumentHandlerBase gives
 * defaults for closeDocument, getThumbnailLabel and handleMessage, and DocumentHandlerProxyImpl
 * forwards each call to a wrapped implementation so it can be reached over RMI. Files go in and
 * out as DocumentFile objects, whose content is read through writeToOutputStream or getLocalFile.
 */
package com.alvozo.serverapi;

import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * The operations a document handler offers to a core server session: the
 * original, markup and symbol files of the session, variables and xrefs,
 * and the thumbnail, document and font caches. Remote callers reach it
 * through DocumentHandlerProxy.
 */
public interface DocumentHandler {

    DocumentFile addMarkupFile(DocumentFile file, String extension, boolean deleteOnShutdown) throws APIException, Exception;

    boolean checkCacheObject(String filename) throws APIException, Exception;

    void closeDocument() throws APIException, Exception;

    boolean deleteCacheObject(String filename) throws APIException, Exception;

    void deleteMarkupFile(DocumentFile file, boolean deleteOnShutdown) throws APIException, Exception;

    byte[] getCacheObject(String filename) throws APIException, Exception;

    String getDocCacheID(long lastModified, String cachestring, boolean createFresh) throws APIException, Exception;

    String getFontCacheID(String fontName, short fontHeight, String cachestring) throws APIException, Exception;

    Properties getLoadProperties() throws APIException, Exception;

    DocumentFile[] getMarkupFiles() throws APIException, Exception;

    String getMarkupPermissions() throws APIException, Exception;

    String getNewCacheID(long lastModified, String cacheID) throws APIException, Exception;

    DocumentFile[] getOriginalFiles() throws APIException, Exception;

    byte[] getPageAsThumbnail(int page, int width, int height) throws APIException, Exception;

    String getPermissions() throws APIException, Exception;

    Properties getSessionProperties() throws APIException, Exception;

    /**
     * Declares FileNotFoundException apart from APIException, so a symbol that cannot be found can
     * be caught on its own.
     */
    SymbolFile getSymbolFile(int index) throws APIException, FileNotFoundException, Exception;

    SymbolFile getSymbolFile(String name) throws APIException, FileNotFoundException, Exception;

    /**
     * DocumentHandlerBase labels page 0 as "1", so with that default the page given here counts
     * from 0.
     */
    String getThumbnailLabel(int page) throws APIException, Exception;

    /**
     * The default in DocumentHandlerBase answers every message with null, so a caller must accept
     * null as a reply.
     */
    Object handleMessage(Object message) throws APIException, Exception;

    void notifyMeeting(String channel, String URL, String document, String userName, String room) throws Exception;

    DocumentFile replaceMarkupFile(DocumentFile markupFile, DocumentFile newMarkupFile, boolean deleteOnShutdown) throws APIException, Exception;

    String resolveVariable(String variable, String value) throws APIException, Exception;

    /**
     * Also declares FileNotFoundException for an xref that cannot be found; the result is a
     * DocumentFile, so its content is read the same way as an original's.
     */
    DocumentFile resolveXref(DocumentFile baseFile, String XRef) throws APIException, FileNotFoundException, Exception;

    void saveCacheObject(byte[] object, String filename) throws APIException, Exception;

    void saveNativeMarkups(byte[] markup, String markupName, int markupNumber, String format) throws APIException, Exception;

    void savePageThumbnail(byte[] image, int page, int width, int height) throws APIException, Exception;

    boolean useCache() throws APIException, Exception;
}
