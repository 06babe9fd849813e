/*
 * Dialog for running company document uploads; the directory upload button and its action come
 * from GUI_CompanyDocumentUpload_Func_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for manually performing Company Document uploads.
 */
public class GUI_CompanyDocumentUpload_Func extends GUI_CompanyDocumentUpload_Func_Base {

	private static final long serialVersionUID = -6102690096834708937L;

	public GUI_CompanyDocumentUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Upload Company Documents Functionality");
	}
}
