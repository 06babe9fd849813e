/*
 * Builds a Swing panel that edits one device's connection and behaviour settings and writes them
 * back into its MWDeviceInfo. init stores the device, the host and the new-device flag, lays out
 * the controls through createMainPanel, then fills them either from the stored ZK_* keys or from
 * fixed defaults. doSave validates the IP, both ports, the check interval and the update times,
 * and marks each bad field yellow. Only when every check passes does it copy all values back under
 * the same keys; otherwise it beeps. init must run before doSave, since the controls exist only
 * after createMainPanel.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.IP;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_ZKV2_Settings extends JPanel implements MWDeviceSettings {

	/**
	 * True when the panel is for a device being added, so init shows defaults instead of reading
	 * stored values.
	 */
	protected boolean bNew=false;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW;

	protected JTextField txtIP,txtCheckInt,txtUpdateTimes,txtRemotePort,txtLocalPort;
	protected JCheckBox chkVoiceOn;
	protected JCheckBox chkPromptInOut;
	protected JComboBox cmbCollectCostCodeType;

	@Override
	public void init(HandPunchMW _hpMW,MWDeviceInfo _devInfo,boolean bAddNew){
		devInfo=_devInfo;
		hpMW=_hpMW;
		bNew=bAddNew;

		// With a null layout every control below is placed by explicit size and location, so the
		// preferred size set here is all a parent layout sees.
		setLayout(null);
		setPreferredSize(new Dimension(320,550));

		// Must come before the branch below, which writes into the controls this call creates.
		createMainPanel();

		if(!bNew){
			txtIP.setText(devInfo.getValue("ZK_IP",""));
			txtCheckInt.setText(devInfo.getValue("ZK_CHECK_INTERVAL","120"));
			txtUpdateTimes.setText(devInfo.getValue("ZK_UPDATE_TIMES",""));
			txtRemotePort.setText(devInfo.getValue("ZK_PORT_REMOTE","4370"));
			txtLocalPort.setText(devInfo.getValue("ZK_PORT_LOCAL","4371"));
			chkVoiceOn.setSelected(devInfo.getValue("ZK_VOICE_ON",true));
			chkPromptInOut.setSelected(devInfo.getValue("ZK_PROMPT_IN_OUT",false));

			// Index 0 of the combo box means not enabled, so a device with the flag off shows
			// index 0 whatever ZK_CC_TYPE holds.
			boolean bEnableCC=devInfo.getValue("ZK_CC_ENABLED",false);
			if(bEnableCC){
				cmbCollectCostCodeType.setSelectedIndex(devInfo.getValue("ZK_CC_TYPE",1));
			}else{
				cmbCollectCostCodeType.setSelectedIndex(0);
			}
		}else{
			// These match the second arguments passed to getValue above; the IP and update times
			// start empty for a new device.
			txtLocalPort.setText("4371");
			txtRemotePort.setText("4370");
			txtCheckInt.setText("120");
			chkVoiceOn.setSelected(true);
			chkPromptInOut.setSelected(false);
		}
	}

	@Override
	public boolean doSave(){
		// Every check below runs even after one fails, so all bad fields are highlighted in one
		// pass while bOK collects the overall result.
		boolean bOK=true;

		// Unparsable text parses as 0 and fails the range check. For example, "4370" passes (26 to
		// 65000), while "80000" or "abc" turns the field yellow and resets it to 4370.
		int portValue=MWUtils.parseInt(txtRemotePort.getText(),0);
		if(portValue>25&&portValue<=65000) {
			txtRemotePort.setBackground(Color.WHITE);
		}else{
			bOK=false;
			txtRemotePort.setBackground(Color.YELLOW);
			txtRemotePort.setText("4370");
		}

		portValue=MWUtils.parseInt(txtLocalPort.getText(),0);
		if(portValue>25&&portValue<=65000) {
			txtLocalPort.setBackground(Color.WHITE);
		}else{
			bOK=false;
			txtLocalPort.setBackground(Color.YELLOW);
			txtLocalPort.setText("4371");
		}

		if(IP.parseIP(txtIP.getText())==null){
			bOK=false;
			txtIP.setBackground(Color.YELLOW);
		}else{
			txtIP.setBackground(Color.WHITE);
		}

		// The fallback -1 makes empty or non-numeric text fail like zero or a negative value. A
		// rejected field is refilled with "5", so saving again accepts that value.
		int checkIntValue=MWUtils.parseInt(txtCheckInt.getText(),-1);
		if(checkIntValue<=0){
			bOK=false;
			txtCheckInt.setBackground(Color.YELLOW);
			txtCheckInt.setText("5");
		}else{
			txtCheckInt.setBackground(Color.WHITE);
		}

		// When the split yields no entries, this field is neither checked nor recoloured.
		String [] dialAtTimes=MWUtils.splitString(txtUpdateTimes.getText(),",| ");
		if(dialAtTimes.length!=0)
		{
			boolean bDTOK=true;
			for ( int i = 0; i < dialAtTimes.length; i++ )
			{
				// Each entry must split into exactly hour and minute. For example, "17:30" gives
				// h=17, m=30 and passes, while "25:00" (h>24) or "1730" (one part) stops the loop
				// at that entry and marks the field.
				String [] s=MWUtils.splitString(dialAtTimes[i],":");
				if(s.length!=2)
				{
					bOK=false;
					bDTOK=false;
					txtUpdateTimes.setBackground(Color.YELLOW);
					break;
				}

				int h=MWUtils.parseInt(s[0],-1);
				int m=MWUtils.parseInt(s[1],-1);

				if(h<0||m<0||h>24||m>59)
				{
					bOK=false;
					bDTOK=false;
					txtUpdateTimes.setBackground(Color.YELLOW);
					break;
				}
			}

			// The field is reset to white only when every entry passed, so a yellow mark set by
			// the loop is kept.
			if (bDTOK)
				txtUpdateTimes.setBackground(Color.WHITE);
		}

		// Nothing is written unless all fields are valid, so devInfo is never left with part of a
		// save.
		if(bOK)
		{
			devInfo.setValue("ZK_IP",txtIP.getText());
			devInfo.setValue("ZK_CHECK_INTERVAL",txtCheckInt.getText());
			devInfo.setValue("ZK_UPDATE_TIMES",txtUpdateTimes.getText());
			devInfo.setValue("ZK_PORT_REMOTE",txtRemotePort.getText());
			devInfo.setValue("ZK_PORT_LOCAL",txtLocalPort.getText());
			devInfo.setValue("ZK_VOICE_ON",chkVoiceOn.isSelected()?1:0);
			devInfo.setValue("ZK_PROMPT_IN_OUT",chkPromptInOut.isSelected()?1:0);
			// The enabled flag and the type both come from the combo index. For example, Cost
			// Center Tree #3 is index 3, which saves ZK_CC_ENABLED "1" and ZK_CC_TYPE 3, and init
			// later restores that same entry.
			devInfo.setValue("ZK_CC_ENABLED",cmbCollectCostCodeType.getSelectedIndex()>0?"1":"0");
			devInfo.setValue("ZK_CC_TYPE",cmbCollectCostCodeType.getSelectedIndex());
		}else{
			Toolkit.getDefaultToolkit().beep();
		}

		return bOK;
	}

	/**
	 * Stacks label/control rows 25 pixels apart, starting at y=5. Labels sit at x=5 and controls
	 * start at x=labelWidth, so changing labelWidth moves every control.
	 */
	protected void createMainPanel(){
		int labelWidth=185;
		int curTop=5;

		JLabel lblIP=new JLabel("Device IP: ");
		lblIP.setSize(labelWidth,20);
		lblIP.setLocation(5,curTop);
		add(lblIP);

		txtIP = new JTextField();
		txtIP.setSize(100,20);
		txtIP.setLocation(labelWidth,curTop);
		add(txtIP);

		curTop+=25;
		JLabel lblRemotePort=new JLabel("Device Port: ");
		lblRemotePort.setSize(labelWidth,20);
		lblRemotePort.setLocation(5,curTop);
		add(lblRemotePort);

		txtRemotePort = new JTextField();
		txtRemotePort.setSize(50,20);
		txtRemotePort.setLocation(labelWidth,curTop);
		add(txtRemotePort);

		curTop+=25;
		JLabel lblLocalPort=new JLabel("Local Port: ");
		lblLocalPort.setSize(labelWidth,20);
		lblLocalPort.setLocation(5,curTop);
		add(lblLocalPort);

		txtLocalPort = new JTextField();
		txtLocalPort.setSize(50,20);
		txtLocalPort.setLocation(labelWidth,curTop);
		add(txtLocalPort);

		curTop+=25;
		JLabel lblCheckInt=new JLabel("Check Interval (Sec): ");
		lblCheckInt.setSize(labelWidth,20);
		lblCheckInt.setLocation(5,curTop);
		add(lblCheckInt);

		txtCheckInt = new JTextField();
		txtCheckInt.setSize(40,20);
		txtCheckInt.setLocation(labelWidth,curTop);
		add(txtCheckInt);

		curTop+=25;
		JLabel lblUpdateTimes=new JLabel("Update Times (hh:mm, hh:mm): ");
		lblUpdateTimes.setSize(labelWidth,20);
		lblUpdateTimes.setLocation(5,curTop);
		add(lblUpdateTimes);

		txtUpdateTimes = new JTextField();
		txtUpdateTimes.setSize(180,20);
		txtUpdateTimes.setLocation(labelWidth,curTop);
		add(txtUpdateTimes);

		curTop+=25;
		JLabel lblUpdateTimesNote=new JLabel("Note: If above field is left blank system will update through out the day");
		lblUpdateTimesNote.setSize(400,20);
		lblUpdateTimesNote.setLocation(20,curTop);
		add(lblUpdateTimesNote);

		curTop+=25;
		JLabel lblVoiceOn=new JLabel("Enable Voice: ");
		lblVoiceOn.setSize(labelWidth,20);
		lblVoiceOn.setLocation(5,curTop);
		add(lblVoiceOn);

		chkVoiceOn = new JCheckBox();
		chkVoiceOn.setSize(180,20);
		chkVoiceOn.setLocation(labelWidth,curTop);
		add(chkVoiceOn);

		curTop+=25;
		JLabel lblPromptInOut=new JLabel("Prompt In/Out: ");
		lblPromptInOut.setSize(labelWidth,20);
		lblPromptInOut.setLocation(5,curTop);
		add(lblPromptInOut);

		chkPromptInOut = new JCheckBox();
		chkPromptInOut.setSize(180,20);
		chkPromptInOut.setLocation(labelWidth,curTop);
		add(chkPromptInOut);


		curTop+=25;
		JLabel LBLJobCostingLabel = new JLabel("Job Costing: ");
		LBLJobCostingLabel.setSize(labelWidth,20);
		LBLJobCostingLabel.setLocation(5,curTop);
		add(LBLJobCostingLabel);
		cmbCollectCostCodeType=new JComboBox();
		// The order of these items defines the index stored as ZK_CC_TYPE, so reordering them
		// changes what saved devices load.
		cmbCollectCostCodeType.addItem("- Not Enabled -");
		cmbCollectCostCodeType.addItem("Cost Center Tree #1");
		cmbCollectCostCodeType.addItem("Cost Center Tree #2");
		cmbCollectCostCodeType.addItem("Cost Center Tree #3");
		cmbCollectCostCodeType.addItem("Cost Center Tree #4");
		cmbCollectCostCodeType.addItem("Cost Center Tree #5");
		cmbCollectCostCodeType.setSize(160,20);
		cmbCollectCostCodeType.setLocation(labelWidth,curTop);
		add(cmbCollectCostCodeType);

	}
}
