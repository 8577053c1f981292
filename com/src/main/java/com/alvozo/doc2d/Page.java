package com.alvozo.doc2d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One page of a 2D document: its number, its name, its properties and the cache ids of its
 * layers (in drawing order).
 */
public class Page implements Serializable {
    int index;
    String name;
    Properties properties;
    List layers = new ArrayList();

    public Page(int index, String name, Properties properties) {
        this.index = index;
        this.name = name;
        this.properties = properties;
    }

    public void addLayer(String layerId) {
        layers.add(layerId);
    }

    public List getLayers() {
        return layers;
    }

    public Properties getProperties() {
        return properties;
    }
}
