/*
 * Settings panel that edits three device values (reader id, IP and the HP4000 flag) stored in
 * MWDeviceInfo under RSI_* keys. init must run first, because it builds the fields with
 * createMainPanel and then either loads the stored values or, for a new device, sets the reader id
 * to 0. doSave checks both text fields, marks invalid ones yellow and beeps, and writes back to
 * devInfo only when every check passes.
 */
package zeyt.mw.terms.rsi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.IP;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_RSIReadOnly_Settings extends JPanel implements MWDeviceSettings {
	protected boolean bNew=false;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW;
	
	protected JTextField rsiReaderId;
	protected JTextField rsiIP;
	protected JCheckBox rsiHP4000;
	
	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo=_devInfo;
		bNew=bAddNew;
		hpMW = _hpMW;
		this.setLayout(null);
		
		// The fields only exist after createMainPanel has run, so it must come before the setText
		// calls below.
		createMainPanel();
	    this.setPreferredSize(new Dimension(320,750));
	    
		if(!bNew) {
			rsiReaderId.setText(devInfo.getValue("RSI_READER_ID", ""));
			rsiIP.setText(devInfo.getValue("RSI_IP", ""));
			// Stored as "1" or "0" by doSave and read back here with false as the default.
			rsiHP4000.setSelected(devInfo.getValue("RSI_IS_HP4000", false));
		} else {
			rsiReaderId.setText("0");
		}
	}

	@Override
	public boolean doSave() {
		boolean bOK=true;
		
		// Both non-numeric and negative text end up below zero through the -1 fallback; for
		// example, "abc" gives -1, so the field turns yellow and is reset to "0".
		int rsiReaderIdValue=MWUtils.parseInt(rsiReaderId.getText(),-1);
		if(rsiReaderIdValue<0) {
			bOK=false;
			rsiReaderId.setBackground(Color.YELLOW);
			rsiReaderId.setText("0");
		} else rsiReaderId.setBackground(Color.WHITE);
					
		// The IP counts as valid exactly when IP.parseIP returns a non-null result.
		if(IP.parseIP(rsiIP.getText())==null) {
			bOK=false;
			rsiIP.setBackground(Color.YELLOW);
		} else rsiIP.setBackground(Color.WHITE);

		// Writing only after both checks keeps devInfo from being partly updated when one field is
		// invalid.
		if(bOK) {
			devInfo.setValue("RSI_READER_ID", rsiReaderId.getText());
			devInfo.setValue("RSI_IP", rsiIP.getText());
			devInfo.setValue("RSI_IS_HP4000", rsiHP4000.isSelected()?"1":"0");			
		} else Toolkit.getDefaultToolkit().beep();
		
		return bOK;
	}

	

	protected void createMainPanel() {
		// The label width also serves as the x position of every input field, lining the inputs up
		// in one column at x=190.
		int labelWidth = 190;
		int curTop=5;
		
		JLabel rsiReaderIdLabel = new JLabel("Reader Id: ");
		rsiReaderIdLabel.setSize(labelWidth, 20);
		rsiReaderIdLabel.setLocation(5,curTop);
		this.add(rsiReaderIdLabel);
		rsiReaderId = new JTextField();
		rsiReaderId.setSize(30, 20);
		rsiReaderId.setLocation(labelWidth,curTop);
		this.add(rsiReaderId);
		
		curTop+=25;
		JLabel ipLabel = new JLabel("IP: ");
		ipLabel.setSize(labelWidth, 20);
		ipLabel.setLocation(5,curTop);
		this.add(ipLabel);
		rsiIP = new JTextField();
		rsiIP.setSize(100, 20);
		rsiIP.setLocation(labelWidth,curTop);
		this.add(rsiIP);
		
		curTop+=25;
		JLabel isHP4000 = new JLabel("HP4000: ");
		isHP4000.setSize(labelWidth, 20);
		isHP4000.setLocation(5,curTop);
		this.add(isHP4000);
		rsiHP4000 = new JCheckBox();
		rsiHP4000.setSize(20, 20);
		rsiHP4000.setLocation(labelWidth,curTop);
		this.add(rsiHP4000);
		
		curTop+=25;		
	}
}
