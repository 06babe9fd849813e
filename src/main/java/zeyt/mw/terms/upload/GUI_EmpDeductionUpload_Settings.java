/*
 * Sets up Upload_SettingsGuiScheduler_Base with the key prefix "EMPLOYEE_DEDUCTION_UPLOAD" and a
 * false flag.
 */
package zeyt.mw.terms.upload;

public class GUI_EmpDeductionUpload_Settings extends Upload_SettingsGuiScheduler_Base {

	private static final long serialVersionUID = 3793510853153408061L;

	public GUI_EmpDeductionUpload_Settings() {
		super("EMPLOYEE_DEDUCTION_UPLOAD", false);
	}
}
