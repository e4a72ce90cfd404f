/*
 * Holds the data of an incoming message: addresses, gateway ids, coding fields and raw content
 * bytes. All of it is filled through setters and read back unchanged. No setter validates or
 * trims, and content and the file list are stored by reference. toString decodes the content
 * through SmsUtil.getLetter, so the text it shows depends on dataCoding matching the bytes.
 */
package org.mivedex.smsapi;

import java.util.ArrayList;

/**
 * 上行消息数据结构
 */
public class SmsMO {
	/**
	 * An untyped list of file items, which stays null until setFiles is called.
	 */
	private ArrayList files;

	private int esmClass;
	private int dataCoding;
	private int protocolID;
	private String destAddr;
	private String sourceAddr;
	private String messageID;
	private String linkID;

	private String serviceCode;
	private String receiveTime;
	private String serverNode;
	private String resourceID;

	/**
	 * 文件数量，取自 esmClass
	 * 
	 * @return file count
	 */
	public int getFileCount() {
		// Returns esmClass itself, so the file count and esmClass are a single stored value, and
		// setEsmClass changes what this returns.
		return esmClass;
	}

	public String getServerNode() {
		return serverNode;
	}

	public void setServerNode(String serverNode) {
		this.serverNode = serverNode;
	}

	/**
	 * @return the receiveTime
	 */
	public String getReceiveTime() {
		return receiveTime;
	}

	/**
	 * @param receiveTime
	 *            the receiveTime to set
	 */
	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}

	private byte[] content;

	public byte[] getContent() {
		return content;
	}

	public int getContentSize() {
		// Null content counts as zero bytes instead of causing an exception.
		return content == null ? 0 : content.length;
	}

	public void setContent(byte[] aContent) {
		content = aContent;
	}

	public int getDataCoding() {
		return dataCoding;
	}

	public void setDataCoding(int aDataCoding) {
		dataCoding = aDataCoding;
	}

	public String getDestAddr() {
		return destAddr;
	}

	/**
	 * 设置目的号码
	 * 
	 * @param aDestAddr
	 *            目的号码
	 */
	public void setDestAddr(String aDestAddr) {
		destAddr = aDestAddr;
	}

	public int getEsmClass() {
		return esmClass;
	}

	public void setEsmClass(int aEsmClass) {
		esmClass = aEsmClass;
	}

	public String getMessageID() {
		return messageID;
	}

	/**
	 * sms gateway message id
	 * 
	 * @param aMessageID
	 *            消息编号
	 */
	public void setMessageID(String aMessageID) {
		messageID = aMessageID;
	}

	public int getProtocolID() {
		return protocolID;
	}

	/**
	 * 设置协议标识
	 * 
	 * @param aProtocolID
	 *            协议标识
	 */
	public void setProtocolID(int aProtocolID) {
		protocolID = aProtocolID;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	/**
	 * 设置服务号码
	 * 
	 * @param aServiceCode
	 *            号码
	 */
	public void setServiceCode(String aServiceCode) {
		serviceCode = aServiceCode;
	}

	public String getSourceAddr() {
		return sourceAddr;
	}

	/**
	 * 设置源号码
	 * 
	 * @param aSourceAddr
	 *            源号码
	 */
	public void setSourceAddr(String aSourceAddr) {
		sourceAddr = aSourceAddr;
	}

	/**
	 * return link id
	 */
	public String getLinkID() {
		return linkID;
	}

	/**
	 * set link id
	 * 
	 * @param aLinkID
	 */
	public void setLinkID(String aLinkID) {
		linkID = aLinkID;
	}

	public String getResourceID() {
		return resourceID;
	}

	public void setResourceID(String aResourceID) {
		resourceID = aResourceID;
	}

	/**
	 * get list of files
	 */
	public ArrayList getFiles() {
		return files;
	}

	/**
	 * set list of files
	 * 
	 * @param aFileItems
	 */
	public void setFiles(ArrayList aFileItems) {
		files = aFileItems;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Null fields print as "null". Content that cannot be decoded appears as hex, because
		// getLetter falls back to hex, and null content also prints as "null".
		sb.append("SmsMO[").append(destAddr).append(',').append(sourceAddr).append(',').append(SmsUtil.getLetter(this))
				.append(',').append(messageID).append(']');
		return sb.toString();
	}

}
