/*
 * Builds a Swing panel for a schedule (hours between checks, start and end times, and seven day
 * checkboxes) and moves its values to and from the string-keyed settings in MWDeviceInfo. getPanel
 * must run first because it creates the fields; after that, getValues loads the stored settings,
 * checkValues validates and normalizes the input, and writeValues stores it. Every key is the
 * prefix plus a suffix. In specific-time mode, start time and day keys add "_SPEC", and the
 * interval and end-time fields are not created or used. The static checkSchedule reads the same
 * keys to decide whether a scheduled run is due now.
 */
package zeyt.mw.terms.forms;

import java.awt.Color;
import java.util.Calendar;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

/**
 * Scheduler settings panel: check interval, start/end time and enabled week days.
 *
 */
public class Form_Scheduler extends JPanel {
	private static final long serialVersionUID = -9090132034141963275L;
	
	/**
	 * Created only by getPanel, and only when specific-time mode is off; txtEndTime is the same.
	 */
	protected JTextField txtCheckInterval;
	protected JTextField txtStartTime;
	protected JTextField txtEndTime;
	//Order from monday to sunday... so 0 = monday and 6 = sunday
	protected JCheckBox[] daysEnabled;
	protected MWDeviceInfo devInfo;
	/**
	 * Every settings key starts with this value, e.g. prefix "X" gives "X_START_TIME" and "X_MON".
	 */
	protected String prefix;
	protected JPanel schedulerPanel;
	/**
	 * Y position of the panel inside its parent; getPanel uses it as the panel's location.
	 */
	protected int curTop;
	
	//Uses a single specific start time instead of the normal one with check intervals
	protected boolean useSpecTimeScheduler = false;
	
	//Key suffix for the check interval value; subclasses may use a different key.
	protected String checkIntervalKey = "_CHECK_INTERVAL";
	
	public Form_Scheduler(String field, int top, MWDeviceInfo _devInfo){
		init(field,top,_devInfo);
	}
	
	/**
	 * The constructors only store their arguments; the components are created later by getPanel.
	 */
	public Form_Scheduler(String field, int top, MWDeviceInfo _devInfo, boolean useSpecificTime){
		init(field,top,_devInfo, useSpecificTime);
	}
	
	protected void init(String field, int top, MWDeviceInfo _devInfo){
		init(field,top,_devInfo, false);
	}
	
	protected void init(String field, int top, MWDeviceInfo _devInfo, boolean useSpecificTime){
		prefix = field;
		curTop = top;
	
		devInfo = _devInfo;
		useSpecTimeScheduler = useSpecificTime;
	}
	
	public JPanel getPanel(){
		int labelWidth = 150;
		int curTopLocal = 5;
		
		// Each call replaces the panel and all fields, so values typed into an earlier panel are
		// not kept.
		schedulerPanel = new JPanel();
		schedulerPanel.setSize(400, 100);
		schedulerPanel.setLocation(0, curTop);
		// In normal mode the rows sit at y = 5, 30 and 55 and the day row at 80, which fits the
		// 100-pixel panel height; in specific-time mode the single start row is at 5 and the day
		// row is at 30.
		if (!useSpecTimeScheduler) {
			JLabel checkIntLabel = new JLabel("Check Interval (Hrs): ");
			checkIntLabel.setSize(labelWidth, 20);
			checkIntLabel.setLocation(5, curTopLocal);
			schedulerPanel.add(checkIntLabel);
			
			txtCheckInterval = new JTextField();
			txtCheckInterval.setSize(80, 20);
			txtCheckInterval.setLocation(labelWidth, curTopLocal);
			schedulerPanel.add(txtCheckInterval);
			
			curTopLocal += 25;
			
			JLabel startTimeLabel = new JLabel("Start Time:");
			startTimeLabel.setSize(labelWidth, 20);
			startTimeLabel.setLocation(5, curTopLocal);
			schedulerPanel.add(startTimeLabel);
			
			txtStartTime = new JTextField();
			txtStartTime.setSize(80, 20);
			txtStartTime.setLocation(labelWidth, curTopLocal);
			schedulerPanel.add(txtStartTime);
			
			curTopLocal += 25;
			
			JLabel endTimeLabel = new JLabel("End Time:");
			endTimeLabel.setSize(labelWidth, 20);
			endTimeLabel.setLocation(5, curTopLocal);
			schedulerPanel.add(endTimeLabel);
			
			txtEndTime = new JTextField();
			txtEndTime.setSize(80, 20);
			txtEndTime.setLocation(labelWidth, curTopLocal);
			schedulerPanel.add(txtEndTime);
		} else {
			JLabel specificTimeLabel = new JLabel("Start Time:");
			specificTimeLabel.setSize(labelWidth, 20);
			specificTimeLabel.setLocation(5, curTopLocal);
			schedulerPanel.add(specificTimeLabel);
			
			txtStartTime = new JTextField();
			txtStartTime.setSize(80, 20);
			txtStartTime.setLocation(labelWidth, curTopLocal);
			schedulerPanel.add(txtStartTime);
		}
		
		curTopLocal = curTopLocal + 25;
		
		daysEnabled = new JCheckBox[7];
		JLabel[] schedulerDayLabel = new JLabel[7];
		//Days
		int currLeft = 5;
		schedulerDayLabel[0] = new JLabel("Mon");
		schedulerDayLabel[1] = new JLabel("Tues");
		schedulerDayLabel[2] = new JLabel("Wed");
		schedulerDayLabel[3] = new JLabel("Thurs");
		schedulerDayLabel[4] = new JLabel("Fri");
		schedulerDayLabel[5] = new JLabel("Sat");
		schedulerDayLabel[6] = new JLabel("Sun");
		
		for (int i = 0; i < 7; i++) {
			schedulerDayLabel[i].setSize(35, 20);
			schedulerDayLabel[i].setHorizontalAlignment(JTextField.RIGHT);
			daysEnabled[i] = new JCheckBox();
			daysEnabled[i].setSize(20, 20);
		}
		// The x steps are not uniform; tracing currLeft gives labels at 5, 60, 115, 175, 220, 270
		// and 320 and boxes at 40, 95, 150, 210, 255, 305 and 355, so the Sun box ends at 375
		// inside the 400-pixel width.
		schedulerDayLabel[0].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[0]);
		currLeft += 35;
		
		daysEnabled[0].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[0]);
		currLeft += 20;
		
		schedulerDayLabel[1].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[1]);
		currLeft += 35;
		
		daysEnabled[1].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[1]);
		currLeft += 20;
		
		schedulerDayLabel[2].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[2]);
		currLeft += 35;
		
		daysEnabled[2].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[2]);
		currLeft += 25;
		
		schedulerDayLabel[3].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[3]);
		currLeft += 35;
		
		daysEnabled[3].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[3]);
		currLeft += 10;
		
		schedulerDayLabel[4].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[4]);
		currLeft += 35;
		
		daysEnabled[4].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[4]);
		currLeft += 15;
		
		schedulerDayLabel[5].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[5]);
		currLeft += 35;
		
		daysEnabled[5].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[5]);
		currLeft += 15;
		
		schedulerDayLabel[6].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[6]);
		currLeft += 35;
		
		daysEnabled[6].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[6]);
		
		// With no layout manager, the sizes and locations set above are used as they are; the
		// default FlowLayout would reposition them.
		schedulerPanel.setLayout(null);
		
		return schedulerPanel;
	}
	
	/**
	 * Requires getPanel first. Missing or empty settings fall back to 12:00a, 1 hour and 11:59p,
	 * and missing day flags fall back to unchecked.
	 */
	public void getValues(){
		String postfix = (useSpecTimeScheduler) ? "_SPEC" : "";
		txtStartTime.setText(devInfo.getValue(prefix + "_START_TIME" + postfix, ""));
		if (txtStartTime.getText().equals("")) {
			txtStartTime.setText("12:00a");
		}
		
		if (!useSpecTimeScheduler) {
			txtCheckInterval.setText(devInfo.getValue(prefix + checkIntervalKey, ""));
			if (txtCheckInterval.getText().equals("")) {
				txtCheckInterval.setText("1");
			}
			txtEndTime.setText(devInfo.getValue(prefix + "_END_TIME", ""));
			if (txtEndTime.getText().equals("")) {
				txtEndTime.setText("11:59p");
			}
		}
		
		daysEnabled[0].setSelected(devInfo.getValue(prefix + "_MON" + postfix, false));
		daysEnabled[1].setSelected(devInfo.getValue(prefix + "_TUES" + postfix, false));
		daysEnabled[2].setSelected(devInfo.getValue(prefix + "_WED" + postfix, false));
		daysEnabled[3].setSelected(devInfo.getValue(prefix + "_THURS" + postfix, false));
		daysEnabled[4].setSelected(devInfo.getValue(prefix + "_FRI" + postfix, false));
		daysEnabled[5].setSelected(devInfo.getValue(prefix + "_SAT" + postfix, false));
		daysEnabled[6].setSelected(devInfo.getValue(prefix + "_SUN" + postfix, false));
	}
	
	/**
	 * Flags each bad field in yellow and resets it to its default, but still returns false so the
	 * caller can show the errors. Valid times are rewritten in the 12-hour form from
	 * format12HoursMS.
	 */
	public boolean checkValues(){
		boolean ok = true;
		
		if (!useSpecTimeScheduler) {
			// Text that is not a number becomes -1, so it fails the same < 1 test as 0 and
			// negative values.
			int checkIntValue = MWUtils.parseInt(txtCheckInterval.getText(), -1);
			if (checkIntValue < 1) {
				ok = false;
				txtCheckInterval.setBackground(Color.YELLOW);
				txtCheckInterval.setText("1");
			} else {
				txtCheckInterval.setBackground(Color.WHITE);
			}
		}
		
		int start = MWUtils.parseDayTimeInMS(txtStartTime.getText(), true);
		if (start < 0) {
			ok = false;
			txtStartTime.setBackground(Color.YELLOW);
			txtStartTime.setText("12:00a");
		} else {
			txtStartTime.setBackground(Color.WHITE);
			txtStartTime.setText(MWUtils.format12HoursMS(start));
		}
		
		if (!useSpecTimeScheduler) {
			int end = MWUtils.parseDayTimeInMS(txtEndTime.getText(), true);
			if (end < 0) {
				ok = false;
				txtEndTime.setBackground(Color.YELLOW);
				txtEndTime.setText("11:59p");
			} else {
				txtEndTime.setBackground(Color.WHITE);
				txtEndTime.setText(MWUtils.format12HoursMS(end));
			}
			// Uses the values parsed above, not the reset text; when start is not before end, both
			// fields turn yellow but keep their text, e.g. start 5:00p and end 9:00a.
			if (start >= end) {
				txtStartTime.setBackground(Color.YELLOW);
				txtEndTime.setBackground(Color.YELLOW);
				ok = false;
			}
		}
		
		return ok;
	}
	
	/**
	 * Stores the field text unparsed, so checkValues must run first if only normalized values
	 * should reach devInfo.
	 */
	public void writeValues(){
		String postfix = (useSpecTimeScheduler) ? "_SPEC" : "";
		devInfo.setValue(prefix + "_START_TIME" + postfix, txtStartTime.getText());
		if (!useSpecTimeScheduler) {
			devInfo.setValue(prefix + "_END_TIME", txtEndTime.getText());
			devInfo.setValue(prefix + checkIntervalKey, txtCheckInterval.getText());
		}
		devInfo.setValue(prefix + "_MON" + postfix, daysEnabled[0].isSelected());
		devInfo.setValue(prefix + "_TUES" + postfix, daysEnabled[1].isSelected());
		devInfo.setValue(prefix + "_WED" + postfix, daysEnabled[2].isSelected());
		devInfo.setValue(prefix + "_THURS" + postfix, daysEnabled[3].isSelected());
		devInfo.setValue(prefix + "_FRI" + postfix, daysEnabled[4].isSelected());
		devInfo.setValue(prefix + "_SAT" + postfix, daysEnabled[5].isSelected());
		devInfo.setValue(prefix + "_SUN" + postfix, daysEnabled[6].isSelected());
	}
	
	public void setVisibility(boolean visible){
		schedulerPanel.setVisible(visible);
	}
	
	public void clear(){
		
	}
	
	// Returns true if the schedule stored under the given prefix is due to run now.
	public static boolean checkSchedule(MWDeviceInfo _devInfo, String prefix, long lastRun, boolean isSpecTime) {
		
		MWDeviceInfo devInfo = _devInfo;
		
		String postfix = (isSpecTime) ? "_SPEC" : "";
		
		Calendar c = Calendar.getInstance();
		
		// check if there is a valid schedule
		int day = c.get(Calendar.DAY_OF_WEEK); // 1 = sunday, 2 = monday...
		
		// check if today is checked for schedule
		if (day == Calendar.MONDAY && !devInfo.getValue(prefix + "_MON" + postfix, false))
			return false;
		if (day == Calendar.TUESDAY && !devInfo.getValue(prefix + "_TUES" + postfix, false))
			return false;
		if (day == Calendar.WEDNESDAY && !devInfo.getValue(prefix + "_WED" + postfix, false))
			return false;
		if (day == Calendar.THURSDAY && !devInfo.getValue(prefix + "_THURS" + postfix, false))
			return false;
		if (day == Calendar.FRIDAY && !devInfo.getValue(prefix + "_FRI" + postfix, false))
			return false;
		if (day == Calendar.SATURDAY && !devInfo.getValue(prefix + "_SAT" + postfix, false))
			return false;
		if (day == Calendar.SUNDAY && !devInfo.getValue(prefix + "_SUN" + postfix, false))
			return false;
		
		long currTime = c.getTimeInMillis();
		
		// check interval since last run
		if (!isSpecTime) {
			int checkIntValue = MWUtils.parseInt(devInfo.getValue(prefix + "_CHECK_INTERVAL", ""), 1);
			// The 60L makes the product long. For example, 2 hours gives 7,200,000 ms, so a run at
			// 09:00 blocks every call before 11:00.
			long interval = checkIntValue * 60L * 60 * 1000;
			if (currTime < lastRun + interval)
				return false;
		}
		
		Calendar beginningOfDay = Calendar.getInstance();
		// This set call fixes only the date, hour and minute, so seconds and milliseconds keep the
		// values from getInstance.
		beginningOfDay.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0);
		
		// check start time
		long start = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_START_TIME"+ postfix, ""), true);
		start += beginningOfDay.getTimeInMillis();

		if (isSpecTime) {
			// Due from today's start time onward, as long as that start is over a minute after
			// lastRun. For example, start 08:00 and lastRun 08:00:30 today gives false for the
			// rest of the day.
			return (currTime >= start && start > lastRun + (1 * 60 * 1000L));// start must be more than 1 minute after the last run.
		} else {
			// check end time
			long end = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_END_TIME", ""), true);
			end += beginningOfDay.getTimeInMillis();
			// Both ends are inclusive; for example, with start 9:00a and end 5:00p, 5:00p itself
			// is still due if the interval has passed.
			return (currTime >= start && currTime <= end);
		}
		
	}
}
