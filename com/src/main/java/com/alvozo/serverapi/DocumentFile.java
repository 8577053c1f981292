package com.alvozo.serverapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * A file handed out by a document handler: an original, markup, symbol or
 * xref file. It carries an id (the full name or URL of the file), the short
 * name, the file's properties, its size and time stamp, and can write its
 * content to a stream or give it as a local file.
 */
public abstract class DocumentFile implements Serializable {

    Object id;

    String name;

    Properties properties;

    long size;

    long timeStamp;

    /**
     * The copy made by getLocalFile for content that is not a local file;
     * removed by cleanup.
     */
    transient File tempFile;

    public DocumentFile(Object id, String name, Properties properties) {
        this.id = id;
        this.name = name;
        this.properties = (properties != null) ? properties : new Properties();
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Properties getProperties() {
        return properties;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Writes the whole content of the file to the stream.
     */
    public abstract void writeToOutputStream(OutputStream os) throws IOException;

    /**
     * Returns the content as a file on this machine. Unless the file is
     * local already, the content is copied once into a temporary file which
     * cleanup removes.
     */
    public File getLocalFile() throws IOException {
        if (tempFile == null || !tempFile.exists()) {
            String suffix = name;
            int i = name.lastIndexOf('.');
            if (i != -1)
                suffix = name.substring(i);
            else
                suffix = null;
            File file = File.createTempFile("doc", suffix);
            OutputStream os = new FileOutputStream(file);
            try {
                writeToOutputStream(os);
            } finally {
                os.close();
            }
            tempFile = file;
        }
        return tempFile;
    }

    /**
     * Removes the temporary copy made by getLocalFile, if any.
     */
    public void cleanup() {
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    public String toString() {
        return String.valueOf(id);
    }
}
