/*
 * Tests UdpEndpoint over loopback: port choice and release, connected sockets, logging, send
 * targets and holds, resends, delivery by mode, the engine's activity and pausing. Results are
 * read from plain DatagramSockets or from session and client fields.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import org.junit.Test;

public class EndpointTest extends TestBase {
	MediaEngine engine = new MediaEngine();

	@Test
	public void bindsOnFreePortsAndCloseFreesThePort() throws Exception {
		UdpEndpoint a = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		UdpEndpoint b = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		// Consecutive binds from port 0 are expected two ports apart.
		assertEquals(a.boundPort + 2, b.boundPort);

		DatagramSocket busy = plain("0.0.0.0");
		int p = busy.getLocalPort();
		UdpEndpoint c = new UdpEndpoint(engine);
		endpoints.add(c);
		// With p taken, bindPort steps on to p + 2, while bindStrict returns 0 instead of moving.
		assertEquals(p + 2, c.bindPort(p));
		assertEquals(0, new UdpEndpoint(engine).bindStrict(p, true));

		c.close();
		// close must end the endpoint's thread within 2 seconds and free its port; a new socket on
		// p + 2 would throw if the port were still bound.
		c.join(2000);
		assertFalse(c.isAlive());
		new DatagramSocket(p + 2).close();
	}

	@Test
	public void rebindsAfterResetStateAndBacksOffAfterFortyBusyPorts() throws Exception {
		UdpEndpoint e = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		e.resetState();
		assertTrue(e.bindPort(0) > 0);

		// Takes the 40 even ports from 48000 to 48078, so the first free step from 48000 is 48080.
		for (int i = 0; i < 40; i++) sockets.add(new DatagramSocket(48000 + 2 * i));
		UdpEndpoint c = new UdpEndpoint(engine);
		endpoints.add(c);
		long start = MediaEngine.now();
		assertEquals(48080, c.bindPort(48000));
		// Passing forty busy ports must cost at least 200 ms of back-off.
		assertTrue(MediaEngine.now() - start >= 200);
	}

	@Test
	public void aConnectedSocketKeepsItsPeerUntilAReceiveError() throws Exception {
		DatagramSocket peer = plain("127.0.0.1");
		DatagramSocket other = plain("127.0.0.1");
		UdpEndpoint e = new UdpEndpoint(engine);
		e.connectOnSend = true;
		bound(e, UdpEndpoint.MODE_OTHER);
		DatagramSocket s = e.socket;
		assertTrue(e.send("127.0.0.1", peer.getLocalPort(), "one"));
		// Repeated sends to one peer reuse the same socket and leave it connected.
		assertTrue(e.send("127.0.0.1", peer.getLocalPort(), "two"));
		assertSame(s, e.socket);
		assertTrue(s.isConnected());
		// the receive timeout (engine.socketTimeout) ends the connection
		await(() -> !s.isConnected());
		assertTrue(e.send("127.0.0.1", other.getLocalPort(), "three"));
		assertEquals("three", receive(other));
	}

	@Test
	public void theFirstPacketIsLoggedAsTheFirst() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures standard output to read the log; the finally block restores it for later tests.
		System.setOut(new PrintStream(log, true));
		try {
			engine.logLevel = 5;
			UdpEndpoint e = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
			sendTo(plain("127.0.0.1"), e.boundPort, MediaEngine.toBytes("x"));
			await(() -> log.toString().contains("first udp packet received"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void sendsToTheTargetOrTheLastPeerAndNotOnHold() throws Exception {
		UdpEndpoint e = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		DatagramSocket peer = plain("127.0.0.1");
		// With no target and no peer yet, send refuses.
		assertFalse(e.send("", 0, "no target"));
		// The 0xFF character and CRLF survive because text goes to bytes one per char under
		// ISO-8859-1.
		assertTrue(e.send("127.0.0.1", peer.getLocalPort(), "hello\u00ff\r\n"));
		assertEquals("hello\u00ff\r\n", receive(peer));

		sendTo(peer, e.boundPort, MediaEngine.toBytes("hi"));
		// Once the endpoint has recorded the last sender, an empty target sends to that sender.
		await(() -> e.peerPort == peer.getLocalPort());
		assertTrue(e.send("", 0, "to the peer"));
		assertEquals("to the peer", receive(peer));

		CallSession held = new CallSession(engine);
		held.remoteSdp.body = "v=0\r\nm=audio 0 RTP/AVP 0\r\n";
		UdpEndpoint audio = bound(new UdpEndpoint(held), UdpEndpoint.MODE_AUDIO);
		// The test expects a remote description with audio port 0 to refuse the send and set
		// callHeld.
		assertFalse(audio.send("127.0.0.1", 0, "x", held));
		assertTrue(audio.callHeld);
	}

	@Test
	public void resendCountSendsMediaAgain() throws Exception {
		engine.resendCount = 2;
		UdpEndpoint audio = bound(new UdpEndpoint(new CallSession(engine)), UdpEndpoint.MODE_AUDIO);
		DatagramSocket peer = plain("127.0.0.1");
		audio.send("127.0.0.1", peer.getLocalPort(), "rtp");
		assertEquals("rtp", receive(peer));
		assertEquals("rtp", receive(peer));
		assertEquals("rtp", receive(peer));
		peer.setSoTimeout(200);
		// resendCount 2 means three copies in all, and no fourth within 200 ms.
		assertNull(receive(peer));
	}

	@Test
	public void dispatchesByMode() throws Exception {
		CallSession call = new CallSession(engine);
		UdpEndpoint signaling = bound(new UdpEndpoint(engine.signalingClient), UdpEndpoint.MODE_SIGNALING);
		UdpEndpoint audio = bound(new UdpEndpoint(call), UdpEndpoint.MODE_AUDIO);
		UdpEndpoint video = bound(new UdpEndpoint(call), UdpEndpoint.MODE_VIDEO);
		UdpEndpoint rtcp = bound(new UdpEndpoint(call), UdpEndpoint.MODE_RTCP);
		DatagramSocket peer = plain("127.0.0.1");

		sendTo(peer, signaling.boundPort, MediaEngine.toBytes("INVITE sip:a@b SIP/2.0\r\n\r\n"));
		await(() -> engine.signalingReceived);
		assertEquals("INVITE sip:a@b SIP/2.0\r\n\r\n", engine.signalingClient.lastMessage);
		assertEquals("127.0.0.1:" + peer.getLocalPort(), engine.signalingClient.lastSource);
		assertTrue(engine.lastSignalingTime > 0);

		sendTo(peer, audio.boundPort, rtp(1, 160));
		await(() -> call.firstRtpTime > 0);
		sendTo(peer, audio.boundPort, MediaEngine.toBytes("\r\n\r\n"));
		// The audio endpoint is expected to answer a CRLF CRLF packet with one CRLF.
		assertEquals("\r\n", receive(peer));

		sendTo(peer, rtcp.boundPort, rtp(2, 40));
		sendTo(peer, video.boundPort, new byte[2600]);
		sendTo(peer, video.boundPort, rtp(3, 900));
		await(() -> call.videoPackets == 1);
		MediaEngine.sleepMs(100);
		// Neither the RTCP packet nor the 2600-byte one reaches the counters; only the RTP sent to
		// the video port counts, once. The 100 ms wait lets any late delivery show.
		assertEquals(1, call.videoPackets);
		assertEquals(1, call.rtpPackets);
	}

	@Test
	public void activityFollowsWhatArrives() throws Exception {
		CallSession call = new CallSession(engine);
		engine.markIdle("test");
		UdpEndpoint signaling = bound(new UdpEndpoint(engine.signalingClient), UdpEndpoint.MODE_SIGNALING);
		UdpEndpoint audio = bound(new UdpEndpoint(call), UdpEndpoint.MODE_AUDIO);
		DatagramSocket peer = plain("127.0.0.1");
		// Binding the endpoints is expected to move the engine out of idle.
		await(() -> !engine.isIdle());

		call.state = 12;
		sendTo(peer, audio.boundPort, rtp(1, 160));
		// With the call in state 12, which isInCall counts, RTP makes the engine media active.
		await(() -> engine.isMediaActive());

		sendTo(peer, signaling.boundPort, MediaEngine.toBytes("BYE"));
		await(() -> engine.isIdle());
		call.state = 20;
		engine.markActive("test");
		engine.markIdle("test");
		sendTo(peer, signaling.boundPort, MediaEngine.toBytes("OPTIONS"));
		// With no call in states 12 to 14, other signaling makes the engine active but not media
		// active.
		await(() -> !engine.isIdle() && !engine.isMediaActive());
	}

	@Test
	public void pausedEndpointDropsWhatArrives() throws Exception {
		CallSession call = new CallSession(engine);
		UdpEndpoint audio = bound(new UdpEndpoint(call), UdpEndpoint.MODE_AUDIO);
		DatagramSocket peer = plain("127.0.0.1");
		audio.setPaused(true);
		sendTo(peer, audio.boundPort, rtp(1, 160));
		MediaEngine.sleepMs(200);
		assertEquals(0, call.rtpPackets);
		audio.setPaused(false);
		sendTo(peer, audio.boundPort, rtp(2, 160));
		// Packets are dropped while paused, not held, so only the second packet is counted.
		await(() -> call.rtpPackets == 1);
	}
}
