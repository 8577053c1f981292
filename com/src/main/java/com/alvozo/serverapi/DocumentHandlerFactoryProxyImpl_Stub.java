/*
 * Acts as the client-side proxy for the document handler factory. Each createDocumentHandler
 * overload opens a call on the remote reference, passing its index in the operations table and the
 * shared hash. It then writes its arguments, invokes the call and reads back a DocumentHandler.
 * The index and the argument order must match what the skeleton's dispatch expects for the same
 * number.
 */
package com.alvozo.serverapi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;

@SuppressWarnings("all")
public final class DocumentHandlerFactoryProxyImpl_Stub extends RemoteStub implements DocumentHandlerFactoryProxy, Remote {
    private static final Operation[] operations = new Operation[]{new Operation("com.alvozo.serverapi.DocumentHandler createDocumentHandler(com.alvozo.serverapi.Logger)"), new Operation("com.alvozo.serverapi.DocumentHandler createDocumentHandler(java.util.Properties, com.alvozo.serverapi.Logger)"), new Operation("com.alvozo.serverapi.DocumentHandler createDocumentHandler(java.util.Properties, com.alvozo.serverapi.Logger, com.alvozo.serverapi.ClientFile[])")};
    private static final long interfaceHash = 5339046537239815521L;

    public DocumentHandlerFactoryProxyImpl_Stub() {
    }

    /**
     * The RemoteRef given here carries every call made by the methods below.
     */
    public DocumentHandlerFactoryProxyImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public DocumentHandler createDocumentHandler(Logger logger) throws APIException, Exception {
        // Index 0 selects the Logger-only overload on the server, and the long must equal the hash
        // the skeleton checks.
        RemoteCall call = this.ref.newCall(this, operations, 0, 5339046537239815521L);

        try {
            ObjectOutput out = call.getOutputStream();
            // An IOException while writing becomes a MarshalException, and the call has not yet
            // been invoked at that point.
            out.writeObject(logger);
        } catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }

        // invoke sends the written arguments and waits for the server's reply before the result is
        // read.
        this.ref.invoke(call);

        DocumentHandler handler;
        try {
            ObjectInput in = call.getInputStream();
            handler = (DocumentHandler)in.readObject();
        } catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        } catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        } finally {
            // done runs in finally, so the call is ended whether or not reading the result
            // succeeds.
            this.ref.done(call);
        }

        return handler;
    }

    public DocumentHandler createDocumentHandler(Properties properties, Logger logger) throws APIException, Exception {
        // Index 1: properties are written before logger, which is the order dispatch reads them.
        RemoteCall call = this.ref.newCall(this, operations, 1, 5339046537239815521L);

        try {
            ObjectOutput out = call.getOutputStream();
            out.writeObject(properties);
            out.writeObject(logger);
        } catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }

        this.ref.invoke(call);

        DocumentHandler handler;
        try {
            ObjectInput in = call.getInputStream();
            handler = (DocumentHandler)in.readObject();
        } catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        } catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        } finally {
            this.ref.done(call);
        }

        return handler;
    }

    public DocumentHandler createDocumentHandler(Properties properties, Logger logger, ClientFile[] files) throws APIException, Exception {
        // Index 2: the ClientFile array is written as one object after properties and logger.
        RemoteCall call = this.ref.newCall(this, operations, 2, 5339046537239815521L);

        try {
            ObjectOutput out = call.getOutputStream();
            out.writeObject(properties);
            out.writeObject(logger);
            out.writeObject(files);
        } catch (IOException e) {
            throw new MarshalException("error marshalling arguments", e);
        }

        this.ref.invoke(call);

        DocumentHandler handler;
        try {
            ObjectInput in = call.getInputStream();
            // The result is cast to DocumentHandler. A returned object of another type raises a
            // ClassCastException, which is not wrapped like the IO errors.
            handler = (DocumentHandler)in.readObject();
        } catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        } catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling return", e);
        } finally {
            this.ref.done(call);
        }

        return handler;
    }
}
