package com.alvozo.serverapi;

import java.rmi.Remote;

/**
 * The remote DocumentHandlerFactory which ServerAPI.export binds in the registry.
 */
public interface DocumentHandlerFactoryProxy extends DocumentHandlerFactory, Remote {
}
