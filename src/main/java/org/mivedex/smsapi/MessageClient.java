/*
 * Abstract base for message clients that holds connection and protocol settings as plain mutable
 * fields, with defaults such as port 7890, a 2000 ms socket timeout and a 30000 ms enquire-link
 * interval. The setters do no validation. Text decoding and splitting are passed to SmsHelper. The
 * instance split passes the character limits held here, so changing them with the setters before
 * splitting changes where long text is cut. The send, connect and close contract comes from
 * MessageTransmitter and is left to subclasses.
 */
package org.mivedex.smsapi;

import app.valrivik.SmsHelper;

import java.io.UnsupportedEncodingException;

public abstract class MessageClient implements MessageTransmitter {

	/**
	 * These limits are passed as the word7 and word16 arguments when split(String) is called.
	 */
	private int maxEnglishChars = 160;
	private int maxChineseChars = 70;

	public int getMaxEnglishChars() {
		return maxEnglishChars;
	}

	public void setMaxEnglishChars(int maxEnglishChars) {
		this.maxEnglishChars = maxEnglishChars;
	}

	public int getMaxChineseChars() {
		return maxChineseChars;
	}

	public void setMaxChineseChars(int maxChineseChars) {
		this.maxChineseChars = maxChineseChars;
	}

	private int bindMode = 2;
	private int remotePort = 7890;
	private String remoteAddr;
	private String username;
	private String password;
	private int socketTimeout = 2000; // in milliseconds
	// interval for enquire link on an idle connection
	private long enquireLinkTime = 30000; // in milliseconds
	// version field on protocol, major and minor format
	private int version = 0x21;

	/**
	 * The window size and timeout are only stored here, and any value is accepted.
	 */
	private int windowSize = 16;
	private int windowTimeout = 30000;

	/**
	 * The default is 256 * 1024 = 262144 bytes.
	 */
	private int sendBufferSize = 256 * 1024;

	public int getVersion() {
		return version;
	}

	/**
	 * protocol version, major and minor
	 * 
	 * @param aVersion
	 *            实际使用协议版本
	 */
	public void setVersion(int aVersion) {
		version = aVersion;
	}

	public int getBindMode() {
		return bindMode;
	}

	public void setBindMode(int aBindMode) {
		bindMode = aBindMode;
	}

	public int getWindowSize() {
		return windowSize;
	}

	/**
	 * 设置窗口的大小
	 * 
	 * @param aWindowSize
	 *            the windowSize to set
	 */
	public void setWindowSize(int aWindowSize) {
		windowSize = aWindowSize;
	}

	public int getWindowTimeout() {
		return windowTimeout;
	}

	public void setWindowTimeout(int aWindowTimeout) {
		windowTimeout = aWindowTimeout;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int aSendBufferSize) {
		sendBufferSize = aSendBufferSize;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String aUsername) {
		username = aUsername;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String aPassword) {
		password = aPassword;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int aSocketTimeout) {
		socketTimeout = aSocketTimeout;
	}

	public long getEnquireLinkTime() {
		return enquireLinkTime;
	}

	public void setEnquireLinkTime(long aEnquireLinkTime) {
		enquireLinkTime = aEnquireLinkTime;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	/**
	 * 设置网关主机名或IP地址
	 * 
	 * @param aRemoteAddr
	 */
	public void setRemoteAddr(String aRemoteAddr) {
		remoteAddr = aRemoteAddr;
	}

	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * 远端端口号
	 * 
	 * @param aRemotePort
	 */
	public void setRemotePort(int aRemotePort) {
		remotePort = aRemotePort;
	}

	// ----------------------------------------------------------------------------
	// static utils
	// ----------------------------------------------------------------------------

	public static String decoding(int aDataCoding, byte[] aContent) throws UnsupportedEncodingException {
		return SmsHelper.decodeText(aDataCoding, aContent);
	}

	/**
	 * The static form takes explicit limits and returns whatever SmsHelper.splitMessage produces
	 * for them.
	 */
	public static SmsMT[] split(String aMessage, int word7, int word16) {
		return SmsHelper.splitMessage(aMessage, word7, word16);
	}

	/**
	 * Uses the limits currently set on this client, so with the defaults this call is
	 * split(aMessage, 160, 70).
	 */
	public SmsMT[] split(String aMessage) {
		return split(aMessage, maxEnglishChars, maxChineseChars);
	}
}
