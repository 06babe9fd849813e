/*
 * Modal dialog that lets a user start a clock synchronisation for one device by hand. The
 * constructor builds an absolute-layout panel through createMainPanel, then shows the device name
 * read-only. The Synchronize button sends SYNC for this device through hpMW and closes the dialog;
 * closing the window disposes it too.
 */
package zeyt.mw.terms.funcs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_LocalClockSynch_Func extends JDialog {
	private static final long serialVersionUID = 929563274483381571L;
	
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	
	public GUI_LocalClockSynch_Func (Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Local Clock Synch Functionality", true);;
		devInfo = _devInfo;
		hpMW = _hpMW;
		// A null layout means each child needs an explicit size and location.
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);
		getContentPane().add(mainPanel);
		createMainPanel();
		addWindowListener(new CloseWindowListener());
		setSize(400,300);
		// createMainPanel creates nameTextBox, so it must run before this line or the field is
		// still null.
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false);		
	}

	protected void createMainPanel() {
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(
								null, "Functionality", TitledBorder.LEFT,
								TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);		
		
		// The first row starts at 26 pixels from the top of the titled box.
		int curTop = 26;
		int labelWidth = 45;
		
		// Name...
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);
		curTop += 45;
		
		//
		// Synch Button
		//
		int buttonWidth = 200;
		JButton jButtonSyncTime = new JButton("Synchronize"); // label
		// Centres the button in the 360-pixel box: (360 - 200) / 2 = 80.
		jButtonSyncTime.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);        
		settingsBorderBox.add(jButtonSyncTime);
		jButtonSyncTime.addActionListener (
        		new ActionListener() {				
					@Override
					public void actionPerformed(ActionEvent evt) {
						// The data argument is null, so only the message type tells the handler
						// what to do.
						hpMW.sendMessage(devInfo, "SYNC", null);
						dispose();
					}        			
        		}
        );
	}
	
	class CloseWindowListener extends WindowAdapter {
      /**
       * Disposing rather than hiding frees the dialog, so each use builds a new one.
       */
      public void windowClosing(WindowEvent evt) { dispose(); }
    }
}
