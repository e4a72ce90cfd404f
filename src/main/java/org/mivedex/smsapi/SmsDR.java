/*
 * Holds one report as plain properties with no checks; unset strings stay null and unset numbers
 * stay 0. GatewayJobsTest receives this type through onSmsDR, onMmsDR and onMmsRR, for SMS
 * reports, MMS reports and MMS read replies. Statuses there include DELIVRD and READ, and the
 * message ID is that of the submit the report answers.
 */
package org.mivedex.smsapi;

/**
 * 状态报告数据结构，短信和彩信的状态报告、彩信已读回复共用
 */
public class SmsDR {
	private String messageID;
	private String status;
	private String submitTime;
	private String doneTime;
	private String destAddr;
	private String sourceAddr;
	private String serverNode;
	private int receipt;
	private int errorCode;

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String aMessageID) {
		messageID = aMessageID;
	}

	/**
	 * 状态，如 DELIVRD
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String aStatus) {
		status = aStatus;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String aSubmitTime) {
		submitTime = aSubmitTime;
	}

	/**
	 * Times are kept as the strings received; SMS reports in GatewayJobsTest carry ten characters
	 * here.
	 */
	public String getDoneTime() {
		return doneTime;
	}

	public void setDoneTime(String aDoneTime) {
		doneTime = aDoneTime;
	}

	public String getDestAddr() {
		return destAddr;
	}

	public void setDestAddr(String aDestAddr) {
		destAddr = aDestAddr;
	}

	public String getSourceAddr() {
		return sourceAddr;
	}

	public void setSourceAddr(String aSourceAddr) {
		sourceAddr = aSourceAddr;
	}

	public String getServerNode() {
		return serverNode;
	}

	public void setServerNode(String aServerNode) {
		serverNode = aServerNode;
	}

	/**
	 * 0 表示已送达
	 */
	public int getReceipt() {
		return receipt;
	}

	public void setReceipt(int aReceipt) {
		receipt = aReceipt;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int aErrorCode) {
		errorCode = aErrorCode;
	}
}
