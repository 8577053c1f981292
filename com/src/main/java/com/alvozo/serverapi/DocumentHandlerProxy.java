package com.alvozo.serverapi;

import java.rmi.Remote;

/**
 * The remote form of a DocumentHandler, as handed to core servers by the
 * DocumentHandlerFactoryProxy.
 */
public interface DocumentHandlerProxy extends DocumentHandler, Remote {
}
