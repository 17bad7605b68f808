package com.talsavia.ptsdk.remote;

/**
 * 网络服务接口
 *
 */
public interface NetServer {

	/**
	 * 发送数据
	 * @param p Packet
	 */
	public void send(Packet p) ;
	
	/**
	 * 接收数据
	 * @return Packet
	 */
	public Packet receive();
	
	/**
	 * 唤醒
	 */
	public void wakeup();
	
	/**
	 * 销毁对象
	 */
	public void destory();
	
	
}
