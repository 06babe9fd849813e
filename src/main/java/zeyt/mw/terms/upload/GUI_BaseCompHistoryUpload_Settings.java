/*
 * Settings panel for "BASE_COMPENSATION_HISTORY_UPLOAD", built with the base default file types
 * and flag false.
 */
package zeyt.mw.terms.upload;

public class GUI_BaseCompHistoryUpload_Settings extends Upload_SettingsGuiScheduler_Base {
	private static final long serialVersionUID = 100811001937879329L;
	
	public GUI_BaseCompHistoryUpload_Settings() {
		super("BASE_COMPENSATION_HISTORY_UPLOAD", false);
	}
}
