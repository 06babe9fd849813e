/*
 * Function dialog for file delivery whose only action button, Check For Jobs, sends a
 * CHECK_FOR_JOBS message with no data for this device through hpMW and then closes the dialog.
 */
package zeyt.mw.terms.delivery;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.terms.gui.FuncGui_Base;

public class GUI_FileDelivery_Func extends FuncGui_Base {
	private static final long serialVersionUID = -3820412923788420827L;

	public GUI_FileDelivery_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "File Delivery Functionality");
	}

	@Override
	protected JButton getUploadButton() {

		JButton jButtonCheckIfHave = new JButton("Check For Jobs");

		return jButtonCheckIfHave;
	}

	@Override
	protected ActionListener getActionListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo, "CHECK_FOR_JOBS", null);
				// Closing right after sending means one press of the dialog's button triggers one
				// check.
				dispose();
			}
		};
	}
}
