/*
 * Receives remote calls for a DocumentHandlerProxyImpl object and runs them on it. dispatch first
 * checks the call's interface hash. It then picks a method by operation number, reads that
 * method's arguments from the call's input stream in a fixed order and releases the input stream.
 * Finally it invokes the matching method on the target and writes any result to the result stream.
 * getOperations hands out a copy of the static operation table, whose entry at each index
 * describes the method that dispatch runs for that same number, so table order and case numbers
 * must stay in step. The class keeps no per-call state; its static data, the table and the hash
 * constant, is read-only.
 */
package com.alvozo.serverapi;

import java.io.DataInput;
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

/**
 * Server-side Skeleton for the RMI runtime: it turns one incoming call into one method call on the
 * target and carries the reply back, with no fields of its own beyond the static table and hash.
 */
public final class DocumentHandlerProxyImpl_Skel
    implements Skeleton
{

    /**
     * The RMI runtime calls this once per incoming call, with the target object, the open call,
     * the operation number and the interface hash sent by the client. Each case reads exactly the
     * arguments its method declares, in declaration order, and writes exactly its return value.
     * Client and server must agree on both orders or the stream will be misread. Exceptions thrown
     * by the target's methods are not caught here and leave dispatch unchanged; only stream
     * failures are wrapped.
     */
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
        throws Exception
    {
        // A client whose hash differs from this constant was built against a different method
        // list, so its operation numbers cannot be trusted; the call is refused before anything is
        // read.
        if(hash != 3082811176716274218L)
            throw new SkeletonMismatchException("interface hash mismatch");
        // Throws ClassCastException, uncaught, if the runtime passes an object of any other class.
        DocumentHandlerProxyImpl impl = (DocumentHandlerProxyImpl)obj;
        // The operation number is the index into the operations table: 0 is addMarkupFile, 27 is
        // useCache, and the overloaded getSymbolFile gets two numbers, 16 for the int form and 17
        // for the String form.
        switch(opnum)
        {
        case 0:
        {
            ObjectInput in;
            DocumentFile file;
            String name;
            boolean flag;
            try
            {
                in = theCall.getInputStream();
                // Arguments come off the stream in parameter order: the file object, then the
                // name, then the boolean read as a primitive with readBoolean rather than as an
                // object. A wrong type in the stream fails the cast with ClassCastException, which
                // is not wrapped.
                file = (DocumentFile)in.readObject();
                name = (String)in.readObject();
                flag = in.readBoolean();
            }
            catch(IOException e)
            {
                // Stream failures while reading arguments become UnmarshalException, the exception
                // type the caller's side expects for a broken request.
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                // Raised when the stream names a class this server cannot load; it is reported the
                // same way as an I/O failure.
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                // The input stream is released in finally, so it is freed whether reading
                // succeeded or failed, and always before the target method runs.
                theCall.releaseInputStream();
            }
            // The target runs only after all arguments are read and the input is released; if it
            // throws, nothing is written here and the exception propagates out of dispatch.
            DocumentFile added = impl.addMarkupFile(file, name, flag);
            try
            {
                // Passing true asks for a stream for a normal return; the returned DocumentFile,
                // possibly null, is written as one object.
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(added);
            }
            catch(IOException e)
            {
                // Failures while writing the reply become MarshalException, separating reply
                // errors from request errors.
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 1:
        {
            ObjectInput in;
            String key;
            try
            {
                in = theCall.getInputStream();
                key = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // The boolean reply is written with writeBoolean, as a primitive, so the client must
            // read it with readBoolean.
            boolean exists = impl.checkCacheObject(key);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeBoolean(exists);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 2:
        {
            // closeDocument takes no arguments, yet the input stream is still released before the
            // target runs, keeping every case in the same release-then-invoke order.
            theCall.releaseInputStream();
            impl.closeDocument();
            try
            {
                // For a void method the result stream is opened but nothing is written; opening it
                // is what signals a normal return to the caller.
                theCall.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 3:
        {
            ObjectInput in;
            String key;
            try
            {
                in = theCall.getInputStream();
                key = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // Same request shape as case 1: one String key in, one primitive boolean out.
            boolean deleted = impl.deleteCacheObject(key);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeBoolean(deleted);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 4:
        {
            ObjectInput in;
            DocumentFile file;
            boolean flag;
            try
            {
                in = theCall.getInputStream();
                file = (DocumentFile)in.readObject();
                // Two arguments, object first and then a primitive boolean; deleteMarkupFile
                // returns void, so only the empty normal return follows.
                flag = in.readBoolean();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            impl.deleteMarkupFile(file, flag);
            try
            {
                theCall.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 5:
        {
            ObjectInput in;
            String key;
            try
            {
                in = theCall.getInputStream();
                key = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // The byte array reply is written as a single object; a null array is written as null.
            byte data[] = impl.getCacheObject(key);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(data);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 6:
        {
            ObjectInput in;
            long id;
            String name;
            boolean flag;
            try
            {
                in = theCall.getInputStream();
                // The long is read first as a primitive, then the name as an object, then the
                // boolean, matching getDocCacheID(long, String, boolean).
                id = in.readLong();
                name = (String)in.readObject();
                flag = in.readBoolean();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // Like every String reply, the cache id goes back with writeObject, so null is carried
            // as null.
            String cacheId = impl.getDocCacheID(id, name, flag);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(cacheId);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 7:
        {
            ObjectInput in;
            String fontName;
            String text;
            short style;
            try
            {
                in = theCall.getInputStream();
                fontName = (String)in.readObject();
                // The short sits between the two strings, so it must be read with readShort in
                // that position; reading it after the second string would shift every later value.
                style = in.readShort();
                text = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            String cacheId = impl.getFontCacheID(fontName, style, text);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(cacheId);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 8:
        {
            theCall.releaseInputStream();
            // No arguments; the Properties object returned by the target is written whole as one
            // object.
            Properties loadProperties = impl.getLoadProperties();
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(loadProperties);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 9:
        {
            theCall.releaseInputStream();
            // The array of DocumentFile is written as one object, so the client gets the array and
            // its elements in a single reply.
            DocumentFile markupFiles[] = impl.getMarkupFiles();
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(markupFiles);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 10:
        {
            theCall.releaseInputStream();
            // Same no-argument, single-String reply pattern as getPermissions in case 14.
            String markupPermissions = impl.getMarkupPermissions();
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(markupPermissions);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 11:
        {
            ObjectInput in;
            long id;
            String name;
            try
            {
                in = theCall.getInputStream();
                // Two arguments, a primitive long followed by a String, matching
                // getNewCacheID(long, String).
                id = in.readLong();
                name = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            String cacheId = impl.getNewCacheID(id, name);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(cacheId);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 12:
        {
            theCall.releaseInputStream();
            // Like case 9, the whole DocumentFile array goes out in one writeObject.
            DocumentFile originalFiles[] = impl.getOriginalFiles();
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(originalFiles);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 13:
        {
            // Only ints are read here, so the plain DataInput view is enough and there is no
            // ClassNotFoundException to catch; only IOException is wrapped.
            DataInput in;
            int first;
            int second;
            int third;
            try
            {
                in = theCall.getInputStream();
                first = in.readInt();
                second = in.readInt();
                third = in.readInt();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // The three ints reach getPageAsThumbnail in the order they were read, and the byte
            // array reply goes out as one object.
            byte thumbnail[] = impl.getPageAsThumbnail(first, second, third);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(thumbnail);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 14:
        {
            theCall.releaseInputStream();
            // No arguments; the permissions String is written as one object.
            String permissions = impl.getPermissions();
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(permissions);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 15:
        {
            theCall.releaseInputStream();
            // Same shape as case 8, but for the session Properties.
            Properties sessionProperties = impl.getSessionProperties();
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(sessionProperties);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 16:
        {
            int index;
            try
            {
                // The int form of getSymbolFile; its single argument is read with readInt, so, as
                // in case 13, only IOException can occur.
                DataInput in = theCall.getInputStream();
                index = in.readInt();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // Operation 16 selects the int overload; operation 17 reads a String instead and calls
            // the other overload with the same SymbolFile reply.
            SymbolFile symbolFile = impl.getSymbolFile(index);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(symbolFile);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 17:
        {
            ObjectInput in;
            String name;
            try
            {
                in = theCall.getInputStream();
                name = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // The name overload of getSymbolFile, reached only through operation number 17.
            SymbolFile symbolFile = impl.getSymbolFile(name);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(symbolFile);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 18:
        {
            int index;
            try
            {
                DataInput in = theCall.getInputStream();
                index = in.readInt();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // A single primitive int in, a String label out.
            String label = impl.getThumbnailLabel(index);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(label);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 19:
        {
            ObjectInput in;
            Object message;
            try
            {
                in = theCall.getInputStream();
                // The message can be an object of any serializable class, so it is read without a
                // cast, and whatever reply object handleMessage returns is written back unchanged.
                message = in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            Object reply = impl.handleMessage(message);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(reply);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 20:
        {
            ObjectInput in;
            String first;
            String second;
            String third;
            String fourth;
            String fifth;
            try
            {
                in = theCall.getInputStream();
                // Five Strings are read in order and passed to notifyMeeting in that same order;
                // any of them may arrive as null.
                first = (String)in.readObject();
                second = (String)in.readObject();
                third = (String)in.readObject();
                fourth = (String)in.readObject();
                fifth = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // notifyMeeting is void, so after it returns only an empty normal reply is produced.
            impl.notifyMeeting(first, second, third, fourth, fifth);
            try
            {
                theCall.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 21:
        {
            ObjectInput in;
            DocumentFile oldFile;
            DocumentFile newFile;
            boolean flag;
            try
            {
                in = theCall.getInputStream();
                // The old file is read before the new one and the boolean last, matching
                // replaceMarkupFile(DocumentFile, DocumentFile, boolean).
                oldFile = (DocumentFile)in.readObject();
                newFile = (DocumentFile)in.readObject();
                flag = in.readBoolean();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            DocumentFile replaced = impl.replaceMarkupFile(oldFile, newFile, flag);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(replaced);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 22:
        {
            ObjectInput in;
            String first;
            String second;
            try
            {
                in = theCall.getInputStream();
                first = (String)in.readObject();
                second = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // Two Strings in, one resolved String out.
            String resolved = impl.resolveVariable(first, second);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(resolved);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 23:
        {
            ObjectInput in;
            DocumentFile file;
            String ref;
            try
            {
                in = theCall.getInputStream();
                file = (DocumentFile)in.readObject();
                ref = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // A DocumentFile and a reference String in, a DocumentFile out.
            DocumentFile resolved = impl.resolveXref(file, ref);
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject(resolved);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 24:
        {
            ObjectInput in;
            byte data[];
            String key;
            try
            {
                in = theCall.getInputStream();
                // The byte array arrives as a single serialized object and is cast to byte[]; a
                // different type in that position fails the cast with ClassCastException.
                data = (byte[])in.readObject();
                key = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            // saveCacheObject returns void, so success is signalled only by opening the result
            // stream.
            impl.saveCacheObject(data, key);
            try
            {
                theCall.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 25:
        {
            ObjectInput in;
            byte data[];
            String name;
            int value;
            String text;
            try
            {
                in = theCall.getInputStream();
                data = (byte[])in.readObject();
                name = (String)in.readObject();
                // The int sits between the name and the text, so it is read with readInt at
                // exactly that point; reordering would misread the trailing String.
                value = in.readInt();
                text = (String)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            impl.saveNativeMarkups(data, name, value, text);
            try
            {
                theCall.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 26:
        {
            ObjectInput in;
            byte data[];
            int first;
            int second;
            int third;
            try
            {
                in = theCall.getInputStream();
                data = (byte[])in.readObject();
                // After the array, three primitive ints follow and reach savePageThumbnail in the
                // order read.
                first = in.readInt();
                second = in.readInt();
                third = in.readInt();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                theCall.releaseInputStream();
            }
            impl.savePageThumbnail(data, first, second, third);
            try
            {
                theCall.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 27:
        {
            theCall.releaseInputStream();
            // No arguments; the boolean reply is written as a primitive with writeBoolean.
            boolean useCache = impl.useCache();
            try
            {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeBoolean(useCache);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        default:
            // Any operation number outside 0 to 27 is refused; nothing has been read from the
            // input stream by that point.
            throw new UnmarshalException("invalid method number");
        }
    }

    /**
     * Returns the list of remote methods this skeleton can dispatch, indexed by operation number.
     */
    public Operation[] getOperations()
    {
        try
        {
            // A copy is returned so callers cannot reorder or replace entries in the shared static
            // table that dispatch numbering depends on.
            return (Operation[])operations.clone();
        }
        catch(Throwable throwable)
        {
            // Any throwable from the copy is passed to rethrow, which throws it unchanged; the
            // throw keyword here only satisfies the compiler, since rethrow never returns.
            throw rethrow(throwable);
        }
    }

    /**
     * Lets any Throwable, checked ones included, leave a method that declares none. The caller's
     * throw statement is never reached because this method always throws.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        // The cast to T is erased at run time, so the original throwable is thrown as is, without
        // being wrapped.
        throw (T)throwable;
    }

    /**
     * One entry per remote method, in the order of dispatch's case numbers: entry 0 describes
     * addMarkupFile and entry 27 describes useCache. Inserting or removing an entry without
     * renumbering the cases would make clients invoke the wrong method.
     */
    private static final Operation operations[] = {
        new Operation("com.alvozo.serverapi.DocumentFile addMarkupFile(com.alvozo.serverapi.DocumentFile, java.lang.String, boolean)"), new Operation("boolean checkCacheObject(java.lang.String)"), new Operation("void closeDocument()"), new Operation("boolean deleteCacheObject(java.lang.String)"), new Operation("void deleteMarkupFile(com.alvozo.serverapi.DocumentFile, boolean)"), new Operation("byte getCacheObject(java.lang.String)[]"), new Operation("java.lang.String getDocCacheID(long, java.lang.String, boolean)"), new Operation("java.lang.String getFontCacheID(java.lang.String, short, java.lang.String)"), new Operation("java.util.Properties getLoadProperties()"), new Operation("com.alvozo.serverapi.DocumentFile getMarkupFiles()[]"), 
        new Operation("java.lang.String getMarkupPermissions()"), new Operation("java.lang.String getNewCacheID(long, java.lang.String)"), new Operation("com.alvozo.serverapi.DocumentFile getOriginalFiles()[]"), new Operation("byte getPageAsThumbnail(int, int, int)[]"), new Operation("java.lang.String getPermissions()"), new Operation("java.util.Properties getSessionProperties()"), new Operation("com.alvozo.serverapi.SymbolFile getSymbolFile(int)"), new Operation("com.alvozo.serverapi.SymbolFile getSymbolFile(java.lang.String)"), new Operation("java.lang.String getThumbnailLabel(int)"), new Operation("java.lang.Object handleMessage(java.lang.Object)"), 
        new Operation("void notifyMeeting(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)"), new Operation("com.alvozo.serverapi.DocumentFile replaceMarkupFile(com.alvozo.serverapi.DocumentFile, com.alvozo.serverapi.DocumentFile, boolean)"), new Operation("java.lang.String resolveVariable(java.lang.String, java.lang.String)"), new Operation("com.alvozo.serverapi.DocumentFile resolveXref(com.alvozo.serverapi.DocumentFile, java.lang.String)"), new Operation("void saveCacheObject(byte[], java.lang.String)"), new Operation("void saveNativeMarkups(byte[], java.lang.String, int, java.lang.String)"), new Operation("void savePageThumbnail(byte[], int, int, int)"), new Operation("boolean useCache()")
    };
    /**
     * Holds the same value that dispatch compares the incoming hash against.
     */
    private static final long interfaceHash = 3082811176716274218L;
}
