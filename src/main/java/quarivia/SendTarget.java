/*
 * A plain pair of host text and port; TunnelState.send resolves the address again on every send.
 */
package quarivia;

/** The address and port a tunnel packet goes to. */
public class SendTarget {
	public String address;
	public int port;

	public SendTarget(String address, int port) {
		this.address = address;
		this.port = port;
	}
}
