/*
 * Each create call asks the ServerAPI for a handler with the same arguments and wraps it in a new
 * DocumentHandlerProxyImpl, so the remote caller gets a remote object and not a copy of the
 * handler.
 */
package com.alvozo.serverapi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

/**
 * The factory bound in the registry by ServerAPI.export: each handler the
 * ServerAPI creates is handed out as a DocumentHandlerProxyImpl.
 */
public class DocumentHandlerFactoryProxyImpl extends UnicastRemoteObject implements DocumentHandlerFactoryProxy {

    ServerAPI serverAPI;

    /**
     * Extending UnicastRemoteObject exports the object when it is constructed, which is why the
     * constructor declares RemoteException.
     */
    public DocumentHandlerFactoryProxyImpl(ServerAPI serverAPI) throws RemoteException {
        this.serverAPI = serverAPI;
    }

    /**
     * A new proxy is made on every call, so two calls give two remote objects even if the
     * ServerAPI returned the same handler.
     */
    public DocumentHandler createDocumentHandler(Logger logger) throws APIException, Exception {
        return new DocumentHandlerProxyImpl(serverAPI.createDocumentHandler(logger));
    }

    public DocumentHandler createDocumentHandler(Properties properties, Logger logger) throws APIException, Exception {
        return new DocumentHandlerProxyImpl(serverAPI.createDocumentHandler(properties, logger));
    }

    public DocumentHandler createDocumentHandler(Properties properties, Logger logger, ClientFile[] clientFiles) throws APIException, Exception {
        return new DocumentHandlerProxyImpl(serverAPI.createDocumentHandler(properties, logger, clientFiles));
    }
}
