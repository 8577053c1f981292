package com.alvozo.coreserver;

/**
 * Handed to the renderer with the files of a document it loads, for the cross-references
 * between them; the session supplies it (or null when a document has none).
 */
public interface XrefResolver {
}
