package com.alvozo.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes wrappers exported from this process: a wrapper offers every remote
 * interface of the wrapped object and forwards each call to it, so clients
 * that cannot reach the wrapped object reach it through this process.
 */
public class WrapperFactoryImpl extends UnicastRemoteObject implements WrapperFactory {

	public WrapperFactoryImpl() throws RemoteException {
	}

	public Wrapper createWrapper(String name, Wrapper wrapper) throws RemoteException {
		List interfaces = new ArrayList();
		for (Class c = wrapper.getClass(); c != null; c = c.getSuperclass()) {
			Class[] found = c.getInterfaces();
			for (int i = 0; i < found.length; i++) {
				if (Remote.class.isAssignableFrom(found[i]) && !interfaces.contains(found[i]))
					interfaces.add(found[i]);
			}
		}
		Wrapper forwarder = (Wrapper) Proxy.newProxyInstance(WrapperFactoryImpl.class.getClassLoader(),
			(Class[]) interfaces.toArray(new Class[interfaces.size()]), new Forwarder(name, wrapper));
		UnicastRemoteObject.exportObject(forwarder, 0);
		return forwarder;
	}

	/** Forwards every remote call to the wrapped object. */
	static class Forwarder implements InvocationHandler {
		private final String name;
		private final Wrapper wrapped;

		Forwarder(String name, Wrapper wrapped) {
			this.name = name;
			this.wrapped = wrapped;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				if (method.getName().equals("equals")) return Boolean.valueOf(proxy == args[0]);
				if (method.getName().equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
				return "Wrapper[" + name + "]";
			}
			try {
				return method.invoke(wrapped, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}
