/*
 * Shows a modal dialog of buttons, each sending one command for the given device through
 * HandPunchMW.sendMessage. Fields initialised at their declaration, such as buttonWidth and
 * settingsBorderBox, are set up before the constructor body runs, so createMainPanel can use them.
 * createMainPanel also creates nameTextBox, which the constructor fills with the device name only
 * afterwards. Sync Time, Ping, Trace Route and a successful Remove Employee close the dialog after
 * sending, while the other buttons leave it open. Get Status and Query Users read the value
 * sendMessage returns and open a child dialog with it.
 */
package zeyt.mw.terms.zksoftware;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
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

import zeyt.mw.GUI;
import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class GUI_ZK_Func extends JDialog {
	private static final long serialVersionUID = 1929185372800651503L;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW=null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	
	/**
	 * Order matters: createMainPanel must run before nameTextBox is used, because nameTextBox is
	 * only created there; the name box is then made read-only.
	 */
	public GUI_ZK_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "ZK Clock Functionality", true);
		
		devInfo=_devInfo;
		hpMW=_hpMW;
		
		mainPanel=new JPanel(null);
		mainPanel.setSize(400, 235+235);
		getContentPane().add(mainPanel);

		createMainPanel();
		
		addWindowListener(new CloseWindowListener());
		setSize(400, 235 + 235);
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		
		setResizable(false);
	}
	
	/**
	 * Every full-width button is centred in the 360-pixel box at x = (360-300)/2 = 30, so it ends
	 * at 330.
	 */
	int buttonWidth=300;
	JPanel settingsBorderBox = new JPanel(null);
	/**
	 * Stacks controls downward from y=16, moving curTop 25 pixels per row, and returns the y just
	 * below the last button. Trace: 16+45 puts the first button at 61, ten more 25-pixel steps
	 * reach 311, a 50-pixel gap gives 361 for Clear All Users, and the return is 386, inside the
	 * 405-pixel box.
	 */
	protected int createMainPanel() { 
		settingsBorderBox.setBorder(new CompoundBorder(
				new TitledBorder(null, "Functionality", TitledBorder.LEFT,TitledBorder.TOP)
				,new EmptyBorder(5,5,5,5)
		));
		settingsBorderBox.setSize(360, 405);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);
	

		int curTop=16;
		
		//Device name
		int labelWidth=45;		
		JLabel nameLabel=new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		nameTextBox=new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);
		// Leaves 45 pixels between the name row and the first button, against 25 between buttons.
		curTop+=45;
		
		JButton jButtonSyncTime=new JButton("Sync Time");  
		jButtonSyncTime.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonSyncTime);  
		jButtonSyncTime.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo,"SYNC_TIME",null);
				dispose();
			}
		});
			
		curTop+=25;
		JButton jButtonPing=new JButton("Ping");  
		jButtonPing.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonPing);
		jButtonPing.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo,"PING",null);
				dispose();
			}
		});

		curTop+=25;
		JButton jButtonTrace=new JButton("Trace Route");  
		jButtonTrace.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonTrace);
		jButtonTrace.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo,"TRACERT",null);
				dispose();
			}
		});
		
		curTop+=25;
		JButton jButtonGetStatus=new JButton("Get Status");  
		jButtonGetStatus.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonGetStatus);
		jButtonGetStatus.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				// A List result is treated as rows of String pairs; anything else, including null,
				// shows an error dialog instead.
				Object ret=hpMW.sendMessage(devInfo,"GET_STATUS",null);
				if (ret!=null && ret instanceof List) {
					@SuppressWarnings("unchecked")
					List<String[]> data=(List<String[]>)ret;
					// Inserts the device name as the first row of the returned list itself before
					// it is displayed.
					data.add(0, new String[]{"Name",devInfo.getName()});
					GUI_ResultMessages infoBox=new GUI_ResultMessages(GUI_ZK_Func.this, "ZK Clock Status", data, 150);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				}
				else {
					JOptionPane.showMessageDialog(GUI_ZK_Func.this, "Could not read ZK Clock.", "Error Reading ZK Clock", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		curTop+=25;
		JButton jButtonRestart=new JButton("Restart");
		jButtonRestart.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonRestart);
		jButtonRestart.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo,"RESTART",null);
			}
		});
		
		curTop+=25;
		JButton jButtonUpdateSettings=new JButton("Update Settings");
		jButtonUpdateSettings.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonUpdateSettings);
		jButtonUpdateSettings.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo,"UPLOAD_SETTINGS",null);
			}
		});

		curTop+=25;
		JButton jButtonBackupUsers=new JButton("Backup Users");
		jButtonBackupUsers.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonBackupUsers);
		jButtonBackupUsers.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo,"BACKUP_USERS",null);
			}
		});

		curTop+=25;
		JButton jButtonQueryUsers=new JButton("Query Users");
		jButtonQueryUsers.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonQueryUsers);
		jButtonQueryUsers.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				// When the result is not a List, an empty list is used, so the user dialog opens
				// showing its No Users label rather than an error.
				Object ret=hpMW.sendMessage(devInfo,"QUERY_USERS",null);
				if (ret!=null && ret instanceof List) {
					@SuppressWarnings("unchecked")
					List<UserRecord> allUsers=(List<UserRecord>)ret;
					// GUI_Users sorts allUsers in place, stores 150 as its labelWidth, and on Save
					// sends changes back through the same hpMW.
					GUI_Users infoBox=new GUI_Users(GUI_ZK_Func.this, "ZK Clock Users", hpMW, devInfo, allUsers, 150);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				}
				else {
					List<UserRecord> allUsers=new ArrayList<UserRecord>();
					GUI_Users infoBox=new GUI_Users(GUI_ZK_Func.this, "ZK Clock Users", hpMW, devInfo, allUsers, 150);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				}
			}
		});

		curTop+=25;
		JButton jButtonRefreshData=new JButton("Refresh Data");
		jButtonRefreshData.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonRefreshData);
		jButtonRefreshData.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo, "REFRESH_DATA", null);
			}
		});

		curTop+=25;
		JButton jButtonGeUserRecord=new JButton("Remove Employee");
		// The button is 100 pixels narrower than the others so the id field fits beside it: the
		// field starts at 30+200+5 = 235 and is 95 wide, ending at 330 like the full-width
		// buttons.
		jButtonGeUserRecord.setBounds((360-buttonWidth)/2,curTop,buttonWidth-100,20);
		settingsBorderBox.add(jButtonGeUserRecord);
		final JTextField jTextFieldUserId=new JTextField();
		jTextFieldUserId.setBounds((360-buttonWidth)/2+(buttonWidth-100)+5,curTop,95,20);
		settingsBorderBox.add(jTextFieldUserId);
		
		jButtonGeUserRecord.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				// Only a blank id is rejected, and the dialog stays open then; any other text is
				// passed to DELETE_USER exactly as typed.
				if (MWUtils.isBlank(jTextFieldUserId.getText())) {
					JOptionPane.showMessageDialog(GUI_ZK_Func.this, "Invalid Id.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				hpMW.sendMessage(devInfo,"DELETE_USER",jTextFieldUserId.getText());
				dispose();
			}
		});
		

		curTop+=25;
		JButton jButtonUploadEmployees=new JButton("Upload Employees");
		jButtonUploadEmployees.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonUploadEmployees);
		jButtonUploadEmployees.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo,"UPLOAD_EMPLOYEES",null);
			}
		});
		
		// The extra 25 pixels and the red background set Clear All Users apart; it sends as soon
		// as it is clicked.
		curTop+=50;
		JButton jButtonClearAllUsers=new JButton("Clear All Users");
		jButtonClearAllUsers.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonClearAllUsers);
		jButtonClearAllUsers.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo,"CLEAR_ALL_USERS",null);
			}
		});
		jButtonClearAllUsers.setBackground(Color.RED);
		curTop+=25;
		return curTop;
	}
	
	/** This class is used to process WindowEvents. */
	protected class CloseWindowListener extends WindowAdapter {
		/** Closes the window. */
		public void windowClosing(WindowEvent evt) {
			// Closing through the window frame disposes the dialog without sending anything.
			dispose();
		}
	}

}
