/*
 * Connects the engine to one tunnel server. The constructor registers the tunnel with the engine,
 * binds its own endpoint on a free port, hands that endpoint to the engine's TunnelState, then
 * starts the sender. Outgoing packets are copied into Packets aimed at the server and queued. Each
 * incoming datagram carries a type byte and an encoded batch, which is split and routed to the
 * signaling client or the tunnel's call session.
 */
package quarivia;

import java.util.Arrays;

/**
 * The tunnel to a server: packets queued by tunnelSend go out through a SenderThread, and what
 * the server sends arrives at the tunnel's own endpoint.
 */
public class Tunnel {
	MediaEngine engine;
	public SendTarget server;
	/** the call that RTP arriving through the tunnel belongs to */
	public CallSession callSession = null;
	public UdpEndpoint endpoint;
	public SenderThread sender;

	public Tunnel(MediaEngine engine, SendTarget server) {
		this.engine = engine;
		this.server = server;
		engine.tunnel = this;
		endpoint = new UdpEndpoint(engine);
		endpoint.mode = UdpEndpoint.MODE_TUNNEL_SERVER;
		endpoint.bindPort(0);
		engine.tunnelState.endpoint = endpoint;
		sender = new SenderThread(engine);
		sender.start();
	}

	public boolean tunnelSend(int type, byte[] buf, int len) {
		// Copies the first len bytes, so the caller may reuse buf as soon as this returns.
		return sender.enqueue(new Packet(type, Arrays.copyOf(buf, len), len, server));
	}

	public void onUdpPacket(UdpEndpoint endpoint, String ip, int port, byte[] data, int len, int localPort, SendTarget from) {
		onUdpChannelPacket(endpoint, ip, port, data, len, localPort, from, 0);
	}

	/**
	 * The type byte, then a batch of encoded packets joined by 2,30. Channel 0 hands on by content,
	 * 1 and 3 as RTP, 2 as video; 4 to 6 (RTCP) are ignored.
	 */
	public void onUdpChannelPacket(UdpEndpoint endpoint, String ip, int port, byte[] data, int len, int localPort, SendTarget from, int channel) {
		if (len < 2 || channel > 3) return;
		byte[] b = new byte[len];
		int n = engine.decodePacket(b, 0, Arrays.copyOfRange(data, 1, len), len - 1);
		int start = 0;
		for (int i = 0; i <= n; i++) {
			// Decoded bytes A B 2 30 C (n = 5) give the pieces A B and C. i == n flushes the last
			// piece, and moving i past the pair keeps its 30 out of the next piece.
			if (i == n || (i + 1 < n && b[i] == 2 && b[i + 1] == 30)) {
				deliver(ip, port, Arrays.copyOfRange(b, start, i), data[0], channel, localPort);
				start = i + 2;
				i++;
			}
		}
	}

	void deliver(String ip, int port, byte[] p, int type, int channel, int localPort) {
		// Drops empty pieces, such as those from a leading or trailing separator, and pieces that
		// open with the five bytes tested here.
		if (p.length < 1 || (p.length >= 5 && p[0] == 2 && p[1] == 31 && p[2] == 67 && p[3] == 81 && p[4] == 70)) return;
		boolean rtp = channel == 1 || channel == 3 || (channel == 0 && engine.isRtpPacket(p, p.length, false));
		if (channel == 0 && !rtp) {
			engine.signalingClient.onSignalingPacket(ip, port, p, p.length, localPort);
		} else if (callSession != null && (channel == 2 || (channel == 0 && type == 6))) {
			callSession.onVideoPacket(ip, port, p, p.length);
		} else if (callSession != null) {
			callSession.onRtpPacket(ip, port, p, p.length);
		}
	}
}
