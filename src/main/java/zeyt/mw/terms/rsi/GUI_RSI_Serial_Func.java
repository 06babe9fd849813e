/*
 * Shows a modal, fixed-size dialog of command buttons for one RSI device. Each button passes a
 * command string and an optional argument to HandPunchMW.sendMessage for that device. Action-only
 * commands close the dialog right after sending. The reader information, setup and user lookups
 * keep the dialog open and show the returned object's rows in a GUI_ResultMessages box, with the
 * device name inserted as the first row. A null reply or a reply of another type is reported as a
 * read error.
 */
package zeyt.mw.terms.rsi;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.GUI;
import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class GUI_RSI_Serial_Func extends JDialog
{
	/**
	 * Device that every command is addressed to; its name heads each result table.
	 */
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;


	/**
	 * createMainPanel must run before nameTextBox is filled, because the field is created there.
	 * The name is shown read-only.
	 */
	public GUI_RSI_Serial_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
	{
		super(parent, "RSI Functionality", true);
		devInfo = _devInfo;
		hpMW = _hpMW;
		// With a null layout, the bordered box and the buttons rely on the absolute bounds set in
		// createMainPanel.
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 400);
		getContentPane().add(mainPanel);
		createMainPanel();
		// The listener disposes the dialog on close, rather than relying on JDialog's default,
		// which only hides it.
		addWindowListener(new CloseWindowListener());
		setSize(400, 400);
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false);
	}

	/**
	 * Buttons are 260 wide and centred in the 360-wide box at x (360-260)/2 = 50. They are stacked
	 * 25 pixels apart from y 61, below the name row at y 16.
	 */
	protected void createMainPanel()
	{
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(
				new CompoundBorder(
						new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP),
						new EmptyBorder(5, 5, 5, 5)
				)
		);
		settingsBorderBox.setSize(360, 335);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);
		int curTop = 16;
        int labelWidth = 45;
		// --- Name
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);
		curTop += 45;
		int buttonWidth = 260;
		JButton jButtonBeep = new JButton("Beep");
		jButtonBeep.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonBeep);
		jButtonBeep.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// The return value is ignored and the dialog closes at once; the other action-only
				// buttons follow the same pattern.
				hpMW.sendMessage(devInfo, "BEEP", null);
				dispose();
			}
		});
		curTop += 25;
		JButton jButtonClearUserDB = new JButton("Clear Clock Users DB");
		jButtonClearUserDB.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonClearUserDB);
		jButtonClearUserDB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "CLEAR_USER_DB", null);
				dispose();
			}
		});
		curTop += 25;
		JButton jButtonGetReaderInfo = new JButton("Get Reader Information");
		jButtonGetReaderInfo.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonGetReaderInfo);
		jButtonGetReaderInfo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				Object ret = hpMW.sendMessage(devInfo, "GET_READER_INFORMATION", null);
				// The instanceof test rejects both null and a reply of another type; either one
				// ends in the error message.
				if (ret != null && ret instanceof RSIReaderInfo)
				{
					java.util.List<String[]> data = ((RSIReaderInfo)ret).toList();
					// The Name row is inserted at index 0, so it appears above the rows from
					// toList.
					data.add(0, new String[]{"Name", devInfo.getName()});
					GUI_ResultMessages infoBox = new GUI_ResultMessages(
							GUI_RSI_Serial_Func.this,
							"RSI Reader Information",
							data,
							165
					);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				}
				else
				{
					JOptionPane.showMessageDialog(
							GUI_RSI_Serial_Func.this,
							"Could not read Hand Punch.",
							"Error Reading RSI",
							JOptionPane.ERROR_MESSAGE
					);
				}
			}
		});
		curTop += 25;
		JButton jButtonBackupUsers = new JButton("Backup Users");
		jButtonBackupUsers.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonBackupUsers);
		jButtonBackupUsers.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "BACKUP_USERS", null);
				dispose();
			}
		});
		curTop += 25;
		JButton jButtonReloadUsers = new JButton("Reload User DB");
		jButtonReloadUsers.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonReloadUsers);
		jButtonReloadUsers.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "RELOAD_ALL_ACCOUNTS", null);
				dispose();
			}
		});
        curTop += 25;
        JButton jButtonGetSetupData = new JButton("Get Setup");
        jButtonGetSetupData.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
        settingsBorderBox.add(jButtonGetSetupData);
        jButtonGetSetupData.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                Object ret = hpMW.sendMessage(devInfo, "GET_SETUP", null);
				if (ret != null && ret instanceof RSISetupData)
				{
					java.util.List<String[]> data = ((RSISetupData)ret).toList();
					data.add(0, new String[]{"Name", devInfo.getName()});
					GUI_ResultMessages infoBox = new GUI_ResultMessages(
							GUI_RSI_Serial_Func.this,
							"RSI Setup",
							data,
							265
					);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				}
				else
				{
					JOptionPane.showMessageDialog(
							GUI_RSI_Serial_Func.this,
							"Could not read Hand Punch.",
							"Error Reading RSI",
							JOptionPane.ERROR_MESSAGE
					);
				}
            }
        });
		curTop += 25;
		JButton jButtonLoadMenu = new JButton("Load Menu");
		jButtonLoadMenu.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonLoadMenu);
		jButtonLoadMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
				hpMW.sendMessage(devInfo, "LOAD_MENU", null);
				dispose();
			}
		});
		curTop += 25;
		JButton jButtonClearMenu = new JButton("Clear Menu");
		jButtonClearMenu.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonClearMenu);
		jButtonClearMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "CLEAR_MENU", null);
				dispose();
			}
		});
		curTop += 25;
		JButton jButtonGeUserRecord = new JButton("Get User Info");
		// This row splits the 260 width: a 160-wide button at x 50, then the user id field at 50 +
		// 160 + 5 = 215, 95 wide, which ends at 310 like the full-width buttons.
		jButtonGeUserRecord.setBounds((360-buttonWidth)/2, curTop, buttonWidth-100, 20);
		settingsBorderBox.add(jButtonGeUserRecord);
		// Declared final so the listener below can read it.
		final JTextField jTextFieldUserId = new JTextField();
		jTextFieldUserId.setBounds((360-buttonWidth)/2 + (buttonWidth-100) + 5, curTop, 95, 20);
		settingsBorderBox.add(jTextFieldUserId);
		jButtonGeUserRecord.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// A blank id is refused here, and nothing is sent to the device.
				if (MWUtils.isBlank(jTextFieldUserId.getText()))
				{
					JOptionPane.showMessageDialog(
							GUI_RSI_Serial_Func.this,
							"Invalid Id.",
							"Error",
							JOptionPane.ERROR_MESSAGE
					);
				}
				else
				{
					// The id text is passed unchanged as the message argument. Unlike the action
					// buttons, the dialog stays open for further lookups.
					Object ret = hpMW.sendMessage(devInfo, "GET_USER_INFORMATION", jTextFieldUserId.getText());
					if (ret != null && ret instanceof RSIUserRecord)
					{
						RSIUserRecord ur = (RSIUserRecord)ret;
						// An all-zero employee id means no such user on the reader
						if (!ur.getEmployeeId().equals("0000000000"))
						{
							java.util.List<String[]> data = ur.toList();
							data.add(0, new String[]{"Name", devInfo.getName()});
							GUI_ResultMessages infoBox = new GUI_ResultMessages(
									GUI_RSI_Serial_Func.this,
									"User Information",
									data,
									165
							);
							GUI.centerDialog(infoBox);
							infoBox.setVisible(true);
						}
						else
						{
							JOptionPane.showMessageDialog(
									GUI_RSI_Serial_Func.this,
									"User does not exists.",
									"Error",
									JOptionPane.ERROR_MESSAGE
							);
						}
					}
					else
					{
						JOptionPane.showMessageDialog(
								GUI_RSI_Serial_Func.this,
								"Could not read Hand Punch.",
								"Error",
								JOptionPane.ERROR_MESSAGE
						);
					}
				}
			}
		});

	}//createMainPanel()

	/**
	 * Closing the window disposes the dialog, the same end state as the action buttons.
	 */
	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			dispose();
		}
	}//class CloseWindowListener

}//class
