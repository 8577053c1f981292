/*
 * Checks which datagrams the license listener answers. Each message is written with
 * DataOutputStream as a UTF magic word, a short state, a UTF VM id and a UTF license id. The
 * manager gets a KeptSocket bound to an ephemeral loopback port, and its send queues packets
 * instead of transmitting them, so the test reads any reply from that queue. Five messages that
 * must draw no reply are sent before the one real query. The first queued packet must therefore be
 * the answer, and an empty queue afterwards shows the others went unanswered.
 */
package com.alvozo.license;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The conflict rules on loopback: the listener's socket is bound to 127.0.0.1, and what the
 * manager would send to the group is kept here instead of sent.
 */
public class LicenseMulticastListenerTest {
	/**
	 * Port 0 makes the system pick a free port, which the test reads back through
	 * getLocalSocketAddress to address its datagrams.
	 */
	static class KeptSocket extends MulticastSocket {
		/**
		 * Unbounded queue, so the test can wait for a reply with a timed poll.
		 */
		LinkedBlockingQueue sent = new LinkedBlockingQueue();
		KeptSocket() throws IOException {
			super(new InetSocketAddress("127.0.0.1", 0));
		}
		public void send(DatagramPacket p) {
			sent.add(p);
		}
	}

	/**
	 * Encodes a message in the same field order that the reply is decoded in below.
	 */
	static byte[] message(String magic, int state, String vmId, String id) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeUTF(magic);
		out.writeShort(state);
		out.writeUTF(vmId);
		out.writeUTF(id);
		return b.toByteArray();
	}

	@Test
	public void answersOnlyAnotherManagersQueryForItsOwnLicense() throws Exception {
		LicenseManagerImpl m = new LicenseManagerImpl(true);
		try {
			m.licenses = new Hashtable();
			m.licenses.put("SITE-0", new License(null, "SITE-0", null, 0, "Standard", ""));
			m.licenses.put("Evaluation-0", new License(null, "Evaluation-0", null, 0, "Standard", ""));
			KeptSocket socket = new KeptSocket();
			m.multicastSocket = socket;
			m.multicastGroup = InetAddress.getByName("127.0.0.1");
			new LicenseMulticastListener(m);
			// The manager's own VM id; a query carrying it is a message from itself and gets no
			// answer.
			String own = LicenseManagerImpl.vmId.toString();
			// Wrong magic, own VM id, an Evaluation license, an unknown license, and state 1
			// instead of a query: none of these may queue a reply.
			byte[][] ignored = {
				message("OTHER", 0, "vm-2", "SITE-0"),
				message("JEDI", 0, own, "SITE-0"),
				message("JEDI", 0, "vm-2", "Evaluation-0"),
				message("JEDI", 0, "vm-2", "UNKNOWN-0"),
				message("JEDI", 1, "vm-2", "UNKNOWN-0"),
			};
			DatagramSocket sender = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
			for (int i = 0; i < ignored.length; i++)
				sender.send(new DatagramPacket(ignored[i], ignored[i].length, socket.getLocalSocketAddress()));
			byte[] query = message("JEDI", 0, "vm-2", "SITE-0");
			sender.send(new DatagramPacket(query, query.length, socket.getLocalSocketAddress()));
			sender.close();

			// Waits up to five seconds for the listener to queue its reply, instead of sleeping
			// for a fixed time.
			DatagramPacket answer = (DatagramPacket) socket.sent.poll(5, TimeUnit.SECONDS);
			assertNotNull(answer);
			// The answer is addressed to port 5675, not back to the sender's ephemeral port.
			assertEquals(5675, answer.getPort());
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer.getData(), 0, answer.getLength()));
			assertEquals("JEDI", in.readUTF());
			// State 1 in the reply, against state 0 in the query.
			assertEquals(1, in.readShort());
			assertEquals(own, in.readUTF());
			assertEquals("SITE-0", in.readUTF());
			// The ignored messages were sent before the query, so a reply to any of them would
			// still be in the queue.
			assertTrue(socket.sent.isEmpty());
			assertNull(LicenseManagerImpl.unavailableReason);
		} finally {
			// The manager is an exported remote object; forcing the unexport releases it even if a
			// call is still in progress.
			UnicastRemoteObject.unexportObject(m, true);
		}
	}
}
