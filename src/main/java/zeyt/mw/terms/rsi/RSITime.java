package zeyt.mw.terms.rsi;

/**
 * A reader's date and time as its bytes: second, minute, hour, day, month and two-digit year.
 */
public class RSITime {
	public byte second;
	public byte minute;
	public byte hour;
	public byte day;
	public byte month;
	public byte year;

	/** For example 2024-03-07 13:05:09. */
	public String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", 2000 + year, month, day, hour, minute, second);
	}
}
