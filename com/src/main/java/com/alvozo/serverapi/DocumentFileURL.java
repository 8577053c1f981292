package com.alvozo.serverapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * A document file read from a URL. The URL is opened when the object is
 * made, which gives its size and time stamp; an IOException says it cannot
 * be opened.
 */
public class DocumentFileURL extends DocumentFile {

    URL url;

    public DocumentFileURL(Object id, String name, URL url, Properties properties) throws IOException {
        super(id, name, properties);
        this.url = url;
        URLConnection connection = url.openConnection();
        InputStream is = connection.getInputStream();
        size = connection.getContentLengthLong();
        timeStamp = connection.getLastModified();
        is.close();
    }

    public void writeToOutputStream(OutputStream os) throws IOException {
        InputStream is = url.openStream();
        try {
            is.transferTo(os);
        } finally {
            is.close();
        }
    }

    /**
     * A file: URL is a local file already; any other URL is copied.
     */
    public File getLocalFile() throws IOException {
        if ("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException ex) {
                return new File(url.getFile());
            } catch (IllegalArgumentException ex) {
                return new File(url.getFile());
            }
        }
        return super.getLocalFile();
    }
}
