package com.alvozo.serverapi;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A file a client offers to a document handler: its path, name, length and
 * modification time, and its content as a RemoteInputStream which reads
 * back from the client's RemoteStreamImpl.
 */
public class ClientFile implements Serializable {

    String path;

    String name;

    long length;

    long lastModified;

    RemoteInputStream inputStream;

    public ClientFile(String path, String name, long length, long lastModified, RemoteInputStream inputStream) {
        this.path = path;
        this.name = name;
        this.length = length;
        this.lastModified = lastModified;
        this.inputStream = inputStream;
    }

    /**
     * Offers a local file; its content is served by a RemoteStreamImpl
     * exported in this virtual machine.
     */
    public ClientFile(File file) throws IOException {
        this(file.getAbsoluteFile().getParent() + File.separator, file.getName(), file.length(), file.lastModified(),
             new RemoteInputStream(new RemoteStreamImpl(file.toURI().toURL())));
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long length() {
        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    public RemoteInputStream getInputStream() {
        return inputStream;
    }
}
