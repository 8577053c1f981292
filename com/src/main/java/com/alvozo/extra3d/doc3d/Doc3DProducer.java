package com.alvozo.extra3d.doc3d;

import com.alvozo.doc.DocumentRenderStart;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The remote side of a 3D document: the calls a client makes on the producer a Doc3D carries.
 */
public interface Doc3DProducer extends Remote
{
	public Map getProperties() throws Exception, RemoteException;

	public void setStartDocRender(DocumentRenderStart startDocRender) throws RemoteException;

	public int[] getFirstPages() throws RemoteException;

	/**
	 * @return The model data as a remote stream, with its compressed flag.
	 */
	public Remote3DModel getModel() throws Exception, RemoteException;

	public long getModelSize() throws RemoteException;

	public boolean isModelSizeCompressed() throws RemoteException;

	public boolean use4Up() throws RemoteException;

	public float getLoadFraction() throws Exception, RemoteException;

	public List getLayerIds(boolean flush) throws Exception, RemoteException;

	public String get3DLayerId() throws RemoteException;
}
