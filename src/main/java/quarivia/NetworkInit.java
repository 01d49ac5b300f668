/*
 * Sets the JVM-wide preferIPv4Stack property, so it must run before any socket is created.
 */
package quarivia;

/** The network setting the engine needs before its first socket: it handles dotted IPv4 text. */
public class NetworkInit {
	public static void init() {
		System.setProperty("java.net.preferIPv4Stack", "true");
	}
}
