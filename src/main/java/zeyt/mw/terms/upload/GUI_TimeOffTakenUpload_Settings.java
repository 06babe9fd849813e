/*
 * Scheduler settings panel for the TIMEOFFTAKENUPLOAD prefix, using the base's
 * DEFAULT_WITH_XML_FILE_TYPES list and adding no controls.
 */
package zeyt.mw.terms.upload;

public class GUI_TimeOffTakenUpload_Settings extends Upload_SettingsGuiScheduler_Base {
	private static final long serialVersionUID = 1382063179243575107L;

	public GUI_TimeOffTakenUpload_Settings(){
		super("TIMEOFFTAKENUPLOAD", DEFAULT_WITH_XML_FILE_TYPES, false);
	}
}
