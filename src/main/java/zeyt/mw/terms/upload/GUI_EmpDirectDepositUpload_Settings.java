/*
 * Sets up Upload_SettingsGuiScheduler_Base with the key prefix "EMPLOYEE_DIRECT_DEPOSIT_UPLOAD"
 * and a false flag.
 */
package zeyt.mw.terms.upload;

public class GUI_EmpDirectDepositUpload_Settings extends Upload_SettingsGuiScheduler_Base {

	private static final long serialVersionUID = -6663581359262082288L;

	public GUI_EmpDirectDepositUpload_Settings() {
		super("EMPLOYEE_DIRECT_DEPOSIT_UPLOAD", false);
	}
}
