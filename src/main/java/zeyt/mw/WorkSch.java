/*
 * Holds a shift's scheduled in and out times with the allowed early-in and late-out margins, and
 * derives the earliest in and the latest out from them.
 */
package zeyt.mw;

import java.util.TimeZone;

/**
 * Work schedule; all times are in minutes.
 */
public class WorkSch {
	int inTimeMIN;
	int outTimeMIN;
	int minInMIN;
	int maxOutMIN;
	TimeZone tz;

	public WorkSch(int _inTimeMIN, int _outTimeMIN, int _minInMIN, int _maxOutMIN, TimeZone _tz) {
		this.inTimeMIN = _inTimeMIN;
		this.outTimeMIN = _outTimeMIN;
		this.minInMIN = _minInMIN;
		this.maxOutMIN = _maxOutMIN;
		this.tz = _tz;
	}

	public int getInTimeMIN() {
		return inTimeMIN;
	}

	public int getOutTimeMIN() {
		return outTimeMIN;
	}

	public int getMinInTimeMIN() {
		// e.g. an in time of 480 with a 30-minute margin gives 450.
		return inTimeMIN - minInMIN;
	}

	public int getMaxOutTimeMIN() {
		return outTimeMIN + maxOutMIN;
	}

	public boolean isSame(WorkSch other) {
		// The time zone is not compared.
		return this.inTimeMIN == other.inTimeMIN && this.outTimeMIN == other.outTimeMIN && this.minInMIN == other.minInMIN && this.maxOutMIN == other.maxOutMIN;
	}
}
