/*
 * Shows a modal, fixed-size dialog for one device with its name read-only and a single button.
 * Clicking the button sends "DO_LOAD" for the device through hpMW and closes the dialog.
 * Subclasses change the button and its action by overriding getUploadButton and getActionListener,
 * which createMainPanel calls during construction.
 */
package zeyt.mw.terms.gui;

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

public class FuncGui_Base extends JDialog{

	private static final long serialVersionUID = 5349152555611525668L;

	
	protected MWDeviceInfo devInfo;
	
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;

	protected javax.swing.JTextField nameTextBox;
	
	
	public FuncGui_Base(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo, String title){
		super(parent, title, true);
		
		devInfo = _devInfo;
		hpMW = _hpMW;
		
		// A null layout means every child needs an explicit size and location.
		mainPanel = new JPanel(null);  
		mainPanel.setSize(400,300);
		getContentPane().add(mainPanel); 
		
		// This must come before nameTextBox is used below, because createMainPanel creates that
		// field.
		createMainPanel();
		
		addWindowListener(new CloseWindowListener());
		setSize(400, 300);
		
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);

		setResizable(false);
	
	}
	

	
	protected void createMainPanel(){
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), 
				new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);
		
        int curTop = 16;
        
        int labelWidth = 45;
        
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth,20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new javax.swing.JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);
		curTop += 45;

		int buttonWidth = 200;
		
		JButton jButtonSyncTime = getUploadButton();
        
		// This centres the button in the 360-wide box: (360-200)/2 = 80.
		jButtonSyncTime.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
        settingsBorderBox.add(jButtonSyncTime);
		
        jButtonSyncTime.addActionListener(getActionListener());
	}
	
	/**
	 * This runs inside the base constructor, so an override in a subclass sees that subclass's
	 * fields before they are initialized.
	 */
	protected JButton getUploadButton(){
		
		JButton jButtonSyncTime = new JButton("Upload");
		
		return jButtonSyncTime;
	}
	protected ActionListener getActionListener(){

		return new ActionListener() {
	        public void actionPerformed(ActionEvent evt) {
	        	hpMW.sendMessage(devInfo,"DO_LOAD",null);
	        	
	        	dispose();
	        }
    	};
	}
	
	/**
	 * Closing the window disposes the dialog without sending any message.
	 */
	class CloseWindowListener extends WindowAdapter {
		  public void windowClosing(WindowEvent evt) {
			  dispose();
		  }
	}

}
