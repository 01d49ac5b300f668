/*
 * Turns each signaling datagram into text, one byte per character, keeping only the newest message
 * and its ip:port source. Each message overwrites the previous one, and its first line is logged
 * at level 5.
 */
package quarivia;

/** Where signaling packets arrive: it keeps the latest message and its source for the signaling layer. */
public class SignalingClient {
	public MediaEngine engine;
	public String lastMessage = "";
	public String lastSource = "";

	public SignalingClient(MediaEngine engine) {
		this.engine = engine;
	}

	public void onSignalingPacket(String ip, int port, byte[] data, int len, int localPort) {
		lastMessage = MediaEngine.bytesToString(data, 0, len);
		lastSource = ip + ":" + MediaEngine.intToStr(port);
		engine.logLine(5, "EVENT,signaling from " + lastSource + ": " + engine.substringBefore(lastMessage, "\n", false));
	}
}
