package zeyt.mw;

/**
 * Base64 (RFC 2045) for the Basic proxy credentials.
 */
public final class Base64 {
	private Base64() {
	}

	public static String byteArrayToBase64(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
