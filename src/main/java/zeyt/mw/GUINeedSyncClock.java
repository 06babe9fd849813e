/*
 * Shows a modal prompt offering to add a local clock sync terminal (device type 16). "Ignore" only
 * records the "SyncClockCheckWasRun" preference. "Add Terminal" first tries to enable an existing
 * type-16 device whose id is not in the active list; if there is none, it builds a new one that
 * checks the time against the web-apps server and saves it. Both buttons set the preference, but
 * closing the window from its title bar does not.
 */
package zeyt.mw;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class GUINeedSyncClock extends JDialog {
	
	protected HandPunchMW hpMW;

	public GUINeedSyncClock(Frame parent, HandPunchMW _hpMW) {
		// Passing true makes the dialog modal, so while it is shown it blocks input to the parent
		// frame.
		super(parent, "Sync. Clock Not Added", true);
		hpMW = _hpMW;
		this.setBackground(SystemColor.control);
		
		JPanel mainPanel;
		mainPanel = new JPanel(null);
		GridLayout gl = new GridLayout(0,1);
		mainPanel.setLayout(gl);
		mainPanel.setSize(450,162);
		mainPanel.setLocation(10,10);
		this.getContentPane().add(mainPanel);
		// The content pane has no layout manager, so mainPanel keeps the bounds set on it above.
		this.getContentPane().setLayout(null);
		mainPanel.add(new Label("Current installation does not have 'Sync. Local Time' terminal added. Without this ")); 
		mainPanel.add(new Label("terminal Middleware will rely on the clock of the computer where the Middleware ")); 
		mainPanel.add(new Label("is installed. If that clock drifts, it may cause punches and other processes ")); 
		mainPanel.add(new Label("to show an incorrect time stamp.")); 
		mainPanel.add(new Label("Do you want to add required terminal?")); 						
		Panel buttons = new Panel();
		buttons.setLayout(new FlowLayout());
		Button buttonOK = new Button(" Add Terminal ");
		buttonOK.addActionListener(new AddListener());
		buttons.add(buttonOK);
		Button buttonIgnore = new Button("  Ignore  ");
		buttonIgnore.addActionListener(new IgnoreListener());
		buttons.add(buttonIgnore);
		// mainPanel uses a one-column GridLayout, so the button panel becomes a sixth row below
		// the five text labels.
		mainPanel.add(buttons, BorderLayout.SOUTH);
		addWindowListener(new CloseWindowListener());
		pack();
		
		// This runs after pack(), so the fixed 470x210 size replaces the packed size.
		this.setSize(470,210);
	}

	class IgnoreListener implements ActionListener {
		public void actionPerformed( ActionEvent evt ) {
			// Storing the flag marks the check as done; the window-close path leaves it unset.
			hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
			GUINeedSyncClock.this.dispose();
		}
	}

	class AddListener implements ActionListener {
		public void actionPerformed( ActionEvent evt ) {
			// The dialog is disposed before any device work, so it is already gone while the
			// device is enabled or created.
			GUINeedSyncClock.this.dispose();
			
			// The id test below treats this as a '|'-separated list of active device ids.
			String aDevices = hpMW.getActiveDevices();
			
			// enable an existing sync clock terminal that is not active yet, if there is one
			List<MWDeviceInfo> deviceInfos = hpMW.getDeviceInfos();
			if (deviceInfos != null) {
				ArrayList<MWDeviceInfo> devInfos = new ArrayList<MWDeviceInfo>(deviceInfos);
				// The loop returns right after enabling the first inactive type-16 device, so at
				// most one device is enabled and no new device is created in that case.
				for (int i = 0; i < devInfos.size(); i++) {
					MWDeviceInfo devInfo = devInfos.get(i);
					if (devInfo.getType() == 16) {
						// The active list is wrapped in '|' so the id matches only between '|' on
						// both sides, and id 1 does not match inside "|12|".
						if (("|" + aDevices + "|").indexOf("|" + devInfo.getId() + "|") == -1) {
							hpMW.deviceEnabled(devInfo);
							hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
							return;
						}
					}
				}
			}
			// Reached when deviceInfos is null or every type-16 device is already active. For
			// example, with active list "3|16" a type-16 device with id 16 matches "|16|" and is
			// skipped.
			MWDeviceInfo devInfoNew = new MWDeviceInfo();
			devInfoNew.setName("Sync. Local Clock");
			devInfoNew.setType(16);
			devInfoNew.setTimeZone("US/Eastern");
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", "5");
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_TYPE", "URL");
			// The time source is the web-apps server URL with "/ta/CurrentTime.jsp" appended.
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", hpMW.getWebAppsConnection().getServerURL() + "/ta/CurrentTime.jsp");
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", "15");
			hpMW.updateDeviceInfo(devInfoNew, true);
			hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
		}
	}

	class CloseWindowListener extends WindowAdapter {
		public void windowClosing( WindowEvent evt ) {
			// Closing the window neither adds a terminal nor sets "SyncClockCheckWasRun".
			GUINeedSyncClock.this.dispose();
		}
	}


}
