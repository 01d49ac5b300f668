package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import mnt.MntServer;
import org.junit.After;
import org.junit.Test;

public class StunTest extends TestBase {
	MediaEngine engine = new MediaEngine();
	CallSession call = new CallSession(engine);
	List<MntServer> servers = new ArrayList<MntServer>();

	@After
	public void stopServers() {
		for (MntServer s : servers) s.close();
	}

	UdpEndpoint requested() {
		engine.stunHost = "127.0.0.2";
		UdpEndpoint audio = bound(new UdpEndpoint(call), UdpEndpoint.MODE_AUDIO);
		audio.sendStunRequest();
		return audio;
	}

	static byte[] answer(String address) {
		return MediaEngine.toBytes("Raddr from 127.0.0.3 is " + address + ";");
	}

	@Test
	public void requestReachesTheMediaServerTheMntServerAndStunHost() throws Exception {
		// The servers listen on the media server, the stunHost and the call's relay address, so
		// one request gives three answers.
		servers.add(new MntServer("127.0.0.1:44446"));
		servers.add(new MntServer("127.0.0.2:44447"));
		servers.add(new MntServer("127.0.0.3:44446"));
		call.relayAddress = "127.0.0.3";
		call.relayPort = 44446;
		UdpEndpoint audio = requested();
		await(() -> audio.receivedCount == 3);
		// every server saw the request come from 127.0.0.1, which is no public address
		assertEquals(0, audio.stunAnswerCount);
		assertEquals("", engine.publicIp);
	}

	@Test
	public void twoMatchingAnswersFindThePublicAddressAndTheKeepAliveGoesThere() throws Exception {
		engine.socketTimeout = 100;
		UdpEndpoint audio = requested();
		DatagramSocket first = plain("127.0.0.1");
		DatagramSocket second = plain("127.0.0.2");
		// After one answer the address is recorded everywhere, but the path is not yet alive.
		handled(first, audio, call, answer("127.0.0.9:40000"));
		assertEquals("127.0.0.9", audio.stunAddress);
		assertEquals(40000, audio.stunPortFound);
		assertEquals("127.0.0.9", engine.publicIp);
		assertEquals(40000, engine.publicPort);
		assertEquals("127.0.0.9", engine.stunIp);
		assertEquals(40000, engine.stunPort);
		assertFalse(audio.isPathAlive());
		handled(second, audio, call, answer("127.0.0.9:40000"));
		assertTrue(audio.isPathAlive());

		engine.keepAliveInterval = 25000;
		audio.send("127.0.0.1", first.getLocalPort(), "last target");
		assertEquals("last target", receive(first));
		// The last send is moved 60000 ms back, more than the 25000 ms keepAliveInterval, so a
		// keep-alive goes to the last target, first.
		audio.lastSendTime -= 60000;
		assertEquals("\r\n\r\n", receive(first));
	}

	@Test
	public void anAnswerWithAnotherAddressMarksItUnstable() throws Exception {
		UdpEndpoint audio = requested();
		handled(plain("127.0.0.1"), audio, call, answer("127.0.0.9:40000"));
		handled(plain("127.0.0.2"), audio, call, answer("127.0.0.9:40002"));
		// Ports 40000 and 40002 disagree, which sets the count to -100 and stunState to 0.
		assertEquals(-100, audio.stunAnswerCount);
		assertEquals(0, engine.stunState);
		assertFalse(engine.canUseStun());
	}

	@Test
	public void answersOnSignalingRepeatsAndLateOnesAreIgnored() throws Exception {
		UdpEndpoint signaling = bound(new UdpEndpoint(engine.signalingClient), UdpEndpoint.MODE_SIGNALING);
		DatagramSocket first = plain("127.0.0.1");
		// Setting stunRequestTime to now makes the answer timely, so only the signaling mode can
		// be why it is ignored.
		signaling.stunRequestTime = MediaEngine.now();
		sendTo(first, signaling.boundPort, answer("127.0.0.9:40000"));
		sendTo(first, signaling.boundPort, MediaEngine.toBytes("NOTIFY"));
		// NOTIFY comes after the answer from the same socket, so once it arrives the answer has
		// been handled.
		await(() -> engine.signalingClient.lastMessage.equals("NOTIFY"));
		assertEquals("", engine.publicIp);

		UdpEndpoint audio = requested();
		handled(first, audio, call, answer("127.0.0.9:40000"));
		// A second answer from the same socket, even with another port, leaves the count at 1.
		handled(first, audio, call, answer("127.0.0.9:40002"));
		assertEquals(1, audio.stunAnswerCount);
		assertEquals(1, engine.stunState);
		// Moving the request 9000 ms back makes the next answer late, so the count stays at 1 even
		// from a new host.
		audio.stunRequestTime -= 9000;
		handled(plain("127.0.0.2"), audio, call, answer("127.0.0.9:40000"));
		assertEquals(1, audio.stunAnswerCount);
	}
}
