/*
 * Frames TCP byte streams into length-prefixed messages over one NIO selector. It works either as
 * a listening server (nonzero port) or as a blocking outbound client (port 0). Each readable
 * channel keeps a PenddingData buffer in mPenddingDataMap. receive() first asks
 * hasCompletePacket() for a whole message already buffered, and only otherwise blocks in select()
 * to accept a connection or append freshly read bytes. A read never yields its packet in the same
 * call, so the caller must call receive() in a loop, while a new connection comes back as a packet
 * with null bytes; destory() closes the tracked channels and the selector.
 */
package com.talsavia.ptsdk.remote;

import android.util.Log;

import com.talsavia.ptsdk.utils.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TCPServer implements NetServer {
    private final String TAG = "TCPServer";
    /**
     * Size of each receive buffer and of the send buffer, 20480 bytes; a message whose length
     * field exceeds this closes its connection, and a payload longer than this cannot be sent.
     */
    private final int BUFFER_SIZE = 1024 * 20;

    private Selector mSelector = null;
    private ServerSocketChannel mServerSocketChannel = null;

    /**
     * Outbound connection made by connect(); send(Packet) falls back to it when the packet has no
     * address. In client mode it stays blocking and is never registered with the selector, so it
     * is only written to.
     */
    private SocketChannel mClientSocketChannel = null;

    /**
     * Reused by every send(SocketChannel, byte[]) call, cleared and refilled each time.
     */
    private ByteBuffer mSendBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    /**
     * Channels that destory() closes; accepted channels and, in server mode, connected ones are
     * added here and removed by disconnect() or on an invalid length.
     */
    private CopyOnWriteArrayList<SocketChannel> mSocketChannelList = new CopyOnWriteArrayList<SocketChannel>();

    /**
     * Receive state per channel; a channel only yields packets while it has an entry here.
     */
    private ConcurrentHashMap<SocketChannel, PenddingData> mPenddingDataMap = new ConcurrentHashMap<SocketChannel, TCPServer.PenddingData>();

    /**
     * Between calls the bytes from mNextDataIndex up to limit are received but not yet returned; a
     * fresh or cleared buffer has position 0 and limit equal to capacity.
     */
    private class PenddingData {
        private ByteBuffer mReceiveBuffer = null;
        // 表示这个数据包中下一个数据消息在receiveBuffer中的起始地址
        public int mNextDataIndex = 0;

        public PenddingData() {
            mReceiveBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        }
    }

    // 端口为0时作为客户端使用，否则作为服务端监听该端口
    public TCPServer(int port) {
        if (port != 0) {
            initServer(port);
        } else {
            initClient();
        }
    }

    /**
     * Failures are only logged; the constructor ignores the returned flag.
     */
    private boolean initServer(int port) {
        boolean flag = true;

        try {
            // Selector for incoming requests
            mSelector = Selector.open();

            // Create a new server socket and set to non blocking mode
            mServerSocketChannel = ServerSocketChannel.open();
            mServerSocketChannel.configureBlocking(false);

            // Bind the server socket to the port
            ServerSocket serverSocket = mServerSocketChannel.socket();
            InetSocketAddress socketAddress = new InetSocketAddress(port);
            serverSocket.bind(socketAddress);
            serverSocket.setReuseAddress(true);

            // Register accepts on the server socket with the selector. This
            // step tells the selector that the socket wants to be put on the
            // ready list when accept operations occur, so allowing multiplexed
            // non-blocking I/O to take place.
            mServerSocketChannel.register(mSelector, SelectionKey.OP_ACCEPT);
        } catch (IOException e) {
            e.printStackTrace();
            mServerSocketChannel = null;
            flag = false;
        }
        return flag;
    }

    /**
     * The selector is opened here as well, but no channel is registered on it in this mode, so
     * receive() finds no buffered data and its select() waits until wakeup().
     */
    private boolean initClient() {
        boolean flag = true;
        try {
            mSelector = Selector.open();
            mClientSocketChannel = SocketChannel.open();
            mClientSocketChannel.configureBlocking(true);
        } catch (IOException e) {
            e.printStackTrace();
            mClientSocketChannel = null;
            flag = false;
        }
        return flag;
    }

    /**
     * In server mode the connected peer is then read like an accepted one.
     */
    public SocketChannel connect(SocketAddress addr) {
        try {
            if (mServerSocketChannel != null) {
                // In server mode each call opens a new channel and overwrites the
                // mClientSocketChannel reference; earlier ones stay tracked in mSocketChannelList.
                mClientSocketChannel = SocketChannel.open();
            }
            // The channel is still blocking here, so connect() waits until the connection is made
            // and returns true, or throws; the IOException is logged and the channel is returned
            // anyway.
            boolean ret = mClientSocketChannel.connect(addr);
            mClientSocketChannel.socket().setTcpNoDelay(true);
            LogUtils.printSimpleLog(TAG, "Connect status:" + ret);
            if (mServerSocketChannel != null) {
                // It becomes non-blocking only after connecting, as register() requires, and gets
                // a receive buffer so receive() reads replies from it like an accepted client.
                mClientSocketChannel.configureBlocking(false);
                mSocketChannelList.add(mClientSocketChannel);
                mPenddingDataMap.put(mClientSocketChannel, new PenddingData());
                mClientSocketChannel.register(mSelector, SelectionKey.OP_READ);
                // Makes a select() blocked in receive() return, so that receive() returns null and
                // its next call also waits on this channel.
                mSelector.wakeup();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mClientSocketChannel;
    }

    /**
     * Closing a channel also cancels its selector keys; receive() cancels the key itself before
     * calling this.
     */
    public void disconnect(SocketChannel socketChannel) {
        try {
            socketChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocketChannelList.remove(socketChannel);
        mPenddingDataMap.remove(socketChannel);
    }

    /**
         * @return 若返回null则表示当前没有完整的packet
         */
    private Packet hasCompletePacket() {
        // 查看mPenddingDataMap
        Iterator<Map.Entry<SocketChannel, PenddingData>> iterator = mPenddingDataMap.entrySet().iterator();

        // Scratch space for the 4-byte length field of the next message.
        byte[] tmpLen = new byte[4];
        while (iterator.hasNext()) {
            Map.Entry<SocketChannel, PenddingData> entry = iterator.next();
            PenddingData penddingData = entry.getValue();
            // 表示剩余的未读取数据数量
            int wattingDataLen = penddingData.mReceiveBuffer.limit() - penddingData.mNextDataIndex;
            // Position 0 means a fresh or cleared buffer, or one whose message at index 0 was last
            // found incomplete; nothing new has been read, so it is skipped.
            if (penddingData.mReceiveBuffer.position() == 0) {
                continue;
            }

            LogUtils.printSimpleLog(TAG, entry.getKey() + ": Pendding data length:" + wattingDataLen);
            // 取出内容分析长度
            if (wattingDataLen <= 4) {
                // Four or fewer bytes are left; with none left the buffer is cleared so the next
                // read starts at index 0, otherwise the partial bytes wait for more data.
                if (wattingDataLen == 0) {
                    penddingData.mNextDataIndex = 0;
                    penddingData.mReceiveBuffer.clear();
                }
                continue;
            } else {
                penddingData.mReceiveBuffer.position(penddingData.mNextDataIndex);
                penddingData.mReceiveBuffer.get(tmpLen, 0, 4);
                // 因为我们只是为了取出数据长度，并不想消费这些数据，因此需要把position退回
                penddingData.mReceiveBuffer.position(penddingData.mReceiveBuffer.position() - 4);
            }
            // 取出数据长度
            int nextEventLength = MessageHelper.getEventLength(tmpLen, 0);
            LogUtils.printSimpleLog(TAG, entry.getKey() + ": NextEventLength:" + nextEventLength);
            // 长度超出接收缓冲区范围，无法组成有效数据，关闭该连接
            if (nextEventLength <= 0 || nextEventLength > penddingData.mReceiveBuffer.capacity()) {
                SocketChannel channel = entry.getKey();
                LogUtils.printWarningLog(TAG, channel + ": Invalid event length:" + nextEventLength);
                // The entry is removed through the iterator and closing the channel cancels its
                // key, so the channel is never read again.
                iterator.remove();
                mSocketChannelList.remove(channel);
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // 不是完整的数据
            if (wattingDataLen < nextEventLength) {
                continue;
            }
            // 是一个完整的数据
            byte[] bytes = new byte[nextEventLength];
            // The length counts the 4-byte field itself: with 30 bytes waiting at index 0 and a
            // length of 12, bytes 0 to 11 are returned, mNextDataIndex becomes 12 and the next
            // call sees 18 waiting.
            penddingData.mReceiveBuffer.get(bytes, 0, nextEventLength);

            penddingData.mNextDataIndex = penddingData.mReceiveBuffer.position();
            // At most one packet per call; further whole messages in this or other buffers come
            // from later calls before any new select().
            return Packet.create(Packet.Pipe.TYPE_TCP, entry.getKey(), bytes);
        }
        return null;
    }

    public Packet receive() {
        // Buffered messages are drained first, so select() is only entered when no channel holds a
        // whole message.
        Packet packet = hasCompletePacket();

        // 此次没有接受到一个完整的数据包，等待
        if (packet == null) {
            try {
                int nSelCount = mSelector.select();
                // select() also returns 0 after wakeup(), and null is then returned at once.
                if (0 == nSelCount) {
                    return packet;
                } else {
                    Log.e(TAG, "Select = " + nSelCount);
                }
                Set<SelectionKey> readyKeys = mSelector.selectedKeys();
                Iterator<SelectionKey> iterator = readyKeys.iterator();
                SelectionKey key = null;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    // Selected keys must be removed by hand, or the next select() would report the
                    // same key again.
                    iterator.remove();

                    if (key.isReadable()) {
                        SocketChannel socketChannel = (SocketChannel) key.channel();
                        int len = 0;
                        PenddingData penddingData = mPenddingDataMap.get(socketChannel);
                        // A key whose channel has no receive state is skipped.
                        if (penddingData == null) {
                            Log.e(TAG, "PenddingData = null !!!");
                            continue;
                        }
                        if (socketChannel.socket().isClosed()) {
                            LogUtils.printWarningLog(TAG, "Peer closed");
                        }
                        key.interestOps(SelectionKey.OP_READ);
                        // the bytes not consumed yet move to the start and the read appends to them (none after clear())
                        if (penddingData.mReceiveBuffer.limit() < penddingData.mReceiveBuffer.capacity() || penddingData.mNextDataIndex > 0) {
                            // Example: limit 30 and mNextDataIndex 12 move the 18 waiting bytes to
                            // index 0, leave position 18 and limit at capacity, and reset the
                            // index.
                            penddingData.mReceiveBuffer.position(penddingData.mNextDataIndex);
                            penddingData.mReceiveBuffer.compact();
                            penddingData.mNextDataIndex = 0;
                        }
                        try {
                            // On a non-blocking channel this returns 0 when nothing is available
                            // or the buffer has no room left.
                            len = socketChannel.read(penddingData.mReceiveBuffer);
                        } catch (IOException e) {
                            // a reset connection is closed like one the peer closed
                            e.printStackTrace();
                            len = -1;
                        }
                        LogUtils.printSimpleLog(TAG, socketChannel + ":Read Len======" + len);
                        if (len == 0) {
                            // Stops handling the other selected keys; they stay in the
                            // selected-key set.
                            break;
                        } else if (len < 0) {
                            // 当小于0时，说明客户端socket在另一端已经关闭了
                            key.cancel();
                            disconnect(socketChannel);
                            break;
                        }
                        // 将limit设为已接收数据的末尾
                        penddingData.mReceiveBuffer.limit(penddingData.mReceiveBuffer.position());
                    } else if (key.isAcceptable()) {
                        // 检测到客户端连接，把它加入到readyList中
                        ServerSocketChannel ch;
                        ch = (ServerSocketChannel) key.channel();
                        // Returns at once with the new channel and null bytes as a connection
                        // notice, without looking at other selected keys.
                        SocketChannel sc = ch.accept();
                        sc.configureBlocking(false);
                        sc.register(mSelector, SelectionKey.OP_READ);
                        mSocketChannelList.add(sc);
                        mPenddingDataMap.put(sc, new PenddingData());
                        LogUtils.printSimpleLog(TAG, "A new TCP client connected!!");
                        return Packet.create(Packet.Pipe.TYPE_TCP, sc, null);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a runtime one, is logged and null is returned.
                e.printStackTrace();
            }
        }
        // After a read the packet is still null; the bytes just read are framed by
        // hasCompletePacket() on the next call.
        return packet;
    }

    public void send(SocketChannel socketChannel, byte[] bytes) {

        // bytes must fit in BUFFER_SIZE or put() throws BufferOverflowException, which is not
        // caught here.
        mSendBuffer.clear();

        mSendBuffer.put(bytes);
        mSendBuffer.flip();
        try {
            // write() is repeated until the whole payload is out; on a non-blocking channel it may
            // accept 0 bytes, and the loop keeps retrying.
            while (mSendBuffer.hasRemaining()) {
                socketChannel.write(mSendBuffer);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void send(Packet packet) {
        SocketChannel socketChannel = null;
        // A packet without an address goes to mClientSocketChannel; nothing is sent if that is
        // null too.
        if (packet.mPipe.mAddr == null) {
            socketChannel = mClientSocketChannel;
        } else {
            socketChannel = (SocketChannel) packet.mPipe.mAddr;
        }
        if (null != socketChannel) {
            send(socketChannel, packet.mBytes);
        }
    }

    @Override
    public void wakeup() {
        // Makes a receive() blocked in select() return null.
        mSelector.wakeup();
    }

    @Override
    public void destory() {
        // 关闭socket
        for (SocketChannel channel : new ArrayList<SocketChannel>(mSocketChannelList)) {
            disconnect(channel);
        }
        if (null != mServerSocketChannel) {

            // The listening channel's key is cancelled before the channel is closed.
            Iterator<SelectionKey> iterator = mSelector.keys().iterator();
            SelectionKey key = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                if (mServerSocketChannel == key.channel()) {
                    key.cancel();
                    try {
                        mServerSocketChannel.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

        }
        // the channels are released only when their selector selects again or closes
        try {
            mSelector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.printSimpleLog(TAG, "TCP Server Socket Channel is closed");
    }
}
