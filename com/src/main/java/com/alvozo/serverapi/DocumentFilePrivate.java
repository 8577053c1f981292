package com.alvozo.serverapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A document file which is a local file of the document handler's machine.
 */
public class DocumentFilePrivate extends DocumentFile {

    File file;

    public DocumentFilePrivate(Object id, String name, File file, Properties properties) throws IOException {
        super(id, name, properties);
        this.file = file;
        size = file.length();
        timeStamp = file.lastModified();
    }

    public void writeToOutputStream(OutputStream os) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            is.transferTo(os);
        } finally {
            is.close();
        }
    }

    public File getLocalFile() {
        return file;
    }

    /**
     * The file is the original itself, so nothing is removed.
     */
    public void cleanup() {
    }
}
