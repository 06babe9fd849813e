/*
 * Settings panel for a generic serial reader that edits three device values: COM port, baud rate
 * and whether to use the badge id. init builds the fixed-position controls and loads the stored
 * values, or only the 9600 baud default for a new device. doSave checks the inputs, marks bad ones
 * in yellow, and writes all three values only when both checks pass.
 */
package zeyt.mw.terms.opticon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_GenericSerial_Settings extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = 4147649757225679241L;
	
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	
	protected JCheckBox rsiUseBadgeId;
    protected JTextField rsiComPort;
    protected JTextField rsiBaud;

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;
		bNew = bAddNew;
		
		setLayout(null);
		setPreferredSize(new Dimension(320, 260));

        createMainPanel();
        
        if (!bNew) {
        	// Existing devices load their stored values, falling back to unchecked, no port and
        	// 9600 baud.
        	rsiUseBadgeId.setSelected(devInfo.getValue("USE_BADGE", false));
        	rsiComPort.setText(devInfo.getValue("COM", ""));
        	rsiBaud.setText(devInfo.getValue("BAUD", "9600"));
        } else {
        	rsiBaud.setText("9600");
        }
	}

	@Override
	public boolean doSave() {
		boolean bOK = true;

		// -1 is passed as parseInt's default, so any result below zero is rejected and the field
		// is reset to 9600; 0 still passes.
		int iBaud = MWUtils.parseInt(rsiBaud.getText(), -1);
		if (iBaud < 0) {
			bOK = false;
			rsiBaud.setBackground(Color.YELLOW);
			rsiBaud.setText("9600");
		} else {
			rsiBaud.setBackground(Color.WHITE);
		}

		String comPort = rsiComPort.getText();
    	// A blank or whitespace-only port is rejected and cleared; a valid one is saved trimmed.
    	if (comPort == null || comPort.trim().length() == 0) {
    		bOK = false;
    		rsiComPort.setBackground(Color.YELLOW);
    		rsiComPort.setText("");
    	}

    	// Nothing is written unless both checks pass, so a failed save leaves devInfo unchanged;
    	// the beep signals the failure and false tells the caller.
    	if (bOK) {
    		devInfo.setValue("COM", comPort.trim());
    		// The checkbox is stored as 1 or 0.
    		devInfo.setValue("USE_BADGE", rsiUseBadgeId.isSelected() ? "1" : "0");
    		devInfo.setValue("BAUD", rsiBaud.getText());
        } else {
        	Toolkit.getDefaultToolkit().beep();
        }
    	return bOK;
	}
	
	
	protected void createMainPanel() {
        // Labels start at x 5 and inputs at x 190, with rows 25 px apart from y 5; the checkbox
        // sits 4 px left of the input column.
        int labelWidth = 190;
        int curTop = 5;

        //Com Port
        JLabel comPortLabel = new JLabel("Com Port: ");
        comPortLabel.setSize(labelWidth, 20);
        comPortLabel.setLocation(5, curTop);
        add(comPortLabel);
        
        rsiComPort = new JTextField();
        rsiComPort.setSize(50, 20);
        rsiComPort.setLocation(labelWidth, curTop);
        add(rsiComPort);
        
        curTop += 25;
        
        //Modem Baud
        JLabel rsiBaudLabel = new JLabel("Modem Baud: ");
        rsiBaudLabel.setSize(labelWidth, 20);
        rsiBaudLabel.setLocation(5, curTop);
        add(rsiBaudLabel);
        
        rsiBaud = new JTextField();
        rsiBaud.setSize(40, 20);
        rsiBaud.setLocation(labelWidth, curTop);
        add(rsiBaud);
        
        curTop += 25;
        
        //Use badge Id
        JLabel rsiUseBadgeIdLabel = new JLabel("Use Badge Id");
        rsiUseBadgeIdLabel.setSize(labelWidth, 20);
        rsiUseBadgeIdLabel.setLocation(5, curTop);
        add(rsiUseBadgeIdLabel);
        
        rsiUseBadgeId = new JCheckBox();
        rsiUseBadgeId.setSize(20, 20);
        rsiUseBadgeId.setLocation(labelWidth-4, curTop);
        add(rsiUseBadgeId);
	}
}
