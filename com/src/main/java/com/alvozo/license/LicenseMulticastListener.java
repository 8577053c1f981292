/*
 * Runs as a background daemon thread that reads datagrams from the license manager's multicast
 * socket to spot the same license being served elsewhere. Each packet holds, in order, a marker
 * string, an action short, the sender's VM id and a license name. A query (action 0) for a license
 * held in m.licenses is answered by broadcasting that name with action 1. Receiving action 1 for a
 * held license terminates the process. Because the constructor starts the thread,
 * m.multicastSocket must already be set.
 */
package com.alvozo.license;

import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

class LicenseMulticastListener extends Thread {
    LicenseManagerImpl m;
    MulticastSocket socket;

    public LicenseMulticastListener(LicenseManagerImpl m) {
        this.m = m;
        this.socket = m.multicastSocket;

        // Daemon status means this endless loop does not keep the JVM alive.
        setDaemon(true);
        start();
    }

    public void run() {
        while (true) {
            try {
                // A fresh buffer is allocated for every packet. Because each field is
                // length-prefixed, unused trailing bytes are never read.
                byte[] buffer = new byte[10000];

                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                socket.receive(packet);

                InputStream is = new ByteArrayInputStream(packet.getData());
                DataInputStream dis = new DataInputStream(is);

                String magic = dis.readUTF();

                if (!magic.equals("JEDI")) {
                    continue;
                }

                short actionType = dis.readShort();
                String vmId = dis.readUTF();
                String licenseName = dis.readUTF();

                // Ignore your own messages.
                if (vmId.equals(LicenseManagerImpl.vmId.toString())) {
                    continue;
                }

                // Ignore evaluation license messages.
                if (licenseName.startsWith("Evaluation")) {
                    continue;
                }

                // Action types other than 0 and 1 are parsed but ignored.
                if (actionType == 0) {
                    // Answer who is using the licenses
                    if (m.licenses.containsKey(licenseName)) {
                        m.broadcastLicense(licenseName, 1);
                    }
                } else if (actionType == 1) {
                    // Shut down this license manager, someone else is using our licenses
                    if (m.licenses.containsKey(licenseName)) {
                        Toolkit.getDefaultToolkit().beep();
                        System.err.println("LICENSE VIOLATION !"); // and shut down
                        System.err.println("License " + licenseName + " in use");
                        System.err.println("by " + packet.getAddress());
                        System.err.println("Shutting down license manager");
                        LicenseManagerImpl.unavailableReason = "License " + licenseName + " in use on another license manager";
                        System.exit(2);
                    }
                }
            } catch (IOException e) {
                // Ignore unreadable packets and keep listening
            }
        }
    }
}
