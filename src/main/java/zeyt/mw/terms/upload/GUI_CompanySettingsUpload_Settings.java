/*
 * Sets up Upload_SettingsGuiScheduler_Base with the prefix "COMPANY_SETTINGS_UPLOAD", the
 * inherited DEFAULT_CSV_ONLY constant and a false flag.
 */
package zeyt.mw.terms.upload;

public class GUI_CompanySettingsUpload_Settings extends Upload_SettingsGuiScheduler_Base {

	private static final long serialVersionUID = 8256834730972411074L;

	public GUI_CompanySettingsUpload_Settings() {
		super("COMPANY_SETTINGS_UPLOAD",  DEFAULT_CSV_ONLY, false);
	}
}
