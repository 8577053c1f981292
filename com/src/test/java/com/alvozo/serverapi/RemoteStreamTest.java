/*
 * Reads a 300000-byte file, served by RemoteStreamImpl from its file URL, through a
 * RemoteInputStream, with marker bytes at both ends. The test reads, skips, reads to the end, then
 * reopens the stream and copies the whole content.
 */
package com.alvozo.serverapi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

/**
 * A file's content read through RemoteStreamImpl in chunks, and through RemoteInputStream.
 */
public class RemoteStreamTest {

    @Test
    public void chunksAndEnd() throws Exception {
        File file = File.createTempFile("stream", ".bin");
        byte[] data = new byte[300000];
        data[0] = (byte) 200;
        data[299999] = 5;
        FileOutputStream os = new FileOutputStream(file);
        os.write(data);
        os.close();
        RemoteStreamImpl stream = new RemoteStreamImpl(file.toURI().toURL());
        try {
            RemoteInputStream in = new RemoteInputStream(stream);
            assertEquals(200, in.read());
            // After one byte is read, skip returns 262144 rather than the million asked, leaving
            // the position at 262145.
            assertEquals(262144, in.skip(1000000));
            byte[] rest = new byte[100000];
            // The 37855 bytes that remain fit in the 100000-byte buffer.
            assertEquals(300000 - 262145, in.read(rest));
            // The file's last byte, 299999, sits at index 299999 - 262145 = 37854 of the buffer.
            assertEquals(5, rest[300000 - 262146]);
            assertEquals(-1, in.read());
            assertEquals(-1, in.read(rest));

            // open starts the stream again from the beginning, so the copy below holds the whole
            // file.
            in.open();
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            in.writeToOutputStream(copy);
            assertArrayEquals(data, copy.toByteArray());
        } finally {
            // Forced unexport releases the remote stream even if a call is still in progress.
            UnicastRemoteObject.unexportObject(stream, true);
            file.delete();
        }
    }
}
