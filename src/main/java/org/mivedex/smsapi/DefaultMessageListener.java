package org.mivedex.smsapi;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Empty implementation of every MessageListener callback. Extend it and override only the events
 * you need instead of implementing the whole interface.
 */
public class DefaultMessageListener implements MessageListener
{
	protected static Log log = LogFactory.getLog(DefaultMessageListener.class);

	@Override
	public void onBindAck(int aErrorCode) { }
	
	/**
	 * 收到一条上行短信的回调
	 * @param aSms
	 */
	@Override
	public void onSmsMO(SmsMO aSms) { }

	/**
	 * 收到一条状态报告回调
	 * @param aSms
	 */
	@Override
	public void onSmsDR(SmsDR aSms) { }

	/**
	 * 发送一条信息后得到ACK的回调
	 * @param aSms
	 */
	@Override
	public void onSmsMTAck(SmsMT aSms) { }

	/**
	 * 连接关闭回调
	 * @param aFailedSms
	 */
	@Override
	public void onClosed(ArrayList aFailedSms) { }

	/**
	 * 收到一条彩信回调
	 * @param aSms
	 */
	@Override
	public void onMmsMO(SmsMO aSms) { }

	/**
	 * 收到彩信状态回调
	 * @param aSms
	 */
	@Override
	public void onMmsDR(SmsDR aSms) { }

	/**
	 * 收到彩信已读回复
	 * @param aSms
	 */
	@Override
	public void onMmsRR(SmsDR aSms) { }

	/**
	 * 收到发出彩信的ACK
	 * @param aSms
	 */
	@Override
	public void onMmsMTAck(SmsMT aSms) { }
}
