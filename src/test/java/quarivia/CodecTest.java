/*
 * Tests the packet codecs over loopback. Encoded and key-encrypted sends are checked on the wire
 * with a plain DatagramSocket and again on arrival at signaling and audio endpoints. Simulated
 * loss is checked in both directions. The codec switches are static, so each test turns its switch
 * on for every engine.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import org.junit.Test;

public class CodecTest extends TestBase {
	MediaEngine engine = new MediaEngine();

	@Test
	public void encodedSendsAreDecodedOnArrival() throws Exception {
		MediaEngine.packetEncoding = true;
		CallSession call = new CallSession(engine);
		UdpEndpoint sender = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		UdpEndpoint signaling = bound(new UdpEndpoint(engine.signalingClient), UdpEndpoint.MODE_SIGNALING);
		UdpEndpoint audio = bound(new UdpEndpoint(call), UdpEndpoint.MODE_AUDIO);
		DatagramSocket raw = plain("127.0.0.1");

		sender.send("127.0.0.1", raw.getLocalPort(), "REGISTER sip:x\r\n");
		byte[] wire = MediaEngine.toBytes(receive(raw));
		// The wire bytes must carry the encoded header, and decoding them must give the text back.
		assertTrue(engine.isEncoded(wire, wire.length));
		byte[] plainText = new byte[wire.length];
		int n = engine.decodePacket(plainText, 0, wire, wire.length);
		assertEquals("REGISTER sip:x\r\n", MediaEngine.bytesToString(plainText, 0, n));
		// The test expects this text to arrive unchanged even with packetEncoding on.
		sender.send("127.0.0.1", raw.getLocalPort(), "Da6A as it is");
		assertEquals("Da6A as it is", receive(raw));

		// Encoded on send and decoded on arrival, so the signaling client sees plain text and the
		// call recognises RTP.
		sender.send("127.0.0.1", signaling.boundPort, "REGISTER sip:x\r\n");
		await(() -> engine.signalingClient.lastMessage.equals("REGISTER sip:x\r\n"));
		byte[] rtp = rtp(5, 160);
		sender.sendPacket("127.0.0.1", audio.boundPort, rtp, rtp.length, null);
		await(() -> call.firstRtpTime > 0);
	}

	@Test
	public void anEncodedPacketIsNotEncodedAgainWhateverItsKeyByte() throws Exception {
		MediaEngine.packetEncoding = true;
		UdpEndpoint sender = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		DatagramSocket raw = plain("127.0.0.1");
		boolean[] seen = new boolean[256];
		// Loops until all 256 key bytes have been tried; a repeated key byte is skipped without
		// counting left down.
		for (int left = 256; left > 0; ) {
			byte[] encoded = new byte[40];
			int n = engine.encodePacket(encoded, 0, MediaEngine.toBytes("OPTIONS"), 7, true);
			if (seen[encoded[1] & 0xFF]) continue;
			seen[encoded[1] & 0xFF] = true;
			left--;
			sender.sendPacket("127.0.0.1", raw.getLocalPort(), encoded, n, null);
			// Byte-for-byte equality shows that an already encoded packet is sent without a second
			// header.
			assertEquals(MediaEngine.bytesToString(encoded, 0, n), receive(raw));
		}
	}

	@Test
	public void keyEncryptedSendsAreDecryptedAndOtherKeysDropped() throws Exception {
		MediaEngine.keyEncryption = true;
		engine.encryptionKey = MediaEngine.toBytes("a key of the call");
		MediaEngine other = new MediaEngine();
		other.encryptionKey = MediaEngine.toBytes("another key");
		UdpEndpoint sender = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		UdpEndpoint stranger = bound(new UdpEndpoint(other), UdpEndpoint.MODE_OTHER);
		UdpEndpoint signaling = bound(new UdpEndpoint(engine.signalingClient), UdpEndpoint.MODE_SIGNALING);
		DatagramSocket raw = plain("127.0.0.1");

		sender.send("127.0.0.1", raw.getLocalPort(), "SUBSCRIBE");
		byte[] wire = MediaEngine.toBytes(receive(raw));
		assertTrue(engine.isEncrypted(wire, wire.length));
		assertFalse(MediaEngine.bytesToString(wire, 0, wire.length).contains("SUBSCRIBE"));

		sender.send("127.0.0.1", signaling.boundPort, "SUBSCRIBE");
		await(() -> engine.signalingReceived);
		stranger.send("127.0.0.1", signaling.boundPort, "from another key");
		// Waits for the stranger's packet, made under another key, to arrive and be dropped, so
		// lastMessage keeps the last text that decrypted.
		MediaEngine.sleepMs(150);
		assertEquals("SUBSCRIBE", engine.signalingClient.lastMessage);
		// One byte short breaks the GCM tag check, so decryptPacket gives 0.
		assertEquals(0, engine.decryptPacket(wire, wire.length - 1, new byte[100]));
	}

	@Test
	public void simulatedLossDropsSomeSendsAndSomeReceives() throws Exception {
		engine.simulateLoss = true;
		CallSession call = new CallSession(engine);
		UdpEndpoint sender = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_OTHER);
		UdpEndpoint audio = bound(new UdpEndpoint(call), UdpEndpoint.MODE_AUDIO);
		DatagramSocket raw = plain("127.0.0.1");
		for (int i = 0; i < 60; i++) sender.send("127.0.0.1", raw.getLocalPort(), "p" + i, null);
		raw.setSoTimeout(300);
		int arrived = 0;
		while (receive(raw) != null) arrived++;
		// Some but not all of the 60 sends must arrive; counting stops at the first null after the
		// 300 ms timeout.
		assertTrue(arrived > 0 && arrived < 60);

		for (int i = 0; i < 60; i++) sendTo(raw, audio.boundPort, rtp(i, 100));
		MediaEngine.sleepMs(300);
		// Loss applies on receive too, so only part of the 60 RTP packets are counted.
		assertTrue(call.rtpPackets > 0 && call.rtpPackets < 60);
	}
}
