/*
 * Binds both endpoints with bindPort(0), which returns the port actually taken, then crosses the
 * traffic. The audio endpoint sends signaling text to the signaling port, and the signaling
 * endpoint sends one RTP packet to the audio port.
 */
import quarivia.CallSession;
import quarivia.MediaEngine;
import quarivia.UdpEndpoint;

/** Binds a signaling and an audio endpoint on this machine, sends one packet to each, and prints what arrived. */
public class Example {
	public static void main(String[] args) throws Exception {
		MediaEngine engine = new MediaEngine();
		CallSession call = new CallSession(engine);
		UdpEndpoint signaling = new UdpEndpoint(engine.signalingClient);
		UdpEndpoint audio = new UdpEndpoint(call);
		int signalingPort = signaling.bindPort(0);
		int audioPort = audio.bindPort(0);

		audio.send("127.0.0.1", signalingPort, "MESSAGE sip:bob@example.org SIP/2.0\r\nhello\r\n");
		// Twenty bytes whose first byte passes isRtpPacket's test (top two bits 10) and whose
		// length exceeds 12, so the call counts the packet and sets firstRtpTime.
		byte[] rtp = {(byte) 0x80, 0, 0, 1, 0, 0, 0, 100, 0, 0, 0, 7, 11, 22, 33, 44, 55, 66, 77, 88};
		signaling.sendPacket("127.0.0.1", audioPort, rtp, rtp.length, null);
		// Gives the receiving side time to deliver both packets before the fields are read.
		Thread.sleep(500);

		System.out.println("signaling client received from " + engine.signalingClient.lastSource + ": "
				+ engine.signalingClient.lastMessage.trim().replace("\r\n", " | "));
		System.out.println("call received " + call.rtpPackets + " RTP packet(s), first RTP time "
				+ (call.firstRtpTime > 0 ? "set" : "not set"));
		signaling.close();
		audio.close();
	}
}
