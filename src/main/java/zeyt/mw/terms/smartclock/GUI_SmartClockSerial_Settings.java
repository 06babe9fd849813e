/*
 * A subclass of GUI_SmartClock_Settings whose only change is that isSerial returns true.
 */
package zeyt.mw.terms.smartclock;

public class GUI_SmartClockSerial_Settings extends GUI_SmartClock_Settings
{
	protected boolean	isSerial()
	{
		return true;
	}
}
