/*
 * Tests MWUtils string splitting, padding and parsing, little-endian byte packing, hex and IP
 * conversion, and 12-hour day-time parsing, each against fixed expected values.
 */
package zeyt.mw;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MWUtilsTest {

	@Test
	void splittingDropsEmptyTokensUnlessAskedAndPaddingNeverTruncates() {
		// Every character of the delimiter string splits, and empty tokens are dropped, so null
		// input or input made only of delimiters gives an empty array.
		assertArrayEquals(new String[] { "a", "b", "c" }, MWUtils.splitString("a||b,c|", "|,"));
		assertEquals(0, MWUtils.splitString(null, "&").length);
		assertEquals(0, MWUtils.splitString("||", "|").length);
		// Empty tokens are kept here, including the one after the trailing bar, giving four.
		assertArrayEquals(new String[] { "1", "", "3", "" }, MWUtils.splitStringWithEmpty("1||3|", "|"));
		assertEquals("000000042", MWUtils.padLeft(42, 9, '0'));
		// A value longer than the width comes back whole: ten digits stay ten at width 9.
		assertEquals("1234567890", MWUtils.leftPad("1234567890", 9, '0'));
		assertEquals("ab  ", MWUtils.rightPad("ab", 4, ' '));
		assertEquals("abcdef", MWUtils.rightPad("abcdef", 4, ' '));
		assertEquals("123", MWUtils.removePrecedingZeros("000123"));
		assertEquals("", MWUtils.removePrecedingZeros("000"));
		assertEquals(7, MWUtils.parseInt("x", 7));
		assertTrue(MWUtils.parseBoolean("1", false));
		assertFalse(MWUtils.parseBoolean("0", true));
		Map<String, String> m = new HashMap<String, String>();
		// The key is found as 9 even though a space follows the comma in the input.
		MWUtils.toMap(m, "7=Payroll, 9=Hours", ',', '=', false, false);
		assertEquals("Hours", m.get("9"));
	}

	@Test
	void bytePackingIsLittleEndianAndHexRoundTrips() {
		// Little-endian: the first byte is the low one, so 0x07 * 256 + 0xd0 = 1792 + 208 = 2000.
		assertEquals(2000, MWUtils.MAKEINT((byte) 0xd0, (byte) 0x07));
		assertArrayEquals(new byte[] { (byte) 0xd0, 0x07 }, MWUtils.GETINT(2000));
		long t = 0x89ABCDEFL;
		byte[] b = MWUtils.GETLONG(t);
		assertEquals(4, b.length);
		assertEquals(t, MWUtils.convertToLong(b, 0, 4));
		assertEquals(t, MWUtils.MAKELONG(MWUtils.MAKEINT(b[0], b[1]), MWUtils.MAKEINT(b[2], b[3])));
		// Two hex digits per byte: nine zero bytes give eighteen zeros.
		assertEquals("000000000000000000", MWUtils.getHexString(new byte[9]));
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte) i;
		assertArrayEquals(all, MWUtils.getHexByteArray(MWUtils.getHexString(all)));
		assertArrayEquals(new byte[] { -1 }, MWUtils.getHexByteArray("ff"));
		assertEquals("AB", MWUtils.MAKESTRING(new byte[] { 'A', 'B', 0, 'C' }, 0, 4));
		assertEquals(0x80, MWUtils.setBit(0, 7, true));
		// The all-ones address is 2^32 - 1, which is beyond int range, and an address with only
		// three parts gives a negative result.
		assertEquals(4294967295L, MWUtils.parseIP("255.255.255.255"));
		assertTrue(MWUtils.parseIP("1.2.3") < 0);
		assertEquals("10.0.0.1", MWUtils.longIPtoString(MWUtils.parseIP("10.0.0.1")));
		assertEquals(MWUtils.digest("abc"), MWUtils.digest("abc".getBytes()));
	}

	@Test
	void dayTimeParsingReadsBothFormsAndFormatReadsBack() {
		// 13:30 is 13.5 h = 48600000 ms, and 1:30p must name the same time.
		assertEquals(48600000, MWUtils.parseDayTimeInMS("13:30", true));
		assertEquals(48600000, MWUtils.parseDayTimeInMS("1:30p", true));
		assertEquals(0, MWUtils.parseDayTimeInMS("12:00a", true));
		// 11:59 is 719 min = 43140000 ms, and the p adds 12 h.
		assertEquals(43140000 + 43200000, MWUtils.parseDayTimeInMS("11:59p", true));
		assertTrue(MWUtils.parseDayTimeInMS("", true) < 0);
		assertTrue(MWUtils.parseDayTimeInMS("25:00", true) < 0);
		assertTrue(MWUtils.parseDayTimeInMS("13:30p", true) < 0);
		for (int ms : new int[] { 0, 23400000, 43200000, 48600000, 86340000 })
			assertEquals(ms, MWUtils.parseDayTimeInMS(MWUtils.format12HoursMS(ms), true));
		assertEquals("1:30p", MWUtils.format12HoursMS(48600000));
	}
}
