/*
 * Round-trips each message kind through bytes: a message is written to an in-memory
 * DataOutputStream, read back with Msg.readMsg, and its class and tag are compared. The other
 * tests check reply tags, the exact byte layout, getList and toString text, rejection of malformed
 * input, and empty or long strings.
 */
package mov.rrivero.msg;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;

import org.junit.Test;

public class MsgTest {
	/**
	 * Gives the exact bytes writeTo produces, so tests can compare layouts or write a message a
	 * second time.
	 */
	private static byte[] bytes(Msg m) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(new DataOutputStream(out));
		return out.toByteArray();
	}

	private static Msg read(byte[] b) throws IOException {
		return Msg.readMsg(new DataInputStream(new ByteArrayInputStream(b)));
	}

	/**
	 * Asserts class and tag match before returning the read-back message, so callers only check
	 * the body fields.
	 */
	private static Msg roundTrip(Msg m) throws IOException {
		Msg back = read(bytes(m));
		assertEquals(m.getClass(), back.getClass());
		assertEquals(m.getTag(), back.getTag());
		return back;
	}

	@Test
	public void requestsReadBackWithTheirFieldsAndFreshTags() throws IOException {
		// The non-ASCII email checks that string bodies keep multi-byte characters intact.
		Msg.TLogin login = (Msg.TLogin) roundTrip(new Msg.TLogin("añá@mail.es", "secret"));
		assertEquals("añá@mail.es", login.getEmail());
		assertEquals("secret", login.getPass());
		assertEquals("a.txt", ((Msg.TDelete) roundTrip(new Msg.TDelete("a.txt"))).getName());
		assertEquals("lru", ((Msg.TPolicy) roundTrip(new Msg.TPolicy("lru"))).getMode());
		roundTrip(new Msg.TQuit());
		Msg first = roundTrip(new Msg.TList());
		// A later request gets a larger tag than an earlier one.
		assertTrue(new Msg.TList().getTag() > first.getTag());
	}

	@Test
	public void repliesCarryTheRequestTagAndReadBack() throws IOException {
		Msg req = new Msg.TList();
		Msg[] replies = {
			new Msg.RLogin(req, "welcome"), new Msg.ROk(req), new Msg.RErr(req, "denied"),
			new Msg.RList(req, new String[] {"a"}, new int[] {1}, new long[] {2L}),
			new Msg.RInfo(req, "full"),
		};
		Msg[] back = new Msg[replies.length];
		for (int i = 0; i < replies.length; i++) {
			// A reply takes its tag from the request it answers, not a fresh one.
			assertEquals(req.getTag(), replies[i].getTag());
			back[i] = roundTrip(replies[i]);
			// Writing the read-back message again gives the same bytes, so every field survived.
			assertArrayEquals(bytes(replies[i]), bytes(back[i]));
		}
		assertEquals("denied", ((Msg.RErr) back[2]).getErr());
		assertEquals("full", ((Msg.RInfo) back[4]).getInfo());
	}

	@Test
	public void headerIsBigEndianAndBodyLittleEndian() throws IOException {
		// Tag 0x0102 and type 7 are big-endian, then the string length 2 is little-endian
		// (2,0,0,0) before 'a','b'.
		assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0, 0, 7, 2, 0, 0, 0, 'a', 'b'},
			bytes(new Msg.RErr(new Msg.TDelete(0x0102), "ab")));
		Msg list = new Msg.RList(new Msg.TList(1), new String[] {"f"}, new int[] {0x0102}, new long[] {0x0304L});
		// After tag 1 and type 8 come count 1, length 1, 'f', size 0x0102 as 2,1,0,0, and date
		// 0x0304 as eight little-endian bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 8, 1, 0, 0, 0, 1, 0, 0, 0, 'f',
			2, 1, 0, 0, 4, 3, 0, 0, 0, 0, 0, 0}, bytes(list));
	}

	@Test
	public void getListShowsNameSizeAndDate() throws IOException {
		long ns1 = 1700000000123456789L, ns2 = 5000000000L;
		Msg.RList list = (Msg.RList) read(bytes(new Msg.RList(new Msg.TList(),
			new String[] {"a.txt", "b.bin"}, new int[] {10, 2048}, new long[] {ns1, ns2})));
		// Dates are nanoseconds cut to milliseconds, so 5000000000 becomes new Date(5000).
		assertArrayEquals(new String[] {
			"a.txt 10 bytes " + new Date(ns1 / 1000000L),
			"b.bin 2048 bytes " + new Date(ns2 / 1000000L)}, list.getList());
	}

	@Test
	public void toStringShowsTheFields() {
		Msg.TDelete del = new Msg.TDelete("a.txt");
		assertEquals("tag: " + del.getTag() + " type TDELETE name: a.txt", del.toString());
		assertEquals("tag: 3 type RERR err: boom", new Msg.RErr(new Msg.TList(3), "boom").toString());
		assertEquals("Names: [a, b] SizeFiles [1, 2] dates [3, 4]", new Msg.RList(del,
			new String[] {"a", "b"}, new int[] {1, 2}, new long[] {3L, 4L}).toString());
	}

	@Test
	public void malformedInputIsRejected() {
		// Unknown type 42, a negative string length, a negative list count, and a length of 5 with
		// one byte left are each refused.
		assertThrows(IOException.class, () -> read(new byte[] {0, 0, 0, 1, 0, 0, 0, 42}));
		assertThrows(IOException.class, () -> read(new byte[] {0, 0, 0, 1, 0, 0, 0, 1, -1, -1, -1, -1}));
		assertThrows(IOException.class, () -> read(new byte[] {0, 0, 0, 1, 0, 0, 0, 8, -1, -1, -1, -1}));
		assertThrows(EOFException.class, () -> read(new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 5, 0, 0, 0, 'a'}));
	}

	@Test
	public void emptyAndMultiChunkStringsReadBackWhole() throws IOException {
		assertEquals("", ((Msg.TDelete) read(bytes(new Msg.TDelete("")))).getName());
		// 8192 * 2 + 5 is 16389 characters, so the string spans more than two 8192-sized pieces
		// and must read back whole.
		String big = "x".repeat(8192 * 2 + 5);
		assertEquals(big, ((Msg.TDelete) read(bytes(new Msg.TDelete(big)))).getName());
	}
}
