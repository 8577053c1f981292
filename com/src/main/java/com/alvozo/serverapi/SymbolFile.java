package com.alvozo.serverapi;

import com.alvozo.util.SymbolKey;

import java.io.Serializable;

/**
 * A symbol file: the document holding the symbol, the source name it was
 * asked for by and its description.
 */
public class SymbolFile implements Serializable {

    DocumentFile document;

    String source;

    String description;

    public SymbolFile(DocumentFile document, String source, String description) {
        this.document = document;
        this.source = source;
        this.description = description;
    }

    public DocumentFile getDocument() {
        return document;
    }

    public String getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The key under which the symbol is cached: the source name, a colon and
     * the file's time stamp, so a changed file gets a new key.
     */
    public SymbolKey getKey() {
        return new SymbolKey(source + ":" + (document != null ? document.getTimeStamp() : 0L));
    }
}
