/*
 * Holds the transport's settings and shared state and supplies the helpers that endpoints and
 * sessions call: filtered logging, time and text conversion, address checks, the activity state
 * behind thread priority, and the packet codecs. Static settings are shared by every engine in the
 * process, while instance fields belong to one engine. Two wire formats live here: an xor encoding
 * with a six-byte header, and AES-GCM encryption with a two-byte marker and a 12-byte nonce. The
 * constructor sets the IPv4 preference before making its SignalingClient and TunnelState.
 */
package quarivia;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The engine the UDP transport belongs to. Its public fields are its settings and shared state:
 * callers set them before they create sessions and endpoints.
 */
public class MediaEngine {
	/**
	 * Static, so setting it switches encoding for every engine in the process, including engines
	 * already made.
	 */
	public static boolean packetEncoding = false;
	public static boolean keyEncryption = false;
	public static int p2pEncryption = 0;
	public static int p2pLevel = 0;
	public static int stunLevel = 1;
	public static boolean tunnelMultiChannel = false;
	public static boolean detectLocalAddress = false;
	public static String decodeKey = "quarivia";
	public static int bindRetryInterval = 0;
	public static long bytesSent = 0;
	public static long decodedBytes = 0;

	public int logLevel = 1;
	public int debugLevel = 0;
	public int traceLevel = 0;
	public String domain = "localhost";
	public String stunHost = "";
	public int stunState = 1;
	public String stunIp = "";
	public int stunPort = 0;
	public String publicIp = "";
	public int publicPort = 0;
	public String localAddress = "";
	public String lastLocalAddress = "";
	public String udpLocalAddress = "";
	public int maxAddressReports = 3;
	public int maxPacketSize = 1472;
	public int socketTimeout = 1000;
	public int trafficClass = 0;
	public int keepAliveInterval = 0;
	public int resendCount = 0;
	public int forcedDuplicates = 0;
	public int duplicateBlock = 0;
	public int loadThreshold = 80;
	public boolean simulateLoss = false;
	public boolean mediaEnabled = true;
	public boolean lowLatency = false;
	public boolean tunnelMode = false;
	public boolean shuttingDown = false;
	public boolean accessDenied = false;
	public boolean p2pFound = false;
	public boolean signalingReceived = false;
	public int closingPort = 0;
	public int suspendCount = 0;
	public int relayCount = 0;
	public int garbageCount = 0;
	public int pausedPacketCount = 0;
	public long receivedBytes = 0;
	public long disconnectTime = 0;
	public long lastSignalingTime = 0;
	public long lastActivityTime = 0;
	public long lastDecodedTime = 0;
	public long lastSendErrorTime = 0;
	public int lllId = 0;
	public int lllFValue = 0;
	public int lllSValue = 0;
	public int lllTValue = 0;
	public byte[] encryptionKey = null;
	/**
	 * encodePacket and isEncoded both read the header byte and the four masks. Two engines must
	 * hold the same values, or each other's encoded packets are not recognised and pass through
	 * decodePacket unchanged.
	 */
	public byte headerMarker = (byte) 0xE7;
	public byte maskThird = (byte) 0x3C;
	public byte maskFourth = (byte) 0x5A;
	public byte maskFifth = (byte) 0xA5;
	public byte maskSixth = (byte) 0xC3;
	public Random random = new Random();
	public SignalingClient signalingClient;
	public TunnelState tunnelState;
	public Tunnel tunnel = null;

	static final int ACTIVE = 0, IDLE = 1, AUDIO = 2, VIDEO = 3;
	static final String[] ACTIVITY_NAMES = {"active", "idle", "audio active", "video active"};
	static final byte[] ENCRYPTED_MARKER = {(byte) 0xEE, (byte) 0x4B};
	static final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Filled by the CallSession constructor. Vector's methods are synchronized, so sessions can be
	 * added and scanned from different threads.
	 */
	Vector<CallSession> calls = new Vector<CallSession>();
	int activity = ACTIVE;
	long startTime = now();

	public MediaEngine() {
		// Runs before the client and tunnel state are made, so the property is set before any
		// socket this engine creates.
		NetworkInit.init();
		signalingClient = new SignalingClient(this);
		tunnelState = new TunnelState(this);
	}

	// logging: one line per message with its level

	public void logLine(int level, String message) {
		// Printed only when level is at most logLevel. With the default of 1, only levels 1 and
		// below appear.
		if (level <= logLevel) System.out.println(intToStr(level) + " " + message);
	}

	/** tagged lines carry the name of the thread that logs them */
	public void logMessage(int level, String message, boolean tagged) {
		logLine(level, tagged ? message + " [" + Thread.currentThread().getName() + "]" : message);
	}

	public void logException(int level, String message, Throwable e) {
		logLine(level, "ERROR," + message + ": " + e);
	}

	public void logError(int level, String message, Throwable e) {
		logException(level, message, e);
	}

	public static void fatal(String message) {
		System.out.println("0 " + message);
	}

	// time, sleep, random and text

	public static long now() {
		return System.currentTimeMillis();
	}

	public long elapsedTime() {
		return now() - startTime;
	}

	public static void sleepMs(long ms) {
		try {
			// An interrupt ends the sleep early and is swallowed, which leaves the thread's
			// interrupt flag cleared.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** a random number from a to b, both included */
	public int random(int a, int b) {
		// Needs b >= a. For random(1, 3), nextInt(3) gives 0 to 2, so the result is 1 to 3; when b
		// < a, nextInt throws.
		return a + random.nextInt(b - a + 1);
	}

	public static String intToStr(int i) {
		return Integer.toString(i);
	}

	public static String formatLong(long l) {
		return Long.toString(l);
	}

	public static byte[] toBytes(String s) {
		// ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so text and bytes
		// convert both ways without loss.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String bytesToString(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.ISO_8859_1);
	}

	public static int parseInt(String s, int def) {
		try {
			// Trims first, so ' 42 ' gives 42; null or non-numeric text lands in the catch and
			// gives def.
			return Integer.parseInt(s.trim());
		} catch (Throwable e) {
			return def;
		}
	}

	/** an id is a positive number: anything else gives 0 */
	public static int parseId(String s) {
		return parseInt(s, 0);
	}

	/** the text before the first sep, or all of s when there is none */
	public String substringBefore(String s, String sep, boolean unused) {
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(0, i);
	}

	/** the text between start and the next end after it, or "" when either is missing */
	public String extractBetween(String s, String start, String end, boolean unused) {
		int i = s.indexOf(start);
		if (i < 0) return "";
		i += start.length();
		// Searches for end only after start, so ('a=[1]', '[', ']') gives '1'.
		int j = s.indexOf(end, i);
		return j < 0 ? "" : s.substring(i, j);
	}

	/** the hidden string table is not part of this code: every id gives "" */
	public String getText(int id) {
		return "";
	}

	// addresses

	public String ipOf(InetAddress address) {
		return address.getHostAddress();
	}

	public String localIpOf(InetAddress address) {
		return ipOf(address);
	}

	/** dotted IPv4 text */
	public boolean isValidIp(String ip) {
		return ip.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])");
	}

	public InetAddress resolve(String host) throws UnknownHostException {
		return InetAddress.getByName(host);
	}

	public String resolveHost(String host) {
		try {
			return ipOf(resolve(host));
		} catch (Throwable e) {
			return "";
		}
	}

	public String defaultLocalAddress() {
		try {
			return ipOf(InetAddress.getLocalHost());
		} catch (Throwable e) {
			return "127.0.0.1";
		}
	}

	public boolean isServerAddress(String ip) {
		// Compares against the stunHost text as set, not a resolved address. With no tunnel, only
		// stunHost counts.
		return ip.equals(stunHost) || (tunnel != null && ip.equals(tunnel.server.address));
	}

	public void reportAddress(String address) {
		logLine(4, "EVENT,address learned: " + address);
	}

	public void onNetworkError() {
		logLine(3, "WARNING,network error");
	}

	public static int receiveBufferSize() {
		return 256 * 1024;
	}

	public static int sendBufferSize() {
		return 256 * 1024;
	}

	// activity and priority

	void setActivity(int state, String tag) {
		activity = state;
		// state indexes ACTIVITY_NAMES, so only ACTIVE, IDLE, AUDIO and VIDEO are valid.
		logLine(6, "EVENT," + ACTIVITY_NAMES[state] + " (" + tag + ")");
	}

	public void markActive(String tag) {
		setActivity(ACTIVE, tag);
	}

	public void markIdle(String tag) {
		setActivity(IDLE, tag);
	}

	public void markAudioActive(String tag) {
		setActivity(AUDIO, tag);
	}

	public void markVideoActive(String tag) {
		setActivity(VIDEO, tag);
	}

	public boolean isIdle() {
		return activity == IDLE;
	}

	public boolean isMediaActive() {
		return activity == AUDIO || activity == VIDEO;
	}

	public boolean isPriorityHigh() {
		return isMediaActive();
	}

	public boolean isPriorityLow() {
		return isIdle();
	}

	public void applyHighPriority(String tag) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	public void applyLowPriority(String tag) {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	}

	public void applyNormalPriority(String tag) {
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	}

	/** a call of this engine is in states 12 to 14 */
	public boolean isInCall() {
		for (int i = 0; i < calls.size(); i++) {
			// A call in state 14 counts, while one in state 15 or 20 does not; with no calls the
			// result is false.
			if (calls.get(i).state >= 12 && calls.get(i).state < 15) return true;
		}
		return false;
	}

	public boolean isConnected() {
		return signalingReceived;
	}

	/** the machine's load in percent of its processors */
	public int currentLoad() {
		// A load average of 2.0 on 4 processors gives 2.0 * 100 / 4 = 50. Where the platform has
		// no average it reports a negative one, so the result is negative.
		return (int) (ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage() * 100 / Runtime.getRuntime().availableProcessors());
	}

	public boolean canUseStun() {
		return stunLevel > 0 && stunState != 0;
	}

	// packets

	public boolean isRtpPacket(byte[] b, int len, boolean unused) {
		// Checks only that there is room for a 12-byte header and that the top two bits of the
		// first byte are 10, so any first byte from 0x80 to 0xBF passes.
		return len >= 12 && (b[0] & 0xC0) == 0x80;
	}

	/** writes headerMarker, a key byte k, k^maskThird .. k^maskSixth, then the payload xor k */
	public int encodePacket(byte[] out, int off, byte[] in, int len, boolean unused) {
		// A fresh random key byte for each packet, so the same payload encodes differently each
		// time.
		byte k = (byte) random.nextInt(256);
		// The payload is copied before the header is written because in and out may be the same
		// array, as in TunnelState.encode. System.arraycopy handles overlapping ranges, but
		// writing the header first would overwrite the payload's first six bytes. out needs off +
		// len + 6 bytes.
		System.arraycopy(in, 0, out, off + 6, len);
		out[off] = headerMarker;
		out[off + 1] = k;
		out[off + 2] = (byte) (k ^ maskThird);
		out[off + 3] = (byte) (k ^ maskFourth);
		out[off + 4] = (byte) (k ^ maskFifth);
		out[off + 5] = (byte) (k ^ maskSixth);
		for (int i = off + 6; i < off + 6 + len; i++) out[i] ^= k;
		// A 7-byte payload gives 13 bytes.
		return len + 6;
	}

	public boolean isEncoded(byte[] b, int len) {
		return len >= 6 && b[0] == headerMarker && b[2] == (byte) (b[1] ^ maskThird) && b[3] == (byte) (b[1] ^ maskFourth)
				&& b[4] == (byte) (b[1] ^ maskFifth) && b[5] == (byte) (b[1] ^ maskSixth);
	}

	/** undoes encodePacket; any other packet is copied as it is */
	public int decodePacket(byte[] out, int off, byte[] in, int len) {
		if (!isEncoded(in, len)) {
			System.arraycopy(in, 0, out, off, len);
			return len;
		}
		byte k = in[1];
		// A 13-byte encoded packet yields its 7 payload bytes, each xored with the same key byte.
		for (int i = 6; i < len; i++) out[off + i - 6] = (byte) (in[i] ^ k);
		return len - 6;
	}

	public boolean isEncrypted(byte[] b, int len) {
		// 30 is the smallest encrypted packet: 2 marker bytes and 12 nonce bytes, then the 16-byte
		// GCM tag of an empty payload.
		return len >= 30 && b[0] == ENCRYPTED_MARKER[0] && b[1] == ENCRYPTED_MARKER[1];
	}

	Cipher cipher(int mode, byte[] iv, int ivOffset) throws Exception {
		// The AES-128 key is the first 16 bytes of the SHA-256 digest of encryptionKey, derived
		// again on every call, so both ends need identical key bytes.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(encryptionKey), 16);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// Sets a 128-bit tag and reads a 12-byte nonce from iv starting at ivOffset. Decryption
		// passes the packet itself with offset 2.
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv, ivOffset, 12));
		return c;
	}

	/** the marker, a 12-byte nonce, then the packet under AES-GCM with encryptionKey; 0 when it cannot */
	public int encryptPacket(byte[] in, int len, byte[] out) {
		try {
			out[0] = ENCRYPTED_MARKER[0];
			out[1] = ENCRYPTED_MARKER[1];
			byte[] iv = new byte[12];
			secureRandom.nextBytes(iv);
			System.arraycopy(iv, 0, out, 2, 12);
			// doFinal returns the ciphertext plus the 16-byte tag, so a 20-byte packet gives 14 +
			// 36 = 50 bytes, and out must hold len + 30.
			return 14 + cipher(Cipher.ENCRYPT_MODE, iv, 0).doFinal(in, 0, len, out, 14);
		} catch (Throwable e) {
			logException(5, "encrypt", e);
			return 0;
		}
	}

	/** 0 for a packet that does not decrypt under encryptionKey */
	public int decryptPacket(byte[] in, int len, byte[] out) {
		try {
			if (!isEncrypted(in, len)) return 0;
			// GCM checks the tag before returning plaintext. A packet made under another key, or
			// cut short by one byte, throws and gives 0; otherwise the result is len - 30.
			return cipher(Cipher.DECRYPT_MODE, in, 2).doFinal(in, 14, len - 14, out, 0);
		} catch (Throwable e) {
			return 0;
		}
	}

	/** each character xor the key's character at its place; applied twice it gives the text back */
	public String decodeString(String text, String key) {
		if (key == null || key.length() < 1) return text;
		char[] c = text.toCharArray();
		// The key repeats by position: with key 'ab', characters 0 and 2 use 'a' and character 1
		// uses 'b'. The & 0xFF keeps each result below 256.
		for (int i = 0; i < c.length; i++) c[i] = (char) ((c[i] ^ key.charAt(i % key.length())) & 0xFF);
		return new String(c);
	}
}
