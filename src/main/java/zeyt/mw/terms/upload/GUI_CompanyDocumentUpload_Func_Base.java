/*
 * Base for company document upload dialogs that overrides two methods of Upload_FuncGui_Base: the
 * upload button becomes "Upload From Directory", and its listener sends a "DO_UPLOAD" message with
 * a null payload for this device through hpMW.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for manually performing Company Document uploads.
 */
public abstract class GUI_CompanyDocumentUpload_Func_Base extends Upload_FuncGui_Base {

	private static final long serialVersionUID = -8028786586735059985L;

	public GUI_CompanyDocumentUpload_Func_Base(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo, String title) {
		super(parent, _hpMW, _devInfo, title);
	}

	@Override
	protected JButton getUploadButton() {
		final JButton jButtonSyncTime = new JButton("Upload From Directory");
		return jButtonSyncTime;
	}

	@Override
	protected ActionListener getActionListener() {
		return new ActionListener() { public void actionPerformed(ActionEvent evt) {
			hpMW.sendMessage(devInfo, "DO_UPLOAD", null);
			// The dialog closes right after sending, without checking any result of the request.
			dispose();
		}};
	}
}
