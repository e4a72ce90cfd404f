/*
 * Checks that, with PacketDump.debug on, PduWriter.writeTo prints each packet as hex rows of
 * sixteen bytes: an offset, two groups of eight split by a dash, then the bytes as characters with
 * dots for unprintable ones.
 */
package app.valrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PacketDumpTest {

	@Test
	public void debugPrintsEveryWrittenPduAsHexRows() throws Exception {
		PduWriter writer = new PduWriter();
		writer.putInt(4, CommandId.ACTIVE_TEST);
		writer.putInt(8, 0x41424344);
		writer.putFixedString(12, "XYZ", 6);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		boolean debug = PacketDump.debug;
		PacketDump.debug = true;
		try {
			System.setOut(new PrintStream(printed, true));
			// Eighteen bytes put 0x12 in the first word and leave a two-byte second row, whose
			// character column must start where the full row's does.
			writer.writeTo(new ByteArrayOutputStream(), 18);
		} finally {
			System.setOut(out);
			PacketDump.debug = debug;
		}
		String[] rows = printed.toString().split("\r\n");
		assertTrue(rows[0], rows[0].startsWith("000000  00 00 00 12 00 00 00 08 - 41 42 43 44 58 59 5a 00  ........ABCDXYZ."));
		assertTrue(rows[1], rows[1].startsWith("000010  00 00"));
		assertEquals(rows[0].indexOf("........ABCDXYZ."), rows[1].indexOf(".."));
		assertEquals(rows[1].indexOf("..") + 2, rows[1].length());
	}
}
