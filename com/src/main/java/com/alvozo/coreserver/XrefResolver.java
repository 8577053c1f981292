package com.alvozo.coreserver;

/**
 * Handed to the renderer with the files of a document it loads, for the cross-references
 * between them; the session passes null.
 */
public interface XrefResolver {
}
