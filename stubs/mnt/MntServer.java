package mnt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the address discovery ("mnt") server that the UDP transport asks for its public
 * address on ports 44446 and 44447; not the real service. It answers each GG111 with
 * "Raddr from <its address> is <sender ip>:<sender port>;", the address it saw the request come from.
 * Run alone: java stubs/mnt/MntServer.java 127.0.0.1:44446 127.0.0.2:44447
 */
public class MntServer extends Thread {
	final DatagramSocket socket;

	public MntServer(String hostPort) throws IOException {
		int i = hostPort.lastIndexOf(':');
		socket = new DatagramSocket(new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1))));
		setDaemon(true);
		start();
	}

	public void run() {
		byte[] buf = new byte[1500];
		String self = socket.getLocalAddress().getHostAddress();
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				if (!new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1).startsWith("GG111")) continue;
				String answer = "Raddr from " + self + " is " + p.getAddress().getHostAddress() + ":" + p.getPort() + ";";
				byte[] a = answer.getBytes(StandardCharsets.ISO_8859_1);
				socket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// the socket was closed
		}
	}

	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		MntServer last = null;
		for (String a : args) {
			last = new MntServer(a);
			System.out.println("answering GG111 on " + a);
		}
		if (last != null) last.join();
	}
}
