/*
 * Receives each log entry's time, type, system and combined message text.
 */
package zeyt.mw;

public interface MWLoggerListener {
	public void log(String time, String type, String system, String msg);
}
