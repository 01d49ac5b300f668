/*
 * Holds the remote description text and address, both starting empty rather than null.
 */
package quarivia;

/** The parts of a call's remote session description that the transport reads. */
public class SessionDescription {
	public String body = "";
	public String address = "";
}
