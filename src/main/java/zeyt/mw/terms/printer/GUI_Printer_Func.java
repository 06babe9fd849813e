/*
 * Modal dialog for one printer device that shows its name read-only above two centered buttons.
 * Each button sends its request for that device through HandPunchMW and then closes the dialog.
 * Closing the window also disposes it.
 */
package zeyt.mw.terms.printer;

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

public class GUI_Printer_Func extends JDialog {
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	public GUI_Printer_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Printer Functionality", true);
		devInfo = _devInfo;
		hpMW = _hpMW;
		
		// Null layouts mean every component is placed by explicit size and location calls.
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);
		getContentPane().add(mainPanel);
		
		// createMainPanel must run before the name is set below, because it is what creates
		// nameTextBox.
		createMainPanel();

		addWindowListener(new CloseWindowListener());
		setSize(400, 300);
		
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false);
	}
	
	
	protected void createMainPanel() {
		int curTop = 0;
		int labelWidth;
		
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder( new CompoundBorder( new TitledBorder( null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP ), new EmptyBorder( 5, 5, 5, 5 ) ) );
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);



		curTop = 16;
		labelWidth = 45;
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(nameTextBox);
		
		curTop+= 45;
		int width = 200;
		
		JButton jButtonSyncTime = new JButton("Print Test Page");
  		// Centers the 200-wide button in the 360-wide box: x = (360 - 200) / 2 = 80.
  		jButtonSyncTime.setBounds((360 - width) / 2, curTop, width, 20);
  		settingsBorderBox.add(jButtonSyncTime);
  		jButtonSyncTime.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Sends DO_PRINT_TEST_PAGE with no data for this device, then disposes the
					// dialog.
					hpMW.sendMessage(devInfo, "DO_PRINT_TEST_PAGE", null);
					dispose();
				}
			});
			
			// Each button sits 25 pixels below the previous one; the first sits 45 pixels below
			// the name field.
			curTop+= 25;
			JButton jButtonCheckIfHave = new JButton("Check For Jobs");
  		jButtonCheckIfHave.setBounds((360 - width) / 2, curTop, width, 20);
  		settingsBorderBox.add(jButtonCheckIfHave);
  		jButtonCheckIfHave.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					hpMW.sendMessage(devInfo, "CHECK_FOR_JOBS", null);
					dispose();
				}
			});
	}

  class CloseWindowListener extends WindowAdapter {
    public void windowClosing(WindowEvent evt) {
    	// JDialog only hides itself on close by default, so this disposes it to release the
    	// window.
    	GUI_Printer_Func.this.dispose();
    }
  }
}
