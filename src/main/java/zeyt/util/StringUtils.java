package zeyt.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;

/**
 * String helpers shared by the layout, upload and utility code. zeyt.mw.MWUtils hands its
 * matching members on to these.
 */
public final class StringUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private StringUtils() {
	}

	/** True for null, "" and whitespace-only text. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Two upper-case hex digits per byte, no separator. */
	public static String getHexString(byte[] b) {
		if (b == null)
			return null;
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
		return sb.toString();
	}

	public static String getHexString(byte b) {
		return getHexString(new byte[] { b });
	}

	/** Inverse of getHexString; either case is read. Null gives null. */
	public static byte[] getHexByteArray(String s) {
		if (s == null)
			return null;
		s = s.trim();
		if ((s.length() & 1) != 0)
			throw new IllegalArgumentException("Hex text needs an even number of characters: " + s);
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Invalid hex text: " + s);
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/** Replaces every literal occurrence of find. */
	public static String replaceString(String s, String find, String repl) {
		if (s == null || find == null || find.length() == 0)
			return s;
		return s.replace(find, repl == null ? "" : repl);
	}

	/** Random letters and digits, safe in file and folder names. */
	public static String generateRandomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	public static long parseLong(String s, long def) {
		if (s == null)
			return def;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The body of a GET on the URL, or null when it cannot be read. */
	public static String loadStringFromURL(String url) {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Trims spaces and control characters; null gives def. */
	public static String asciitrim(String s, String def) {
		return s == null ? def : s.trim();
	}
}
