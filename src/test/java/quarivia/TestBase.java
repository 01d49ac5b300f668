/*
 * Shared helpers for the UDP tests. Tests bind endpoints through bound() and open sockets through
 * plain(), which records them so closeAll() can close them. closeAll() also resets MediaEngine's
 * static settings, which every engine and test shares. await() polls a condition for a bounded
 * time. handled() uses the call's RTP count to learn when an earlier datagram has been processed.
 */
package quarivia;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

/** Endpoints and plain sockets on 127.0.0.1 that are closed after each test. */
public abstract class TestBase {
	/**
	 * Fails any test that runs longer than 30 s.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);
	List<UdpEndpoint> endpoints = new ArrayList<UdpEndpoint>();
	List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();

	@After
	public void closeAll() {
		for (UdpEndpoint e : endpoints) e.close();
		for (DatagramSocket s : sockets) s.close();
		// Tests change these statics (tunnelMultiChannel, for one), so they go back to the
		// defaults here: stunLevel 1 and the rest off.
		MediaEngine.packetEncoding = false;
		MediaEngine.keyEncryption = false;
		MediaEngine.p2pEncryption = 0;
		MediaEngine.p2pLevel = 0;
		MediaEngine.stunLevel = 1;
		MediaEngine.tunnelMultiChannel = false;
	}

	UdpEndpoint bound(UdpEndpoint e, int mode) {
		e.mode = mode;
		endpoints.add(e);
		// Port 0 asks for any free port; the test fails unless bindPort returns a positive value.
		assertTrue(e.bindPort(0) > 0);
		return e;
	}

	DatagramSocket plain(String host) throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0));
		// With the 2000 ms timeout, receive gives null instead of blocking.
		s.setSoTimeout(2000);
		sockets.add(s);
		return s;
	}

	static void sendTo(DatagramSocket s, int port, byte[] b) throws Exception {
		s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
	}

	/** the next datagram's bytes as text, or null when none comes within the socket's timeout */
	static String receive(DatagramSocket s) throws Exception {
		// Datagrams longer than 4000 bytes are cut to fit the buffer.
		DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
		try {
			s.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return MediaEngine.bytesToString(p.getData(), 0, p.getLength());
	}

	/** sends b from s to an audio endpoint of the call, then an RTP packet; once that has arrived, b has been handled */
	static void handled(DatagramSocket s, UdpEndpoint audio, CallSession call, byte[] b) throws Exception {
		int n = call.rtpPackets;
		sendTo(s, audio.boundPort, b);
		sendTo(s, audio.boundPort, rtp(n, 40));
		// Datagrams from one socket are expected to be handled in order, so a higher RTP count
		// means b came first.
		await(() -> call.rtpPackets > n);
	}

	static void await(BooleanSupplier condition) {
		// Up to 300 polls of 10 ms, about 3 s; the last check still passes a condition that turned
		// true late.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) MediaEngine.sleepMs(10);
		assertTrue(condition.getAsBoolean());
	}

	/** an RTP packet: version 2, a 12-byte header and a payload that holds no zero byte */
	static byte[] rtp(int seq, int payload) {
		byte[] b = new byte[12 + payload];
		b[0] = (byte) 0x80;
		// Only the low byte of seq is set, so seq 300 gives 44.
		b[3] = (byte) seq;
		// Bytes run from 40 to 89, e.g. index 12 gives 52.
		for (int i = 12; i < b.length; i++) b[i] = (byte) (40 + i % 50);
		return b;
	}
}
