/*
 * Extends the Synel function dialog with one extra "Upload Bells" button, placed below the
 * inherited buttons, that sends UPLOAD_BELLS for the device and then closes the dialog. The dialog
 * and its border box are made taller so the extra row fits.
 */
package zeyt.mw.terms.synel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_Synel760_Func extends GUI_Synel_Func {
	
	private static final long serialVersionUID = 7678093556520773656L;

	
	public GUI_Synel760_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo);
		// The inherited constructor has already sized everything to 400; this resizes to 420 to
		// leave room for the extra button row.
		mainPanel.setSize(400, 500-80);
		setSize(400, 500-80);
	}
	

	protected int createMainPanel() {
		
		int curTop = super.createMainPanel();
		
		// Upload Bells button 
		JButton jButtonUploadCodes = new JButton("Upload Bells");
		// curTop comes from the base layout, so this button sits directly under Reprogram.
		jButtonUploadCodes.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonUploadCodes);
		
		jButtonUploadCodes.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent evt) {
				
				hpMW.sendMessage(devInfo, "UPLOAD_BELLS", null);
				dispose();
			}
		});
		curTop += 25;		
		
		// The height grows from the base 335 to 365, making room for the one extra row.
		settingsBorderBox.setSize(360, 345+20);
		
		return curTop;
	}


}
