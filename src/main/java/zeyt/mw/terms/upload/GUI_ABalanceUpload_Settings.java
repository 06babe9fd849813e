/*
 * Settings panel for the "ABALANCEUPLOAD" scheduled upload, offering the default file types that
 * include XML.
 */
package zeyt.mw.terms.upload;

public class GUI_ABalanceUpload_Settings extends Upload_SettingsGuiScheduler_Base {
	private static final long serialVersionUID = 4718495257848358096L;
	
	public GUI_ABalanceUpload_Settings() {
		super("ABALANCEUPLOAD", DEFAULT_WITH_XML_FILE_TYPES, false);
	}

	
}
