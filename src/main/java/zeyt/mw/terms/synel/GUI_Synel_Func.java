/*
 * A modal dialog with one button per Synel terminal command; each button passes a command name to
 * HandPunchMW.sendMessage for the dialog's device. The constructor builds the layout through the
 * overridable createMainPanel and only then fills the read-only name field. Most commands close
 * the dialog right away. GET_STATUS instead stays open and shows the returned rows. Subclasses add
 * buttons by calling super.createMainPanel and placing new rows at the y position it returns.
 */
package zeyt.mw.terms.synel;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_Synel_Func extends JDialog {
	private static final long serialVersionUID = -4285067317450493837L;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	
	protected JPanel mainPanel;
	protected JTextField nameTextBox;

	/**
	 * createMainPanel must run before the name text is set, because that method is what creates
	 * nameTextBox; an override that skips super would leave it null here.
	 */
	public GUI_Synel_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {

		super(parent, "Synel Functionality", true);
		devInfo = _devInfo;
		this.hpMW = _hpMW;
		// The null layout means every child is placed with absolute bounds in createMainPanel.
		mainPanel = new JPanel(null);

		mainPanel.setSize(400, 400);
		getContentPane().add(mainPanel);
		createMainPanel();

		addWindowListener(new CloseWindowListener());
		setSize(400, 400);
		
		// default value assignments
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false);
	}
	
	/**
	 * Closing the window from its frame disposes the dialog, the same way the command buttons do.
	 */
	class CloseWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			dispose();
		}
	}
	
	
	/**
	 * Instance field initializers run before the constructor body, so this width and
	 * settingsBorderBox are ready when the constructor calls createMainPanel, even from a
	 * subclass.
	 */
	int buttonWidth = 200;
	
	JPanel settingsBorderBox = new JPanel(null);
	
	/**
	 * Lays out the name row and nine command buttons top to bottom and returns the next free y
	 * position inside settingsBorderBox. It starts at 16, adds 45 after the name row, then adds 25
	 * per button, giving 16 + 45 + 9 × 25 = 286. Subclasses place further rows from that value.
	 */
	protected int createMainPanel() {

		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null,	"Functionality", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 335);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);

		
		int curTop = 16;
		int labelWidth = 45;

		// Name
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);

		curTop += 45;
		
		
		// Sync Time button 
		JButton jButtonSyncTime = new JButton("Sync Time");
		// Each button is centered in the 360-wide box: (360 - 200) / 2 = 80.
		jButtonSyncTime.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonSyncTime);
		
		jButtonSyncTime.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				
				// This call runs on the event thread, so the dialog stays open until sendMessage
				// returns and only then is disposed.
				hpMW.sendMessage(devInfo, "SYNC_TIME", null);
				dispose();
			}
		});
		curTop += 25;
		
		
		// Ping button
		JButton jButtonPing = new JButton("Ping");
		jButtonPing.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonPing);
		
		jButtonPing.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo, "PING", null);
				dispose();
			}
		});
		curTop += 25;

		// Trace Route Button
		JButton jButtonTrace = new JButton("Trace Route");
		jButtonTrace.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonTrace);

		jButtonTrace.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
							
				hpMW.sendMessage(devInfo, "TRACERT", null);
				dispose();
			}
		});
		curTop += 25;
		
		
		// Get Status Button
		JButton jButtonGetStatus = new JButton("Get Status");
		jButtonGetStatus.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonGetStatus);

		jButtonGetStatus.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				
				// Runs synchronously and does not close the dialog, so the user can run other
				// commands after viewing the status.
				Object ret  = hpMW.sendMessage(devInfo, "GET_STATUS", null);
				// A null result or any non-List result is treated as a failed read and shown as an
				// error dialog.
				if (ret!=null && ret instanceof java.util.List) {
					
					
					@SuppressWarnings("unchecked")
					List<String[]> data = (List<String[]>) ret;
					// Inserts a Name row at index 0 of the returned list itself, so the device
					// name appears first in the result box; the list must accept insertion.
					data.add(0, new String[] {"Name", devInfo.getName()});
					
					GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_Synel_Func.this, "Synel Status", data, 280);
					zeyt.mw.GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
					
					
				} else {
					JOptionPane.showMessageDialog(GUI_Synel_Func.this, "Could not read Synel.", "Error Reading Synel", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		curTop += 25;

		// Clear Buffer button
		JButton jButtonClearBuffer = new JButton("Clear Buffer");
		jButtonClearBuffer.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonClearBuffer);
		
		jButtonClearBuffer.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				// Unlike Sync Time, Ping and Trace Route, this command runs on its own thread, so
				// the dialog closes at once without waiting. Any result from sendMessage is
				// discarded.
				Thread t = new Thread() {
					public void run() {
						hpMW.sendMessage(devInfo, "CLEAR_BUFFER", null);
					}
				};
				t.start();
				dispose();
			}
		});
		curTop += 25;
		
		
		// Reset Buffer button
		JButton jButtonResetBuffer = new JButton("Reset Buffer");
		jButtonResetBuffer.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonResetBuffer);
		
		jButtonResetBuffer.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				Thread t = new Thread() {
					public void run() {
						hpMW.sendMessage(devInfo, "RESET_BUFFER", null);
					}
				};
				t.start();
				dispose();
			}
		});
		curTop += 25;
		
		
		// Upload Employees button
		JButton jButtonUploadEmps = new JButton("Upload Employees");
		jButtonUploadEmps.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonUploadEmps);
		
		jButtonUploadEmps.addActionListener(new ActionListener () {
			
			public void actionPerformed(ActionEvent evt) {
				Thread t = new Thread() {
					public void run() {
						hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEES", null);
					}
				};
				t.start();
				dispose();
			}
		});
		curTop += 25;
		
		
		// Upload Codes button
		JButton jButtonUploadCodes = new JButton("Upload Codes");
		jButtonUploadCodes.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonUploadCodes);
		
		jButtonUploadCodes.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				
				Thread t = new Thread() {
					public void run() {
						hpMW.sendMessage(devInfo, "UPLOAD_CODES", null);
					}
				};
				t.start();
				dispose();
			}
		});
		curTop += 25;
		
		
		// Upload Settings button
		JButton jButtonUploadSettings = new JButton("Upload Settings");
		jButtonUploadSettings.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonUploadSettings);
		
		jButtonUploadSettings.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				
				Thread t = new Thread() {
					public void run() {
						hpMW.sendMessage(devInfo, "UPLOAD_SETTINGS", null);
					}
				};
				t.start();
				dispose();
			}
		});
		curTop += 25;

		
		// Reprogram Button
		JButton jButtonReprogram = new JButton("Reprogram");
		// The red background marks this button apart from the others; it runs synchronously before
		// the dialog closes.
		jButtonReprogram.setBackground(Color.RED);
		jButtonReprogram.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonReprogram);

		jButtonReprogram.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				
				hpMW.sendMessage(devInfo, "REPROGRAM", null);
				dispose();
			}
		});		
		
	
		curTop += 25;

		
		
		return curTop;
	}
	
}
