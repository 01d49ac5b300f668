/*
 * Checks two UDP endpoint modes against plain loopback sockets. A relay endpoint built on a
 * CallSession passes datagrams both ways between a client and the call's media address. An LLL
 * endpoint built on the engine takes one answer for its id that sets lllFValue and lllSValue, then
 * refuses four more.
 */
package quarivia;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import org.junit.Test;

public class RelayLllTest extends TestBase {
	MediaEngine engine = new MediaEngine();

	@Test
	public void relayForwardsBetweenTheClientAndTheMediaPeer() throws Exception {
		CallSession call = new CallSession(engine);
		DatagramSocket client = plain("127.0.0.1");
		DatagramSocket mediaPeer = plain("127.0.0.1");
		// The relay forwards to call.mediaAddress and mediaPort, so both are set before binding.
		call.mediaAddress = "127.0.0.1";
		call.mediaPort = mediaPeer.getLocalPort();
		UdpEndpoint relay = bound(new UdpEndpoint(call), UdpEndpoint.MODE_RELAY);
		sendTo(client, relay.boundPort, MediaEngine.toBytes("from the client"));
		assertEquals("from the client", receive(mediaPeer));
		// The peer answers only after the client's datagram has arrived, so the relay has already
		// had traffic from the client.
		sendTo(mediaPeer, relay.boundPort, MediaEngine.toBytes("from the media peer"));
		assertEquals("from the media peer", receive(client));
	}

	@Test
	public void lllAnswerSetsTheValuesAndBadOnesLeaveThem() throws Exception {
		engine.lllId = 42;
		UdpEndpoint lll = bound(new UdpEndpoint(engine), UdpEndpoint.MODE_LLL);
		DatagramSocket server = plain("127.0.0.1");
		sendTo(server, lll.boundPort, MediaEngine.toBytes(engine.decodeString("r:42,f:1,s:2,t:0", MediaEngine.decodeKey)));
		await(() -> engine.lllFValue == 1 && engine.lllSValue == 2);

		// Each refused text differs from the accepted answer in one way: id 41 instead of lllId
		// 42, s:3, text not passed through decodeString, or a bare "last".
		String[] refused = {engine.decodeString("r:41,f:0,s:0,t:1", MediaEngine.decodeKey),
				engine.decodeString("r:42,f:0,s:3,t:1", MediaEngine.decodeKey), "r:42,f:0,s:0,t:1", "last"};
		int n = lll.receivedCount;
		for (String text : refused) sendTo(server, lll.boundPort, MediaEngine.toBytes(text));
		// the last one is counted once the others are handled
		await(() -> lll.receivedCount == n + 4);
		// "120" is f 1, s 2 and t 0 joined, so all three values still hold the first answer.
		assertEquals("120", "" + engine.lllFValue + engine.lllSValue + engine.lllTValue);
	}
}
