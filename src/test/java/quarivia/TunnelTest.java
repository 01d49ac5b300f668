/*
 * Tests tunnelling between two engines on loopback. connect() gives engine A a tunnel whose server
 * is B's tunnel endpoint and gives B a tunnel aimed at A's endpoint. B's tunnel hands what arrives
 * to callB, whose rtpPackets and videoPackets counts are the main results. A's SenderThread
 * batches queued packets; tests fill its pendingQueue, change engine A's tunnelState, load and
 * activity settings, and check what reaches B. Each test shuts both senders down.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TunnelTest extends TestBase {
	MediaEngine engineA = new MediaEngine();
	MediaEngine engineB = new MediaEngine();
	CallSession callB = new CallSession(engineB);
	Tunnel tunnelA;
	Tunnel tunnelB;

	@Before
	public void connect() {
		// A fixed seed makes A's random choices repeat from run to run.
		engineA.random = new Random(7);
		engineA.tunnelMode = true;
		// A's endpoint is bound while the tunnel is built, so B can be aimed at it. B's port
		// exists only afterward, so A's server port is filled in second.
		tunnelA = new Tunnel(engineA, new SendTarget("127.0.0.1", 0));
		tunnelB = new Tunnel(engineB, new SendTarget("127.0.0.1", tunnelA.endpoint.boundPort));
		tunnelA.server.port = tunnelB.endpoint.boundPort;
		tunnelB.callSession = callB;
		endpoints.add(tunnelA.endpoint);
		endpoints.add(tunnelB.endpoint);
	}

	@After
	public void stopSenders() {
		tunnelA.sender.shutdown();
		tunnelB.sender.shutdown();
	}

	/** queues the packets while the sender cannot take them, so that they make one batch */
	void queueTogether(Packet... packets) {
		synchronized (tunnelA.sender.pendingQueue) {
			for (Packet p : packets) tunnelA.sender.enqueue(p);
		}
	}

	Packet packet(int type, byte[] b, SendTarget target) {
		return new Packet(type, b, b.length, target);
	}

	@Test
	public void rtpFromAnAudioEndpointGoesThroughTheTunnelToTheCall() throws Exception {
		UdpEndpoint audio = bound(new UdpEndpoint(new CallSession(engineA)), UdpEndpoint.MODE_AUDIO);
		byte[] rtp = rtp(1, 160);
		assertTrue(audio.sendPacket("127.0.0.1", 40000, rtp, rtp.length, null));
		await(() -> callB.firstRtpTime > 0);
		assertEquals(1, callB.rtpPackets);
	}

	@Test
	public void aBatchIsOneDatagramFlushedOnAChangeOfTargetOrType() throws Exception {
		DatagramSocket other = plain("127.0.0.1");
		SendTarget otherTarget = new SendTarget("127.0.0.1", other.getLocalPort());
		// The two type-5 packets share a target and type; the type-6 packet changes both and goes
		// alone to the plain socket.
		queueTogether(packet(5, rtp(1, 100), tunnelA.server), packet(5, rtp(2, 100), tunnelA.server), packet(6, rtp(3, 100), otherTarget));
		await(() -> callB.rtpPackets == 2);
		byte[] wire = MediaEngine.toBytes(receive(other));
		// The first wire byte carries the packet type.
		assertEquals(6, wire[0]);
		byte[] decoded = new byte[wire.length];
		// after a flush the next packet still starts with 2,30
		assertEquals(114, engineA.decodePacket(decoded, 0, Arrays.copyOfRange(wire, 1, wire.length), wire.length - 1));
		assertEquals(2, decoded[0]);
		assertEquals(30, decoded[1]);
		MediaEngine.sleepMs(100);
		// One datagram at B shows that the two type-5 packets travelled as one batch.
		assertEquals(1, tunnelB.endpoint.receivedCount);
		assertEquals(0, callB.videoPackets);
	}

	@Test
	public void aTypeTwoTransportSplitsABatchThatWouldNotFit() throws Exception {
		engineA.tunnelState.transportType = 2;
		Packet[] packets = new Packet[4];
		// Each packet is 12 + 1488 = 1500 bytes, so the four together are 6000 bytes and must be
		// split.
		for (int i = 0; i < 4; i++) packets[i] = packet(5, rtp(i, 1488), tunnelA.server);
		queueTogether(packets);
		await(() -> callB.rtpPackets == 4);
	}

	@Test
	public void forcedDuplicatesArriveIntact() throws Exception {
		engineA.forcedDuplicates = 1;
		tunnelA.tunnelSend(5, rtp(1, 100), 112);
		await(() -> callB.rtpPackets == 2);
		// Both copies are counted as RTP and nothing reaches the signaling client.
		assertEquals("", engineB.signalingClient.lastMessage);
	}

	@Test
	public void paddingAfterAudioBatchesIsDroppedOnArrival() throws Exception {
		// two paddings: the second shows that the first send did not encode the padding bytes
		int sent = 0;
		// One packet at a time until B has two more datagrams than packets sent, capped at 601
		// sends.
		while (tunnelB.endpoint.receivedCount < sent + 2 && sent < 601) {
			tunnelA.tunnelSend(5, rtp(sent, 100), 112);
			// The lambda needs a value that does not change, hence the copy of sent.
			int n = ++sent;
			await(() -> callB.rtpPackets == n);
			MediaEngine.sleepMs(2);
		}
		// Exactly two datagrams beyond the RTP ones must arrive, and they count as no RTP.
		await(() -> tunnelB.endpoint.receivedCount == callB.rtpPackets + 2);
		assertEquals("", engineB.signalingClient.lastMessage);
	}

	@Test
	public void shortAudioIsSentTwiceUnderRedundancy() throws Exception {
		engineA.tunnelState.stability = 100;
		engineA.tunnelState.redundancyLevel = 2;
		// The engine then counts as started 1000 ms ago.
		engineA.startTime -= 1000;
		for (int i = 0; i < 40; i++) {
			int n = callB.rtpPackets;
			tunnelA.tunnelSend(5, rtp(i, 100), 112);
			await(() -> callB.rtpPackets > n);
		}
		MediaEngine.sleepMs(100);
		// More than 40 packets from 40 sends means some of the short 112-byte packets went twice.
		assertTrue(callB.rtpPackets > 40);
	}

	@Test
	public void theSenderWaitsForTheTunnelEndpoint() throws Exception {
		MediaEngine engine = new MediaEngine();
		SenderThread sender = new SenderThread(engine);
		sender.start();
		// This engine has no tunnel endpoint yet, so the packet waits in the queue.
		sender.enqueue(packet(5, rtp(1, 100), tunnelA.server));
		MediaEngine.sleepMs(200);
		engine.tunnelState.endpoint = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		// Once the endpoint is set, the queued packet reaches B without another enqueue.
		await(() -> callB.rtpPackets == 1);
		sender.shutdown();
	}

	@Test
	public void aBatchHeldBackUnderLoadGoesOutLater() throws Exception {
		// With loadThreshold 0, the test expects the engine to count as under load.
		engineA.loadThreshold = 0;
		tunnelA.tunnelSend(5, rtp(1, 100), 112);
		await(() -> callB.rtpPackets == 1);
		// the last send stays 2 ms ago for 150 ms: under load the batch is held that long
		long until = MediaEngine.now() + 150;
		tunnelA.sender.lastSendTime = MediaEngine.now() - 2;
		tunnelA.tunnelSend(5, rtp(2, 100), 112);
		while (MediaEngine.now() < until) {
			// Refreshed every millisecond; otherwise the last send would age past the 2 ms the
			// hold depends on.
			tunnelA.sender.lastSendTime = MediaEngine.now() - 2;
			MediaEngine.sleepMs(1);
		}
		assertEquals(1, callB.rtpPackets);
		await(() -> callB.rtpPackets == 2);
	}

	@Test
	public void senderPriorityFollowsActivityAndShutdownEndsIt() throws Exception {
		SenderThread sender = tunnelA.sender;
		// the tunnel endpoint marks the engine active as it starts receiving
		await(() -> tunnelA.endpoint.lastReceiveTime != 0);
		// Audio activity should give the sender MAX_PRIORITY, idle MIN_PRIORITY and plain activity
		// NORM_PRIORITY, in that order.
		int[] priorities = {Thread.MAX_PRIORITY, Thread.MIN_PRIORITY, Thread.NORM_PRIORITY};
		for (int i = 0; i < 3; i++) {
			if (i == 0) engineA.markAudioActive("test"); else if (i == 1) engineA.markIdle("test"); else engineA.markActive("test");
			// Each send gives the sender a packet to handle, which is when its priority is
			// expected to change.
			tunnelA.tunnelSend(5, rtp(i, 100), 112);
			int p = priorities[i];
			await(() -> sender.getPriority() == p);
		}
		// Shutdown waits for an empty queue, so the thread's end is not confused with unsent work.
		await(() -> sender.pendingQueue.isEmpty());
		sender.shutdown();
		sender.join(1000);
		assertFalse(sender.isAlive());
	}

	@Test
	public void channelEndpointsChooseTheReceiver() throws Exception {
		MediaEngine.tunnelMultiChannel = true;
		int[] modes = {UdpEndpoint.MODE_TUNNEL_RTCP, UdpEndpoint.MODE_TUNNEL_VIDEO_RTCP, UdpEndpoint.MODE_TUNNEL_OTHER_RTCP,
				UdpEndpoint.MODE_TUNNEL_VIDEO_RTP, UdpEndpoint.MODE_TUNNEL_RTP};
		DatagramSocket peer = plain("127.0.0.1");
		byte[] datagram = new byte[101];
		datagram[0] = 5;
		// 1 type byte plus the 100 bytes of rtp(1, 88) gives 101.
		System.arraycopy(rtp(1, 88), 0, datagram, 1, 100);
		for (int mode : modes) sendTo(peer, bound(new UdpEndpoint(engineB), mode).boundPort, datagram);
		await(() -> callB.rtpPackets == 1 && callB.videoPackets == 1);
		// The wait lets any late datagram arrive, so extra counts from the RTCP endpoints would
		// show.
		MediaEngine.sleepMs(100);
		assertEquals(1, callB.rtpPackets);
		assertEquals(1, callB.videoPackets);

		assertFalse(engineB.signalingReceived);
		// The same datagram on a tunnel client endpoint is taken as signaling instead.
		sendTo(peer, bound(new UdpEndpoint(engineB), UdpEndpoint.MODE_TUNNEL_CLIENT).boundPort, datagram);
		await(() -> engineB.signalingReceived);
	}
}
