package com.alvozo.doc2d.layer;

import com.alvozo.data.PropertyKey;
import com.alvozo.doc.DocumentRenderStart;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One layer of a page as the client draws it: its cache id, its type (1 vector, 2 raster), its
 * contents, its properties, its font registry and the render start of its document.
 * Bounds are in 1/1200 inch.
 * <p>
 * A vector layer can hand out a scrollable copy that loads its contents piece by piece through
 * a group cache. When such a load is stopped ("stopLoadingVector") before it is complete, the
 * layer it was made from is marked stale, so the next request makes a fresh scrollable copy.
 */
public class Layer implements Serializable, PropertyChangeListener {
    String id;
    int type;
    LayerContents contents = new LayerContents();
    Map properties = new HashMap();
    FontRegistry fonts;
    DocumentRenderStart startDocRender;
    GroupCache groupCache;
    boolean stale;
    transient Layer source;

    public Layer(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public LayerContents getContents() {
        return contents;
    }

    public Rectangle getBounds() {
        return contents.getBounds().getBounds();
    }

    public void setProperty(PropertyKey key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(PropertyKey key) {
        return properties.get(key);
    }

    public void setFonts(FontRegistry fonts) {
        this.fonts = fonts;
    }

    public void setStartDocRender(DocumentRenderStart startDocRender) {
        this.startDocRender = startDocRender;
    }

    public boolean isStale() {
        return stale;
    }

    public void setGroupCache(GroupCache groupCache) {
        this.groupCache = groupCache;
    }

    public void paint(Graphics2D g, RenderContext context) throws Exception {
        contents.attach(this);
        contents.paint(g, context);
    }

    /**
     * A copy of this layer whose contents load piece by piece from the group cache: the
     * elements are put in the cache in pieces of groupsPerPiece, but at least minPieces and at
     * most maxPieces pieces.
     */
    public Layer createScrollableLayer(GroupCache cache, int groupsPerPiece, int minPieces, int maxPieces) throws RemoteException {
        List elements = contents.getElements();
        int pieces = (elements.size() + groupsPerPiece - 1) / groupsPerPiece;
        pieces = Math.max(minPieces, Math.min(maxPieces, pieces));
        pieces = Math.max(1, Math.min(pieces, elements.size()));
        int start = 0;
        for (int i = 0; i < pieces; i++) {
            int end = elements.size() * (i + 1) / pieces;
            cache.addPiece(new java.util.ArrayList(elements.subList(start, end)));
            start = end;
        }
        stale = false;
        Layer scrollable = new Layer(id);
        scrollable.type = type;
        scrollable.properties = properties;
        scrollable.fonts = fonts;
        scrollable.contents = new LayerContents.Scrollable(contents.getBounds(), elements.isEmpty() ? 0 : pieces);
        scrollable.contents.attach(scrollable);
        scrollable.source = this;
        return scrollable;
    }

    public void propertyChange(PropertyChangeEvent event) {
        if ("stopLoadingVector".equals(event.getPropertyName()) && !contents.isComplete()) {
            contents.stopLoad();
            if (source != null)
                source.stale = true;
        }
    }
}
