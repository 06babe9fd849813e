/*
 * Settings dialog that configures the base company document panel with prefix
 * "ADMIN_COMPANY_DOCUMENT_UPLOAD", name "AdminCompanyDocumentUpload" and flag true.
 */
package zeyt.mw.terms.upload;

/**
 * Settings dialog box for AdminCompanyDocumentUpload.
 */
public class GUI_AdminCompanyDocumentUpload_Settings extends GUI_CompanyDocumentUpload_Settings_Base {
	private static final long serialVersionUID = -4725898965134402832L;

	public GUI_AdminCompanyDocumentUpload_Settings() {
		super("ADMIN_COMPANY_DOCUMENT_UPLOAD", "AdminCompanyDocumentUpload", true);
	}

}
