/*
 * Settings panel for an ATSProxy device with one field: the port the proxy server listens on. init
 * builds the field and fills it, and doSave checks it and writes it to the device's
 * PORT_TO_WAIT_ON value.
 */
package zeyt.mw.terms.ats;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_ATSProxy_Settings extends JPanel implements MWDeviceSettings {

	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	protected JTextField fldPort;

	public boolean doSave() {
		boolean bOK = true;
		int port = MWUtils.parseInt(fldPort.getText(), -1);
		// Anything that is not a port number from 1 to 65535 is rejected. The field is highlighted and reset
		// to 8888, and nothing is saved until the user saves again.
		if (port <= 0 || port > 65535) {
			bOK = false;
			fldPort.setBackground(Color.YELLOW);
			fldPort.setText("8888");
		} else {
			fldPort.setBackground(Color.WHITE);
		}
		if (bOK) {
			// The text is stored as typed, and only after it has parsed as a valid port.
			devInfo.setValue("PORT_TO_WAIT_ON", fldPort.getText());
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
		return bOK;
	}

	/**
	 * Must be called before doSave, since createMainPanel creates fldPort.
	 */
	public void init(HandPunchMW hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		this.devInfo = _devInfo;
		this.bNew = bAddNew;
		setLayout(null);
		setPreferredSize(new Dimension(320, 220));
		createMainPanel();
		if (!bNew) {
			// Existing devices show their stored port, or 7878 when it is unset. New devices start
			// at 7878, the same default ATSProxy falls back to.
			fldPort.setText(devInfo.getValue("PORT_TO_WAIT_ON", "7878"));
		} else {
			fldPort.setText("7878");
		}
	}

	protected void createMainPanel() {
		int labelWidth = 150;
		int curTop = 5;
		JLabel fldPortLabel = new JLabel("Port To Wait On: ");
		fldPortLabel.setSize(labelWidth, 20);
		fldPortLabel.setLocation(5, curTop);
		add(fldPortLabel);
		fldPort = new JTextField();
		fldPort.setSize(40, 20);
		fldPort.setLocation(labelWidth, curTop);
		add(fldPort);
		curTop += 25;
	}
}
