/*
 * Sets up Upload_SettingsGuiScheduler_Base with the key prefix "COMPANY_INFORMATION_UPLOAD" and a
 * false flag.
 */
package zeyt.mw.terms.upload;

public class GUI_CompanyInformationUpload_Settings extends Upload_SettingsGuiScheduler_Base {

	private static final long serialVersionUID = 8256834730972481074L;

	public GUI_CompanyInformationUpload_Settings() {
		super("COMPANY_INFORMATION_UPLOAD", false);
	}
}
