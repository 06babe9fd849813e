/*
 * Sets up Upload_SettingsGuiScheduler_Base with the key prefix "EMPLOYEE_BENEFIT_PLANS_UPLOAD" and
 * a false flag.
 */
package zeyt.mw.terms.upload;

public class GUI_EmpBenefitPlansUpload_Settings extends Upload_SettingsGuiScheduler_Base {

	private static final long serialVersionUID = -856934510104841504L;

	public GUI_EmpBenefitPlansUpload_Settings() {
		super("EMPLOYEE_BENEFIT_PLANS_UPLOAD", false);
	}
}
