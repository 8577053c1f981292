package com.alvozo.util;

import java.rmi.Remote;

/**
 * A remote object that a WrapperFactory can wrap: the wrapper offers the
 * same remote interfaces and forwards every call to it.
 */
public interface Wrapper extends Remote {
}
