package com.alvozo.doc2d;

import com.alvozo.doc.DocumentRenderStart;
import com.alvozo.doc2d.layer.Layer;
import com.alvozo.doc2d.layer.raster.RgbRaster;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The remote side of a 2D document: pages, layers, thumbnails, bounds and resolution. Pages
 * are numbered from 1; bounds are in 1/1200 inch.
 */
public interface Doc2DProducer extends Remote {
    /**
     * Reductions of the tile levels of a tiled raster, finest first (RGB rasters have fewer).
     */
    int[] RESOLUTION_REDUCTIONS = { 1, 2, 4, 8, 16, 32, 64 };
    int[] RGB_RESOLUTION_REDUCTIONS = { 1, 2, 4, 8, 16 };

    int[] getFirstPages() throws RemoteException;

    void setStartDocRender(DocumentRenderStart startDocRender) throws RemoteException;

    boolean isVector() throws RemoteException;

    Map getProperties() throws Exception, RemoteException;

    float getLoadFraction() throws Exception, RemoteException;

    boolean isVariablePage() throws Exception, RemoteException;

    int getPageCount() throws Exception, RemoteException;

    Page getPage(int pageIndex) throws Exception, RemoteException;

    String resolveVariable(String pageName, String variableName) throws RemoteException;

    String getThumbnailLabel(int pageIndex) throws Exception, RemoteException;

    RgbRaster getPageThumbnail(int pageIndex, int rotation) throws Exception, RemoteException;

    Rectangle2D getPageBounds(int pageIndex) throws RemoteException;

    double[] getPageResolution(int pageIndex) throws RemoteException;

    Layer getLayer(String layerId) throws Exception, RemoteException;

    Rectangle getCachedLayerBounds(String layerName) throws Exception, RemoteException;

    void stopLoad() throws RemoteException;

    void loadAllTiles() throws RemoteException;
}
