/*
 * Modal dialog that edits one setting, the maximum total log size in MB. The constructor builds
 * the controls first and then fills them and wires Save in setup(). Save clamps the value to at
 * least 10, stores it in the preferences, logs the save, calls deleteOldLogFiles and closes the
 * dialog.
 */
package zeyt.mw;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GUI_ExtraSettings extends JDialog {
	
	protected HandPunchMW hpMW;
	protected JTextField txtLogSize;

	public GUI_ExtraSettings(JFrame parent, String title, HandPunchMW _hpMW) {
		super(parent, title, true);
		hpMW = _hpMW;
		mainPanel = new JPanel(null);
		int height = 355;
		mainPanel.setSize(420, height);
		this.getContentPane().add(mainPanel);
		// createMainPanel must run before setup(), because it creates txtLogSize and setup()
		// writes into it; in the other order setup() would hit a null field.
		createMainPanel(height);
		setup();
		addWindowListener(new CloseWindowListener());
		this.setSize(420,height + 40);
		this.setResizable(false);
	}

	/**
	 * btnSave is created when the field is initialised, so createMainPanel can place it and
	 * setup() can label it and add its listener.
	 */
	protected JButton btnSave = new JButton();
	protected JPanel mainPanel;

	protected void setup() {
		btnSave.setText("Save Settings");
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				doSave();
			}
		});
		// Appending "" turns the stored number into the text shown in the field.
		txtLogSize.setText(hpMW.getPreferences().getMaxSizeOfLogsInMB() + "");
	}
	
	protected void doSave() {
		// Text that does not parse falls back to 10, and anything below 10 is raised to 10: "abc"
		// and "3" both give 10, while "25" stays 25.
		int logSize = MWUtils.parseInt(txtLogSize.getText(),10);
		if (logSize < 10)
			logSize = 10;
		hpMW.getPreferences().setMaxSizeOfLogsInMB(logSize);
		hpMW.getLog().log("Extra Settings", "Saved.");
		// This runs after the new limit has been stored in the preferences.
		hpMW.getLog().deleteOldLogFiles();
		dispose();
	}
	
	protected void createMainPanel(int height) {
		
		JPanel settingsBorderBoxBorder = new JPanel(null);
		settingsBorderBoxBorder.setBorder(new CompoundBorder(
				new TitledBorder(null, "Settings", TitledBorder.LEFT,TitledBorder.TOP),
				new EmptyBorder(5, 5, 5, 5)));
		// With height 355 the titled box is 390x265, the scroll pane inside it is 370x235, and
		// Save sits at y 285 below the box.
		settingsBorderBoxBorder.setSize(390, height - 90);
		settingsBorderBoxBorder.setLocation(10, 10);
		mainPanel.add(settingsBorderBoxBorder);
		
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setSize(370, height - 120);
		settingsBorderBox.setLocation(0, 0);
		settingsBorderBox.setLayout(null);
		// The preferred height of 550 is larger than the 235-pixel viewport, so the scroll pane
		// shows a vertical scrollbar.
		settingsBorderBox.setPreferredSize(new Dimension(330, 550));
		JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
		settingsBorderBoxBorder.add(scrollBox);
		scrollBox.setSize(370, height - 120);
		scrollBox.setLocation(10, 20);
		
		
		
		btnSave.setSize(160, 25);
		btnSave.setLocation(120, height - 70);
		mainPanel.add(btnSave);
		
		
		txtLogSize = new JTextField();

		// curTop is the y of the only row; the text field starts at x 130, 10 pixels past the
		// 120-wide label.
		int curTop = 5;
		int labelWidth = 120;
		JLabel logSizeLabel = new JLabel("Max Log Size (MB): ");
		logSizeLabel.setSize(labelWidth, 20);
		logSizeLabel.setLocation(5, curTop);
		settingsBorderBox.add(logSizeLabel);
		
		txtLogSize.setSize(40, 20);
		txtLogSize.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(txtLogSize);
		
	}
	


	class CloseWindowListener extends WindowAdapter {
		public void windowClosing( WindowEvent evt ) {
			// Closing the window drops any unsaved edit, since doSave() is not called.
			GUI_ExtraSettings.this.dispose();
		}
	}


}
