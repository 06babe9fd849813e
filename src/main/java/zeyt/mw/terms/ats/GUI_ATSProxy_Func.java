/*
 * Shows a modal dialog titled Web Server Functions that displays the device's name, read-only,
 * inside a Functionality box. The panels use no layout manager, so every component is given an
 * explicit size and location.
 */
package zeyt.mw.terms.ats;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_ATSProxy_Func extends JDialog {
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	private static final long serialVersionUID = 6282275557380430594L;

	public GUI_ATSProxy_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Web Server Functions", true);
		this.devInfo = _devInfo;
		this.hpMW = _hpMW;
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);
		getContentPane().add(mainPanel);
		// Must come before the setText call below, since createMainPanel is what creates
		// nameTextBox.
		createMainPanel();
		addWindowListener(new CloseWindowListener());
		setSize(400, 300);
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false);
	}

	protected void createMainPanel() {
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		// Sized to fit inside the 400 by 300 dialog at offset 10,10.
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);

		mainPanel.add(settingsBorderBox);
		int curTop = 16;
		int labelWidth = 45;
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		// The field starts 10 pixels past the 45-pixel label column.
		nameTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(nameTextBox);
		curTop += 45;
	}

	/**
	 * Disposes the dialog when its window is closed.
	 */
	class CloseWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			GUI_ATSProxy_Func.this.dispose();
		}
	}
}
