/*
 * A remote-control device bound to a socket channel. The constructor marks it TYPE_RC, stores the
 * id and channel, reads the peer address from the channel's socket, and starts mHP at 10000.
 */
package com.talsavia.ptsdk.core.device;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class RemoteController extends PTInputDevice{
    public static final String TAG="RemoteController";

    public SocketChannel mSocketChannel;
    public InetSocketAddress mAddr;

    public long mHP;

    public RemoteController(int id,SocketChannel channel){
        this.mType=TYPE_RC;
        this.mId=id;
        this.mHP=10000;
        this.mSocketChannel=channel;
        this.mAddr=(InetSocketAddress)channel.socket().getRemoteSocketAddress();
    }
}
