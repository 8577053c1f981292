/*
 * Client-side RMI proxy for ServerLicenseLink with a single remote operation,
 * getCoreServerLicense. The call is forwarded through the inherited RemoteRef and the result is
 * cast to CoreServerLicense. The static initializer looks up the interface Method once, and class
 * initialization fails if that method is absent.
 */
package com.alvozo.license;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class ServerLicenseLinkImpl_Stub
    extends RemoteStub
    implements ServerLicenseLink, Remote
{
    private static final long serialVersionUID = 2;
    
    private static Method $method_getCoreServerLicense_0;
    
    static Class serverLicenseLinkClass;
    
    static {
        try {
            $method_getCoreServerLicense_0 = ((serverLicenseLinkClass != null) ? serverLicenseLinkClass : (serverLicenseLinkClass = classForName("com.alvozo.license.ServerLicenseLink"))).getMethod("getCoreServerLicense", new Class[] {});
        }
        catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    public ServerLicenseLinkImpl_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    public CoreServerLicense getCoreServerLicense() throws RemoteException {
        try {
            // With no arguments, null replaces the parameter array. The long operation number
            // identifies this method to RemoteRef.invoke.
            final Object invoke = this.ref.invoke(this, $method_getCoreServerLicense_0, null, 740563053793317878L);
            return (CoreServerLicense)invoke;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            // Only RemoteException and unchecked exceptions may leave this method, so any other
            // checked exception is wrapped.
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
}
