/*
 * Sends tunnel datagrams from the endpoint that the Tunnel constructor installs. Each datagram is
 * the type byte followed by the buffer, which is the layout Tunnel.onUdpChannelPacket reads back.
 */
package quarivia;

import java.net.DatagramPacket;

/** The tunnel's transport: it encodes and sends each datagram from the tunnel endpoint. */
public class TunnelState {
	/** 1 is UDP */
	public int transportType = 1;
	public int stability = 0;
	public int redundancyLevel = 0;
	MediaEngine engine;
	UdpEndpoint endpoint = null;

	public TunnelState(MediaEngine engine) {
		this.engine = engine;
	}

	public boolean isReady() {
		return endpoint != null && endpoint.bound && !endpoint.closed;
	}

	/** encodes buf in place with the engine's wire encoding and returns the new length */
	public int encode(byte[] buf, int len, int unused) {
		// Encodes in place, so buf must have six spare bytes after len.
		return engine.encodePacket(buf, 0, buf, len, true);
	}

	/** one datagram: the type byte, then the encoded bytes */
	public boolean send(SendTarget target, int type, byte[] buf, int len) throws java.io.IOException {
		byte[] b = new byte[len + 1];
		b[0] = (byte) type;
		System.arraycopy(buf, 0, b, 1, len);
		// Needs the endpoint set, which isReady checks. The address is resolved on every send, and
		// a failed send throws instead of returning false.
		endpoint.socket.send(new DatagramPacket(b, b.length, engine.resolve(target.address), target.port));
		return true;
	}
}
