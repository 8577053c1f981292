package com.alvozo.serverapi;

/**
 * The defaults a document handler may override: nothing to release when a
 * document closes, the page number as thumbnail label, and no messages
 * understood.
 */
public abstract class DocumentHandlerBase implements DocumentHandler {

    public void closeDocument() throws APIException, Exception {
    }

    /**
     * The label is the page number counted from 1.
     */
    public String getThumbnailLabel(int page) throws APIException, Exception {
        return Integer.toString(page + 1);
    }

    /**
     * No message is understood, so the reply is null.
     */
    public Object handleMessage(Object message) throws APIException, Exception {
        return null;
    }
}
