/*
 * Static helpers for message text. They decode content bytes to a displayable string, detect
 * ASCII, encode with a charset, split long text into SmsMT parts, make copies and trim values.
 * getLetter is what SmsMO and SmsMT use in toString. splitMessage and SmsMT.setMessage both call
 * isAscii to choose the encoding.
 */
package org.mivedex.smsapi;

import app.valrivik.SmsHelper;

import java.sql.Timestamp;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;

public class SmsUtil
{
	/**
	 * A single shared generator, which rand() locks before each draw so that concurrent callers
	 * take turns.
	 */
	private static Random rand = new Random();

	/**
	 * 返回解码后的消息体
	 * 
	 * @param aSms
	 *            消息体必须已封装了短信内容
	 * @return 短信内容
	 */
	public static String getLetter(SmsMT aSms) {
		return getLetter(aSms.getDataCoding(), aSms.getContent());
	}

	/**
	 * 返回解码后的消息体
	 * 
	 * @param aSms
	 *            消息体必须已封装了短信内容
	 * @return 短信内容
	 */
	public static String getLetter(SmsMO aSms) {
		return getLetter(aSms.getDataCoding(), aSms.getContent());
	}

	/**
	 * 解码消息体或附件体内容
	 * 
	 * @param aDataCoding
	 * @param aContent
	 * @return client data
	 */
	public static String getLetter(int aDataCoding, byte[] aContent) {
		if (aContent == null) {
			return null;
		}
		// Coding 4 is shown as hex digits rather than decoded, so the bytes 0x01 and 0xAB give
		// "01ab".
		if (aDataCoding == 0x4) {
			return new String(Hex.encodeHex(aContent));
		}
		// Anything SmsHelper throws, including errors, is caught and turned into the hex form, so
		// decoding problems do not reach the caller.
		try {
			return SmsHelper.decodeText(aDataCoding, aContent);
		} catch (Throwable e) {
			return new String(Hex.encodeHex(aContent));
		}
	}

	public static boolean isAscii(String aString) {
		if (aString == null) {
			throw new IllegalArgumentException();
		}
		char[] ach = aString.toCharArray();
		for (int i = 0; i < ach.length; i++) {
			// 65408 is 0xFF80, so a char counts as ASCII only when every bit above the low seven
			// is clear: 'A' (0x41) passes and 'é' (0xE9) fails. An empty string counts as ASCII.
			if ((ach[i] & 65408) > 0) { // 1111 1111 1000 0000
				return false;
			}
		}
		return true;
	}

	/**
	 * 产生随机数
	 * 
	 * @return 整数
	 */
	public static int rand() {
		synchronized (rand) {
			return rand.nextInt();
		}
	}

	/**
	 * Wraps any failure in a RuntimeException, so an unknown encoding or a null message comes back
	 * as a wrapped exception.
	 */
	public static byte[] getBytes(String aMessage, String aEncoding) {
		try {
			return aMessage.getBytes(aEncoding);
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	public static SmsMT[] splitMessage(String aMessage) {
		return splitMessage(aMessage, 160, 70);
	}

	/**
	 * 把字符串封装成SMS消息体
	 * 
	 * @param aMessage
	 *            消息体内容
	 * @param word7
	 *            英文每条短信的字符数
	 * @param word16
	 *            中文每条短信的字符数
	 * @return sms
	 */
	public static SmsMT[] splitMessage(String aMessage, int word7, int word16) {
		// Null text and limits below 32 are rejected.
		if (aMessage == null || word7 < 32 || word16 < 32) {
			throw new IllegalArgumentException();
		}
		String enc = null;
		int sizePerMessage = 0;
		int dataCoding = 0;
		// ASCII text is encoded as ISO8859_1 with coding 0 and word7 characters per part. Other
		// text is encoded as GB18030 with coding 0x0F and word16 characters per part.
		if (isAscii(aMessage)) {
			enc = "ISO8859_1";
			sizePerMessage = word7;
			dataCoding = 0;
		} else {
			enc = "GB18030";
			sizePerMessage = word16;
			dataCoding = 0x0F;
		}
		int msgCount = aMessage.length();
		SmsMT[] sms = null;
		// Lengths are counted in Java chars, not bytes, so a 70-char Chinese text with word16 set
		// to 70 stays one message. An empty message also takes this branch, and setContent then
		// throws on the empty byte array.
		if (sizePerMessage >= msgCount) { // 无需拼接分段
			sms = new SmsMT[1];
			SmsMT m = sms[0] = new SmsMT();
			m.setContent(getBytes(aMessage, enc));
			m.setDataCoding(dataCoding);
		} else {
			// 长短信拼接
			int msgNum = (msgCount + sizePerMessage - 1) / sizePerMessage;
			if (msgNum > 32) {
				throw new IllegalArgumentException("message too long");
			}
			sms = new SmsMT[msgNum];
			int k = 0;
			int idx = 0;
			// Each part is a plain substring. Its SmsMT keeps packet 1 of 1 and has no destination
			// set.
			while (k < msgCount) {
				int n = k + sizePerMessage;
				if (n > msgCount) {
					n = msgCount;
				}
				String part = aMessage.substring(k, n);

				SmsMT m = sms[idx++] = new SmsMT();
				m.setContent(getBytes(part, enc));
				m.setDataCoding(dataCoding);
				k = n;
			}
		}

		return sms;
	}

	/**
	 * These call SmsHelper.splitMessage, not splitMessage in this class, and the form without
	 * limits uses 160 and 70.
	 */
	public static SmsMT[] createLongMessage(String aMessage) {
		return SmsHelper.splitMessage(aMessage, 160, 70);
	}

	public static SmsMT[] createLongMessage(String aMessage, int word7, int word16) {
		return SmsHelper.splitMessage(aMessage, word7, word16);
	}

	/**
	 * Returns a new array with the same bytes, so changing one does not change the other. Null
	 * maps to null.
	 */
	public static byte[] dup(byte[] aValue) {
		if (aValue == null) {
			return null;
		}
		byte[] ab = new byte[aValue.length];
		System.arraycopy(aValue, 0, ab, 0, aValue.length);
		return ab;
	}

	public static Timestamp dup(Timestamp aValue) {
		if (aValue == null) {
			return null;
		}
		return new Timestamp(aValue.getTime());
	}

	/**
	 * Returns null for null or whitespace-only input, so "  " gives null and " abc " gives "abc".
	 */
	public static String trim(String aValue) {
		if (aValue != null) {
			aValue = aValue.trim();
			if (aValue.length() == 0) {
				return null;
			}
		}
		return aValue;
	}
}
