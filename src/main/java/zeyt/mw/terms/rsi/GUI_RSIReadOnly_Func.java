/*
 * Modal dialog that shows a device's name read-only and offers buttons that each send one command
 * string for that device through HandPunchMW.sendMessage. Beep and Backup Users ignore the reply
 * and close the dialog at once. Reader information, setup and user queries expect a typed result,
 * show it as rows in a GUI_ResultMessages box with the device name prepended, and show an error
 * box for any other reply. The constructor must build the panel before it fills the name field,
 * because createMainPanel is what creates that field.
 */
package zeyt.mw.terms.rsi;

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

import zeyt.mw.GUI;
import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class GUI_RSIReadOnly_Func extends JDialog {
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW=null;

	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	
	public GUI_RSIReadOnly_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		// The final true makes the dialog modal, so showing it blocks the caller until dispose is
		// called.
		super(parent,"RSI Functionality",true);
		devInfo = _devInfo;
		hpMW = _hpMW;

		// With a null layout, every child must be placed by explicit setSize, setLocation or
		// setBounds, or it will not be visible.
		mainPanel = new JPanel(null);		
		mainPanel.setSize(400,400);		
		getContentPane().add(mainPanel);
		
		// Must run before nameTextBox is used below, since the field is only created inside
		// createMainPanel.
		createMainPanel();
		addWindowListener (new CloseWindowListener());

		setSize(400,400);
		
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		
		setResizable(false);
	}


	
	protected void createMainPanel(){
		JPanel settingsBorderBox=new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(
		           new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP),
		            new EmptyBorder(5,5,5,5)));		
		settingsBorderBox.setSize(360,335);
		settingsBorderBox.setLocation(10,10);
		mainPanel.add(settingsBorderBox);	
		
		//===================================================================================
		// COMMON
		//===================================================================================
		int curTop=16;
		// The 45-pixel label width puts the name field at x=55, and with a width of 290 it ends at
		// 345, inside the 360-wide box.
		int labelWidth=45;
		JLabel nameLabel=new JLabel("Name: ");
		nameLabel.setSize(labelWidth,20);
		nameLabel.setLocation(10,curTop);
		settingsBorderBox.add(nameLabel);	
		
		nameTextBox=new JTextField();
		nameTextBox.setSize(290,20);
		nameTextBox.setLocation(labelWidth+10,curTop);
		settingsBorderBox.add(nameTextBox);		

		// Each later row advances curTop by 25: 20 pixels of button height plus a 5-pixel gap.
		curTop+=45;
		
		int buttonWidth=260;
		JButton jButtonBeep=new JButton("Beep");
		// The x position (360-260)/2 = 50 centres the 260-wide button in the 360-wide border box,
		// so it spans x 50 to 310.
		jButtonBeep.setBounds((360-buttonWidth)/2,curTop, buttonWidth, 20);
	    settingsBorderBox.add(jButtonBeep);
	    jButtonBeep.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The reply is discarded and the dialog closes right after the send.
				hpMW.sendMessage(devInfo,"BEEP",null);
				dispose();
			}
		});
		
		curTop+=25;
		JButton jButtonGetReaderInfo=new JButton("Get Reader Information");
		jButtonGetReaderInfo.setBounds((360-buttonWidth)/2,curTop, buttonWidth, 20);
	    settingsBorderBox.add(jButtonGetReaderInfo);
	    jButtonGetReaderInfo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				Object ret=hpMW.sendMessage(devInfo,"GET_READER_INFORMATION",null);
				// Any reply that is not an RSIReaderInfo, null included, is reported as a failed
				// read.
				if (ret != null && ret instanceof RSIReaderInfo) {
					List<String[]> data = ((RSIReaderInfo) ret).toList();
					// The name row is inserted at index 0 so it is listed first; this relies on
					// toList returning a list that can be modified.
					data.add(0, new String[] {"Name", devInfo.getName()});
					GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSIReadOnly_Func.this, "RSI Reader Information", data, 165);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				} else {
					JOptionPane.showMessageDialog(GUI_RSIReadOnly_Func.this,
							"Could not read Hand Punch.",
							"Error Reading RSI", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		curTop+=25;
		JButton jButtonBackupUsers=new JButton("Backup Users");
		jButtonBackupUsers.setBounds((360-buttonWidth)/2,curTop, buttonWidth, 20);
	    settingsBorderBox.add(jButtonBackupUsers);
	    jButtonBackupUsers.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// As with Beep, the result is not checked before the dialog closes.
				hpMW.sendMessage(devInfo,"BACKUP_USERS",null);
				dispose();
			}
		});
	    
	    curTop+=25;
		JButton jButtonGetSetupData=new JButton("Get Setup");
		jButtonGetSetupData.setBounds((360-buttonWidth)/2,curTop, buttonWidth, 20);
	    settingsBorderBox.add(jButtonGetSetupData);
	    jButtonGetSetupData.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				Object ret=hpMW.sendMessage(devInfo,"GET_SETUP",null);
				// Any reply other than an RSISetupData, null included, leads to the error box.
				if (ret != null && ret instanceof RSISetupData) {
					List<String[]> data = ((RSISetupData) ret).toList();
					data.add(0, new String[] {"Name", devInfo.getName()});
					GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSIReadOnly_Func.this, "RSI Setup", data, 265);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				} else {
					JOptionPane.showMessageDialog(GUI_RSIReadOnly_Func.this,
							"Could not read Hand Punch.",
							"Error Reading RSI", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	    
	    
		curTop+=25;
		JButton jButtonGeUserRecord=new JButton("Get User Info");
		// The button is 100 pixels narrower (160 wide), leaving room for the id field at
		// x=50+160+5=215, 95 wide, which ends at 310 like the full-width buttons.
		jButtonGeUserRecord.setBounds((360-buttonWidth)/2,curTop,buttonWidth-100,20);
	    settingsBorderBox.add(jButtonGeUserRecord);
	    
	    // Declared final so the anonymous listener below can read it.
	    final JTextField jTextFieldUserId=new JTextField();
	    jTextFieldUserId.setBounds((360-buttonWidth)/2+buttonWidth-100+5,curTop,95,20);
	    settingsBorderBox.add(jTextFieldUserId);
	    
	    jButtonGeUserRecord.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// A blank id is rejected locally, so no message reaches the device.
				if (MWUtils.isBlank(jTextFieldUserId.getText())) {
					JOptionPane.showMessageDialog(GUI_RSIReadOnly_Func.this, "Invalid Id." , "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// The id text goes to the device as typed; nothing here checks that it is numeric.
				Object ret=hpMW.sendMessage(devInfo,"GET_USER_INFORMATION",jTextFieldUserId.getText());
				if (ret != null && ret instanceof RSIUserRecord) {
					RSIUserRecord ur=(RSIUserRecord)ret;
					// A record whose employee id equals the ten-zero string is reported as a
					// missing user instead of being shown.
					if(!ur.getEmployeeId().equals("0000000000")) {
						List<String[]> data = ur.toList();
						data.add(0, new String[] {"Name", devInfo.getName()});
						GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSIReadOnly_Func.this, "User Information", data, 165);
						GUI.centerDialog(infoBox);
						infoBox.setVisible(true);						
					} else {
						JOptionPane.showMessageDialog(GUI_RSIReadOnly_Func.this, "User does not exists." , "Error", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(GUI_RSIReadOnly_Func.this, "Could not read Hand Punch." , "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});		
	}
	
	/**
	 * Closing the window through its frame controls disposes the dialog, just as the command
	 * buttons do.
	 */
	class CloseWindowListener extends WindowAdapter {
		@Override
		public void windowClosing (WindowEvent evt) {
			dispose ();
		}
	}		
}
