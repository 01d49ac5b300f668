/*
 * Holds one queued tunnel packet: its type byte, its bytes with their used length, and the
 * SendTarget it goes to.
 */
package quarivia;

/** A tunnel packet waiting in the sender's queue. */
public class Packet {
	public int type;
	public byte[] data;
	public int length;
	public SendTarget target;

	public Packet(int type, byte[] data, int length, SendTarget target) {
		this.type = type;
		this.data = data;
		this.length = length;
		this.target = target;
	}
}
