package com.alvozo.serverapi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A document file whose content lies with a client: the ClientFile's
 * RemoteInputStream reads it back over RMI.
 */
public class DocumentFileClient extends DocumentFile {

    ClientFile clientFile;

    public DocumentFileClient(Object id, String name, ClientFile clientFile, Properties properties) {
        super(id, name, properties);
        this.clientFile = clientFile;
        size = clientFile.length();
        timeStamp = clientFile.lastModified();
    }

    public void writeToOutputStream(OutputStream os) throws IOException {
        RemoteInputStream is = clientFile.getInputStream();
        // Opened afresh so the content can be read more than once.
        is.open();
        is.writeToOutputStream(os);
    }
}
