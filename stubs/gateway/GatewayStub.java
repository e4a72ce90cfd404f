/*
 * A stand-in for an operator's SMS gateway, not the operator's server: it lets the tests and the
 * README example run this library's MMPP, CMPP 2.0 and EMPP clients without one. It listens on
 * 127.0.0.1 only and serves one client connection after another:
 *
 *   java -cp "target/classes:target/lib/*" stubs/gateway/GatewayStub.java PROTOCOL PORT USERNAME PASSWORD
 *
 * It checks the MD5 login, answers each submit with a new message ID and, when asked for, sends the
 * delivery reports (and an MMS's read reply). Lines on standard input send to the client:
 *   mo FROM TO TEXT...           an SMS from a phone
 *   mms FROM TO SUBJECT FILE...  an MMS with the files (mmpp2 only)
 *   ping                         an ACTIVE_TEST
 *   hold / release               withhold submit answers / send the withheld ones and answer again
 */
package gateway;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.mivedex.smsapi.SmsUtil;

import app.valrivik.PduReader;
import app.valrivik.PduWriter;

@SuppressWarnings("unchecked")
public class GatewayStub {
	private static final int MMPP = 0, CMPP = 1, EMPP = 2;
	private static final int[] ID_WIDTHS = { 16, 8, 10 };
	private static final int CONNECT = 1, SUBMIT = 4, DELIVER = 5, MMS_SUBMIT = 6, MMS_DELIVER = 7, ACTIVE_TEST = 8;
	private static final int REPORT = 0x25, MMS_REPORT = 0x26, MMS_READ_REPLY = 0x27, RESP = 0x80000000;

	private final int protocol;
	private final String username;
	private final String password;
	private final PrintStream out;
	private final ServerSocket server;
	/** Every packet to the client is built and written under this lock. */
	private final PduWriter writer = new PduWriter();
	private final ArrayList held = new ArrayList();
	private Socket client;
	private OutputStream output;
	private int version;
	private boolean holding;
	private int sequence;
	private long lastId = System.currentTimeMillis();

	/** A received submit, kept until it is answered. */
	private static class Submit {
		int sequence;
		boolean mms;
		byte[] id;
		String source;
		ArrayList dests = new ArrayList();
		boolean report;
		boolean readReply;
		String resource;
		String time;
	}

	public GatewayStub(String aProtocol, int aPort, String aUsername, String aPassword, PrintStream aOut) throws IOException {
		String name = aProtocol.replaceAll("[.\\-_ ]", "");
		protocol = name.indexOf("mmpp2") >= 0 ? MMPP : name.indexOf("cmpp2") >= 0 ? CMPP : name.indexOf("empp2") >= 0 ? EMPP : -1;
		if (protocol < 0) {
			throw new IllegalArgumentException("unknown protocol: " + aProtocol);
		}
		username = aUsername;
		password = aPassword;
		out = aOut;
		server = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: GatewayStub PROTOCOL PORT USERNAME PASSWORD");
			System.exit(2);
		}
		GatewayStub stub = new GatewayStub(args[0], Integer.parseInt(args[1]), args[2], args[3], System.out);
		System.out.println("gateway stand-in for " + args[0] + " listening on 127.0.0.1:" + stub.getPort());
		Thread serving = stub.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				stub.command(line);
			} catch (Exception e) {
				System.out.println("error: " + e.getMessage());
			}
		}
		serving.join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Serves client connections one after another on a daemon thread. */
	public Thread start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
						// the server socket was closed
					}
				}
			}
		}, "gateway stand-in");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public void close() throws IOException {
		server.close();
		synchronized (writer) {
			if (client != null) {
				client.close();
			}
		}
	}

	private void serve(Socket aSocket) throws IOException {
		out.println("client connected");
		InputStream input = aSocket.getInputStream();
		synchronized (writer) {
			client = aSocket;
			output = aSocket.getOutputStream();
			holding = false;
			held.clear();
		}
		PduReader reader = new PduReader();
		try {
			boolean open = true;
			while (open) {
				reader.reset();
				while (!reader.readPdu(input)) {
				}
				open = handle(reader);
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			synchronized (writer) {
				client = null;
				output = null;
			}
			aSocket.close();
			out.println("client disconnected");
		}
	}

	private boolean handle(PduReader aPdu) throws IOException {
		int command = aPdu.getInt(4);
		switch (command) {
		case CONNECT:
			return login(aPdu);
		case SUBMIT:
		case MMS_SUBMIT:
			Submit submit = readSubmit(aPdu, command == MMS_SUBMIT);
			synchronized (writer) {
				if (holding) {
					held.add(submit);
					out.println("held");
					return true;
				}
			}
			answer(submit);
			return true;
		case ACTIVE_TEST:
			out.println("<- ACTIVE_TEST seq " + aPdu.getInt(8));
			synchronized (writer) {
				writer.clear();
				writer.putInt(4, ACTIVE_TEST | RESP);
				writer.putInt(8, aPdu.getInt(8));
				send(13);
			}
			return true;
		// Commands other than these get no response in this stub; a CMPP 2.0 gateway, for one,
		// answers CMPP_TERMINATE with CMPP_TERMINATE_RESP.
		default:
			out.println("<- " + name(command) + " seq " + aPdu.getInt(8));
			return true;
		}
	}

	private boolean login(PduReader aPdu) throws IOException {
		String user;
		byte[] authenticator;
		int timestamp;
		if (protocol == MMPP) {
			version = aPdu.getUnsignedByte(12);
			user = String.valueOf(aPdu.getInt(13));
			authenticator = aPdu.getBytes(17, 16);
			timestamp = aPdu.getInt(34);
		} else if (protocol == CMPP) {
			user = aPdu.getString(12, 6);
			authenticator = aPdu.getBytes(18, 16);
			version = aPdu.getUnsignedByte(34);
			timestamp = aPdu.getInt(35);
		} else {
			user = aPdu.getString(12, 21);
			authenticator = aPdu.getBytes(33, 16);
			version = aPdu.getUnsignedByte(49);
			timestamp = aPdu.getInt(50);
		}
		boolean accepted = username.equals(user) && Arrays.equals(authenticator, authenticator(timestamp));
		int status = accepted ? 0 : 3;
		out.println("<- CONNECT " + user + " version 0x" + Integer.toHexString(version) + (accepted ? " accepted" : " refused, status " + status));
		synchronized (writer) {
			writer.clear();
			writer.putInt(4, CONNECT | RESP);
			writer.putInt(8, aPdu.getInt(8));
			if (protocol == CMPP) {
				writer.putByte(12, status);
				writer.putByte(29, version);
				send(30);
			} else {
				writer.putInt(12, status);
				send(16);
			}
		}
		return accepted;
	}

	/** MD5(username + 9 zero bytes + password + timestamp as ten digits MMddHHmmss). */
	private byte[] authenticator(int aTimestamp) throws IOException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(username.getBytes());
			md5.update(new byte[9]);
			md5.update(password.getBytes());
			md5.update(String.format("%010d", aTimestamp).getBytes());
			return md5.digest();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private Submit readSubmit(PduReader aPdu, boolean aMms) throws IOException {
		Submit submit = new Submit();
		submit.sequence = aPdu.getInt(8);
		submit.mms = aMms;
		submit.time = time(aMms);
		int part, parts, coding, esm, pos, length;
		if (protocol == MMPP) {
			parts = aPdu.getUnsignedByte(28);
			part = aPdu.getUnsignedByte(29);
			submit.report = aPdu.getUnsignedByte(30) > 0;
			submit.readReply = aPdu.getUnsignedByte(63) > 0;
			esm = aPdu.getUnsignedByte(64);
			coding = aPdu.getUnsignedByte(65);
			submit.source = aPdu.getString(98, 21);
			// counts are one byte for an SMS at version 0x20 or below, else four
			boolean wide = aMms || version > 0x20;
			int count = wide ? aPdu.getInt(119) : aPdu.getUnsignedByte(119);
			pos = wide ? 123 : 120;
			for (int i = 0; i < count; i++, pos += 21) {
				submit.dests.add(aPdu.getString(pos, 21));
			}
			length = wide ? aPdu.getInt(pos) : aPdu.getUnsignedByte(pos);
			pos += wide ? 4 : 1;
		} else if (protocol == CMPP) {
			parts = aPdu.getUnsignedByte(20);
			part = aPdu.getUnsignedByte(21);
			submit.report = aPdu.getUnsignedByte(22) > 0;
			esm = aPdu.getUnsignedByte(57);
			coding = aPdu.getUnsignedByte(58);
			submit.source = aPdu.getString(107, 21);
			int count = aPdu.getUnsignedByte(128);
			pos = 129;
			for (int i = 0; i < count; i++, pos += 21) {
				submit.dests.add(aPdu.getString(pos, 21));
			}
			length = aPdu.getUnsignedByte(pos++);
		} else {
			parts = aPdu.getUnsignedByte(22);
			part = aPdu.getUnsignedByte(23);
			submit.report = aPdu.getUnsignedByte(24) > 0;
			coding = aPdu.getUnsignedByte(25);
			int count = aPdu.getInt(60);
			pos = 64;
			for (int i = 0; i < count; i++, pos += 32) {
				submit.dests.add(aPdu.getString(pos, 32));
			}
			length = aPdu.getUnsignedByte(pos++);
			submit.source = aPdu.getString(pos + length + 21, 21);
			esm = aPdu.getUnsignedByte(pos + length + 108);
		}
		byte[] content = aPdu.getBytes(pos, length);
		if (!aMms && (esm & 0x40) != 0 && length > 5) {
			// the concatenation header holds the part count and number, whatever the fields say
			parts = content[4] & 0xff;
			part = content[5] & 0xff;
		}
		submit.id = newId();
		out.println("<- " + name(aMms ? MMS_SUBMIT : SUBMIT) + " from " + submit.source + " to " + submit.dests + " part " + part + "/" + parts
				+ " coding " + coding + ": " + text(coding, aMms ? 0 : esm, content));
		if (aMms) {
			pos += length + 28;
			submit.resource = aPdu.getString(pos, 40);
			pos += 40;
			// an MMS's esm_class is its file count
			for (int i = 0; i < esm; i++) {
				int nameLength = aPdu.getUnsignedByte(pos++);
				String fileName = new String(aPdu.getBytes(pos, nameLength), "UTF-8");
				pos += nameLength + 1;
				int dataLength = aPdu.getInt(pos);
				pos += 4 + dataLength;
				out.println("   file " + fileName + " " + dataLength + " bytes");
			}
			if (submit.resource == null) {
				submit.resource = Hex.encodeHexString(newId());
			}
		}
		return submit;
	}

	/** Answers a submit with result 0, then sends its reports when they were asked for. */
	private void answer(Submit aSubmit) throws IOException {
		synchronized (writer) {
			writer.clear();
			writer.putInt(4, (aSubmit.mms ? MMS_SUBMIT : SUBMIT) | RESP);
			writer.putInt(8, aSubmit.sequence);
			writer.putBytes(12, aSubmit.id);
			// the result follows the message ID
			int at = 12 + aSubmit.id.length;
			// Every submit is answered with result 0 in this stub, whereas a real gateway gives a
			// non-zero result for a submit it rejects.
			if (protocol == CMPP) {
				writer.putByte(at, 0);
				send(at + 1);
			} else if (aSubmit.mms) {
				writer.putInt(at, 0);
				writer.putFixedString(at + 4, aSubmit.resource, 40);
				send(at + 44);
			} else {
				writer.putInt(at, 0);
				send(at + 4);
			}
		}
		out.println("-> " + name((aSubmit.mms ? MMS_SUBMIT : SUBMIT) | RESP) + " id " + Hex.encodeHexString(aSubmit.id) + " result 0"
				+ (aSubmit.mms ? " resource " + aSubmit.resource : ""));
		// Reports go out at once after the answer and always say DELIVRD, and READ for a read
		// reply. A real gateway reports when the handset's outcome is known, and that report can
		// be a failure status.
		for (int i = 0; aSubmit.report && i < aSubmit.dests.size(); i++) {
			String dest = (String) aSubmit.dests.get(i);
			if (!aSubmit.mms) {
				report(aSubmit, dest, REPORT, "DELIVRD");
			} else {
				report(aSubmit, dest, MMS_REPORT, "DELIVRD");
				if (aSubmit.readReply) {
					report(aSubmit, dest, MMS_READ_REPLY, "READ");
				}
			}
		}
	}

	/** MMPP sends the command given; CMPP and EMPP a DELIVER with the report flag set. */
	private void report(Submit aSubmit, String aDest, int aCommand, String aStatus) throws IOException {
		String done = time(aSubmit.mms);
		synchronized (writer) {
			writer.clear();
			writer.putInt(8, ++sequence);
			writer.putBytes(12, newId());
			if (protocol == MMPP) {
				int statusWidth = aSubmit.mms ? 64 : 7;
				int timeWidth = aSubmit.mms ? 16 : 10;
				writer.putInt(4, aCommand);
				writer.putFixedString(28, aDest, 21);
				writer.putFixedString(49, aSubmit.source, 21);
				writer.putBytes(70, aSubmit.id);
				writer.putFixedString(90, aStatus, statusWidth);
				writer.putFixedString(90 + statusWidth, aSubmit.time, timeWidth);
				writer.putFixedString(90 + statusWidth + timeWidth, done, timeWidth);
				if (aSubmit.mms) {
					writer.putFixedString(186, "gateway", 16);
					send(202);
				} else {
					send(121);
				}
			} else {
				int pos = deliverHeader(aSubmit.source, aDest, 0, 1, aSubmit.id.length + 52);
				writer.putBytes(pos, aSubmit.id);
				pos += aSubmit.id.length;
				writer.putFixedString(pos, aStatus, 7);
				writer.putFixedString(pos + 7, aSubmit.time, 10);
				writer.putFixedString(pos + 17, done, 10);
				writer.putFixedString(pos + 27, aDest, 21);
				send(pos + 52 + (protocol == CMPP ? 8 : 0));
			}
		}
		out.println("-> " + name(protocol == MMPP ? aCommand : DELIVER) + " " + aStatus + " for " + aDest);
	}

	/** Writes a CMPP or EMPP DELIVER up to its content and returns where the content starts. */
	private int deliverHeader(String aDest, String aSource, int aCoding, int aReportFlag, int aLength) {
		int dest = protocol == CMPP ? 20 : 22;
		int flag = protocol == CMPP ? 75 : 89;
		writer.putInt(4, DELIVER);
		writer.putFixedString(dest, aDest, 21);
		writer.putByte(dest + 33, aCoding);
		writer.putFixedString(dest + 34, aSource, 21);
		writer.putByte(flag, aReportFlag);
		writer.putByte(flag + 1, aLength);
		return flag + 2;
	}

	public void command(String aLine) throws IOException {
		String[] words = aLine.trim().split("\\s+", 4);
		if (words[0].equals("mo") && words.length == 4) {
			deliver(words[1], words[2], words[3]);
		} else if (words[0].equals("mms") && words.length == 4 && protocol == MMPP) {
			String[] rest = words[3].split("\\s+");
			deliverMms(words[1], words[2], rest[0], Arrays.copyOfRange(rest, 1, rest.length));
		} else if (words[0].equals("ping")) {
			synchronized (writer) {
				writer.clear();
				writer.putInt(4, ACTIVE_TEST);
				writer.putInt(8, ++sequence);
				send(12);
			}
			out.println("-> ACTIVE_TEST");
		} else if (words[0].equals("hold")) {
			synchronized (writer) {
				holding = true;
			}
			out.println("holding submit answers");
		} else if (words[0].equals("release")) {
			ArrayList list;
			synchronized (writer) {
				holding = false;
				list = new ArrayList(held);
				held.clear();
			}
			out.println("releasing " + list.size() + " answers");
			for (int i = 0; i < list.size(); i++) {
				answer((Submit) list.get(i));
			}
		} else if (words[0].length() > 0) {
			out.println("commands: mo FROM TO TEXT... | mms FROM TO SUBJECT FILE... (mmpp2) | ping | hold | release");
		}
	}

	/** An SMS from a phone: a DELIVER with the report flag off. */
	private void deliver(String aFrom, String aTo, String aText) throws IOException {
		int coding = SmsUtil.isAscii(aText) ? 0 : 8;
		byte[] content = aText.getBytes(coding == 0 ? "ISO-8859-1" : "UTF-16BE");
		synchronized (writer) {
			writer.clear();
			writer.putInt(8, ++sequence);
			writer.putBytes(12, newId());
			int pos;
			if (protocol == MMPP) {
				writer.putInt(4, DELIVER);
				writer.putFixedString(28, aTo, 21);
				writer.putByte(61, coding);
				writer.putFixedString(62, aFrom, 21);
				// the content length is one byte up to version 0x20, else four
				if (version > 0x20) {
					writer.putInt(83, content.length);
					pos = 87;
				} else {
					writer.putByte(83, content.length);
					pos = 84;
				}
			} else {
				pos = deliverHeader(aTo, aFrom, coding, 0, content.length);
			}
			writer.putBytes(pos, content);
			send(pos + content.length + 20);
		}
		out.println("-> DELIVER from " + aFrom + " to " + aTo + ": " + aText);
	}

	/** An MMS from a phone (MMPP command 7) carrying each file's name and bytes. */
	private void deliverMms(String aFrom, String aTo, String aSubject, String[] aFiles) throws IOException {
		int coding = SmsUtil.isAscii(aSubject) ? 0 : 8;
		byte[] subject = aSubject.getBytes(coding == 0 ? "ISO-8859-1" : "UTF-16BE");
		byte[][] names = new byte[aFiles.length][];
		byte[][] data = new byte[aFiles.length][];
		int length = 87 + subject.length + 20 + 16 + 16 + 40;
		for (int i = 0; i < aFiles.length; i++) {
			File file = new File(aFiles[i]);
			names[i] = file.getName().getBytes("UTF-8");
			data[i] = Files.readAllBytes(file.toPath());
			length += 1 + names[i].length + 1 + 4 + data[i].length;
		}
		if (length > 1024) {
			throw new IOException("an MMS of " + length + " bytes is over the 1024 a client reads");
		}
		synchronized (writer) {
			writer.clear();
			writer.putInt(4, MMS_DELIVER);
			writer.putInt(8, ++sequence);
			writer.putBytes(12, newId());
			writer.putFixedString(28, aTo, 21);
			writer.putByte(60, aFiles.length);
			writer.putByte(61, coding);
			writer.putFixedString(62, aFrom, 21);
			writer.putInt(83, subject.length);
			writer.putBytes(87, subject);
			int pos = 87 + subject.length + 20;
			writer.putFixedString(pos, "gateway", 16);
			writer.putFixedString(pos + 16, time(true), 16);
			writer.putFixedString(pos + 32, Hex.encodeHexString(newId()), 40);
			pos += 72;
			for (int i = 0; i < aFiles.length; i++) {
				writer.putByte(pos++, names[i].length);
				writer.putBytes(pos, names[i]);
				pos += names[i].length;
				writer.putByte(pos++, 0);
				writer.putInt(pos, data[i].length);
				writer.putBytes(pos + 4, data[i]);
				pos += 4 + data[i].length;
			}
			send(pos);
		}
		out.println("-> " + name(MMS_DELIVER) + " from " + aFrom + " to " + aTo + ": " + aSubject + ", " + aFiles.length + " files");
	}

	/** Callers hold the writer lock. */
	private void send(int aLength) throws IOException {
		if (output == null) {
			throw new IOException("no client connected");
		}
		writer.writeTo(output, aLength);
	}

	private byte[] newId() {
		long value;
		synchronized (writer) {
			value = ++lastId;
		}
		byte[] id = new byte[ID_WIDTHS[protocol]];
		for (int i = id.length - 1; i >= 0; i--, value >>>= 8) {
			id[i] = (byte) value;
		}
		return id;
	}

	private static String time(boolean aLong) {
		return new SimpleDateFormat(aLong ? "yyyyMMddHHmmss" : "yyMMddHHmm").format(new Date());
	}

	/** Decodes a submit's content, skipping the concatenation header of a part. */
	private static String text(int aCoding, int aEsmClass, byte[] aContent) throws IOException {
		if (aContent == null) {
			return "";
		}
		int start = (aEsmClass & 0x40) != 0 ? (aContent[0] & 0xff) + 1 : 0;
		String charset = aCoding == 8 ? "UTF-16BE" : aCoding == 15 ? "GB18030" : aCoding == 1 ? "UTF-8" : "ISO-8859-1";
		return new String(aContent, start, aContent.length - start, charset);
	}

	private static String name(int aCommand) {
		String name;
		switch (aCommand & ~RESP) {
		case CONNECT: name = "CONNECT"; break;
		case SUBMIT: name = "SUBMIT"; break;
		case DELIVER: name = "DELIVER"; break;
		case MMS_SUBMIT: name = "MMS_SUBMIT"; break;
		case MMS_DELIVER: name = "MMS_DELIVER"; break;
		case ACTIVE_TEST: name = "ACTIVE_TEST"; break;
		case REPORT: name = "REPORT"; break;
		case MMS_REPORT: name = "MMS_REPORT"; break;
		case MMS_READ_REPLY: name = "MMS_READ_REPLY"; break;
		default: return "0x" + Integer.toHexString(aCommand);
		}
		return (aCommand & RESP) != 0 ? name + "_RESP" : name;
	}
}
