/*
 * Runs each job end to end against a local GatewayStub for mmpp2, cmpp2 and empp2. Every test gets
 * a new gateway on a free loopback port, accepting user 901234 with password secret, and a client
 * built by the factory. Checks go two ways: the Recorder queues each listener callback by name for
 * take() to wait on, and printed() polls the gateway's trace, written into a byte buffer, for the
 * line it prints on each packet. tearDown closes the client before the gateway.
 */
package org.mivedex.smsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.BufferOverflowException;
import java.nio.file.Files;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import gateway.GatewayStub;

/**
 * Jobs 2 to 10 through MessageClientFactory against the gateway stand-in, for each protocol.
 */
@RunWith(Parameterized.class)
public class GatewayJobsTest {

	@Parameters(name = "{0}")
	public static Object[] protocols() {
		return new Object[] { "mmpp2", "cmpp2", "empp2" };
	}

	@Parameter
	public String protocol;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Each callback's arguments, in the order they came. */
	static class Recorder extends DefaultMessageListener {
		/**
		 * One queue per callback name, made on first use by either a callback thread or the test
		 * thread; the lock on queue() keeps the two from making separate queues for one name.
		 */
		private final HashMap queues = new HashMap();

		synchronized LinkedBlockingQueue queue(String aName) {
			if (!queues.containsKey(aName)) {
				queues.put(aName, new LinkedBlockingQueue());
			}
			return (LinkedBlockingQueue) queues.get(aName);
		}

		Object take(String aName) throws InterruptedException {
			// Waits up to five seconds, then fails naming the queue instead of blocking the test.
			Object value = queue(aName).poll(5, TimeUnit.SECONDS);
			assertNotNull("no " + aName, value);
			return value;
		}

		public void onBindAck(int aErrorCode) { queue("bind").add(new Integer(aErrorCode)); }
		public void onSmsMO(SmsMO aSms) { queue("mo").add(aSms); }
		public void onSmsDR(SmsDR aSms) { queue("dr").add(aSms); }
		public void onSmsMTAck(SmsMT aSms) { queue("mtAck").add(aSms); }
		public void onClosed(ArrayList aFailedSms) { queue("closed").add(aFailedSms); }
		public void onMmsMO(SmsMO aSms) { queue("mmsMo").add(aSms); }
		public void onMmsDR(SmsDR aSms) { queue("mmsDr").add(aSms); }
		public void onMmsRR(SmsDR aSms) { queue("mmsRr").add(aSms); }
		public void onMmsMTAck(SmsMT aSms) { queue("mmsAck").add(aSms); }
	}

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final Recorder listener = new Recorder();
	private GatewayStub gateway;
	private MessageClient client;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort.
		gateway = new GatewayStub(protocol, 0, "901234", "secret", new PrintStream(printed, true, "UTF-8"));
		gateway.start();
		client = client(listener, "secret");
	}

	@After
	public void tearDown() throws Exception {
		client.close();
		gateway.close();
	}

	private MessageClient client(MessageListener aListener, String aPassword) throws Exception {
		MessageClient c = MessageClientFactory.createClient(protocol, aListener);
		c.setRemoteAddr(InetAddress.getLoopbackAddress().getHostAddress());
		c.setRemotePort(gateway.getPort());
		c.setUsername("901234");
		c.setPassword(aPassword);
		c.setSocketTimeout(200);
		return c;
	}

	/** Waits until the stand-in has printed the text. */
	private void printed(String aText) throws Exception {
		// Polls every 50 ms for at most 100 tries, about five seconds, then fails showing the
		// whole trace.
		for (int i = 0; i < 100 && printed.toString("UTF-8").indexOf(aText) < 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").indexOf(aText) >= 0);
	}

	private static SmsMT message(String aText) {
		SmsMT mt = new SmsMT();
		mt.addDestAddr("13800000003");
		mt.setSourceAddr("10086");
		mt.setMessage(aText);
		return mt;
	}

	private int idWidth() {
		// Message ID widths in bytes; IDs come back as hex, so the tests expect twice these
		// lengths, e.g. 32 characters for mmpp2.
		return protocol.equals("mmpp2") ? 16 : protocol.equals("cmpp2") ? 8 : 10;
	}

	@Test
	public void bindsAndAWrongPasswordGivesItsStatusAndConnectException() throws Exception {
		Recorder refused = new Recorder();
		try {
			// A wrong password must both throw ConnectException and report the refusal status 3
			// through onBindAck; the right password then binds with 0.
			client(refused, "wrong").connect();
			fail("bound with a wrong password");
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof ConnectException);
		}
		assertEquals(new Integer(3), refused.take("bind"));

		client.connect();
		assertEquals(new Integer(0), listener.take("bind"));
		assertTrue(client.isBound());
	}

	@Test
	public void sendsTextToTwoNumbersAndLongTextInParts() throws Exception {
		// There is no connect call here, so send binds on demand. Two numbers split on ';' travel
		// in one submit, so one SmsMT comes back.
		ArrayList sent = client.send("10086", "13800000001;13800000002", "hello", 0, 0, null, 5000, null, 0);
		assertEquals(1, sent.size());
		SmsMT mt = (SmsMT) sent.get(0);
		assertEquals(0, mt.getResult());
		assertEquals(idWidth() * 2, mt.getMessageID().length());
		printed("to [13800000001, 13800000002] part 1/1 coding 0: hello");

		// A hundred Chinese characters are too many for one UCS-2 part, so they go as 67 + 33 in
		// two submits with separate IDs. The gateway logs each part's text without its header.
		String text = SmsUtilTest.repeat("长", 100);
		ArrayList parts = client.send("10086", "13800000001", text, 0, 0, null, 5000, null, 0);
		assertEquals(2, parts.size());
		assertEquals(0, ((SmsMT) parts.get(1)).getResult());
		assertNotEquals(((SmsMT) parts.get(0)).getMessageID(), ((SmsMT) parts.get(1)).getMessageID());
		printed("part 1/2 coding 8: " + text.substring(0, 67) + "\n");
		printed("part 2/2 coding 8: " + text.substring(67) + "\n");
	}

	@Test
	public void badInputFailsBeforeAnyConnection() throws Exception {
		// A blank number, a number with a letter and blank text must each throw
		// IllegalArgumentException before any socket opens, so the gateway prints nothing, not
		// even its connection line.
		String[][] bad = { { " ", "hi" }, { "1380000000a", "hi" }, { "13800000001", " " } };
		for (int i = 0; i < bad.length; i++) {
			try {
				client.send("10086", bad[i][0], bad[i][1], 0, 0, null, 5000, null, 0);
				fail(bad[i][0] + "," + bad[i][1]);
			} catch (IllegalArgumentException e) {
			}
		}
		assertFalse(client.isBound());
		assertEquals("", printed.toString());
	}

	@Test
	public void preparedMessageWithoutWaitingReachesOnSmsMTAck() throws Exception {
		SmsMT mt = message("prepared");
		// Timeout 0 returns at once; the answer then arrives through onSmsMTAck on this same
		// SmsMT, with its result and message ID filled in.
		client.send(mt, 0);
		assertSame(mt, listener.take("mtAck"));
		assertEquals(0, mt.getResult());
		assertEquals(idWidth() * 2, mt.getMessageID().length());
		printed("from 10086 to [13800000003] part 1/1 coding 0: prepared");
	}

	@Test
	public void deliveryReportsReachOnSmsDR() throws Exception {
		// Registered delivery 1 to two numbers gives one report per number, each carrying the
		// submit's message ID.
		ArrayList sent = client.send("10086", "13800000001;13800000002", "report me", 0, 1, null, 5000, null, 0);
		String id = ((SmsMT) sent.get(0)).getMessageID();
		for (int i = 0; i < 2; i++) {
			SmsDR report = (SmsDR) listener.take("dr");
			assertEquals(id, report.getMessageID());
			assertEquals("DELIVRD", report.getStatus());
			assertEquals(0, report.getReceipt());
			assertEquals(10, report.getDoneTime().length());
		}
		// The client must acknowledge each report: MMPP calls that response REPORT_RESP, while
		// CMPP and EMPP call it DELIVER_RESP.
		printed(protocol.equals("mmpp2") ? "<- REPORT_RESP" : "<- DELIVER_RESP");
	}

	@Test
	public void incomingSmsReachesOnSmsMOAndIsAcknowledged() throws Exception {
		// MMPP up to version 0x20 uses one-byte counts and lengths
		client.setVersion(0x20);
		client.connect();
		// The text is not all ASCII, so the gateway sends it as UCS-2, and getLetter must decode
		// it back.
		gateway.command("mo 13900000000 10086 你好 world");
		SmsMO mo = (SmsMO) listener.take("mo");
		assertEquals("13900000000", mo.getSourceAddr());
		assertEquals("10086", mo.getDestAddr());
		assertEquals("你好 world", SmsUtil.getLetter(mo));
		printed("<- DELIVER_RESP");

		ArrayList sent = client.send("10086", mo.getSourceAddr(), "got it", 0, 0, null, 5000, null, 0);
		assertEquals(0, ((SmsMT) sent.get(0)).getResult());
		printed("to [13900000000] part 1/1 coding 0: got it");
	}

	@Test
	public void mmsSubmitReportReadReplyAndIncomingMms() throws Exception {
		// Only the mmpp2 gateway handles MMS, so the other runs skip this test.
		assumeTrue(protocol.equals("mmpp2"));
		DataFile file = new DataFile();
		file.setFileName("photo.jpg");
		file.setData("picture bytes".getBytes());
		ArrayList files = new ArrayList();
		files.add(file);
		SmsMT mms = message("x");
		mms.setSubject("photo");
		mms.setFiles(files);
		// The read flag and registered delivery make the gateway follow its answer with an MMS
		// report and then a read reply.
		mms.setReadFlag(true);
		mms.setRegisteredDelivery(1);
		client.send(mms, 5000);
		assertEquals(0, mms.getResult());
		assertEquals(32, mms.getResourceID().length());
		printed("file photo.jpg 13 bytes");
		SmsDR report = (SmsDR) listener.take("mmsDr");
		assertEquals(mms.getMessageID(), report.getMessageID());
		assertEquals("DELIVRD", report.getStatus());
		assertEquals("13800000003", report.getDestAddr());
		assertEquals("READ", ((SmsDR) listener.take("mmsRr")).getStatus());
		printed("<- MMS_READ_REPLY_RESP");

		SmsMT again = message("x");
		again.setSubject("again");
		// A message that already has a resource ID keeps it after the answer.
		again.setResourceID("RES42");
		client.send(again, 0);
		assertSame(again, listener.take("mmsAck"));
		assertEquals("RES42", again.getResourceID());

		File picture = folder.newFile("cat.gif");
		// The zero and 0xff bytes check that file bytes arrive unchanged.
		Files.write(picture.toPath(), new byte[] { 'G', 'I', 'F', 0, -1 });
		gateway.command("mms 13900000000 10086 hello " + picture.getPath());
		SmsMO mo = (SmsMO) listener.take("mmsMo");
		assertEquals("hello", SmsUtil.getLetter(mo));
		assertEquals(1, mo.getFileCount());
		DataFile got = (DataFile) mo.getFiles().get(0);
		assertEquals("cat.gif", got.getFileName());
		assertArrayEquals(new byte[] { 'G', 'I', 'F', 0, -1 }, got.getData());
		printed("<- MMS_DELIVER_RESP");
	}

	@Test
	public void keepaliveGoesBothWays() throws Exception {
		// With a 300 ms keepalive, the client sends ACTIVE_TEST on its own; ping then checks that
		// it also answers the gateway's.
		client.setEnquireLinkTime(300);
		client.connect();
		printed("<- ACTIVE_TEST seq");
		gateway.command("ping");
		printed("<- ACTIVE_TEST_RESP");
	}

	@Test
	public void windowLimitsUnansweredSubmits() throws Exception {
		// available() before connect throws NotBoundException rather than returning false.
		try {
			client.available();
			fail("available before connect");
		} catch (NotBoundException e) {
		}
		client.setWindowSize(1);
		client.setWindowTimeout(300);
		client.connect();
		assertTrue(client.available());
		// With a window of 1 and answers held, one unanswered submit fills the window, so the next
		// send throws BufferOverflowException until release answers the first.
		gateway.command("hold");
		SmsMT first = message("first");
		client.send(first, 0);
		assertFalse(client.available());
		try {
			client.send(message("second"), 0);
			fail("window overflow not reported");
		} catch (BufferOverflowException e) {
		}
		gateway.command("release");
		assertSame(first, listener.take("mtAck"));
		assertTrue(client.available());
	}

	/** Binds and sends one message that the gateway leaves unanswered. */
	private SmsMT sendHeld() throws Exception {
		client.connect();
		gateway.command("hold");
		SmsMT mt = message("unanswered");
		client.send(mt, 0);
		// Waiting for the held line makes sure the submit reached the gateway before the caller
		// closes anything.
		printed("held");
		return mt;
	}

	@Test
	public void closeHandsBackUnansweredMessages() throws Exception {
		SmsMT mt = sendHeld();
		// close must not wait long for the held answer: it returns in under two seconds, and
		// onClosed then hands back exactly that SmsMT.
		long start = System.currentTimeMillis();
		client.close();
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertFalse(client.isBound());
		ArrayList failed = (ArrayList) listener.take("closed");
		assertEquals(1, failed.size());
		assertSame(mt, failed.get(0));
	}

	@Test
	public void droppedLineHandsBackUnansweredMessages() throws Exception {
		SmsMT mt = sendHeld();
		// Closing the gateway drops the socket; the client must notice this by itself and hand
		// back the same message.
		gateway.close();
		ArrayList failed = (ArrayList) listener.take("closed");
		assertSame(mt, failed.get(0));
	}
}
