package zeyt.mw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zeyt.util.BasicInOutUtil;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * Static helpers used throughout the middleware: text, hex, little-endian byte packing for the
 * device protocols, time of day, digests, IP addresses and files.
 */
public final class MWUtils {

	/** Name of the header entry createZip puts before the data entry. */
	public static final String ZIP_HEADER_ENTRY = "header.txt";
	/** Renamed copies of an upload file older than this are removed by cleanupFiles. */
	public static final long CLEANUP_AGE_MS = 7L * 24 * 60 * 60 * 1000;

	private MWUtils() {
	}

	// ---------------------------------------------------------------- text

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isBlank(Object o) {
		return o == null || isBlank(o.toString());
	}

	public static boolean equals(String a, String b) {
		return Util.equals(a, b);
	}

	public static boolean equals(byte[] a, byte[] b) {
		return Util.equals(a, b);
	}

	public static boolean equals(int a, int b) {
		return Util.equals(a, b);
	}

	public static int parseInt(String s, int def) {
		if (s == null)
			return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long parseLong(String s, long def) {
		return StringUtils.parseLong(s, def);
	}

	public static float parseFloat(String s, float def) {
		if (s == null)
			return def;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Reads "1"/"0" and "true"/"false"; anything else gives def. */
	public static boolean parseBoolean(String s, boolean def) {
		if (s == null)
			return def;
		s = s.trim();
		if (s.equals("1") || s.equalsIgnoreCase("true"))
			return true;
		if (s.equals("0") || s.equalsIgnoreCase("false"))
			return false;
		return def;
	}

	/** True when s is made of decimal digits only. */
	public static boolean isInteger(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

	/** Splits on any of the delimiter characters; empty tokens are dropped. */
	public static String[] splitString(String s, String delims) {
		List<String> out = new ArrayList<String>();
		splitString(out, s, delims);
		return out.toArray(new String[out.size()]);
	}

	public static void splitString(List<String> out, String s, String delims) {
		for (String t : splitStringWithEmpty(s, delims))
			if (t.length() > 0)
				out.add(t);
	}

	/** Splits on any of the delimiter characters, keeping empty tokens. */
	public static String[] splitStringWithEmpty(String s, String delims) {
		if (s == null || s.length() == 0)
			return new String[0];
		List<String> out = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (delims.indexOf(s.charAt(i)) >= 0) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		out.add(s.substring(start));
		return out.toArray(new String[out.size()]);
	}

	public static String joinString(Collection<String> c, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> it = c.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext())
				sb.append(sep);
		}
		return sb.toString();
	}

	public static String replaceString(String s, String find, String repl) {
		return StringUtils.replaceString(s, find, repl);
	}

	/** Pads on the left with c up to width; longer text is kept whole. */
	public static String leftPad(String s, int width, char c) {
		if (s == null)
			s = "";
		StringBuilder sb = new StringBuilder(width);
		for (int i = s.length(); i < width; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	public static String padLeft(String s, int width, char c) {
		return leftPad(s, width, c);
	}

	public static String padLeft(int n, int width, char c) {
		return leftPad(String.valueOf(n), width, c);
	}

	/** Pads on the right with c up to width; longer text is kept whole. */
	public static String rightPad(String s, int width, char c) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < width)
			sb.append(c);
		return sb.toString();
	}

	/** "000123" gives "123", "000" gives "", null stays null. */
	public static String removePrecedingZeros(String s) {
		if (s == null)
			return null;
		int i = 0;
		while (i < s.length() && s.charAt(i) == '0')
			i++;
		return s.substring(i);
	}

	/** Keeps printable ASCII only, as terminals show no other characters. */
	public static String removeInvalidChars(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0x20 && c < 0x7F)
				sb.append(c);
		}
		return sb.toString();
	}

	public static String generateRandomString(int len) {
		return StringUtils.generateRandomString(len);
	}

	/**
	 * Splits s into entries on entrySep and each entry into key and value on kvSep; keys and
	 * values are trimmed and values are not decoded. skipWithoutValue drops entries that have no
	 * kvSep (otherwise they map to ""); lowerCaseKeys lower-cases the keys.
	 */
	public static void toMap(Map<String, String> out, String s, char entrySep, char kvSep, boolean skipWithoutValue,
			boolean lowerCaseKeys) {
		for (String entry : splitString(s, String.valueOf(entrySep))) {
			int i = entry.indexOf(kvSep);
			if (i < 0 && skipWithoutValue)
				continue;
			String key = (i < 0 ? entry : entry.substring(0, i)).trim();
			if (key.length() > 0)
				out.put(lowerCaseKeys ? key.toLowerCase() : key, i < 0 ? "" : entry.substring(i + 1).trim());
		}
	}

	// ---------------------------------------------------------------- hex

	public static String getHexString(byte[] b) {
		return StringUtils.getHexString(b);
	}

	public static String getHexString(byte[] b, int len) {
		byte[] part = new byte[Math.min(len, b.length)];
		System.arraycopy(b, 0, part, 0, part.length);
		return getHexString(part);
	}

	public static String getHexString(byte b) {
		return StringUtils.getHexString(b);
	}

	public static byte[] getHexByteArray(String hex) {
		return StringUtils.getHexByteArray(hex);
	}

	public static String hexToString(String hex) {
		byte[] b = getHexByteArray(hex);
		return b == null ? null : new String(b);
	}

	public static void byteToHex(StringBuffer sb, byte b) {
		sb.append(getHexString(b));
	}

	// ---------------------------------------------------------------- little-endian packing

	public static int MAKEINT(byte lo, byte hi) {
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}

	public static long MAKELONG(int loWord, int hiWord) {
		return ((long) (hiWord & 0xFFFF) << 16) | (loWord & 0xFFFF);
	}

	public static byte[] GETINT(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	public static void GETINT(byte[] dst, int off, int v) {
		dst[off] = (byte) v;
		dst[off + 1] = (byte) (v >> 8);
	}

	public static byte[] GETLONG(long v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	/** Unsigned little-endian value of len bytes at off. */
	public static long convertToLong(byte[] d, int off, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (d[off + i] & 0xFF);
		return v;
	}

	/** Text of len bytes at off, up to the first NUL. */
	public static String MAKESTRING(byte[] d, int off, int len) {
		if (d == null || off >= d.length)
			return null;
		len = Math.min(len, d.length - off);
		int end = off;
		while (end < off + len && d[end] != 0)
			end++;
		return new String(d, off, end - off);
	}

	public static boolean isBitSet(int v, int bit) {
		return ((v >> bit) & 1) != 0;
	}

	public static int setBit(int v, int bit, boolean on) {
		return on ? v | (1 << bit) : v & ~(1 << bit);
	}

	// ---------------------------------------------------------------- time of day

	/**
	 * Milliseconds since midnight of "HH:MM" or of the 12-hour form "h:mm" followed by a/am or
	 * p/pm. Negative for text that is not a time of day. allow12Hours false refuses the a/p form.
	 */
	public static int parseDayTimeInMS(String s, boolean allow12Hours) {
		if (s == null)
			return -1;
		s = s.trim().toLowerCase();
		int half = -1;
		if (s.endsWith("am") || s.endsWith("pm"))
			s = s.substring(0, s.length() - 1);
		if (s.endsWith("a") || s.endsWith("p")) {
			if (!allow12Hours)
				return -1;
			half = s.endsWith("a") ? 0 : 1;
			s = s.substring(0, s.length() - 1).trim();
		}
		int colon = s.indexOf(':');
		if (colon < 1 || colon != s.lastIndexOf(':'))
			return -1;
		String hh = s.substring(0, colon), mm = s.substring(colon + 1);
		if (!isInteger(hh) || !isInteger(mm) || hh.length() > 2 || mm.length() != 2)
			return -1;
		int h = Integer.parseInt(hh), m = Integer.parseInt(mm);
		if (m > 59)
			return -1;
		if (half >= 0) {
			if (h < 1 || h > 12)
				return -1;
			h = h % 12 + 12 * half;
		} else if (h > 23) {
			return -1;
		}
		return (h * 60 + m) * 60 * 1000;
	}

	/** 12-hour text, such as "12:00a" or "1:30p", that parseDayTimeInMS reads back. */
	public static String format12HoursMS(int ms) {
		int minutes = (ms / 60000) % (24 * 60);
		int h = minutes / 60, m = minutes % 60;
		int h12 = h % 12 == 0 ? 12 : h % 12;
		return h12 + ":" + leftPad(String.valueOf(m), 2, '0') + (h < 12 ? "a" : "p");
	}

	// ---------------------------------------------------------------- digest

	/** Upper-case hex MD5 of the bytes; null for null. */
	public static String digest(byte[] b) {
		if (b == null)
			return null;
		try {
			return getHexString(MessageDigest.getInstance("MD5").digest(b));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String digest(String s) {
		return s == null ? null : digest(s.getBytes());
	}

	/** Digest of the file's contents; the digest of no bytes when it cannot be read. */
	public static String digest(File f) {
		byte[] b = getBytes(f);
		return digest(b == null ? new byte[0] : b);
	}

	// ---------------------------------------------------------------- IP addresses

	/** Dotted IPv4 text as an unsigned 32-bit value, -1 when it is not one. */
	public static long parseIP(String s) {
		String[] parts = splitStringWithEmpty(s == null ? "" : s.trim(), ".");
		if (parts.length != 4)
			return -1;
		long ip = 0;
		for (String p : parts) {
			int n = isInteger(p) && p.length() <= 3 ? Integer.parseInt(p) : -1;
			if (n < 0 || n > 255)
				return -1;
			ip = (ip << 8) | n;
		}
		return ip;
	}

	public static String longIPtoString(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	/** The IPv4 addresses of this computer's network interfaces. */
	public static List<String> getNetworkIPs() {
		List<String> ret = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a.getAddress().length == 4)
						ret.add(a.getHostAddress());
		} catch (Exception e) {
		}
		return ret;
	}

	// ---------------------------------------------------------------- files and streams

	/** The whole file, or null when it cannot be read. */
	public static byte[] getBytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	public static String toString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** Copies in to out with a buffer of bufSize, closes out and returns the byte count. */
	public static int move(InputStream in, OutputStream out, int bufSize) throws IOException {
		try {
			int total = BasicInOutUtil.move(in, out, bufSize);
			out.flush();
			return total;
		} finally {
			out.close();
		}
	}

	public static void moveFile(File from, File to) throws IOException {
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies from to to, replacing it; deleteSource makes it a move. False on failure. */
	public static boolean copyFile(File from, File to, boolean deleteSource) {
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (deleteSource)
				from.delete();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Adds f to the zip as one entry under its own name. */
	public static void zipFile(File f, ZipOutputStream zos) throws IOException {
		zos.putNextEntry(new ZipEntry(f.getName()));
		try (InputStream in = new FileInputStream(f)) {
			in.transferTo(zos);
		}
		zos.closeEntry();
	}

	/** Writes a zip of the optional header (as ZIP_HEADER_ENTRY) and the data under entryName. */
	public static void createZip(File zip, InputStream header, InputStream data, String entryName) throws IOException {
		File dir = zip.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			if (header != null) {
				zos.putNextEntry(new ZipEntry(ZIP_HEADER_ENTRY));
				header.transferTo(zos);
				zos.closeEntry();
			}
			zos.putNextEntry(new ZipEntry(entryName));
			data.transferTo(zos);
			zos.closeEntry();
		}
	}

	/**
	 * Removes the renamed copies "&lt;millis&gt;_fileName" of an upload file in dir whose time
	 * stamp is older than CLEANUP_AGE_MS.
	 */
	public static void cleanupFiles(File dir, String fileName) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		long oldest = System.currentTimeMillis() - CLEANUP_AGE_MS;
		for (File f : files) {
			String n = f.getName();
			int i = n.indexOf('_');
			if (i > 0 && n.substring(i + 1).equals(fileName) && isInteger(n.substring(0, i))
					&& parseLong(n.substring(0, i), Long.MAX_VALUE) < oldest)
				f.delete();
		}
	}
}
