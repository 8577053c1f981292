package com.alvozo.document;

import java.io.Serializable;
import java.util.Map;

/**
 * A document as a client receives it from a document bridge: its properties and, in the
 * implementing class, the remote producer that serves its pages.
 */
public interface Document2 extends Serializable {
    Map getProperties();
}
