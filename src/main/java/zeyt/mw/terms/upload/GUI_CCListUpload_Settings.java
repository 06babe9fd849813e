/*
 * Settings panel for "CCLISTUPLOAD", built with the base default file types and flag true.
 */
package zeyt.mw.terms.upload;

public class GUI_CCListUpload_Settings extends Upload_SettingsGuiScheduler_Base {
	private static final long serialVersionUID = -5608854490478643381L;
	
	public GUI_CCListUpload_Settings() {
		super("CCLISTUPLOAD", true);
		
	}
}
