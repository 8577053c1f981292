package com.alvozo.coreserver;

/**
 * Holds the renderer's format ids of a document's files once they are known, so each
 * document bridge offered the same files does not have to ask the renderer again.
 */
public class DocumentTypeHolder {
    int[] documentTypes;

    public int[] getDocumentTypes() {
        return documentTypes;
    }

    public void setDocumentTypes(int[] documentTypes) {
        this.documentTypes = documentTypes;
    }
}
