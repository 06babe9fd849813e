/*
 * Dialog for running admin company document uploads; all behavior, including the directory upload
 * button, comes from GUI_CompanyDocumentUpload_Func_Base with this title.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for manually performing Admin Company Document uploads.
 */
public class GUI_AdminCompanyDocumentUpload_Func extends GUI_CompanyDocumentUpload_Func_Base {

	private static final long serialVersionUID = 2773512062379330360L;

	public GUI_AdminCompanyDocumentUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Upload Admin Company Documents Functionality");
	}
}
