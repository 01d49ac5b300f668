/*
 * Forwards datagrams on one endpoint in both directions. Anything from the call's media address
 * and port goes to the remembered client, and anything from elsewhere makes its sender the client
 * and goes to the media peer.
 */
package quarivia;

/** Relays between the call's media peer and the last client that sent to the relay endpoint. */
public class ClientRelay {
	MediaEngine engine;
	CallSession callSession;
	String clientHost = "";
	int clientPort = 0;

	public ClientRelay(MediaEngine engine, CallSession callSession) {
		this.engine = engine;
		this.callSession = callSession;
	}

	public void onRelayPacket(UdpEndpoint endpoint, String ip, int port, byte[] data, int len) {
		if (ip.equals(callSession.mediaAddress) && port == callSession.mediaPort) {
			// Until some other source has sent, clientPort is 0 and packets from the media side
			// are dropped.
			if (clientPort > 0) endpoint.sendPacket(clientHost, clientPort, data, len, null);
		} else {
			clientHost = ip;
			clientPort = port;
			endpoint.sendPacket(callSession.mediaAddress, callSession.mediaPort, data, len, null);
		}
	}
}
