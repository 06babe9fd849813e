/*
 * A modal dialog that sends commands to one smart clock described by devInfo through
 * hpMW.sendMessage. The constructor builds a panel with absolute positioning, and createMainPanel
 * adds a read-only name field and five centred buttons. Sync Time and the three Upload buttons
 * each send one command string and then close the dialog without looking at the reply. Get Status
 * expects a list of label/value rows back: it adds the clock's name at the top and shows the rows
 * in a result dialog, or shows an error box if the reply is not a list.
 */
package zeyt.mw.terms.smartclock;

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

public class GUI_SmartClockSerial_Func extends JDialog
{
    /**
     * Names the target for every command sent and supplies the name shown in the dialog.
     */
    protected MWDeviceInfo	devInfo;
	protected HandPunchMW	hpMW = null;
    protected JPanel		mainPanel;

    protected JTextField	nameTextBox;

    public GUI_SmartClockSerial_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
    {
        // The true flag makes the dialog modal, so it blocks input to its parent until it is
        // disposed.
        super(parent, "Smart Clock Functionality", true);

        devInfo = _devInfo;
        hpMW = _hpMW;
        
        // A null layout means every child must be placed by hand with setSize, setLocation or
        // setBounds.
        mainPanel = new JPanel(null);
        mainPanel.setSize(400, 400);
        getContentPane().add(mainPanel);

        // Must run before nameTextBox is used below, because it is the step that creates the
        // field; reversing the order throws a NullPointerException.
        createMainPanel();
		addWindowListener(new CloseWindowListener());

        setSize(400, 400);
        
    	nameTextBox.setText(devInfo.getName());
    	nameTextBox.setEditable(false);
        
        setResizable(false);
    }

    /**
     * Buttons are centred in the 360-wide box: (360 - 200) / 2 = 80 is each button's x offset.
     */
    int		buttonWidth = 200;
    /**
     * Field initialisers run before the constructor body, so this panel already exists when
     * createMainPanel runs.
     */
    JPanel	settingsBorderBox = new JPanel(null);
    
	protected int createMainPanel()
	{
    	// A titled border (left-justified, at the top) around an inner 5-pixel margin.
    	settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", 1, 2), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 335);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);
		
    	// curTop is the y position of the next row. The name row is at 16 and the first button at
    	// 61, and each later button sits 25 lower: 61, 86, 111, 136, 161.
    	int		curTop = 16, labelWidth = 45;
    	JLabel	nameLabel = new JLabel("Name: ");
    	nameLabel.setSize(labelWidth, 20);
    	nameLabel.setLocation(10, curTop);
    	settingsBorderBox.add(nameLabel);
    	
    	nameTextBox = new JTextField();
    	nameTextBox.setSize(290, 20);
    	// The field starts just past the label, at x = 55; with width 290 it ends at 345, inside
    	// the 360-wide box.
    	nameTextBox.setLocation(labelWidth + 10, curTop);
    	settingsBorderBox.add(nameTextBox);
    	
    	curTop += 45;
    	JButton	jButtonSyncTime = new JButton("Sync Time");
    	jButtonSyncTime.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    	settingsBorderBox.add(jButtonSyncTime);
    	
    	jButtonSyncTime.addActionListener(
    			new ActionListener()
    			{
		    		public void actionPerformed(ActionEvent evt)
		    		{
		    			// Whatever sendMessage returns is ignored, and the dialog closes right
		    			// away.
		    			hpMW.sendMessage(devInfo, "SYNC_TIME", null);	    			
		    			dispose();
		    		}
    			}
    	);
    	
    	curTop += 25;
    	JButton	jButtonGetStatus = new JButton("Get Status");
    	jButtonGetStatus.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    	settingsBorderBox.add(jButtonGetStatus);
    	
    	jButtonGetStatus.addActionListener(
    			new ActionListener()
    			{
		    		public void actionPerformed(ActionEvent evt)
		    		{
		    			List<String[]>			data;
    					// The reply is used only when it is a List; the cast then assumes each
    					// element is a {label, value} String array.
    					Object					ret	= hpMW.sendMessage(devInfo, "GET_STATUS", null);

		    			if((ret != null) && (ret instanceof List))
		    			{
		    				data = (List<String[]>) ret;
		    				// Adds the name row to the returned list itself, which needs a list
		    				// that supports add.
		    				data.add(0, new String[] { "Name", devInfo.getName() });

		    				GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_SmartClockSerial_Func.this, "Smart Clock Status", data, 180);
		    				GUI.centerDialog(infoBox);
		    				infoBox.setVisible(true);
		    			}
		    			else
		    			{
		    				// A null or non-list reply lands here, and unlike the other buttons
		    				// the dialog stays open.
		    				JOptionPane.showMessageDialog(GUI_SmartClockSerial_Func.this, "Could not read Smart Clock.", "Error Reading Smart Clock", JOptionPane.ERROR_MESSAGE);
		    			}
		    		}
    			}
    	);
    	
    	curTop += 25;
    	JButton	jButtonUploadEmps = new JButton("Upload Employees");
    	jButtonUploadEmps.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    	settingsBorderBox.add(jButtonUploadEmps);
    	
    	jButtonUploadEmps.addActionListener(
    			new ActionListener()
    			{
		    		public void actionPerformed(ActionEvent evt)
		    		{
		    			hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEES", null);	    			
		    			dispose();
		    		}
    			}
    	);
    	
    	curTop += 25;
    	JButton	jButtonUploadCodes = new JButton("Upload Codes");
    	jButtonUploadCodes.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    	settingsBorderBox.add(jButtonUploadCodes);
    	
    	jButtonUploadCodes.addActionListener(
    			new ActionListener()
    			{
		    		public void actionPerformed(ActionEvent evt)
		    		{
		    			hpMW.sendMessage(devInfo, "UPLOAD_CODES", null);
		    			dispose();
		    		}
    			}
    	);

    	curTop += 25;
    	JButton	jButtonUploadSettings = new JButton("Upload Settings");
    	jButtonUploadSettings.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    	settingsBorderBox.add(jButtonUploadSettings);
    	
    	jButtonUploadSettings.addActionListener(
    			new ActionListener()
    			{
		    		public void actionPerformed(ActionEvent evt)
		    		{
		    			hpMW.sendMessage(devInfo, "UPLOAD_SETTINGS", null);
		    			dispose();
		    		}
    			}
    	);

    	curTop += 25;
    	
	    // Returns 186, the y below the last button; the constructor does not use it.
	    return curTop;
	}
	
	/**
	 * Disposes the dialog when its window is closed, the same as after a command button.
	 */
	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			dispose();
		}
	}
}
