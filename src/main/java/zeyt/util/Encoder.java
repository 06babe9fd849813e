/*
 * Encodes and decodes form-style URL text in UTF-8. A null input becomes an empty string when
 * encoding but stays null when decoding.
 */
package zeyt.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Text encoders. URL is the application/x-www-form-urlencoded form in UTF-8.
 */
public final class Encoder {
	private Encoder() {
	}

	public static final class URL {
		private URL() {
		}

		public static String encode(String s) {
			return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
		}

		public static String decode(String s) {
			return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
	}
}
