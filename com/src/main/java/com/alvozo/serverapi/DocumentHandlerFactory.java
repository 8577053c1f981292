/*
 * Makes a session's handler from a Logger alone, with properties added, or with properties and
 * ClientFile objects whose content is read back from the client.
 */
package com.alvozo.serverapi;

import java.util.Properties;

/**
 * Creates a DocumentHandler for each session.
 */
public interface DocumentHandlerFactory {

    DocumentHandler createDocumentHandler(Logger logger) throws APIException, Exception;

    DocumentHandler createDocumentHandler(Properties properties, Logger logger) throws APIException, Exception;

    DocumentHandler createDocumentHandler(Properties properties, Logger logger, ClientFile[] clientFiles) throws APIException, Exception;
}
