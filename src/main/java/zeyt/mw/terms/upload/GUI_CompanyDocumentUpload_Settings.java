/*
 * Settings dialog that configures the base company document panel with prefix
 * "COMPANY_DOCUMENT_UPLOAD" and flag false.
 */
package zeyt.mw.terms.upload;

/**
 * Settings dialog box for CompanyDocumentUpload.
 */
public class GUI_CompanyDocumentUpload_Settings extends GUI_CompanyDocumentUpload_Settings_Base {
	private static final long serialVersionUID = 5190088282018802624L;

	public GUI_CompanyDocumentUpload_Settings() {
		super("COMPANY_DOCUMENT_UPLOAD", "CompanyDocumentUpload", false);
	}

}
