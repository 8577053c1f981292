/*
 * Serves remote calls for a RemoteStreamImpl: dispatch checks the caller's hash against a fixed
 * constant, casts the target, and picks close, open or read by operation number. For each call it
 * releases the request input stream before running the server method, and then opens the result
 * stream with a normal-return flag. Errors while reading arguments become UnmarshalException and
 * errors while writing results become MarshalException, while exceptions from the server methods
 * propagate out of dispatch unchanged.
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

public final class RemoteStreamImpl_Skel implements Skeleton {
  /**
   * Each operation's position in this array is the opnum that dispatch switches on: 0 is close, 1
   * is open, 2 is read.
   */
  private static final Operation[] operations = {
    new Operation("void close()"),
    new Operation("void open()"),
    new Operation("byte read(int)[]")
  };
  
  private static final long interfaceHash = -8422562159496345722L;
  
  public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
    throws Exception
  {
    // Any other hash is rejected before the remote object is cast or called.
    if (hash != -8422562159496345722L)
    {
      throw new SkeletonMismatchException("interface hash mismatch");
    }
    RemoteStreamImpl server = (RemoteStreamImpl)remote;
    switch (opnum)
    {
    case 0: 
      call.releaseInputStream();
      server.close();
      try
      {
        call.getResultStream(true);
      }
      catch (IOException closeReturnException)
      {
        throw new MarshalException("error marshalling return", closeReturnException);
      }
      break;
    case 1: 
      call.releaseInputStream();
      server.open();
      try
      {
        call.getResultStream(true);
      }
      catch (IOException openReturnException)
      {
        throw new MarshalException("error marshalling return", openReturnException);
      }
      break;
    case 2: 
      // read takes one int argument, which has to be read before the input stream is released.
      int length;
      try
      {
        ObjectInput in = call.getInputStream();
        length = in.readInt();
      }
      catch (IOException readArgumentException)
      {
        throw new UnmarshalException("error unmarshalling arguments", readArgumentException);
      }
      finally
      {
        // Runs whether or not reading the argument failed, so the input stream is always released
        // before the server is called.
        call.releaseInputStream();
      }
      byte[] data = server.read(length);
      try
      {
        // true marks a normal return, and the byte array is then written as one serialized object.
        ObjectOutput out = call.getResultStream(
          true);
        out.writeObject(data);
      }
      catch (IOException readReturnException)
      {
        throw new MarshalException("error marshalling return", readReturnException);
      }
      break;
    default:
      throw new UnmarshalException("invalid method number");
    }
  }
  
  public Operation[] getOperations()
  {
    try
    {
      // Returns a copy, so a caller cannot reorder or replace entries in the shared static array.
      return (Operation[])operations.clone();
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Rethrows t without a checked-exception declaration; the return type lets callers write throw
   * sneakyThrow(t).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
