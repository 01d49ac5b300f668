/*
 * Holds one call's state and addresses and counts the media the transport hands it. Creating a
 * session adds it to its engine's call list, which isInCall scans. Its p2p encryption and
 * decryption go through the engine's encryptionKey.
 */
package quarivia;

/** One call of the engine: its state, its media and relay addresses and its p2p path. */
public class CallSession {
	public MediaEngine engine;
	/** 12 to 14 is in call */
	public int state = 0;
	public SessionDescription remoteSdp = new SessionDescription();
	public int p2pLocalId = 0;
	public int p2pRemoteId = 0;
	public int p2pPeerId = 0;
	public boolean p2pEstablished = false;
	public String relayAddress = "";
	public int relayPort = 0;
	public String mediaAddress = "";
	public int mediaPort = 0;
	public long firstRtpTime = 0;
	public byte[] p2pBuffer = new byte[4096];
	public int rtpPackets = 0;
	public int videoPackets = 0;

	public CallSession(MediaEngine engine) {
		this.engine = engine;
		engine.calls.add(this);
	}

	/** the media server (relay) of the call */
	public String mediaServerAddress() {
		return relayAddress;
	}

	public int mediaServerPort() {
		return relayPort;
	}

	public int encryptP2p(byte[] buff, int len) {
		// The result lands in p2pBuffer, which each call overwrites. The return value is its
		// length, or 0 when encryption failed.
		return engine.encryptPacket(buff, len, p2pBuffer);
	}

	public int decryptP2p(byte[] data, int len, byte[] out) {
		return engine.decryptPacket(data, len, out);
	}

	public void onRtpPacket(String ip, int port, byte[] data, int len) {
		// firstRtpTime is set once, by the first packet that passes isRtpPacket, and 0 means
		// unset. rtpPackets counts every packet handed here, RTP or not.
		if (firstRtpTime < 1 && engine.isRtpPacket(data, len, false)) firstRtpTime = MediaEngine.now();
		rtpPackets++;
	}

	public void onVideoPacket(String ip, int port, byte[] data, int len) {
		videoPackets++;
	}
}
