/*
 * Client-side proxy for DocumentHandlerProxy that turns each interface call into a Java RMI call
 * over the remote reference held by RemoteStub. Every method follows the same sequence: call
 * newCall with its operation number and the shared interface hash, write the arguments to the
 * call's output stream in parameter order, call invoke, read any result from the input stream,
 * then call done to release the call. The operation number is the method's position in the
 * operations table, so that table, the numbers passed in the methods and the receiving side must
 * all keep the same order. Failures while writing surface as MarshalException and failures while
 * reading as UnmarshalException, while exceptions raised by the remote method come out of invoke.
 */
package com.alvozo.serverapi;

import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;

/**
 * Holds no state of its own beyond the static table; the only per-instance data is the ref
 * inherited from RemoteStub, which every method uses.
 */
public final class DocumentHandlerProxyImpl_Stub extends RemoteStub implements DocumentHandlerProxy, Remote
{
    /**
     * Method descriptors indexed by operation number and filled by the static initializer; entry i
     * describes the method that passes i to newCall, for example entry 13 is getPageAsThumbnail.
     */
    private static final Operation[] operations;
    private static final long interfaceHash = 3082811176716274218L;
    
    /**
     * Leaves the inherited ref unset; every method below dereferences ref, so one must be
     * supplied, as RemoteObject deserialization does, before any call.
     */
    public DocumentHandlerProxyImpl_Stub() {
    }
    
    /**
     * Binds the stub to the given remote reference, through which every call below is made.
     */
    public DocumentHandlerProxyImpl_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    @Override
    public DocumentFile addMarkupFile(final DocumentFile documentFile, final String name, final boolean flag) throws APIException, Exception {
        // Operation 0: writes the file object, then the name, then the flag, and the receiving
        // side must read them back in exactly that order.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 0, 3082811176716274218L);
        try {
            // Objects go through writeObject and the flag through writeBoolean, which writes a
            // single byte.
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(documentFile);
            outputStream.writeObject(name);
            outputStream.writeBoolean(flag);
        }
        catch (IOException e) {
            // An IOException while writing the arguments is wrapped as MarshalException, and
            // invoke is never reached.
            throw new MarshalException("error marshalling arguments", e);
        }
        // Sends the call and waits for the reply; an exception thrown by the remote method, such
        // as APIException, is rethrown from here before any result is read.
        this.ref.invoke(newCall);
        try {
            // The result arrives as one serialized object and is cast; a result of another type
            // raises ClassCastException, which is not wrapped.
            return (DocumentFile)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            // By this point the remote method has already run, so an UnmarshalException here does
            // not mean the operation failed remotely.
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            // Raised when the result's class cannot be found locally; it is wrapped the same way
            // as a read failure.
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            // Releases the call after the result has been read, whether the read succeeded or
            // threw.
            this.ref.done(newCall);
        }
    }
    
    @Override
    public boolean checkCacheObject(final String cacheId) throws APIException, Exception {
        // Operation 1: the cache id is the only argument.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 1, 3082811176716274218L);
        try {
            newCall.getOutputStream().writeObject(cacheId);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            // A primitive boolean is read directly, so no class lookup takes place and only
            // IOException needs wrapping.
            return newCall.getInputStream().readBoolean();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public void closeDocument() throws APIException, Exception {
        // Operation 2 takes no arguments and returns nothing, so nothing is written before invoke
        // and nothing is read after it; done follows invoke directly.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 2, 3082811176716274218L);
        this.ref.invoke(newCall);
        this.ref.done(newCall);
    }
    
    @Override
    public boolean deleteCacheObject(final String cacheId) throws APIException, Exception {
        // Operation 3 has the same shape as checkCacheObject and differs only in its number, so
        // swapping the two numbers would silently call the other remote method.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 3, 3082811176716274218L);
        try {
            newCall.getOutputStream().writeObject(cacheId);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return newCall.getInputStream().readBoolean();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public void deleteMarkupFile(final DocumentFile documentFile, final boolean flag) throws APIException, Exception {
        // Operation 4: the file object followed by the flag; the method is void, so done follows
        // invoke with no read.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 4, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(documentFile);
            outputStream.writeBoolean(flag);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        this.ref.done(newCall);
    }
    
    @Override
    public byte[] getCacheObject(final String cacheId) throws APIException, Exception {
        // Operation 5: the byte array result is read as one serialized object, so its length is
        // whatever the remote side sent.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 5, 3082811176716274218L);
        try {
            newCall.getOutputStream().writeObject(cacheId);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            // A null array sent back comes out of readObject as null and passes the cast.
            return (byte[])newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public String getDocCacheID(final long value, final String name, final boolean flag) throws APIException, Exception {
        // Operation 6: a long, then the name as an object, then a boolean; each primitive uses its
        // typed write call and must be read back with the matching typed read.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 6, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeLong(value);
            outputStream.writeObject(name);
            outputStream.writeBoolean(flag);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (String)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public String getFontCacheID(final String fontName, final short style, final String key) throws APIException, Exception {
        // Operation 7: the style goes as a two-byte short between the two string objects, so the
        // order is fontName, style, key.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 7, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(fontName);
            outputStream.writeShort(style);
            outputStream.writeObject(key);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (String)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public Properties getLoadProperties() throws APIException, Exception {
        // Operation 8 has no arguments, so invoke follows newCall directly, and the Properties
        // result is the only data exchanged.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 8, 3082811176716274218L);
        this.ref.invoke(newCall);
        try {
            return (Properties)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public DocumentFile[] getMarkupFiles() throws APIException, Exception {
        // Operation 9: the DocumentFile array comes back as one object; its descriptor shows the
        // array brackets after the parameter list.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 9, 3082811176716274218L);
        this.ref.invoke(newCall);
        try {
            return (DocumentFile[])newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public String getMarkupPermissions() throws APIException, Exception {
        // Operation 10 returns the string as the remote side sent it, which may be null.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 10, 3082811176716274218L);
        this.ref.invoke(newCall);
        try {
            return (String)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public String getNewCacheID(final long value, final String name) throws APIException, Exception {
        // Operation 11 is like getDocCacheID without the trailing boolean; only the operation
        // number tells the two apart on the remote side.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 11, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeLong(value);
            outputStream.writeObject(name);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (String)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public DocumentFile[] getOriginalFiles() throws APIException, Exception {
        // Operation 12 has the same shape as getMarkupFiles and is told apart only by its number.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 12, 3082811176716274218L);
        this.ref.invoke(newCall);
        try {
            return (DocumentFile[])newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public byte[] getPageAsThumbnail(final int page, final int width, final int height) throws APIException, Exception {
        // Operation 13.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 13, 3082811176716274218L);
        try {
            // Only primitives are sent, so the stream is used through DataOutput;
            // getPageAsThumbnail(3, 120, 90) writes three four-byte ints, 3, 120 and 90, in that
            // order.
            final DataOutput outputStream = newCall.getOutputStream();
            outputStream.writeInt(page);
            outputStream.writeInt(width);
            outputStream.writeInt(height);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (byte[])newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public String getPermissions() throws APIException, Exception {
        // Operation 14 takes no argument and reads back one string.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 14, 3082811176716274218L);
        this.ref.invoke(newCall);
        try {
            return (String)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public Properties getSessionProperties() throws APIException, Exception {
        // Operation 15 takes no argument and reads back one Properties object.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 15, 3082811176716274218L);
        this.ref.invoke(newCall);
        try {
            return (Properties)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public SymbolFile getSymbolFile(final int index) throws APIException, FileNotFoundException, Exception {
        // Operation 16 is the int overload and the name overload below uses 17; the operation
        // number is what tells the remote side which overload was called.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 16, 3082811176716274218L);
        try {
            newCall.getOutputStream().writeInt(index);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (SymbolFile)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public SymbolFile getSymbolFile(final String name) throws APIException, FileNotFoundException, Exception {
        // Operation 17, the String overload; the name is written as an object, so a null name is
        // sent as null.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 17, 3082811176716274218L);
        try {
            newCall.getOutputStream().writeObject(name);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (SymbolFile)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public String getThumbnailLabel(final int page) throws APIException, Exception {
        // Operation 18: the page number is written as an int.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 18, 3082811176716274218L);
        try {
            newCall.getOutputStream().writeInt(page);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (String)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public Object handleMessage(final Object message) throws APIException, Exception {
        // Operation 19: a message that cannot be serialized fails while writing and surfaces as
        // MarshalException, and the result is returned uncast, so callers must check its type.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 19, 3082811176716274218L);
        try {
            newCall.getOutputStream().writeObject(message);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public void notifyMeeting(final String first, final String second, final String third, final String fourth, final String fifth) throws Exception {
        // Operation 20: the five strings are written first to fifth; the method returns nothing,
        // so done follows invoke directly.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 20, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(first);
            outputStream.writeObject(second);
            outputStream.writeObject(third);
            outputStream.writeObject(fourth);
            outputStream.writeObject(fifth);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        this.ref.done(newCall);
    }
    
    @Override
    public DocumentFile replaceMarkupFile(final DocumentFile oldFile, final DocumentFile newFile, final boolean flag) throws APIException, Exception {
        // Operation 21: old file, new file, then the flag; swapping the first two writes would
        // swap their roles on the remote side.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 21, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(oldFile);
            outputStream.writeObject(newFile);
            outputStream.writeBoolean(flag);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (DocumentFile)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public String resolveVariable(final String name, final String value) throws APIException, Exception {
        // Operation 22: name, then value, both written as objects.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 22, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(name);
            outputStream.writeObject(value);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (String)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public DocumentFile resolveXref(final DocumentFile documentFile, final String reference) throws APIException, FileNotFoundException, Exception {
        // Operation 23: the file object, then the reference string; the FileNotFoundException in
        // the throws list can only come out of invoke, since write and read failures are wrapped.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 23, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(documentFile);
            outputStream.writeObject(reference);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        try {
            return (DocumentFile)newCall.getInputStream().readObject();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    @Override
    public void saveCacheObject(final byte[] data, final String cacheId) throws APIException, Exception {
        // Operation 24: the data array goes first as one serialized object, then the cache id, so
        // the whole array travels in this single call.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 24, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(data);
            outputStream.writeObject(cacheId);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        this.ref.done(newCall);
    }
    
    @Override
    public void saveNativeMarkups(final byte[] data, final String name, final int index, final String type) throws APIException, Exception {
        // Operation 25: data, name, the int index, then type; the int sits between two objects, so
        // its position must match the remote read order.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 25, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(data);
            outputStream.writeObject(name);
            outputStream.writeInt(index);
            outputStream.writeObject(type);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        this.ref.done(newCall);
    }
    
    @Override
    public void savePageThumbnail(final byte[] data, final int page, final int width, final int height) throws APIException, Exception {
        // Operation 26: the data array, then page, width and height as ints, in the same order
        // that getPageAsThumbnail sends them.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 26, 3082811176716274218L);
        try {
            final ObjectOutput outputStream = newCall.getOutputStream();
            outputStream.writeObject(data);
            outputStream.writeInt(page);
            outputStream.writeInt(width);
            outputStream.writeInt(height);
        }
        catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(newCall);
        this.ref.done(newCall);
    }
    
    @Override
    public boolean useCache() throws APIException, Exception {
        // Operation 27, the last table entry; with no arguments, only the boolean result is read.
        final RemoteCall newCall = this.ref.newCall(this, DocumentHandlerProxyImpl_Stub.operations, 27, 3082811176716274218L);
        this.ref.invoke(newCall);
        try {
            return newCall.getInputStream().readBoolean();
        }
        catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        }
        finally {
            this.ref.done(newCall);
        }
    }
    
    static {
        // Built once when the class loads; entry order fixes the operation numbers used above, so
        // inserting or reordering an entry means renumbering every call after it. Each string
        // gives the return type, name and parameter types, with array return types written as []
        // after the parameter list.
        operations = new Operation[] { new Operation("com.alvozo.serverapi.DocumentFile addMarkupFile(com.alvozo.serverapi.DocumentFile, java.lang.String, boolean)"), new Operation("boolean checkCacheObject(java.lang.String)"), new Operation("void closeDocument()"), new Operation("boolean deleteCacheObject(java.lang.String)"), new Operation("void deleteMarkupFile(com.alvozo.serverapi.DocumentFile, boolean)"), new Operation("byte getCacheObject(java.lang.String)[]"), new Operation("java.lang.String getDocCacheID(long, java.lang.String, boolean)"), new Operation("java.lang.String getFontCacheID(java.lang.String, short, java.lang.String)"), new Operation("java.util.Properties getLoadProperties()"), new Operation("com.alvozo.serverapi.DocumentFile getMarkupFiles()[]"), new Operation("java.lang.String getMarkupPermissions()"), new Operation("java.lang.String getNewCacheID(long, java.lang.String)"), new Operation("com.alvozo.serverapi.DocumentFile getOriginalFiles()[]"), new Operation("byte getPageAsThumbnail(int, int, int)[]"), new Operation("java.lang.String getPermissions()"), new Operation("java.util.Properties getSessionProperties()"), new Operation("com.alvozo.serverapi.SymbolFile getSymbolFile(int)"), new Operation("com.alvozo.serverapi.SymbolFile getSymbolFile(java.lang.String)"), new Operation("java.lang.String getThumbnailLabel(int)"), new Operation("java.lang.Object handleMessage(java.lang.Object)"), new Operation("void notifyMeeting(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)"), new Operation("com.alvozo.serverapi.DocumentFile replaceMarkupFile(com.alvozo.serverapi.DocumentFile, com.alvozo.serverapi.DocumentFile, boolean)"), new Operation("java.lang.String resolveVariable(java.lang.String, java.lang.String)"), new Operation("com.alvozo.serverapi.DocumentFile resolveXref(com.alvozo.serverapi.DocumentFile, java.lang.String)"), new Operation("void saveCacheObject(byte[], java.lang.String)"), new Operation("void saveNativeMarkups(byte[], java.lang.String, int, java.lang.String)"), new Operation("void savePageThumbnail(byte[], int, int, int)"), new Operation("boolean useCache()") };
    }
}
