/*
 * Modal dialog that lets a user trigger an update check for one device by hand. The constructor
 * builds an absolute-layout panel, fills it through createMainPanel, then shows the device name in
 * a read-only field. The button sends DO_CHECKUPDATE for this device through hpMW and closes the
 * dialog, and closing the window also disposes it.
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

public class GUI_AutomaticUpdate_Func extends JDialog {

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;

	public GUI_AutomaticUpdate_Func (Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Automatic Update Functionality", true);;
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
		
		int curTop = 16;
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
		// Check For New Version button...
		//
		int buttonWidth = 200;
		JButton doUpdate = new JButton("Check For New Version"); // label
		// Centres the button in the 360-pixel box: (360 - 200) / 2 = 80.
		doUpdate.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);        
		settingsBorderBox.add(doUpdate);
        doUpdate.addActionListener (
        		new ActionListener() {				
					@Override
					public void actionPerformed(ActionEvent evt) {
						// The type matches the one AutomaticUpdate.sendMessage acts on; no data is
						// needed, so null is passed.
						hpMW.sendMessage(devInfo, "DO_CHECKUPDATE", null);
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
