/*
 * Sets up Upload_SettingsGuiScheduler_Base with the key prefix "EMPLOYEE_SUCCESSION_PLANS_UPLOAD"
 * and a false flag.
 */
package zeyt.mw.terms.upload;

public class GUI_EmpSuccessionPlansUpload_Settings extends Upload_SettingsGuiScheduler_Base {

	private static final long serialVersionUID = 9026212154617907336L;

	public GUI_EmpSuccessionPlansUpload_Settings() {
		super("EMPLOYEE_SUCCESSION_PLANS_UPLOAD", false);
	}
}
