/*
 * Client-side RMI proxy for LicenseManager. Each method puts any arguments into an Object array
 * and forwards them through the inherited RemoteRef to the remote license manager, then casts the
 * returned Object to the declared type. A static initializer resolves one reflective Method per
 * remote operation when the class loads. Declared exceptions pass through unchanged, and any other
 * checked exception is wrapped in UnexpectedException.
 */
package com.alvozo.license;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Set;

public final class LicenseManagerImpl_Stub
    extends RemoteStub
    implements LicenseManager, Remote
{
    private static final long serialVersionUID = 2;
    
    /**
     * These Method handles are filled once by the static initializer and read by the matching
     * method below. The suffixes keep the names distinct, including the two obtainLicense
     * overloads.
     */
    private static Method $method_createBillingLog_0;
    private static Method $method_freeLicense_1;
    private static Method $method_hasFreeLicenseType_2;
    private static Method $method_obtainCoreServerLicense_3;
    private static Method $method_obtainLicense_4;
    private static Method $method_obtainLicense_5;
    
    /**
     * Each Class field starts null and is loaded through classForName the first time a ternary
     * below needs it. Later ternaries reuse the loaded value.
     */
    static Class licenseManagerClass;
    static Class stringClass;
    static Class setClass;
    static Class clientInfoClass;
    
    static {
        // If the interface lacks a method with one of these exact parameter lists, getMethod
        // throws. The class then fails to initialize, so no stub call can run.
        try {
            $method_createBillingLog_0 = ((licenseManagerClass != null) ? licenseManagerClass : (licenseManagerClass = classForName("com.alvozo.license.LicenseManager"))).getMethod("createBillingLog", new Class[] {});
            // Integer.TYPE and Boolean.TYPE select the primitive int and boolean parameters. The
            // boxed classes would not match.
            $method_freeLicense_1 = ((licenseManagerClass != null) ? licenseManagerClass : (licenseManagerClass = classForName("com.alvozo.license.LicenseManager"))).getMethod("freeLicense", new Class[] {((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))), Integer.TYPE, Boolean.TYPE});
            $method_hasFreeLicenseType_2 = ((licenseManagerClass != null) ? licenseManagerClass : (licenseManagerClass = classForName("com.alvozo.license.LicenseManager"))).getMethod("hasFreeLicenseType", new Class[] {((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")))});
            $method_obtainCoreServerLicense_3 = ((licenseManagerClass != null) ? licenseManagerClass : (licenseManagerClass = classForName("com.alvozo.license.LicenseManager"))).getMethod("obtainCoreServerLicense", new Class[] {((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))), ((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))), ((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))), ((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")))});
            // The two obtainLicense overloads differ only by the ClientInfo parameter. getMethod
            // tells them apart by the full ordered parameter list.
            $method_obtainLicense_4 = ((licenseManagerClass != null) ? licenseManagerClass : (licenseManagerClass = classForName("com.alvozo.license.LicenseManager"))).getMethod("obtainLicense", new Class[] {((setClass != null) ? setClass : (setClass = classForName("java.util.Set"))), ((clientInfoClass != null) ? clientInfoClass : (clientInfoClass = classForName("com.alvozo.license.ClientInfo"))), ((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))), ((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")))});
            $method_obtainLicense_5 = ((licenseManagerClass != null) ? licenseManagerClass : (licenseManagerClass = classForName("com.alvozo.license.LicenseManager"))).getMethod("obtainLicense", new Class[] {((setClass != null) ? setClass : (setClass = classForName("java.util.Set"))), ((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))), ((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")))});
        }
        catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    /**
     * RemoteStub keeps this reference in its protected ref field, and every call below goes
     * through that field.
     */
    public LicenseManagerImpl_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    /**
     * ClassNotFoundException is turned into an Error because the static initializer cannot throw
     * checked exceptions.
     */
    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    public boolean createBillingLog() throws RemoteException {
        try {
            // With no arguments, null replaces the parameter array. The long is the operation
            // number that RemoteRef.invoke takes for this method, and each method passes its own
            // value.
            final Object invoke = this.ref.invoke(this, $method_createBillingLog_0, null, 2565374998685554827L);
            // The reply arrives as an Object holding a Boolean and is unboxed for the primitive
            // return.
            return (Boolean)invoke;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            // invoke is declared to throw Exception, so anything outside this method's throws
            // clause is wrapped in UnexpectedException. UnexpectedException is itself a
            // RemoteException.
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    public void freeLicense(final String s, final int n, final boolean b) throws RemoteException {
        try {
            // The int and boolean are boxed because the parameter array holds Objects. For
            // example, freeLicense("x", 3, true) sends {"x", 3, true}.
            this.ref.invoke(this, $method_freeLicense_1, new Object[] { s, new Integer(n), new Boolean(b) }, -7183669542014910664L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    public boolean hasFreeLicenseType(final String s) throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, $method_hasFreeLicenseType_2, new Object[] { s }, -6655050226203406529L);
            return (Boolean)invoke;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    public ServerLicenseLink obtainCoreServerLicense(final String s, final String s2, final String s3, final String s4) throws LicenseUnavailableException, RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, $method_obtainCoreServerLicense_3, new Object[] { s, s2, s3, s4 }, -8590217252477090248L);
            return (ServerLicenseLink)invoke;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (LicenseUnavailableException ex3) {
            // LicenseUnavailableException is declared by the interface, so it reaches the caller
            // unwrapped.
            throw ex3;
        }
        catch (Exception ex4) {
            throw new UnexpectedException("undeclared checked exception", ex4);
        }
    }
    
    public License obtainLicense(final Set set, final ClientInfo clientInfo, final String s, final String s2) throws LicenseUnavailableException, RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, $method_obtainLicense_4, new Object[] { set, clientInfo, s, s2 }, -5536115493235650359L);
            return (License)invoke;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (LicenseUnavailableException ex3) {
            throw ex3;
        }
        catch (Exception ex4) {
            throw new UnexpectedException("undeclared checked exception", ex4);
        }
    }
    
    public License obtainLicense(final Set set, final String s, final String s2) throws LicenseUnavailableException, RemoteException {
        try {
            // This call uses the same operation name as the overload above but passes a different
            // Method and operation number. The server can therefore dispatch it to the
            // three-argument version.
            final Object invoke = this.ref.invoke(this, $method_obtainLicense_5, new Object[] { set, s, s2 }, 7733487989742922393L);
            return (License)invoke;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (LicenseUnavailableException ex3) {
            throw ex3;
        }
        catch (Exception ex4) {
            throw new UnexpectedException("undeclared checked exception", ex4);
        }
    }
    
}
