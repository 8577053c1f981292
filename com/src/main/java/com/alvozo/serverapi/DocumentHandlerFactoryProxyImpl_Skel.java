/*
 * Handles a remote call on the server side by reading the arguments, invoking one of three
 * createDocumentHandler overloads on a DocumentHandlerFactoryProxyImpl, and writing the returned
 * DocumentHandler back. The method number picks the overload by its index in the operations table,
 * so that table must keep the same order as the stub's copy. The hash check makes sure both sides
 * agree before anything is read. Each branch does the same four steps in order: read all
 * arguments, release the input stream, call the implementation, then write the result.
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
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.Properties;

@SuppressWarnings("all")
public final class DocumentHandlerFactoryProxyImpl_Skel implements Skeleton {
    /**
     * The index in this array is the method number the stub sends: 0 takes only a Logger, 1 takes
     * Properties and Logger, and 2 also takes a ClientFile array. Reordering it here without
     * changing the stub breaks dispatch.
     */
    private static final Operation[] operations = new Operation[]{new Operation("com.alvozo.serverapi.DocumentHandler createDocumentHandler(com.alvozo.serverapi.Logger)"), new Operation("com.alvozo.serverapi.DocumentHandler createDocumentHandler(java.util.Properties, com.alvozo.serverapi.Logger)"), new Operation("com.alvozo.serverapi.DocumentHandler createDocumentHandler(java.util.Properties, com.alvozo.serverapi.Logger, com.alvozo.serverapi.ClientFile[])")};
    private static final long interfaceHash = 5339046537239815521L;

    public void dispatch(Remote object, RemoteCall remoteCall, int method, long hash) throws Exception {
        // A call whose hash differs from the value the stub passes to newCall is rejected before
        // the remote object is touched.
        if (hash != 5339046537239815521L) {
            throw new SkeletonMismatchException("interface hash mismatch");
        }
        else {
            // The cast throws ClassCastException if this skeleton is paired with a different
            // remote object type.
            DocumentHandlerFactoryProxyImpl obj = (DocumentHandlerFactoryProxyImpl)object;
            DocumentHandler result;
            switch(method) {
            case 0: {
                Logger logger;
                try {
                    ObjectInput in = remoteCall.getInputStream();
                    logger = (Logger)in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    // Releasing in finally frees the input stream even when unmarshalling fails,
                    // and the implementation is only reached after every argument has been read.
                    remoteCall.releaseInputStream();
                }

                // Any exception from the implementation leaves dispatch here, before a result
                // stream is opened.
                result = obj.createDocumentHandler(logger);

                try {
                    // Passing true marks a normal return. The break is reached only after the
                    // result has been written.
                    ObjectOutput out = remoteCall.getResultStream(true);
                    out.writeObject(result);
                    break;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            }
            case 1: {
                Properties properties;
                Logger logger;
                try {
                    ObjectInput in = remoteCall.getInputStream();
                    // Arguments are read in the order the stub writes them, properties first and
                    // then logger, so swapping either side misassigns them.
                    properties = (Properties)in.readObject();
                    logger = (Logger)in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    remoteCall.releaseInputStream();
                }

                result = obj.createDocumentHandler(properties, logger);

                try {
                    ObjectOutput out = remoteCall.getResultStream(true);
                    out.writeObject(result);
                    break;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            }
            case 2: {
                Properties properties;
                Logger logger;
                ClientFile[] files;
                try {
                    ObjectInput in = remoteCall.getInputStream();
                    properties = (Properties)in.readObject();
                    logger = (Logger)in.readObject();
                    // The array is read back as a single object, so a null or empty array arrives
                    // exactly as the stub wrote it.
                    files = (ClientFile[])in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    remoteCall.releaseInputStream();
                }

                result = obj.createDocumentHandler(properties, logger, files);

                try {
                    ObjectOutput out = remoteCall.getResultStream(true);
                    out.writeObject(result);
                    break;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            }
            default:
                // Any method number outside 0 to 2 ends here without reading the stream.
                throw new UnmarshalException("invalid method number");
            }

        }
    }

    public Operation[] getOperations() {
        // A clone is returned so callers cannot change the shared static table.
        return (Operation[])operations.clone();
    }
}
