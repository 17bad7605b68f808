/*
 * Receives and sends UDP datagrams on one non-blocking DatagramChannel bound to the given port and
 * registered for reads on its own selector. receive() blocks in select(), reads one datagram into
 * a 256-byte buffer and returns its bytes with the sender's address as a packet. send(Packet) can
 * use that address as the reply target. Each direction reuses one buffer, so a payload must fit in
 * 256 bytes.
 */
package com.talsavia.ptsdk.remote;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class UDPServer implements NetServer {
    private final String TAG = "UDPServer";
    /**
     * Longer datagrams are cut to 256 bytes on receive, since DatagramChannel.receive() drops what
     * does not fit.
     */
    private final int BUFFER_SIZE = 256;

    private Selector mSelector = null;
    private DatagramChannel mDatagramChannel = null;
    private DatagramSocket mServerSocket;

    private ByteBuffer mReceiveBuffer;
    private ByteBuffer mSendBuffer;

    public UDPServer(int port) {
        mSelector = null;

        mReceiveBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        mSendBuffer = ByteBuffer.allocate(BUFFER_SIZE);

        init(port);
    }

    /**
     * Failures are only logged; the constructor ignores the result, and mDatagramChannel is then
     * null, which send() checks.
     */
    private boolean init(int port) {
        boolean flag = true;

        try {
            // selector
            mSelector = Selector.open();

            // datagram channel
            mDatagramChannel = DatagramChannel.open();
            mDatagramChannel.configureBlocking(false);
            // 设置udp socket 绑定地址
            mServerSocket = mDatagramChannel.socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(port);
            mServerSocket.bind(inetSocketAddress);
            mServerSocket.setReuseAddress(true);

            // register on selector with OP_READ
            mDatagramChannel.register(mSelector, SelectionKey.OP_READ);
        } catch (IOException e) {
            e.printStackTrace();
            mDatagramChannel = null;
            flag = false;
        }
        return flag;
    }

    public Packet receive() {
        Packet packet = null;
        try {
            // Returns null when select() ends with no ready key, as after wakeup().
            if (mSelector.select() == 0) {
                return packet;
            }
            Set<SelectionKey> readyKeys = mSelector.selectedKeys();
            Iterator<SelectionKey> iterator = readyKeys.iterator();
            SelectionKey key = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                // Removed from the selected set so the next select() reports it only when it is
                // ready again.
                readyKeys.remove(key);
                if (key.isReadable()) {
                    DatagramChannel datagramChannel = (DatagramChannel) key.channel();

                    mReceiveBuffer.clear();
                    InetSocketAddress perAddr = (InetSocketAddress) datagramChannel.receive(mReceiveBuffer);
                    key.interestOps(SelectionKey.OP_READ);

                    // Copies only the bytes actually received: a 10-byte datagram gives a 10-byte
                    // array.
                    byte[] datas = Arrays.copyOf(mReceiveBuffer.array(), mReceiveBuffer.position());
                    // Returns after the first readable key, so one call yields at most one
                    // datagram.
                    return Packet.create(Packet.Pipe.TYPE_UDP, perAddr, datas);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return packet;
    }

    private void send(SocketAddress socketAddress, byte[] bytes) {
        // the port could not be bound
        if (null == mDatagramChannel) {
            return;
        }
        // A payload over 256 bytes makes put() throw BufferOverflowException, which is not caught.
        mSendBuffer.clear();

        mSendBuffer.put(bytes);
        mSendBuffer.flip();

        try {
            mDatagramChannel.send(mSendBuffer, socketAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void send(Packet packet) {
        // The packet address must be a SocketAddress, such as the sender address stored by
        // receive().
        send((SocketAddress) packet.mPipe.mAddr, packet.mBytes);
    }

    @Override
    public void wakeup() {
        mSelector.wakeup();
    }

    @Override
    public void destory() {
        // The channel and selector are closed only when init() succeeded.
        if (null != mDatagramChannel) {
            try {
                mDatagramChannel.close();
                // the channel is released only when its selector selects again or closes
                mSelector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
