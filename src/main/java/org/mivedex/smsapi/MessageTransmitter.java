/*
 * Declares the contract that MessageClient subclasses fulfil: connect, close, bound and
 * availability checks, and two send forms, one for a prepared SmsMT and one built from addresses
 * and text.
 */
package org.mivedex.smsapi;

import java.rmi.NotBoundException;
import java.util.ArrayList;

/**
 * 消息处理主接口
 * 
 */
public interface MessageTransmitter {

	/**
	 * 发送短信
	 * 
	 * @param message
	 * @param timeout
	 */
	void send(SmsMT message, long timeout);

	/**
	 * 建立到服务器的连接
	 */
	void connect();

	/**
	 * 关闭和服务器的连接
	 */
	void close();

	boolean isBound();

	boolean available() throws NotBoundException;

	ArrayList send(String sourceAddr,
			String destAddr, String message, int priority, int deliveryStatusReport,
			String serviceType, long timeout, Object tag, int throttle);

}
