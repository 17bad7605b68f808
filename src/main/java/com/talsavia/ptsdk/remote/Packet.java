/*
 * Bundles a payload with the connection it came from or should go to, so a reply can reuse the
 * same route. A Pipe holds a transport type and an address object whose class follows the type: a
 * SocketChannel for TCP and an InetSocketAddress for UDP, as the casts in toString and getIp
 * assume.
 */
package com.talsavia.ptsdk.remote;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

public class Packet {
	public Pipe mPipe = new Pipe();
	public byte[] mBytes;
	
	public static Packet create(Pipe pipe, byte[] bytes) {
		Packet packet = new Packet();
		packet.mPipe = pipe;
		packet.mBytes = bytes;
		return packet;
	}
	
	public static Packet create(int type, Object addr, byte[] bytes) {
		Packet packet = new Packet();
		packet.mPipe = Pipe.create(type, addr);
		packet.mBytes = bytes;
		return packet;
	}

	public static class Pipe {
		public static final int TYPE_TCP = 1;
		public static final int TYPE_UDP = 2;
		
		/**
		 * Zero matches neither constant, so a default Pipe prints as unknown and getIp returns
		 * null for it.
		 */
		public int mType = 0;
		public Object mAddr = null;
		
		public Pipe() {
			
		}
		
		private Pipe(int type, Object addr) {
			mType = type;
			mAddr = addr;
		}
		
		public static Pipe create(int type, Object addr) {
			return new Pipe(type, addr);
		}
		
		public String toString() {
			if(mType == TYPE_TCP) {
				SocketChannel sc = (SocketChannel)mAddr;
				SocketAddress sa = sc.socket().getRemoteSocketAddress();
				if(sa != null) {
					return "TCP@"+sa;
				}
			} else if(mType == TYPE_UDP) {
				return "UDP@"+mAddr;
			}
			
			return "UnKnown Pipe Type!!";
		}
		
		public InetAddress getIp() {
			InetAddress ip = null;
			if(mType == TYPE_TCP) {
				ip = ((SocketChannel)mAddr).socket().getInetAddress();
			} else if(mType == TYPE_UDP) {
				
				ip = ((InetSocketAddress)mAddr).getAddress();
			}
			
			return ip;
		}
	}
	
}
