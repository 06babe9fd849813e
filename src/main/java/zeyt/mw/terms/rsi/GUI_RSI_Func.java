/*
 * Presents a modal dialog of actions for one clock device, each sending a named command string
 * through the shared HandPunchMW for the MWDeviceInfo given at construction. Most buttons send
 * their command and close the dialog at once, ignoring the reply. The reader-information, setup
 * and user-lookup buttons keep the dialog open and show the returned object's rows, headed by the
 * device name, in a GUI_ResultMessages box, or an error box when the reply is null or of another
 * type. Layout is absolute, driven by a running vertical offset, and the constructor needs
 * createMainPanel to run before it fills the name field.
 */
package zeyt.mw.terms.rsi;

import java.awt.Frame;
import java.awt.event.ActionEvent;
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

public class GUI_RSI_Func extends JDialog {
	private static final long serialVersionUID = 892088682333957275L;
	/**
	 * The device every command targets; its name also fills the read-only field and heads each
	 * result table.
	 */
	protected MWDeviceInfo devInfo;
	/**
	 * Every button calls sendMessage with devInfo, a command string and an argument that is null
	 * except for the user lookup.
	 */
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;
	/**
	 * Created inside createMainPanel, so it stays null until that method has run.
	 */
	protected JTextField nameTextBox;

	public GUI_RSI_Func (Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		// Passing true makes the dialog modal, so the caller's setVisible blocks until one of the
		// dispose calls closes it.
		super(parent, "RSI Functionality", true);
		devInfo = _devInfo;
		hpMW = _hpMW;
		// With a null layout manager, each component needs its own size and location or it will
		// not show.
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 400);
		getContentPane().add(mainPanel);
        createMainPanel();
        addWindowListener(new CloseWindowListener());
        setSize(400, 400);
        nameTextBox.setText(devInfo.getName());
        // Shows the device name for reference only.
        nameTextBox.setEditable(false);
        setResizable(false); 		
	}
	
    protected void createMainPanel() {
    	
        JPanel settingsBorderBox;
        JButton jButtonBeep,jButtonClearUserDB,jButtonGetReaderInfo,jButtonBackupUsers,jButtonReloadUsers;
        JButton jButtonGetSetupData,jButtonLoadMenu,jButtonClearMenu;
        
    	// Running y offset inside settingsBorderBox; each button row adds 25, a 20-pixel button
    	// plus a 5-pixel gap.
    	int curTop = 0;
    	int buttonWidth = 260;
    	int labelWidth  = 45;

    	settingsBorderBox = new JPanel(null);
    	settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality",
    			TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
    	settingsBorderBox.setSize(360, 335);
    	settingsBorderBox.setLocation(10,10);			
    	mainPanel.add(settingsBorderBox);
    	// Starting at 16 keeps the name row below the titled border's caption.
    	curTop += 16;
        JLabel nameLabel = new JLabel("Name: ");
        nameLabel.setSize(labelWidth, 20);
        nameLabel.setLocation(10, curTop);
        settingsBorderBox.add(nameLabel);
        nameTextBox = new JTextField();
        nameTextBox.setSize(290, 20);
        nameTextBox.setLocation(labelWidth+10, curTop);
        settingsBorderBox.add(nameTextBox);    
        
        // Leaves a wider gap under the name row: the name sits at 16 and the Beep button at 61.
        curTop += 45;
    	jButtonBeep = new JButton("Beep");
		// Centres the button: (360 - 260) / 2 = 50, so it spans x 50 to 310 in the 360-wide box.
		jButtonBeep.setBounds((360-buttonWidth)/2, curTop, buttonWidth,20);
		settingsBorderBox.add(jButtonBeep);
		jButtonBeep.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
			    hpMW.sendMessage(devInfo, "BEEP", null);
			    // The reply to sendMessage is discarded and the dialog closes whether or not the
			    // command succeeded.
			    dispose();			      
			}
		});
		
        curTop += 25;
    	jButtonClearUserDB = new JButton("Clear Clock Users DB");
		jButtonClearUserDB.setBounds((360-buttonWidth)/2, curTop, buttonWidth,20);
		settingsBorderBox.add(jButtonClearUserDB);
		jButtonClearUserDB.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
				hpMW.sendMessage(devInfo, "CLEAR_USER_DB", null);
			    dispose();			      
			}
		});
    	
		 
        curTop += 25;
        jButtonGetReaderInfo = new JButton("Get Reader Information");
		jButtonGetReaderInfo.setBounds((360-buttonWidth)/2, curTop, buttonWidth,20);
		settingsBorderBox.add(jButtonGetReaderInfo);		 

		jButtonGetReaderInfo.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
				Object ret;
				ret = hpMW.sendMessage(devInfo, "GET_READER_INFORMATION", null);
			    // Any reply that is not an RSIReaderInfo, null included, falls to the error box.
			    if (ret!=null && ret instanceof RSIReaderInfo) {
			    	java.util.List<String[]> data = ((RSIReaderInfo) ret).toList();
			    	// Inserting at index 0 puts the device name first, which needs the returned
			    	// list to support insertion.
			    	data.add(0, new String[] {"Name", devInfo.getName()});
			    	GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSI_Func.this, "RSI Reader Information", data, 165);
			    	GUI.centerDialog(infoBox);
			    	// No dispose here, so this dialog stays open behind the information box for
			    	// further actions.
			    	infoBox.setVisible(true);
			    } else {
			    	JOptionPane.showMessageDialog(GUI_RSI_Func.this,"Could not read Hand Punch.", "Error Reading RSI", JOptionPane.ERROR_MESSAGE);   
			    }
			}});

		curTop += 25;
		jButtonBackupUsers = new JButton("Backup Users");
		jButtonBackupUsers.setBounds((360-buttonWidth)/2, curTop, buttonWidth,20);
		settingsBorderBox.add(jButtonBackupUsers);
		jButtonBackupUsers.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
			    hpMW.sendMessage(devInfo, "BACKUP_USERS", null);
			    dispose();			      
			}
		});
		
		curTop += 25;
		jButtonReloadUsers = new JButton("Reload User DB");
		jButtonReloadUsers.setBounds((360-buttonWidth)/2, curTop, buttonWidth,20);
		settingsBorderBox.add(jButtonReloadUsers);
		jButtonReloadUsers.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
				hpMW.sendMessage(devInfo, "RELOAD_ALL_ACCOUNTS", null);
			    dispose();			      
			}
		});

		
		
		curTop += 25;
		jButtonGetSetupData = new JButton("Get Setup");
		jButtonGetSetupData.setBounds((360-buttonWidth)/2, curTop, buttonWidth,20);
		settingsBorderBox.add(jButtonGetSetupData);		 

		jButtonGetSetupData.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
				Object ret;
				ret = hpMW.sendMessage(devInfo, "GET_SETUP", null);
				// Same pattern as reader information, but only an RSISetupData reply is shown.
				if (ret!=null && ret instanceof RSISetupData) {
			    	java.util.List<String[]> data = ((RSISetupData) ret).toList();
			    	data.add(0, new String[] {"Name", devInfo.getName()});
			    	GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSI_Func.this, "RSI Setup", data, 265);
			    	GUI.centerDialog(infoBox);
			    	infoBox.setVisible(true);
			    } else {
			    	JOptionPane.showMessageDialog(GUI_RSI_Func.this,"Could not read Hand Punch.", "Error Reading RSI", JOptionPane.ERROR_MESSAGE);   
			    }
			}});
		
		
		curTop += 25;
		jButtonLoadMenu = new JButton("Load Menu");
		jButtonLoadMenu.setBounds((360-buttonWidth)/2, curTop, buttonWidth,20);
		settingsBorderBox.add(jButtonLoadMenu);
		jButtonLoadMenu.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
				hpMW.sendMessage(devInfo, "LOAD_MENU", null);
			    dispose();			      
			}
		});

		curTop += 25;
		jButtonClearMenu = new JButton("Clear Menu");
		jButtonClearMenu.setBounds((360-buttonWidth)/2, curTop, buttonWidth,20);
		settingsBorderBox.add(jButtonClearMenu);
		jButtonClearMenu.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
				hpMW.sendMessage(devInfo, "CLEAR_MENU", null);
			    dispose();			      
			}
		});

		
		
		// Offsets so far run 61, 86, 111, 136, 161, 186, 211, 236, so this row sits at 261 and
		// ends at 281, inside the 335-high box.
		curTop += 25;
		
		// Declared final so the anonymous listener below can read it.
		final JButton jButtonGeUserRecord = new JButton("Get User Info");
		// The button is 100 narrower, 160 wide from x 50, to make room for the id field on the
		// same row.
		jButtonGeUserRecord.setBounds((360-buttonWidth)/2, curTop, buttonWidth-100,20);
		settingsBorderBox.add(jButtonGeUserRecord);		
		final JTextField jTextFieldUserId = new JTextField();
		// Starts at 50 + 160 + 5 = 215 and is 95 wide, so it ends at 310, the right edge of the
		// full-width buttons.
		jTextFieldUserId.setBounds((360-buttonWidth)/2+(buttonWidth-100)+5, curTop, 95,20);
		settingsBorderBox.add(jTextFieldUserId);

		jButtonGeUserRecord.addActionListener( new java.awt.event.ActionListener() {  
			public void actionPerformed(ActionEvent evt) { 
				// Text rejected by MWUtils.isBlank is refused before any command is sent.
				if (!MWUtils.isBlank(jTextFieldUserId.getText())) {
					// The only command that passes an argument: the field's text exactly as typed,
					// untrimmed.
					Object ret = hpMW.sendMessage(devInfo, "GET_USER_INFORMATION_LOCAL", jTextFieldUserId.getText());
					if (ret!=null && ret instanceof RSIUserRecord) {
						RSIUserRecord ur = (RSIUserRecord) ret;
						// an all-zero employee id marks an empty record on the clock
						if (!ur.getEmployeeId().equals("0000000000")) {
							java.util.List<String[]> data = ur.toList();
					    	data.add(0, new String[] {"Name", devInfo.getName()});
					    	GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSI_Func.this, "User Information", data, 165);
					    	GUI.centerDialog(infoBox);
					    	infoBox.setVisible(true);
						} else {
							// The clock answered, but with an empty record.
							JOptionPane.showMessageDialog(GUI_RSI_Func.this, "User does not exists.", "Error", JOptionPane.ERROR_MESSAGE);
						}
					} else {
						// Covers a null reply or one that is not an RSIUserRecord.
						JOptionPane.showMessageDialog(GUI_RSI_Func.this, "Could not read Hand Punch.", "Error", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					// None of the three error branches closes the dialog, so the user can correct
					// the id and retry.
					JOptionPane.showMessageDialog(GUI_RSI_Func.this, "Invalid Id.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		
    }

    /**
     * Makes the window's close control release the dialog, just as the fire-and-forget buttons do.
     */
    class CloseWindowListener extends WindowAdapter {
        public void windowClosing(WindowEvent evt) {
            dispose();
        }
    }	
	

}
