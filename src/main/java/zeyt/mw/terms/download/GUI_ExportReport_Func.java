/*
 * Adds a Download button to the base function dialog; clicking it sends "DO_DOWNLOAD" for this
 * device through hpMW and then closes the dialog.
 */
package zeyt.mw.terms.download;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.terms.gui.FuncGui_Base;

public class GUI_ExportReport_Func extends FuncGui_Base {

	private static final long serialVersionUID = 6085446770494086347L;
	
	public GUI_ExportReport_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Report Download Functionality");
		}
	
	@Override
	protected JButton getUploadButton() {
		JButton jButtonSyncTime = new JButton("Download");
		return jButtonSyncTime;
		}

	@Override
	protected ActionListener getActionListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The message carries null data, which ExportReport.sendMessage does not use for
				// this type.
				hpMW.sendMessage(devInfo, "DO_DOWNLOAD", null);
				dispose();
				}

			};
		}

	}
