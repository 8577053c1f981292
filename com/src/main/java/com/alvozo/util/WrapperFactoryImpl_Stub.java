/*
 * Client-side RMI proxy for WrapperFactory: createWrapper forwards its two arguments through the
 * remote reference, using a Method looked up once in the static initializer plus a fixed method
 * hash. A missing class throws NoClassDefFoundError and a missing method throws NoSuchMethodError,
 * so a mismatch shows up when the class is first initialized. Runtime and remote exceptions pass
 * through unchanged, and other checked exceptions are wrapped in UnexpectedException because
 * createWrapper declares only RemoteException.
 */
package com.alvozo.util;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class WrapperFactoryImpl_Stub extends RemoteStub implements WrapperFactory, Remote {
  private static final long serialVersionUID = 2L;
  
  private static Method createWrapperMethod;
  static Class wrapperFactoryClass;
  static Class stringClass;
  static Class wrapperClass;
  
  static {
    try {
      if (wrapperFactoryClass == null) {
        wrapperFactoryClass = classForName("com.alvozo.util.WrapperFactory");
      }
      if (stringClass == null) {
        stringClass = classForName("java.lang.String");
      }
      if (wrapperClass == null) {
        wrapperClass = classForName("com.alvozo.util.Wrapper");
      }
      // The parameter types have to be exactly String and Wrapper, or getMethod fails.
      createWrapperMethod = wrapperFactoryClass.getMethod("createWrapper", new Class[] { stringClass, wrapperClass });
    } catch (NoSuchMethodException noSuchMethodException) {
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }
  
  public WrapperFactoryImpl_Stub(RemoteRef ref)
  {
    super(ref);
  }
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException classNotFoundException)
    {
      throw new NoClassDefFoundError(classNotFoundException.getMessage());
    }
  }
  
  public Wrapper createWrapper(String name, Wrapper wrapper)
    throws RemoteException
  {
    try
    {
      // The fixed long identifies this method to the server side of the call.
      return (Wrapper)this.ref.invoke(this, createWrapperMethod, 
        new Object[] { name, wrapper }, -2023018564086052416L);
    }
    catch (RuntimeException runtimeException)
    {
      throw runtimeException;
    }
    catch (RemoteException remoteException)
    {
      throw remoteException;
    }
    catch (Exception exception)
    {
      throw new UnexpectedException("undeclared checked exception", exception);
    }
  }
}
