package org.mivedex.smsapi;

import java.util.ArrayList;

/**
 * 监听器接口<br>
 * 在 MessageClient 上生效<br>
 */
public interface MessageListener {
	/**
	 * 收到上行短信
	 */
	void onSmsMO(SmsMO sms);

	/**
	 * 收到状态报告
	 */
	void onSmsDR(SmsDR sms);

	/**
	 * 收到短信ACK
	 */
	void onSmsMTAck(SmsMT sms);

	/**
	 * 绑定返回ACK
	 * 
	 * @param errorCode
	 *            errorCode
	 */
	void onBindAck(int errorCode);

	/**
	 * 关闭连接时调用
	 */
	void onClosed(ArrayList sms);

	/**
	 * 收到彩信
	 */
	void onMmsMO(SmsMO sms);

	/**
	 * 收到彩信状态报告
	 */
	void onMmsDR(SmsDR sms);

	/**
	 * 收到彩信已读
	 */
	void onMmsRR(SmsDR sms);

	/**
	 * 收到彩信ACK
	 */
	void onMmsMTAck(SmsMT sms);
}
