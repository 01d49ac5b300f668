/*
 * Tests the p2p handshake between two engines, each with one call and one audio endpoint, bound
 * before every test with p2pLevel 1. It covers a full handshake, refused handshakes and encrypted
 * RTP over the established path. Handshake messages are text of the form IIC, step, id.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import org.junit.Before;
import org.junit.Test;

public class P2pTest extends TestBase {
	MediaEngine engineA = new MediaEngine();
	MediaEngine engineB = new MediaEngine();
	CallSession callA = new CallSession(engineA);
	CallSession callB = new CallSession(engineB);
	UdpEndpoint a;
	UdpEndpoint b;

	@Before
	public void bindBoth() {
		MediaEngine.p2pLevel = 1;
		a = bound(new UdpEndpoint(callA), UdpEndpoint.MODE_AUDIO);
		b = bound(new UdpEndpoint(callB), UdpEndpoint.MODE_AUDIO);
	}

	@Test
	public void handshakeEstablishesThePathOnBothSides() throws Exception {
		callA.p2pLocalId = 111111;
		// Relay fields are set so the test can see the established path clear them.
		callA.relayAddress = callB.relayAddress = "127.0.0.3";
		callA.relayPort = callB.relayPort = 30000;
		a.send("127.0.0.1", b.boundPort, "IIC,0,111111,");
		// Step 0 from a is enough for both sides to finish the handshake.
		await(() -> callA.p2pEstablished && callB.p2pEstablished);
		Object[][] sides = {{engineA, callA, a, b}, {engineB, callB, b, a}};
		for (Object[] side : sides) {
			CallSession call = (CallSession) side[1];
			UdpEndpoint self = (UdpEndpoint) side[2];
			int peerPort = ((UdpEndpoint) side[3]).boundPort;
			assertTrue(((MediaEngine) side[0]).p2pFound);
			assertEquals("127.0.0.1", self.p2pPeer);
			assertEquals(peerPort, self.p2pPort);
			assertEquals("127.0.0.1", call.mediaAddress);
			assertEquals(peerPort, call.mediaPort);
			assertEquals("", call.relayAddress);
			assertEquals(0, call.relayPort);
		}
	}

	void refused(DatagramSocket peer, String iic) throws Exception {
		handled(peer, b, callB, MediaEngine.toBytes(iic));
		// Expects nothing back on peer within its 100 ms timeout.
		assertNull(receive(peer));
	}

	@Test
	public void wrongIdsAndServerAddressesAreRefused() throws Exception {
		DatagramSocket peer = plain("127.0.0.1");
		peer.setSoTimeout(100);
		callB.p2pRemoteId = 222222;
		// An id that differs from the call's set p2pRemoteId is refused.
		refused(peer, "IIC,0,111111,");
		callB.p2pRemoteId = 0;
		callB.p2pLocalId = 333333;
		// An id equal to the call's own p2pLocalId is refused.
		refused(peer, "IIC,0,333333,");
		refused(peer, "IIC,1,999999,");
		refused(peer, "IIC,3,999999,");
		engineB.stunHost = "127.0.0.1";
		refused(peer, "IIC,0,111111,");
		assertFalse(callB.p2pEstablished);
		assertFalse(engineB.p2pFound);
		assertEquals(0, callB.p2pPeerId);
		assertEquals("", b.p2pPeer);
	}

	@Test
	public void rtpToAndFromTheP2pPeerIsEncrypted() throws Exception {
		MediaEngine.p2pEncryption = 1;
		engineA.encryptionKey = MediaEngine.toBytes("the p2p key of the call");
		DatagramSocket peer = plain("127.0.0.1");
		sendTo(peer, a.boundPort, MediaEngine.toBytes("IIC,0,555555,"));
		// Step 0 is answered with step 1 carrying the same id, and step 2 with three copies of
		// step 3.
		assertEquals("IIC,1,555555,", receive(peer));
		sendTo(peer, a.boundPort, MediaEngine.toBytes("IIC,2,555555,"));
		for (int i = 0; i < 3; i++) assertEquals("IIC,3,555555,", receive(peer));
		assertTrue(callA.p2pEstablished);

		byte[] rtp = rtp(1, 160);
		a.sendPacket("127.0.0.1", peer.getLocalPort(), rtp, rtp.length, null);
		byte[] wire = MediaEngine.toBytes(receive(peer));
		// Once the path is established, RTP to the peer leaves encrypted and decrypts to its
		// original length.
		assertTrue(engineA.isEncrypted(wire, wire.length));
		byte[] out = new byte[400];
		assertEquals(rtp.length, engineA.decryptPacket(wire, wire.length, out));

		sendTo(peer, a.boundPort, wire);
		await(() -> callA.firstRtpTime > 0);
		sendTo(peer, a.boundPort, rtp);
		// The call accepts both the encrypted copy and plain RTP, so two packets are counted.
		await(() -> callA.rtpPackets == 2);
	}
}
