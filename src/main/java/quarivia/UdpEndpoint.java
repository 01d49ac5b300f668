/*
 * Wraps one UDP socket and its own receive thread, used in one of several modes (signaling, audio,
 * video, relay, tunnel channels and others) that pick how received packets are handled. bindPort
 * or bindStrict opens the socket and starts the thread. The send methods all funnel into
 * sendPacket, which fixes up the target and then sends the buffer p2p-encrypted, key-encrypted,
 * encoded or raw, or hands it to the engine's tunnel. run receives each datagram and decodes it,
 * answers STUN and IIC path-discovery messages itself, and passes everything else to the handler
 * for the mode. Caller threads and the receive thread share plain fields such as socket, bound,
 * peerHost and p2pPeer, and both read and write many public MediaEngine fields; close ends the
 * loop and releases the socket, and run also calls it on exit.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Extends Thread so each endpoint owns one receive loop; start is called from the bind methods
 * only when the thread is not yet alive.
 */
public class UdpEndpoint extends Thread {
	boolean unusedFlag = false;
	/**
	 * Port actually bound, 0 until a bind succeeds; while the endpoint stays bound and not
	 * stopped, later bind calls just return it again.
	 */
	public int boundPort = 0;
	public DatagramSocket socket = null;
	InetAddress inetAddress = null;
	CallSession callSession = null;
	SignalingClient signalingHandler = null;
	boolean bound = false;
	/**
	 * stopped ends the bind loops and the receive loop, closed makes every send return false;
	 * close sets both, and resetState clears only stopped.
	 */
	boolean stopped = false;
	boolean closed = false;
	boolean suspended = false;
	MediaEngine engine = null;
	ClientRelay relayHandler = null;
	TunnelState tunnelState = null;
	/**
	 * First port tried by the last bind call; run rebinds from here whenever bound turns false.
	 */
	int basePort = 0;
	/**
	 * Reused output buffer for encrypted or encoded packets, replaced with a larger one when
	 * scratchLength is too small for the packet at hand.
	 */
	byte[] scratchBuffer = null;
	int scratchLength = 0;
	String remoteHost = "";
	int remotePort = 0;
	/**
	 * With connectOnInit and a positive remotePort the bind methods connect the new socket to
	 * remoteHost:remotePort; connectOnSend instead connects on the first send. connectAttempted
	 * limits either to a single try per endpoint.
	 */
	boolean connectOnInit = false;
	boolean connectOnSend = false;
	boolean connected = false;
	boolean connectAttempted = false;
	/**
	 * Counts attempts to derive the local address from the socket; the bind, send and receive
	 * paths share it and stop once engine.maxAddressReports is reached.
	 */
	int addressReports = 0;
	/**
	 * Shared by all endpoints: bindPort with a port below 1 takes this value and advances it by 2,
	 * so successive automatic binds start on different ports of the same parity.
	 */
	static int nextPort = 19856;
	/**
	 * lastReceiveTime is stamped just before each blocking receive, lastPacketTime when a
	 * non-empty packet arrives; the keep-alive in run checks lastPacketTime.
	 */
	public long lastReceiveTime = 0;
	public long lastPacketTime = 0;
	/**
	 * Mode values select the dispatch branch in run and the text from getModeName; sendPacket
	 * treats every mode up to MODE_RELAY as one to route through the tunnel in tunnel mode.
	 */
	public static final int MODE_SIGNALING = 0; 
	public static final int MODE_AUDIO = 1;
	public static final int MODE_RTCP = 2; 
	public static final int MODE_VIDEO = 3;
	public static final int MODE_RELAY = 4;
	public static final int MODE_LLL = 5;
	public static final int MODE_TUNNEL_SERVER=6;
	public static final int MODE_TUNNEL_RTP=7;
	public static final int MODE_TUNNEL_VIDEO_RTP=8;
	public static final int MODE_TUNNEL_OTHER_RTP=9;
	public static final int MODE_TUNNEL_RTCP=10;
	public static final int MODE_TUNNEL_VIDEO_RTCP=11;
	public static final int MODE_TUNNEL_OTHER_RTCP=12;
	public static final int MODE_TUNNEL_CLIENT=13;
	public static final int MODE_OTHER=14;
	public static final int MODE_UNUSED=15;
	int mode = MODE_SIGNALING;
	/**
	 * Nonzero while paused and holding the time the pause began, not an end time; run drops
	 * received packets while it is set and, once the pause is over 35 s old or the clock went
	 * backwards, stops receiving and polls every 100 ms.
	 */
	long pausedUntil = 0;
	public boolean tagLogs = false;
	/**
	 * Set when IIC path discovery completes; packets to or from exactly this address and port use
	 * the call session's p2p encryption. bindPort clears both.
	 */
	public String p2pPeer = "";
	public int p2pPort = 0;
	/**
	 * STUN results: stunAddress and stunPortFound hold the first public mapping reported,
	 * stunAnswerCount counts agreeing answers (-100 once they disagree), requestPort is the port
	 * the last request left from, and stunAnswerHosts lists responders already counted,
	 * comma-delimited, so each counts once per request.
	 */
	public String stunAddress = "";
	public int stunPortFound = 0;
	public int requestPort = 0;
	int stunAnswerCount = 0;
	public long stunRequestTime = 0;
	public String stunAnswerHosts = "";
	/**
	 * Send-side loss simulation state: the running call count and the current drop period.
	 */
	private int sendCounter = 0;
	private int sendPeriod = 0;	
	long lastSendTime = 0;
	/**
	 * Static, so the 2 s limit on detailed send error handling applies across all endpoints
	 * together.
	 */
	static long lastErrorTime = 0;
	int packetSeq = 1;
	/**
	 * Set when a send to port 0 is found to come from a held call; after that, invalid targets
	 * fail without logging.
	 */
	boolean callHeld = false;
	/**
	 * Reused outgoing packet; outAddress caches the address string last resolved into it so
	 * resolve is skipped while the target string stays the same.
	 */
	DatagramPacket outPacket = null;
	String outAddress = "";
	/**
	 * Updated only when the send port changes; the keep-alive in run sends to this pair.
	 */
	String lastSendAddress = "";
	int lastSendPort = 0;
	/**
	 * Source of the received packets, replaced when the source port changes; sendToPeer and the
	 * invalid-target fallback in sendPacket send here.
	 */
	String peerHost = "";
	int peerPort = 0;	
	int receivedCount = 0;
	String localHost = "";
	int recvCount = 0;
	int recvPeriod = 0;
	/**
	 * Activity state last reported to the engine: 0 initial, 1 after markIdle, 2 after markActive,
	 * 3 after markAudioActive or markVideoActive; compared before each call so a transition is
	 * reported once.
	 */
	int stateCode = 0;

	/**
	 * Clears only the bind state so the next bind opens a fresh socket; closed is left as it is,
	 * so a closed endpoint still refuses to send.
	 */
	public void resetState() {
		boundPort = 0;
		bound = false;
		stopped = false;
	}

	/**
	 * Audio endpoint for one call; the engine is read from the session, so the session must be
	 * non-null.
	 */
	public UdpEndpoint(CallSession callSession) {
		setName("UDPep");
		this.callSession = callSession;
		mode = UdpEndpoint.MODE_AUDIO;
		engine = callSession.engine;
		resetState();
	}

	/**
	 * Signaling endpoint; received packets go to the given client's onSignalingPacket.
	 */
	public UdpEndpoint(SignalingClient signaling) {
		setName("UDPmain");
		mode = UdpEndpoint.MODE_SIGNALING;
		signalingHandler = signaling;
		engine = signaling.engine;
		resetState();
	}

	/**
	 * Endpoint in MODE_OTHER with no call session or signaling handler; the creator may change
	 * mode and fields afterwards.
	 */
	public UdpEndpoint(MediaEngine engine) {
		setName("UDPmain");
		mode = UdpEndpoint.MODE_OTHER;
		this.engine = engine;
		resetState();
	}
	
	/**
	 * Pausing stores the current time so run can measure how long the pause has lasted; unpausing
	 * stores 0, which run reads as not paused.
	 */
	public void setPaused(boolean paused) {
		if (paused) {
			pausedUntil = MediaEngine.now();
		} else {
			pausedUntil = 0;
		}		
	}

	/**
	 * Levels 0 and 1 are always written, higher ones only up to engine.logLevel. The " [udp]"
	 * suffix is left off only for levels below 2 when logLevel is at most 5: level 1 at logLevel 3
	 * has no suffix, level 5 at logLevel 5 gets it. tagLogs picks logMessage over logLine.
	 */
	void log(int level, String message) {
		if (engine == null) return;		
		if (level<=1 || level<=engine.logLevel) {
			if (tagLogs) {
				if (level<2 && engine.logLevel<=5) engine.logMessage(level, message, true); else engine.logMessage(level, message+" [udp]", true);
			} else {
				if (level<2 && engine.logLevel<=5) engine.logLine(level, message); else engine.logLine(level, message+" [udp]");
			}
		}
	}	

	/**
	 * Sets stopped and a pause first so the receive loop drops any further packet and leaves;
	 * closing the socket makes a blocked receive throw, after which the loop sees stopped. Every
	 * error is swallowed.
	 */
	public void close() {
		try{
			stopped = true;
			pausedUntil = MediaEngine.now();

			if (bound) {
				if (connected && socket!=null) {
					try{				
						connected = false;				
					} catch (Throwable lm) {
						engine.logException(5, "udp disconnect final", lm);
					}
				}
				bound = false;
			}
			try{
				if (socket!=null) socket.close();
			} catch (Throwable h) {			
			}
			socket = null;
			closed = true;
		} catch (Throwable ld) {}
	}


	/**
	 * Tries up to 50 ports, port, port+2, up to port+98, and returns the first one bound, or -1.
	 * Example: bindPort(0) with nextPort 19856 tries 19856, 19858 and so on, and leaves nextPort
	 * at 19858. An endpoint already bound and not stopped is only unpaused and keeps its port.
	 */
	public int bindPort (int port) {
		try {
			log(5, "EVENT,udp init");

			// A new bind drops any earlier p2p path, hold flag and receive count, so p2p
			// encryption stays off until discovery runs again.
			p2pPeer = "";
			p2pPort = 0;
			callHeld = false;
			receivedCount = 0;
			
			if (boundPort>0 && bound && !stopped) {
				log(3, "EVENT,udp unpausing on port "+MediaEngine.intToStr(boundPort));
				setPaused(false);
				return boundPort;
			}

			if (port<1) {
				port = nextPort;
				nextPort+=2;
			}
			basePort = port;

			// c counts attempts for the back-off below; ss records the last step reached and
			// appears in the final error log.
			int c = 0;
			int ss = 5;

			for (int i = port; i < port+100; i+=2) {

				try {
					c++;
					if (stopped) break;
					log(3, "EVENT,udp bind to port "+MediaEngine.intToStr(i)+" ("+ getModeName() + ")");
					ss = 6;					
					InetSocketAddress addr = new InetSocketAddress(i);
	
					socket = new DatagramSocket(addr);					
					ss = 7;
					
					// Connecting fixes the socket's remote end, so the socket's local address then
					// shows the interface that routes there; it fills engine.localAddress while
					// that is still shorter than 3 characters.
					if (connectOnInit && !connectAttempted && remotePort>0) {
						try{
							connectAttempted = true;
							ss=8;
							socket.connect(InetAddress.getByName(remoteHost), remotePort);
							log(5, "EVENT, udp connected on init to "+remoteHost+":"+MediaEngine.intToStr(remotePort));
							if (addressReports < engine.maxAddressReports && engine.localAddress.length()<3) {
								try{
									addressReports++;
									// localHost is recomputed on the first report when empty, on
									// any report after the first, or when the cached value is not
									// a valid IP.
									if (localHost.length()<1 || addressReports>1 || !engine.isValidIp(localHost)) localHost = engine.localIpOf(socket.getLocalAddress());
									// Addresses starting with '0' and the loopback address are
									// never reported.
									if (localHost.length()>3 && localHost.charAt(0) != '0' && !localHost.equals("127.0.0.1") && engine.isValidIp(localHost)) {
										engine.localAddress = localHost;
										engine.lastLocalAddress = engine.localAddress;
										engine.reportAddress(localHost);
										log(3, "EVENT,udplocaladdress(1) is "+engine.localAddress);
									}	
								} catch (Throwable ir) {}
							}
							connected = true;
						} catch (Throwable lm) {
							engine.logException(3, "udp set connected", lm);
						}
					}					
	
					boundPort = i;
					ss = 9;
					if (boundPort<1)boundPort = 10000;
					bound = true;
					
					try{
						// A traffic class setting of 1 is rewritten in the engine as 16; values of
						// 2 and up are applied to the socket, and 0 leaves the socket default.
						if (engine.trafficClass == 1) engine.trafficClass = 16;
						if (engine.trafficClass>=2) socket.setTrafficClass(engine.trafficClass);
					} catch (Throwable m) {
						engine.logException(5, "udp set parameters", m);
					}
					// Timeout and buffer sizes are best effort: a failure is logged and the bind
					// still counts. With a timeout set, receive in run throws periodically and the
					// loop logs it and continues.
					try{
						if (engine.socketTimeout>0) {

							socket.setSoTimeout(engine.socketTimeout);
						}

						socket.setReceiveBufferSize(MediaEngine.receiveBufferSize());
						socket.setSendBufferSize(MediaEngine.sendBufferSize());
					} catch (Throwable m) {
						engine.logException(5, "udp set timeout", m);
					}
					
					if (boundPort> 0) {
						ss = 10;
						setPaused(false);
						// The thread is started only on the first successful bind; later rebinds
						// assign a new socket, which the running loop reads on its next receive.
						if (!isAlive()) start();
					}
					
					return boundPort;
				} catch (Throwable e) {
					String msg = "";
					if (mode == MODE_SIGNALING) {					
						engine.logException(3, "udp signaling bind", e);
					} else {
						msg = e.getMessage();
						if (msg==null) msg="";
						if (msg.indexOf("ddress already in us")>=0) {
							log(5, "WARNING, udp port already used");
						} else {
							engine.logException(5, "udp bind", e);
						}
					}
				}
				// Any socket left from the failed attempt is closed before the next port is tried.
				try {
					try{
						if (socket != null) {
							try{
								socket.close();
							} catch (Throwable th) {							
							}
							socket = null;
						}
					} catch (Throwable jj) {
					}
					try{
						if (stopped) break;
						// Back-off: no pause for the first 20 attempts, then a 1 ns sleep per
						// attempt, except a 200 ms pause at attempt 40.
						if (c==40) sleep(200);
						else if (c>20) sleep(0, 1);
					} catch (Throwable m) {
						engine.logException(3, "udp init sleep", m);
					}
				} catch (Throwable m) {
				}
			}		
			// After all 50 ports fail, the engine-wide bindRetryInterval is set to 60000 ms.
			MediaEngine.bindRetryInterval = 60000;
			log(0, "ERROR,udp cannot bind on "+MediaEngine.intToStr(port)+" ("+MediaEngine.intToStr(ss) + ")");
			return -1;
		} catch (Throwable e) {		
			return -1;
		}
	}
	
	/**
	 * Binds exactly the given port, with up to two attempts, or just one when first is true;
	 * returns the port on success and 0 on failure. A port below 1 is returned unchanged without
	 * binding. Unlike bindPort it keeps p2p and hold state, applies no traffic class, and with
	 * first set also skips the buffer sizes.
	 */
	public int bindStrict(int port, boolean first) {
		try{
			if (boundPort>0 && bound && !stopped) {
				log(3, "EVENT,udp unpausing strict on port "+MediaEngine.intToStr(boundPort));
				setPaused(false);
				return boundPort;
			}
	
			if (port<1) {
				return port;
			}
	
			int c = 0;
			int ss = 4;
	
			basePort = port;
	
			// c is raised at the start of each pass, so with first set the condition fails after
			// one attempt.
			for (int z=0;z<2 && (!first || c<=0); z++) {
				try{
										
					c++;
					if (stopped) break;
					log(3, "EVENT,udp strict bind to port "+MediaEngine.intToStr(port)+" ("+MediaEngine.intToStr(z)+")");
					ss = 5;					
	
					socket = new DatagramSocket(port);					
					ss = 6;
					
					if (connectOnInit && !connectAttempted && remotePort>0) {
						try{
							connectAttempted = true;
							ss=7;
							socket.connect(engine.resolve(remoteHost), remotePort);
							log(5, "EVENT, udp connected on initb to "+remoteHost+":"+MediaEngine.intToStr(remotePort));
							if (addressReports < engine.maxAddressReports && engine.localAddress.length()<3) {
								try{
									addressReports++;
									// Here the cached localHost is recomputed only from the third
									// report on, instead of the second as in bindPort.
									if (localHost.length()<1 || addressReports>2 || !engine.isValidIp(localHost)) localHost = engine.localIpOf(socket.getLocalAddress());
									if (localHost.length()>3 && localHost.charAt(0) != '0' && !localHost.equals("127.0.0.1") && engine.isValidIp(localHost)) {
										engine.localAddress = localHost;
										engine.lastLocalAddress = engine.localAddress;
										engine.reportAddress(localHost);
										log(3, "EVENT,udplocaladdress(7) is "+engine.localAddress);
									}	
								} catch (Throwable ir) {}
							}
							connected = true;
						} catch (Throwable lm) {
							engine.logException(3, "udp set connectedb", lm);
						}
					}					
					
					
					try{
						if (engine.socketTimeout>0) {

							socket.setSoTimeout(engine.socketTimeout);
						}
						
						if (!first) {
							socket.setReceiveBufferSize(MediaEngine.receiveBufferSize());
							socket.setSendBufferSize(MediaEngine.sendBufferSize());
						}
					} catch (Throwable m) {
						engine.logException(5, "udp set timeout", m);
					}
					
	
					boundPort = port;
	
					bound = true;
					if (boundPort> 0) {
						ss = 8;
						setPaused(false);
						if (!isAlive()) start();
					}
					
					return boundPort;
				} catch (Throwable e) {
					// A failed attempt is logged with the step reached and, if another attempt is
					// allowed, retried on the same port.
					engine.logError(3, "udp strict bind (" + MediaEngine.intToStr(ss) + ")", e);
				}			
			}
			log(0, "ERROR,udp cannot strict bind on "+MediaEngine.intToStr(port));
			return 0;
		} catch (Throwable eiop) {
			return 0;
		}
	}

	/**
	 * True when a STUN mapping is confirmed for the current port: at least two agreeing answers, a
	 * public port above 7, the request sent from the port still bound, and a send within the last
	 * 59 s. Otherwise it is true only in tunnel mode once the engine has a STUN port above 6.
	 */
	public boolean isPathAlive() {
		if (stunAnswerCount>1 && stunPortFound>7 && requestPort==boundPort && stunAddress.length()>0 && MediaEngine.now()-lastSendTime<59000) {
			return true;
		}
		
		if (engine.tunnelMode && engine.tunnel!=null && engine.stunPort>6) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sends the same request payload to several responders so their replies, handled in run,
	 * confirm the public mapping. Skipped when unbound or closed, when stunLevel is below 1, or
	 * when a previous request is still fresh: the path is alive and either the request is under 60
	 * s old or something was sent within 50 s.
	 */
	void sendStunRequest() {
		try{
			if (closed || socket==null || !bound) return;
			if (MediaEngine.stunLevel<1) return;
			if (stunRequestTime!=0 && isPathAlive() && (MediaEngine.now()-stunRequestTime<60000 || MediaEngine.now()-lastSendTime<50000)) return;
	
			if (engine.canUseStun()) {
				// d sets how many targets get the request: 2 sends to each eligible target, 1
				// sends to each only when a random draw exceeds 50, and 0 sends nothing. Outside
				// tunnel mode d stays 2. In tunnel mode it is 0 without p2p; with relays it is 2
				// when random(0, 100) exceeds 65 and 1 otherwise; with no STUN port it is 1 half
				// the time.
				int d = 2;
				if (engine.tunnelMode && engine.tunnel != null) {
					d = 0;
					if (MediaEngine.p2pLevel<1) {
						d = 0;
					} else if (engine.relayCount>0) {
						if (engine.random(0, 100) > 65) d = 2; else d = 1;
					} else if (engine.stunPort<1 && engine.random(0, 100)>50) { 
						d = 1;
					}
				}
				if (d > 0) {
					if (engine.debugLevel>=5) log(5, "EVENT, stun request non tunnel");
					byte b[] = MediaEngine.toBytes("GG111");
					// Answer state is reset here so run counts answers only for this request, and
					// only within 8 s of stunRequestTime.
					requestPort = boundPort;					
					stunAnswerCount = 0;
					stunAnswerHosts = ",";
					stunRequestTime = MediaEngine.now();
	
					// The host is resolved once and cached in the engine; a result that is not a
					// valid IP is replaced by a fixed fallback address.
					if (engine.stunHost.length()<1) {
						engine.stunHost = engine.resolveHost("mnt."+engine.domain);
						if (!engine.isValidIp(engine.stunHost)) engine.stunHost = "203.0.113.10";
					}
	
					int c = 0;
					String info = "";
					boolean sendStun = engine.canUseStun();
					if (sendStun && callSession.mediaServerPort()>0 && (d > 1 || engine.random(0, 100)>50)) {
						info += ",rtpaddr";
						c++;
						socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(callSession.mediaServerAddress()), callSession.mediaServerPort()));
					}
					if (sendStun && (d > 1 || engine.random(0, 100)>50)) {
						info += ",mserver";
						c++;
						socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(engine.getText(8174)), 44446));
					}
	
					if (engine.stunHost.length()>0 && (d > 1 || engine.random(0, 100)>50)) {
						info += ",mntdomain1";
						c++;
						socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(engine.stunHost), 44447));
					} else {
						info += ",mntip1";
						c++;
						socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("203.0.113.10"), 44447));
					}
	
					// The branch above always sends once, so c is at least 1 here; this extra
					// target is added when fewer than two requests went out and either d is 2 or
					// the random draw exceeds 50.
					if ((c<2 && (d>1 || engine.random(0, 100)>50)) || c<1) {
						info += ",mntip2";
						c++;
						socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("203.0.113.11"), 44446));
					}			
		
					lastSendTime = MediaEngine.now();
	
					if (engine.debugLevel>=6) log(6, "EVENT, stun request ("+MediaEngine.intToStr(c)+"): "+info.substring(1));
				}		
			} else {
				// When the engine says STUN cannot be used, a fixed set is still sent: to the
				// call's media server when it has a port, to the cached STUN host and to a fixed
				// fallback address.
				if (engine.debugLevel>=5) log(5, "EVENT, stun request c");
	
				byte b[] = MediaEngine.toBytes("GG111");
	
				if (engine.stunHost.length()<1) {
					engine.stunHost = engine.resolveHost("mnt."+engine.domain);
					if (!engine.isValidIp(engine.stunHost)) engine.stunHost = "203.0.113.10";
				}
				stunRequestTime = MediaEngine.now();
				stunAnswerHosts = ",";
				stunAnswerCount = 0;
				requestPort = boundPort;
				if (callSession.mediaServerPort()>0) socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(callSession.mediaServerAddress()), callSession.mediaServerPort()));
	
				socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(engine.stunHost), 44446));
				socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("203.0.113.11"), 44447));
				lastSendTime = MediaEngine.now();
			}
		} catch (Throwable mm) {
			// Any failure, including name resolution, is logged; answer state already reset stays
			// reset, so answers to the requests that did go out are still counted.
			engine.logException(3, "udp StunRequest", mm);
		}
	}

	/**
	 * Converts the text to bytes and passes it to sendPacket with the given session. With
	 * engine.simulateLoss, a call is dropped but reported as sent whenever the running count
	 * divides by the period from random(2, 31), redrawn after each drop: period 5 drops call 5; a
	 * new period of 7 drops call 7 next.
	 */
	public boolean send (String address, int port, String buff, CallSession outCallSession) {
		try {
			if (closed) return false;
			// A closed or unbound socket is rebound from its previous port before sending;
			// bindPort moves to nearby ports if that one is taken.
			if (socket == null || !bound) bindPort(boundPort);
			byte b[] = MediaEngine.toBytes(buff);
			if (engine.simulateLoss) {
				sendCounter++;
				if (sendPeriod<1) sendPeriod = engine.random(2, 31);
				if (sendCounter%sendPeriod == 0) {
				sendPeriod = engine.random(2, 31);
				return true;
				}
			}
			return sendPacket(address, port, b, b.length, outCallSession);
		} catch (Throwable e) {
			// Failures here are counted as network errors; the method returns false.
			engine.logError(2, "udp send buff99 "+address+":"+MediaEngine.intToStr(port), e);
			engine.lastSendErrorTime = MediaEngine.now();
			engine.onNetworkError();
			return false;
		}
	}
	

	/**
	 * Same as the session variant but without loss simulation and without changing the endpoint's
	 * session.
	 */
	public boolean send (String address, int port, String buff) {
		try {
			if (closed) return false;
			if (socket == null || !bound) bindPort(boundPort);
			byte b[] = MediaEngine.toBytes(buff);
			return sendPacket(address, port, b, b.length, null);
		} catch (Throwable e) {
			engine.logError(2, "udp send buff1 "+address+":"+MediaEngine.intToStr(port), e);
			engine.lastSendErrorTime = MediaEngine.now();
			engine.onNetworkError();
			return false;
		}
	}

	/**
	 * Replies to the source of the received packets; returns false until a packet has arrived.
	 */
	public boolean sendToPeer(byte[] b, int len) {
		if (peerPort<=0) return false;
		return sendPacket(peerHost, peerPort, b, len, null);
	}
	

	/**
	 * Every send method ends here. It checks or corrects the target, then sends one of:
	 * p2p-encrypted RTP to the discovered peer, a tunnel send for low modes, key-encrypted or
	 * encoded bytes, or the raw buffer. Returns true once the datagram or tunnel send went out; kk
	 * records the step for the error log.
	 */
	public boolean sendPacket(String address, int port, byte[] buff, int length, CallSession outCallSession) {
		int kk = 0;
		try {
			kk=1;
			if (closed) return false;
			// A non-null session passed in replaces the endpoint's own, so receive handling and
			// p2p encryption follow it from now on.
			if (outCallSession!=null && callSession!=outCallSession) {
				callSession = outCallSession;
			}
			// A null or one-character address, or a port outside 2 to 70000, is invalid. The
			// packet then goes to the last received peer if there is one; otherwise it fails,
			// logging an error only when no session is set or the call state is 12 to 14.
			if (address==null || port<2 || port>70000 || address.length()<2) {
				kk = 4;
				
				if (callHeld) {
					return false;
				}
				
				// Port 0 with "audio 0 RTP" past the first character of the remote SDP body marks
				// the call as held.
				if (port == 0 && outCallSession!= null && outCallSession.remoteSdp.body.indexOf("audio 0 RTP")>0) {
					callHeld = true;
					log(5, "EVENT,no RTP send because remote port is set to 0 -call hold");
					return false;
				}
				
				if (peerPort>0) {
					if (engine.debugLevel >= 5) log(5, "WARNING, udp target not set ("+address+":"+MediaEngine.intToStr(port)+"). correcting to recv "+peerHost+":"+MediaEngine.intToStr(peerPort));
					port = peerPort;
					address = peerHost;
				} else {
					if (address==null) {
						log(2, "ERROR,null udp send address");
						return false;
					} else if (callSession != null && (callSession.state<12 || callSession.state>=15 )) {
						return false;
					} else {
						if (outCallSession!=null && outCallSession.remoteSdp != null) {
							log(2, "ERROR,invalid udp send address "+address+":"+MediaEngine.intToStr(port) +" " + outCallSession.remoteSdp.address);
						} else {
							log(2, "ERROR,invalid udp send address "+address+":"+MediaEngine.intToStr(port));
						}
						return false;
					}						
				}

			}
			int sending = 0;
	
			// p2p encryption applies only to RTP sent exactly to p2pPeer:p2pPort after discovery;
			// encryptP2p writes into callSession.p2pBuffer and returns the length, and a result
			// below 1 leaves the other paths to handle the packet.
			if (MediaEngine.p2pEncryption>0 && port>9 && callSession!=null && port==p2pPort  &&
					address.equals(p2pPeer) && p2pPeer.length()>0 && engine.isRtpPacket(buff, length, false)) {
				kk = 60011;
				sending = callSession.encryptP2p(buff, length);
			}
			
			// In tunnel mode, endpoints in modes up to MODE_RELAY pass packets that were not
			// p2p-encrypted to the tunnel and return its result; the socket is not used.
			if (sending<1 && engine.tunnelMode && engine.tunnel!=null && mode <=UdpEndpoint.MODE_RELAY) {
				kk = 60012;
				lastSendTime = MediaEngine.now();
				return engine.tunnel.tunnelSend(15, buff, length);
			}

			if (socket == null || !bound) {
				kk = 2;				
				bindPort(boundPort);
			}

			if (!bound) return false;
			kk = 3;
			
			// A connected socket can only send to its connected peer, so for another target it is
			// replaced by a new unconnected socket on the same port.
			if (connected && (port!=remotePort ||  !remoteHost.equals(address))) {
				try{
					kk = 5;
					connected = false;
					socket.close();
					socket = null;
					socket = new DatagramSocket(boundPort);
				} catch (Throwable lm) {
					engine.logException(5, "udp disconnect on send", lm);
				}
			}

			// The one connect-on-send records its target in remoteHost and remotePort so the check
			// above notices when a later send goes elsewhere.
			if (connectOnSend && !connected && !connectAttempted) {					
				try{
					kk = 6;
					connectAttempted = true;
					socket.connect(engine.resolve(address), port);
					log(5, "EVENT, udp connected on send to "+address+":"+MediaEngine.intToStr(port));
					remoteHost = address;
					remotePort = port;
					connected = true;
				} catch (Throwable lm) {
					engine.logException(3, "udp set connected on send", lm);
				}
			}
			
			if (lastSendPort!= port) {
				lastSendPort = port;
				lastSendAddress = address;
			}
			
			// The encrypted bytes live in the session's p2pBuffer; the reused packet is pointed at
			// them with the new length.
			if (sending>0) {
				kk = 6009;
				if (outPacket==null) {
					outPacket = new DatagramPacket(callSession.p2pBuffer, sending,  engine.resolve(address), port);	
				} else {
					if (!outAddress.equals(address)) {
						outAddress = address;
						outPacket.setAddress(engine.resolve(address));
					}
					outPacket.setPort(port);
					outPacket.setData(callSession.p2pBuffer, 0, sending);
					outPacket.setLength(sending);
				}
				kk = 60010;
				socket.send(outPacket);
				
				lastSendTime = MediaEngine.now();
			} else {
				// Key encryption runs when enabled with a key longer than 8 bytes and the packet
				// is not already encrypted; the result is written to scratchBuffer.
				if (MediaEngine.keyEncryption && engine.encryptionKey!=null && engine.encryptionKey.length>8 && length>0 && !engine.isEncrypted(buff, length)) {
					kk = 777;
					if (scratchBuffer==null || scratchLength<length+128) {
						scratchBuffer = new byte[length+128];
						scratchLength = length+100;
					}
					int l = engine.encryptPacket(buff, length, scratchBuffer);
					if (outPacket==null) {
						outPacket = new DatagramPacket(scratchBuffer, l,  engine.resolve(address), port);	
					} else {
						if (!outAddress.equals(address)) {
							outAddress = address;
							outPacket.setAddress(engine.resolve(address));
						}
						outPacket.setPort(port);
						outPacket.setData(scratchBuffer, 0, l);
						outPacket.setLength(l);
					}
					kk = 8;
					socket.send(outPacket);
					lastSendTime = MediaEngine.now();
				} else if (MediaEngine.packetEncoding && !engine.tunnelMode && length>0 && !engine.isEncoded(buff, length) && 
					(buff[0] != 'D' || buff[1] != 'a' || buff[2] != '6'|| buff[3] != 'A') &&
					((buff[0] != '.' && buff[0] != engine.headerMarker) || buff[2] !=(buff[1]^engine.maskThird) ||
					buff[3] != (buff[1]^engine.maskFourth) || buff[4] != (buff[1]^engine.maskFifth) || buff[5] != (buff[1]^engine.maskSixth))) {
					// Encoding runs outside tunnel mode on packets not already encoded, except
					// those starting "Da6A" and those whose first byte is '.' or
					// engine.headerMarker with bytes 2 to 5 equal to byte 1 XORed with the
					// engine's masks; those are sent raw.
					kk = 7;
					if (scratchBuffer==null || scratchLength<length+128) {
						scratchBuffer = new byte[length+128];
						scratchLength = length+100;
					}
					int l = engine.encodePacket(scratchBuffer, 0, buff, length, true);
					if (outPacket==null) {
						outPacket = new DatagramPacket(scratchBuffer, l,  engine.resolve(address), port);	
					} else {
						if (!outAddress.equals(address)) {
							outAddress = address;
							outPacket.setAddress(engine.resolve(address));
						}
						outPacket.setPort(port);
						outPacket.setData(scratchBuffer, 0, l);
						outPacket.setLength(l);
					}
					kk = 8;
					socket.send(outPacket);
					lastSendTime = MediaEngine.now();					
				} else {
					// The raw path points outPacket at the caller's own buffer, so the datagram
					// carries the caller's bytes as they are.
					kk = 9;
					if (outPacket==null) {
						outPacket = new DatagramPacket(buff, length,  engine.resolve(address), port);	
					} else {
						if (!outAddress.equals(address)) {
							outAddress = address;
							outPacket.setAddress(engine.resolve(address));
						}
						outPacket.setPort(port);
						outPacket.setData(buff, 0, length);
						outPacket.setLength(length);
					}
					kk = 10;
					socket.send(outPacket);
					lastSendTime = MediaEngine.now();					
				}			
			}
			
			// Audio and video datagrams are sent resendCount more times, as exact duplicates of
			// the packet just sent.
			if (engine.resendCount > 0 && (mode ==  MODE_AUDIO || mode == MODE_VIDEO)) {
				kk = 11;
				for (int z=0;z<engine.resendCount;z++) {
					socket.send(outPacket);
				}
			}
			
			// Same local-address discovery as in the bind methods, run after each successful send
			// while engine.localAddress is still unknown.
			if (addressReports < engine.maxAddressReports && engine.localAddress.length()<3) {
				try{
					addressReports++;
					if (localHost.length()<1 || addressReports>2 || !engine.isValidIp(localHost)) localHost = engine.localIpOf(socket.getLocalAddress());
					if (localHost.length()>3 && localHost.charAt(0) != '0' && !localHost.equals("127.0.0.1") && engine.isValidIp(localHost)) {
						engine.localAddress = localHost;
						engine.lastLocalAddress = engine.localAddress;
						engine.reportAddress(localHost);
						log(3, "EVENT,udplocaladdress(2) is "+engine.localAddress);
					}	
				} catch (Throwable ir) {}
			}
			
			return true;
		} catch (Throwable e) {
			// The level 5 error is logged every time; the level 2 log, access-denied detection and
			// onNetworkError happen at most once per 2 s across all endpoints, and "No network
			// connection" only when the last such error was over 30 s ago.
			engine.logError(5, "udp send buff5 ("+MediaEngine.intToStr(kk)+") "+address+":"+MediaEngine.intToStr(port), e);
			engine.lastSendErrorTime = MediaEngine.now();
			if (lastErrorTime==0 || MediaEngine.now()-lastErrorTime>2000) {
				engine.logError(2, "udp send buff "+address+":"+MediaEngine.intToStr(port), e);
				if (e!=null && e.getMessage()!=null && e.getMessage().indexOf("cess deni")>0) {
					engine.accessDenied = true;
				} else if (((lastErrorTime==0 || MediaEngine.now()-lastErrorTime>30000) && e.getMessage()!=null && e.getMessage().indexOf("etwork is unreachable")>0)) {
					log(1, "ERROR,No network connection");
				}
				lastErrorTime = MediaEngine.now();
				engine.onNetworkError();
			}
			return false;
		}		
	}

	/**
	 * Prefers the cached localHost, then the socket's local address, then the engine default; any
	 * error also returns the default.
	 */
	String localAddress() {
		try{
			if (localHost.length() >0 && engine.isValidIp(localHost)) {
				return localHost; 
			}
			String localhost = "";
			if (socket != null) {				
				localhost = engine.localIpOf(socket.getLocalAddress());
				if (engine.isValidIp(localhost)) return localhost;
			}
		} catch (Throwable ee) {}
		return engine.defaultLocalAddress();
	}

	/**
	 * Receive loop: while unbound it rebinds; when due it sends a keep-alive; it honours pause,
	 * receives, decodes, handles STUN answers and IIC discovery, reports activity changes and
	 * dispatches by mode. Each pass catches its own errors, so timeouts or a closed socket do not
	 * end the thread; only stopped or closed do, and close runs after the loop.
	 */
	@Override
	public void run() {
		byte buf[] = null;
		byte output[] = null;
		DatagramPacket packet = null;
		int ss = 0;
		int sp = 0;

		try {
			ss = 1;
			if (stopped) return;
			
			// Audio and video endpoints report activity only when RTP arrives; other modes report
			// active as soon as the thread starts.
			if (mode !=  MODE_AUDIO && mode != MODE_VIDEO) {
				stateCode = 2;
				engine.markActive("udp111");
			}

			NetworkInit.init();

			ss = 2;
			buf = new byte[3800];
			output = new byte[3800];
			// Received data never uses the last 200 bytes of each 3800-byte buffer: each receive
			// is limited to 3600 bytes.
			packet = new DatagramPacket(buf, buf.length-100);
			boolean paused = false;
			
			ss = 3;
			while (!stopped) {
		
				try{
					if (closed) break;
					// While unbound, binding is retried from basePort once a second.
					if (!bound) {
						ss = 4;
						MediaEngine.sleepMs(1000);
						bindPort(basePort);
						continue;
					}
					
					// keep alive
					if (lastSendTime != 0 && !engine.tunnelMode && engine.tunnel == null && engine.keepAliveInterval>0 && lastSendPort>6 && stunAnswerCount>1 && stunPortFound>7 && (MediaEngine.now()-lastSendTime > 50000 || (MediaEngine.now()-lastSendTime > 30000 && MediaEngine.now()-lastPacketTime > 30000)) && (!engine.isConnected() || !engine.isInCall())) {
						// Sent when not tunnelled, with keep-alive enabled, a previous target port
						// above 6 and a confirmed STUN mapping, after 50 s without sending or 30 s
						// without sending or receiving, unless connected and in a call.
						// lastSendTime is updated first so the next one waits the full interval.
						ss = 5;
						lastSendTime = MediaEngine.now();
						byte b[] = MediaEngine.toBytes("\r\n\r\n");
						socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(lastSendAddress), lastSendPort));
					}
										
					
					// The first pass of a pause reports idle once; leaving the pause reports
					// active again unless the state is initial (0) or already active.
					if (pausedUntil != 0) {
						ss = 6;
						if (!paused) {
							ss = 7;
							paused = true;
							if (stateCode!=1) {
								stateCode = 1;
								engine.markIdle("udp11");
							}
						}
						if (MediaEngine.now() - pausedUntil > 35000 || MediaEngine.now() - pausedUntil < 0) {
							MediaEngine.sleepMs(100);
							continue;
						}
					} else {						
						if (paused) {
							ss = 8;
							paused = false;
							if (stateCode!=2 && stateCode!=0) {
								stateCode = 2;
								engine.markActive("udp12");
							}
						}	
					}

					ss = 9;
					// Length is reset before every receive because receive shrinks it to the size
					// of the last datagram.
					packet.setData(buf, 0, buf.length-200);
					packet.setLength(buf.length-200);
					lastReceiveTime = MediaEngine.now();
					ss = 10;
					socket.receive(packet);

					ss = 11;
					if (engine.logLevel>5 && mode == MODE_SIGNALING && packet != null && packet.getLength()>0){
						log(6, "EVENT,signaling packet received "+MediaEngine.intToStr(packet.getLength()));
					}
					
					if (pausedUntil != 0) {
						ss = 12;
						// drop the packet while paused
						if (engine.logLevel>=6) log(6, "EVENT,skipping incoming packet on pause");
						// While paused, audio packets longer than 11 bytes are added to
						// engine.pausedPacketCount, but only once that counter is already above 0.
						if (mode == MODE_AUDIO && packet != null && engine.pausedPacketCount>0 && packet.getLength()>11) engine.pausedPacketCount++;
						continue;
					}

					if (engine.simulateLoss) {
						ss = 13;
						recvCount++;
						// Receive-side loss simulation: the first period comes from random(2, 13),
						// later ones from random(2, 11), and drops follow the running count.
						if (recvPeriod<1) recvPeriod = engine.random(2, 13);
						if (recvCount%recvPeriod == 0) {
						recvPeriod = engine.random(2, 11);
						continue;
						}
					}
					
					if (packet != null && packet.getLength()>=1) {			
						receivedCount++;
						lastPacketTime = MediaEngine.now();
						engine.receivedBytes += packet.getLength();
						if ((engine.logLevel>3 && receivedCount<5) || (engine.logLevel>=5 && receivedCount<10)) {
							ss = 15;
							if (receivedCount==1) {
								log(5, "EVENT,first udp packet received to "+getModeName()+" port "+MediaEngine.intToStr(boundPort)+" from "+engine.ipOf(packet.getAddress())+":"+MediaEngine.intToStr(packet.getPort())+". length is "+MediaEngine.intToStr(packet.getLength()));
							} else {
								log(5, "EVENT,udp packet "+MediaEngine.intToStr(receivedCount)+" received to "+getModeName()+" port "+MediaEngine.intToStr(boundPort)+" from "+engine.ipOf(packet.getAddress())+":"+MediaEngine.intToStr(packet.getPort())+". length is "+MediaEngine.intToStr(packet.getLength()));
							}
						}
						
						// Packets over 2550 bytes are discarded, after being counted in
						// receivedCount and receivedBytes.
						if (packet.getLength()>2550) {
							log(5, "WARNING, incoming packet length is too big "+MediaEngine.intToStr(packet.getLength()));
							continue;
						}

						// With detectLocalAddress on, the socket's local address is stored once as
						// engine.udpLocalAddress.
						if (MediaEngine.detectLocalAddress && engine.udpLocalAddress.length()<1) {
							try{
								if (localHost.length()<1 || !engine.isValidIp(localHost)) localHost = engine.localIpOf(socket.getLocalAddress());
								if (engine.isValidIp(localHost)) engine.udpLocalAddress = localHost;
							} catch (Throwable et) {}
						}
						
						// Here the cached localHost is recomputed only from the fourth report on,
						// and lastLocalAddress is not updated.
						if (addressReports < engine.maxAddressReports && engine.localAddress.length()<3) {
							try{
								addressReports++;
								if (localHost.length() <1 || addressReports>3 || !engine.isValidIp(localHost)) {
									try{
										localHost = engine.localIpOf(socket.getLocalAddress());
									} catch (Throwable to) {}
								}
							
								if (localHost.length()>3 && localHost.charAt(0) != '0' && !localHost.equals("127.0.0.1") && engine.isValidIp(localHost)) {
									engine.localAddress = localHost;
									engine.reportAddress(localHost);
									log(3, "EVENT,udplocaladdress(3) is "+engine.localAddress);
								}
							} catch (Throwable yt) {}
						}						

						int len = 0;

						ss = 17;
						// Decoding order: p2p decryption for audio from the discovered peer, with
						// a raw copy when it yields nothing; a raw copy for loopback traffic in
						// tunnel mode; key decryption for encrypted packets; a raw copy for
						// anything else in tunnel mode; otherwise decodePacket.
						if (MediaEngine.p2pEncryption>0 && mode==MODE_AUDIO && callSession!=null && packet.getPort()==p2pPort && p2pPort>9 &&
								engine.ipOf(packet.getAddress()).equals(p2pPeer) && p2pPeer.length()>0) {
							ss = 18;
							len = callSession.decryptP2p(packet.getData(), packet.getLength(), output);
							if (len < 1) {
								ss = 19;
								if (engine.logLevel >= 9) {
									log(8, "WARNING,xxxxx p2p ep cannot decrypt from "+engine.ipOf(packet.getAddress())+":"+MediaEngine.intToStr(packet.getPort()));
								}								
								len = packet.getLength();
								System.arraycopy(packet.getData(), 0, output, 0, packet.getLength());
							}						
						} else	if (engine.tunnelMode && engine.tunnel!=null && engine.ipOf(packet.getAddress()).equals("127.0.0.1")) {
							ss = 20;
							len = packet.getLength();
							System.arraycopy(packet.getData(), 0, output, 0, packet.getLength());
						} else if (MediaEngine.keyEncryption && engine.encryptionKey!=null && engine.encryptionKey.length>8 && engine.isEncrypted(packet.getData(), packet.getLength())) {
							ss = 21;
							len = engine.decryptPacket(packet.getData(), packet.getLength(), output);
						} else if (engine.tunnelMode && engine.tunnel!=null) {
							ss = 22;
							len = packet.getLength();
							System.arraycopy(packet.getData(), 0, output, 0, packet.getLength());
						} else {
							ss = 23;
							len = engine.decodePacket(output, 0, packet.getData(), packet.getLength());
						}

						// Anything that decodes to nothing is dropped before stats and dispatch.
						if (len<1) {
							if (engine.logLevel>=5) log(5, "WARNING,decoded packet is empty");
							continue;
						}

						MediaEngine.decodedBytes += len;
						engine.lastDecodedTime = MediaEngine.now();

						ss = 24;
						// A decoded packet starting "Raddr f" is a STUN answer. On media endpoints
						// the text after " is " is read as ip:port up to ';', so "... is
						// <ip>:40000;" gives port 40000. It counts only within 8 s of the request
						// and once per responder.
						if (len>15 && output[0]=='R' && output[1]=='a' && output[2]=='d' && output[3]=='d' && output[4]=='r' && output[5]==' ' && output[6]=='f') {
							if (mode == MODE_AUDIO || mode == MODE_VIDEO) {
								ss = 25;
								if (engine.logLevel>=6) log(6, "EVENT, stun answer rec");	
								String s = MediaEngine.bytesToString(output, 0, len);
								int ix = s.indexOf(" is ");
								if (ix>0 && stunRequestTime!=0 && MediaEngine.now()-stunRequestTime<8000 && stunAnswerHosts.indexOf(","+engine.ipOf(packet.getAddress())+",")<0) {
									ss = 26;
									s = s.substring(ix+4);
									String ip = s.substring(0, s.indexOf(":")).trim();
									int port = MediaEngine.parseInt(s.substring(s.indexOf(":")+1, s.indexOf(";")).trim(), 0);
									if (port>0 && ip.length()>3 && ip.charAt(0)!='0' && !ip.equals("127.0.0.1") && !ip.equals("0.0.0.0") && engine.isValidIp(ip)) {
										stunAnswerHosts += engine.ipOf(packet.getAddress())+",";
										
										// The first answer sets the public address in the endpoint
										// and engine; a later identical answer raises the count,
										// and two make isPathAlive true; a different one sets the
										// count to -100 and engine.stunState to 0, so this request
										// cannot confirm a mapping.
										if (stunAnswerCount==0) {
											ss = 27;
											if (engine.logLevel>=5) log(5, "EVENT, rtp stun first answer "+ip+":"+MediaEngine.intToStr(port));
											stunAddress = ip;
											stunPortFound = port;
											engine.stunIp = ip;
											engine.stunPort = stunPortFound;
											engine.publicIp = ip;
											engine.publicPort = stunPortFound;
											stunAnswerCount++;
											engine.reportAddress(ip);
										} else if (port == stunPortFound && ip.equals(stunAddress)) {
											stunAnswerCount++;
											if (engine.logLevel>=5) log(5, "EVENT, rtp stun public address found as "+ip+":"+MediaEngine.intToStr(port));
											engine.reportAddress(ip+":"+MediaEngine.intToStr(port));
										} else {
											if (engine.logLevel>=5) log(5, "EVENT, rtp stun public address is not stable");
											stunAnswerCount = -100;
											engine.stunState = 0;
										}
									}
								}
								continue;
							}
							// stun answers are only handled on media endpoints
							continue;
						}
						

						// Tracks the latest sender, replaced whenever the source port differs.
						if (peerPort != packet.getPort()) {
							ss = 24655;
							if (engine.logLevel>=5) {
								if (peerPort<1) {
									log(5, "EVENT, udp start rec from "+engine.ipOf(packet.getAddress())+":"+MediaEngine.intToStr(packet.getPort()));									
								} else {
									log(5, "EVENT, udp peer changed from "+ " "+peerHost+":"+MediaEngine.intToStr(peerPort)+" to "+engine.ipOf(packet.getAddress())+":"+MediaEngine.intToStr(packet.getPort()));
								}
							}
							peerPort = packet.getPort();
							peerHost = engine.ipOf(packet.getAddress());
						}
						
						// IIC,<type>,<id>, messages check a direct path on audio endpoints: type 0
						// is answered with 1 echoing its id; 1 carrying our local id is answered
						// with 2 carrying it; 2 carrying the id recorded from type 0 marks the
						// path found and is answered with 3; 3 carrying our local id marks it
						// found. Replies reuse the received packet, so they return to its source.
						if (MediaEngine.p2pLevel>0 && len>6 && callSession!=null && mode == MODE_AUDIO && output[0] == 'I' && output[1] == 'I' && output[2] == 'C' && output[3] == ',' && 
								(output[4] == '0' || output[4] == '1' || output[4] == '2' || output[4] == '3') && output[5] == ','
								) {
							ss = 30;
							
							int msgType = 0;
							if (output[4] == '0') {
								msgType = 0;								
							} else	if (output[4] == '1') {
								msgType = 1;								
							} else	if (output[4] == '2') {
								msgType = 2;								
							} else	if (output[4] == '3') {
								msgType = 3;								
							} else {
								msgType = -1;								
							}
							
							// Any well-formed discovery message raises p2pLevel from 1 to 2.
							if (MediaEngine.p2pLevel==1) MediaEngine.p2pLevel = 2;
							
							String s = MediaEngine.bytesToString(output, 6, len-6);
							int id = MediaEngine.parseId(engine.substringBefore(s, ",", false).trim());

							// ignore invalid packets or server packets
							ss = 31;
							// Invalid ids, senders that are server addresses and sessions already
							// established all set type -1, which matches no branch, so the message
							// is ignored.
							if (id<1) {
								if (engine.logLevel >= 4) log(4, "EVENT, wrong id received for p2p path discovery");
								msgType = -1;								
							} else if (engine.isServerAddress(engine.ipOf(packet.getAddress()))) {
								if (engine.logLevel >= 4) log(4, "EVENT, p2p path discovery rec from server ip");								
								msgType = -1;								
							} else if (callSession.p2pEstablished) {
								msgType = -1;								
							}
							
							// The local id is drawn once per session with random(67000, 999999).
							if (callSession.p2pLocalId<1) {
								callSession.p2pLocalId = engine.random(67000, 999999);
							}
							
							if (msgType==0) {
								ss = 32;
								if (callSession.p2pRemoteId>0 && callSession.p2pRemoteId != id) {
									if (engine.logLevel >= 4) log(4, "EVENT, wrong id c for p2p path discovery "+MediaEngine.intToStr(callSession.p2pRemoteId)+" "+MediaEngine.intToStr(callSession.p2pLocalId));
									continue;
								}
								if (callSession.p2pLocalId==id) {
									if (engine.logLevel >= 4) log(4, "EVENT, wrong id d for p2p path discovery "+MediaEngine.intToStr(id)+" "+MediaEngine.intToStr(callSession.p2pLocalId));
									continue;
								}
								ss = 33;
								callSession.p2pPeerId = id;
								byte b[] = MediaEngine.toBytes("IIC,1,"+MediaEngine.intToStr(id)+",");
								packet.setData(b, 0, b.length);
								packet.setLength(b.length);
								socket.send(packet);
								continue;
							} else if (msgType==1) {
								if (id != callSession.p2pLocalId) {
									if (engine.logLevel >= 4) log(4, "EVENT, wrong id a for p2p path discovery "+MediaEngine.intToStr(id)+" "+MediaEngine.intToStr(callSession.p2pLocalId));
									continue;
								}
								ss = 34;
								String m = "IIC,2,"+MediaEngine.intToStr(callSession.p2pLocalId)+",";
								byte b[] = MediaEngine.toBytes(m);
								packet.setData(b, 0, b.length);
								packet.setLength(b.length);
								socket.send(packet);
								// The type 2 reply goes out twice outside tunnel mode; in tunnel
								// mode the second copy needs a random draw above 30.
								if (!engine.tunnelMode || engine.random(0, 100) > 30) {
									b = MediaEngine.toBytes(m);
									packet.setData(b, 0, b.length);
									packet.setLength(b.length);
									socket.send(packet);
								}
								if (engine.logLevel >= 4) log(4, "EVENT, p2p rtp path found tmp a "+packet.getAddress()+" "+MediaEngine.intToStr(packet.getPort()));								
								continue;								

							} else if (msgType==2) {
								if (callSession.p2pRemoteId>0 && callSession.p2pRemoteId != id) {
									if (engine.logLevel >= 4) log(4, "EVENT, wrong id e for p2p path discovery "+MediaEngine.intToStr(callSession.p2pRemoteId)+" "+MediaEngine.intToStr(callSession.p2pLocalId));
									continue;
								}
								if (callSession.p2pLocalId==id) {
									if (engine.logLevel >= 4) log(4, "EVENT, wrong id f for p2p path discovery "+MediaEngine.intToStr(id)+" "+MediaEngine.intToStr(callSession.p2pLocalId));
									continue;
								}								
								if (id != callSession.p2pPeerId) {
									if (engine.logLevel >= 4) log(4, "EVENT, wrong id b for p2p path discovery "+MediaEngine.intToStr(id)+" "+MediaEngine.intToStr(callSession.p2pPeerId));
									continue;								
								}
								ss = 35;
								// From here packets to and from this address and port use p2p
								// encryption, and the session's media target moves from the relay
								// to the peer.
								engine.p2pFound = true;
								callSession.p2pEstablished = true;
								p2pPeer = engine.ipOf(packet.getAddress());
								p2pPort = packet.getPort();
								callSession.relayAddress = "";
								callSession.relayPort = 0;
								callSession.mediaAddress = p2pPeer;
								callSession.mediaPort = p2pPort;
								
								String m = "IIC,3,"+MediaEngine.intToStr(id)+",";
								// t copies of the type 3 reply: 3 outside tunnel mode, 1 to 3 in
								// tunnel mode depending on two random draws.
								int t = 1;
								if (!engine.tunnelMode || engine.random(0, 100) > 30) t++;
								if (!engine.tunnelMode || engine.random(0, 100) > 50) t++;
								ss = 36;
								for (int i=0;i<t;i++) {
									byte b[] = MediaEngine.toBytes(m);
									packet.setData(b, 0, b.length);
									packet.setLength(b.length);
									socket.send(packet);
								}
								if (engine.logLevel >= 4) log(4, "EVENT, p2p rtp path final found b "+p2pPeer+" "+MediaEngine.intToStr(p2pPort));								
							} else if (msgType==3) {
								if (id != callSession.p2pLocalId) {
									if (engine.logLevel >= 4) log(4, "EVENT, wrong id j for p2p path discovery "+MediaEngine.intToStr(id)+" "+MediaEngine.intToStr(callSession.p2pLocalId));
									continue;
								}
								ss = 37;
								engine.p2pFound = true;
								callSession.p2pEstablished = true;
								p2pPeer = engine.ipOf(packet.getAddress());
								p2pPort = packet.getPort();
								callSession.relayAddress = "";
								callSession.relayPort = 0;
								callSession.mediaAddress = p2pPeer;
								callSession.mediaPort = p2pPort;
								if (engine.logLevel >= 4) log(4, "EVENT, p2p rtp path final found j "+p2pPeer+" "+MediaEngine.intToStr(p2pPort));								
							}
							
							continue;
						}

						ss = 38;
						// Each branch checks stateCode before calling the engine, so only a change
						// of the stored state is reported; media endpoints turn audio- or
						// video-active on the first RTP packet while the call state is 12 to 14
						// and nothing is suspended.
						if (stateCode<3 && (mode == MODE_AUDIO || mode == MODE_VIDEO) && callSession!=null && callSession.state>=12 && callSession.state<15) {
							if (engine.suspendCount==0 && engine.isRtpPacket(output, len, false)) {
								stateCode=3;
								if (mode == MODE_AUDIO) engine.markAudioActive("udp1"); else engine.markVideoActive("udp111");
							}
						} else if (stateCode!=1 && mode == MODE_RTCP) {
							stateCode=1;
							engine.markIdle("udp81");
						} else if (stateCode!=1 && (mode == MODE_SIGNALING || mode == MODE_TUNNEL_SERVER) && engine.isInCall()) {
							stateCode=1;
							engine.markIdle("udp2");
						} else if (stateCode==1 && (mode == MODE_SIGNALING || mode == MODE_TUNNEL_SERVER) && !engine.isInCall() && !engine.isMediaActive() && engine.suspendCount==0) {
							stateCode=2;
							engine.markActive("udp3");
						} else if (stateCode!=1 && (mode == MODE_TUNNEL_RTP || mode == MODE_TUNNEL_VIDEO_RTP || mode == MODE_TUNNEL_CLIENT) && engine.isInCall()) {
							stateCode=1;
							engine.markIdle("udp5");
						} else if (stateCode!=3 &&len>11 && (mode == MODE_TUNNEL_RTP || mode == MODE_TUNNEL_VIDEO_RTP || mode == MODE_TUNNEL_CLIENT) && engine.isMediaActive()) {
							stateCode=3;
							engine.markAudioActive("udp6");
						} else if (stateCode!=2 && (mode == MODE_TUNNEL_RTP || mode == MODE_TUNNEL_VIDEO_RTP || mode == MODE_TUNNEL_CLIENT) && !engine.isInCall() && !engine.isMediaActive()) {
							stateCode=2;
							engine.markActive("udp7");
						}

						if (mode == MODE_AUDIO && callSession!=null) {
							// A bare CRLFCRLF, or a packet over 20 bytes with bytes 12 to 18 all
							// zero before the first RTP time, is answered with CRLF instead of
							// being passed on; replies stop once garbageCount exceeds 99000.
							if ((len < 5 && len>3 && output != null && output[0] == '\r' && output[1] == '\n' && output[2] == '\r' && output[3] == '\n') || 
									(len>20 && callSession.firstRtpTime<1 && output[12] == 0 && output[13] == 0 && output[14] == 0
									&& output[15] == 0 && output[16] == 0 && output[17] == 0 && output[18] == 0)) {									
								if (engine.garbageCount>99000) continue;
								engine.garbageCount++;
								
								String addr = engine.ipOf(packet.getAddress());
								send(addr, packet.getPort(), "\r\n");
							} else if (engine.mediaEnabled) {
								callSession.onRtpPacket(engine.ipOf(packet.getAddress()), packet.getPort(), output, len);
							}							
						} else if (mode == MODE_VIDEO && callSession != null) {
							callSession.onVideoPacket(engine.ipOf(packet.getAddress()), packet.getPort(), output, len);
						} else if (mode == MODE_RELAY && callSession!=null) {
							// The relay handler is created on the first relay packet and kept for
							// the endpoint's life.
							if (relayHandler == null) relayHandler = new ClientRelay(engine, callSession);
							relayHandler.onRelayPacket(this, engine.ipOf(packet.getAddress()), packet.getPort(), output, len);
						} else if (mode == MODE_RTCP) {
							// incoming RTCP is ignored
						} else if (mode == MODE_SIGNALING && signalingHandler!=null) {
							// Signaling packets refresh the engine's signaling and activity
							// timestamps before being handed on.
							engine.signalingReceived = true;
							engine.lastSignalingTime = MediaEngine.now();
							engine.lastActivityTime = MediaEngine.now();
							signalingHandler.onSignalingPacket(engine.ipOf(packet.getAddress()), packet.getPort(), output, len, boundPort);
						
						} else if (mode == MODE_TUNNEL_SERVER && engine.tunnel!=null) {
							engine.tunnel.onUdpPacket(this, engine.ipOf(packet.getAddress()), packet.getPort(), output, len, boundPort, null);							
						} else if (mode == MODE_TUNNEL_RTP && engine.tunnel!=null) {
							// The tunnel modes map to channels 1 to 6; every channel other than
							// server RTP and the client needs tunnelMultiChannel, or the packet
							// falls to the unexpected-packet warning.
							engine.tunnel.onUdpChannelPacket(this, engine.ipOf(packet.getAddress()), packet.getPort(), output, len, boundPort, null, 1);
						} else if (mode == MODE_TUNNEL_VIDEO_RTP && engine.tunnel!=null && MediaEngine.tunnelMultiChannel) {
							engine.tunnel.onUdpChannelPacket(this, engine.ipOf(packet.getAddress()), packet.getPort(), output, len, boundPort, null, 2);
						} else if (mode == MODE_TUNNEL_OTHER_RTP && engine.tunnel!=null && MediaEngine.tunnelMultiChannel) {
							engine.tunnel.onUdpChannelPacket(this, engine.ipOf(packet.getAddress()), packet.getPort(), output, len, boundPort, null, 3);
						} else if (mode == MODE_TUNNEL_RTCP && engine.tunnel!=null && MediaEngine.tunnelMultiChannel) {
							engine.tunnel.onUdpChannelPacket(this, engine.ipOf(packet.getAddress()), packet.getPort(), output, len, boundPort, null, 4);
						} else if (mode == MODE_TUNNEL_VIDEO_RTCP && engine.tunnel!=null && MediaEngine.tunnelMultiChannel) {
							engine.tunnel.onUdpChannelPacket(this, engine.ipOf(packet.getAddress()), packet.getPort(), output, len, boundPort, null, 5);
						} else if (mode == MODE_TUNNEL_OTHER_RTCP && engine.tunnel!=null && MediaEngine.tunnelMultiChannel) {
							engine.tunnel.onUdpChannelPacket(this, engine.ipOf(packet.getAddress()), packet.getPort(), output, len, boundPort, null, 6);
						} else if (mode == MODE_TUNNEL_CLIENT && engine.tunnel!=null) {
							engine.signalingReceived = true;
						} else if (mode == MODE_LLL) {
							// Decoded text must start "r:" and carry f:, s: and t: fields; a comma
							// is appended so the last field also ends in one. "r:5,f:1,s:0,t:2"
							// with lllId 5 stores 1, 0 and 2; any value outside 0 to 2 or another
							// id only logs.
							ss = 39;
							String text = MediaEngine.bytesToString(output, 0, len);
							
							String s = engine.decodeString(text, MediaEngine.decodeKey)+",";
							if (s.length()>1 && s.charAt(0) == 'r' && s.charAt(1) == ':') {
								int id = MediaEngine.parseInt(engine.extractBetween(s, "r:", ",", false), -1);
								int fValue = MediaEngine.parseInt(engine.extractBetween(s, "f:", ",", false), -1);
								int sValue = MediaEngine.parseInt(engine.extractBetween(s, "s:", ",", false), -1);
								int tValue = MediaEngine.parseInt(engine.extractBetween(s, "t:", ",", false), -1);
								if (id == engine.lllId && fValue>=0 && fValue<=2 && sValue>=0 && sValue<=2 && tValue>=0 && tValue<=2) {
									log(7, "EVENT,valid llca0 "+s);
									engine.lllFValue = fValue;
									engine.lllSValue = sValue;
									engine.lllTValue = tValue;
								} else {
									log(6, "EVENT,invalid llca1 "+s);
								}
							} else {
								log(6, "EVENT,invalid llca2 "+s);
							}
						} else {
							log(4, "WARNING,unexpected udp packet received");
						}
					} else {
						// A zero-length datagram leads to a short sleep: 70 or 150 ms when the
						// engine is idle, otherwise 1 ns or 5 ms, the shorter one in low-latency
						// mode.
						ss = 14;
						if (engine.logLevel>5) log(5, "WARNING,emtpy udp packet received");
						if (engine.isIdle()) {
							if (engine.lowLatency) sleep(70); else sleep(150);
						} else {
							if (engine.lowLatency) sleep(0, 1); else sleep(5);
						}
					}
				} catch (Throwable eiwpo) {
					// Errors are only logged, classed as a recent disconnect, a closed socket, a
					// timeout or other; sp records how far that classification got in case logging
					// itself fails.
					try{
						sp = 100;
						if (engine==null || engine.shuttingDown) {
							sp = 101;
						} else {
							if (engine.disconnectTime!=0 && MediaEngine.now()-engine.disconnectTime<2000) {
								sp = 102;
								log(5, "EVENT,udp socket disconnected ("+MediaEngine.intToStr(ss)+" "+MediaEngine.intToStr(boundPort)+")");
							} else if (eiwpo!=null && eiwpo.getMessage()!=null && eiwpo.getMessage().indexOf("socket closed")>=0) {
								sp = 103;
								log(4, "EVENT,udp rec event ("+MediaEngine.intToStr(ss)+" "+MediaEngine.intToStr(boundPort)+") "+eiwpo.getMessage());
							} else {
								sp = 103;
								if (!engine.shuttingDown && boundPort != engine.closingPort) {
									sp=105;
									if (eiwpo!=null && eiwpo.getMessage()!=null) {
										sp = 106;
										if (eiwpo.getMessage().indexOf("timed out")>0) {
											log(5, "EVENT,udp rec timeout ("+MediaEngine.intToStr(ss)+" "+MediaEngine.intToStr(boundPort)+") "+eiwpo.getMessage());
										} else {
											log(4, "WARNING,udp rec error ("+MediaEngine.intToStr(ss)+" "+MediaEngine.intToStr(boundPort)+") "+eiwpo.getMessage());
										}
									} else {									
										sp = 107;
										log(4, "WARNING,udp rec error ("+MediaEngine.intToStr(ss)+" "+MediaEngine.intToStr(boundPort)+") ");
									}
								}
							}
						}
					} catch (Throwable eiwpo1) {
						engine.logLine(4, "ERROR,udp rec error error "+MediaEngine.intToStr(ss)+" "+MediaEngine.intToStr(sp));
					}
					// After any receive error a connected socket is disconnected; connectAttempted
					// stays set, so it is not connected again.
					if (connected && socket!=null) {
						try{
							socket.disconnect();
							connected = false;
						} catch (Throwable lm) {
							if (engine!=null) engine.logException(5, "udp disconnect final", lm);
						}
					}
					try{
						if (!stopped) sleep(0, 1);
					} catch (Throwable dddd) {}
				}
			}
			
		} catch (Throwable e_p) {
			// Only an error outside the per-pass handler reaches here; it is reported as fatal and
			// the thread ends.
			MediaEngine.fatal("FATALCATCH: 8645fgsssss "+MediaEngine.intToStr(ss)+" "+MediaEngine.intToStr(sp));
		}
		// close runs on every exit from the loop, so the socket is released and further sends
		// return false.
		close();
	}


	
	/**
	 * Audio, video and signaling names need their session or handler set; without them, and for
	 * MODE_RELAY and MODE_UNUSED, the result is "unknown".
	 */
	String getModeName() {
		try{
			if (mode == UdpEndpoint.MODE_AUDIO && callSession!= null) return "audio";
			if (mode == UdpEndpoint.MODE_VIDEO && callSession!= null) return "video";
			if (mode == UdpEndpoint.MODE_RTCP) return "rtcp";
			if (mode == UdpEndpoint.MODE_SIGNALING && signalingHandler != null) return "signaling";
			if (mode == UdpEndpoint.MODE_OTHER) return "udpother";			
			if (mode == UdpEndpoint.MODE_LLL) return "udplll";
			if (mode == UdpEndpoint.MODE_TUNNEL_SERVER) return "udptunnelserver";
			if (mode == UdpEndpoint.MODE_TUNNEL_RTP) return "udptunnelserverRTP";
			if (mode == UdpEndpoint.MODE_TUNNEL_VIDEO_RTP) return "udptunnelserverVideoRTP";
			if (mode == UdpEndpoint.MODE_TUNNEL_OTHER_RTP) return "udptunnelserverOtherRTP";
			if (mode == UdpEndpoint.MODE_TUNNEL_RTCP) return "udptunnelserverRTCP";
			if (mode == UdpEndpoint.MODE_TUNNEL_VIDEO_RTCP) return "udptunnelserverVideoRTCP";
			if (mode == UdpEndpoint.MODE_TUNNEL_OTHER_RTCP) return "udptunnelserverOtherRTCP";
			if (mode == UdpEndpoint.MODE_TUNNEL_CLIENT) return "udptunnelclient";
			return "unknown";
		} catch (Throwable e) {
			return "";
		}
	}

}
