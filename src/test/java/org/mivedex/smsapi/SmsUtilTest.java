/*
 * Unit checks, with no connection, for splitting text into parts, the SmsMT and SmsMO setters, and
 * SmsUtil decoding; they pin exact part counts, byte lengths and codings worked out from the
 * per-part limits.
 */
package org.mivedex.smsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

import app.valrivik.CmppClient;

public class SmsUtilTest {

	static String repeat(String aText, int aCount) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < aCount; i++) {
			sb.append(aText);
		}
		return sb.toString();
	}

	/**
	 * Passes only if the call throws IllegalArgumentException; a normal return fails the test, and
	 * any other exception escapes it.
	 */
	static void assertRejected(Runnable aCall) {
		try {
			aCall.run();
			fail("accepted");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void splitMessageCutsByCharactersWithoutHeaders() throws Exception {
		// splitMessage puts 160 ASCII characters, coding 0, in a part with no header, so 161
		// characters need two parts.
		SmsMT[] one = SmsUtil.splitMessage(repeat("a", 160));
		assertEquals(1, one.length);
		assertEquals(160, one[0].getContent().length);
		assertEquals(0, one[0].getDataCoding());

		SmsMT[] two = SmsUtil.splitMessage(repeat("a", 161));
		assertEquals(2, two.length);
		assertEquals(1, two[1].getContent().length);

		// Chinese goes as 0x0F (GB18030) at 70 characters a part: 150 = 70 + 70 + 10, and the last
		// part's 10 characters take 20 bytes.
		SmsMT[] chinese = SmsUtil.splitMessage(repeat("中", 150));
		assertEquals(3, chinese.length);
		assertEquals(0x0F, chinese[0].getDataCoding());
		assertEquals(repeat("中", 70), new String(chinese[0].getContent(), "GB18030"));
		assertEquals(20, chinese[2].getContent().length);
		assertEquals(0, chinese[2].getEsmClass());

		// More than 32 parts is rejected, as is empty text or an English limit of 31.
		assertRejected(new Runnable() { public void run() { SmsUtil.splitMessage(repeat("a", 160 * 32 + 1)); } });
		assertRejected(new Runnable() { public void run() { SmsUtil.splitMessage("", 160, 70); } });
		assertRejected(new Runnable() { public void run() { SmsUtil.splitMessage("abc", 31, 70); } });
	}

	@Test
	public void createLongMessageAddsConcatenationHeaders() throws Exception {
		SmsMT[] one = SmsUtil.createLongMessage(repeat("b", 160));
		assertEquals(1, one.length);
		assertEquals(160, one[0].getContent().length);
		assertEquals(0, one[0].getEsmClass());

		// 161 characters take parts of at most 154 after a six-byte header 05 00 03, reference,
		// total, number: 154 + 7 = 161. Both parts share one non-zero reference, and esm_class 64
		// marks a part.
		SmsMT[] parts = SmsUtil.createLongMessage(repeat("b", 161));
		assertEquals(2, parts.length);
		byte[] first = parts[0].getContent();
		byte[] last = parts[1].getContent();
		assertEquals(6 + 154, first.length);
		assertEquals(6 + 7, last.length);
		assertArrayEquals(new byte[] { 5, 0, 3, first[3], 2, 1 }, new byte[] { first[0], first[1], first[2], first[3], first[4], first[5] });
		assertArrayEquals(new byte[] { 5, 0, 3, first[3], 2, 2 }, new byte[] { last[0], last[1], last[2], last[3], last[4], last[5] });
		assertTrue(first[3] != 0);
		assertEquals(64, parts[1].getEsmClass());
		assertEquals(2, parts[1].getPacketNumber());
		assertEquals(2, parts[1].getPacketTotal());

		// Chinese goes as UCS-2, coding 8, at 67 characters a part: 71 = 67 + 4, so part one holds
		// 6 + 134 bytes.
		SmsMT[] chinese = SmsUtil.createLongMessage(repeat("汉", 71));
		assertEquals(2, chinese.length);
		assertEquals(8, chinese[0].getDataCoding());
		assertEquals(6 + 67 * 2, chinese[0].getContent().length);
		assertEquals(repeat("汉", 4), new String(chinese[1].getContent(), 6, 8, "UTF-16BE"));

		assertEquals(32, SmsUtil.createLongMessage(repeat("b", 154 * 32)).length);
		assertRejected(new Runnable() { public void run() { SmsUtil.createLongMessage(repeat("b", 154 * 32 + 1)); } });
	}

	@Test
	public void clientSplitUsesItsOwnLimits() {
		CmppClient client = new CmppClient(null);
		client.setMaxEnglishChars(40);
		// At the client's limit of 40, 80 characters make three parts, more than 80 / 40 needs, so
		// each of its parts holds fewer than 40; the static split at 50 needs two.
		assertEquals(3, client.split(repeat("c", 80)).length);
		assertEquals(2, MessageClient.split(repeat("c", 80), 50, 70).length);
	}

	@Test
	public void messageSettersPairContentWithDataCoding() throws Exception {
		SmsMT mt = new SmsMT();
		// Each setter sets the content and the coding together. ASCII gives coding 0, Chinese
		// gives 8 at two bytes a character, setGBKMessage gives 0x0F, setSubject gives 1 at three
		// UTF-8 bytes a character, and setEnglishMessage turns non-ASCII into '?'.
		assertTrue(mt.setMessage("hello"));
		assertEquals(0, mt.getDataCoding());
		assertArrayEquals("hello".getBytes("ASCII"), mt.getContent());
		assertTrue(mt.setMessage("你好"));
		assertEquals(8, mt.getDataCoding());
		assertEquals(4, mt.getContent().length);
		assertTrue(mt.setGBKMessage("你好"));
		assertEquals(0x0F, mt.getDataCoding());
		assertArrayEquals("你好".getBytes("GB18030"), mt.getContent());
		assertTrue(mt.setSubject("标题"));
		assertEquals(1, mt.getDataCoding());
		assertEquals(6, mt.getContent().length);
		assertTrue(mt.setEnglishMessage("é"));
		assertEquals("?", new String(mt.getContent(), "ASCII"));

		final SmsMT empty = new SmsMT();
		assertRejected(new Runnable() { public void run() { empty.setEnglishMessage(""); } });
		assertRejected(new Runnable() { public void run() { empty.setContent(new byte[0]); } });
		assertRejected(new Runnable() { public void run() { empty.setMessage(null); } });
	}

	@Test
	public void destinationsAreTrimmedAndCappedAt200() {
		final SmsMT mt = new SmsMT();
		// addDestAddr trims spaces and returns false for null or once 200 numbers are held, while
		// setDestAddr throws for null or more than 200.
		assertFalse(mt.addDestAddr(null));
		assertTrue(mt.addDestAddr(" 13800138000 "));
		assertEquals("13800138000", mt.getDestAddr().get(0));
		for (int i = 1; i < 200; i++) {
			assertTrue(mt.addDestAddr("1"));
		}
		assertFalse(mt.addDestAddr("1"));
		assertEquals(200, mt.getDestAddr().size());

		final ArrayList tooMany = new ArrayList(mt.getDestAddr());
		tooMany.add("1");
		assertRejected(new Runnable() { public void run() { mt.setDestAddr(tooMany); } });
		assertRejected(new Runnable() { public void run() { mt.setDestAddr(null); } });
	}

	@Test
	public void getLetterDecodesByDataCodingAndFallsBackToHex() throws Exception {
		// Codings 8 and 0x18 read as UTF-16BE and 0x0F as GB18030. An unknown coding such as 4
		// gives lower-case hex, and null content gives null.
		assertEquals("abc", SmsUtil.getLetter(0, "abc".getBytes()));
		assertEquals("短信", SmsUtil.getLetter(8, "短信".getBytes("UTF-16BE")));
		assertEquals("短信", SmsUtil.getLetter(0x18, "短信".getBytes("UTF-16BE")));
		assertEquals("短信", SmsUtil.getLetter(0x0F, "短信".getBytes("GB18030")));
		assertEquals("0aff", SmsUtil.getLetter(4, new byte[] { 10, -1 }));
		assertEquals(null, SmsUtil.getLetter(8, null));
	}

	@Test
	public void toStringShowsAddressesAndDecodedText() {
		SmsMT mt = new SmsMT();
		mt.addDestAddr("139");
		mt.addDestAddr("138");
		mt.setSourceAddr("106");
		mt.setMessage("hi");
		// Numbers are joined by ';', then come the source, the text and the result, which is -1
		// before any answer; the message ID is appended once set.
		assertEquals("SmsMT[139;138;106,hi,-1]", mt.toString());
		mt.setMessageID("0001");
		mt.setResult(0);
		assertEquals("SmsMT[139;138;106,hi,0,0001]", mt.toString());

		SmsMO mo = new SmsMO();
		mo.setDestAddr("106");
		mo.setSourceAddr("139");
		mo.setDataCoding(8);
		mo.setContent(SmsUtil.getBytes("上行", "UTF-16BE"));
		mo.setMessageID("ab");
		assertEquals("SmsMO[106,139,上行,ab]", mo.toString());
	}
}
