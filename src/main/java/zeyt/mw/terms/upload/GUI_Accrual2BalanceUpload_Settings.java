/*
 * Settings for "ACCRUAL2BALANCEUPLOAD" using the XLSX-capable type list with "4" as default type,
 * and setting hideConversion.
 */
package zeyt.mw.terms.upload;

public class GUI_Accrual2BalanceUpload_Settings extends Upload_SettingsGuiScheduler_Base {
	private static final long serialVersionUID = 4718495257848358097L;
	
	public GUI_Accrual2BalanceUpload_Settings() {
		super("ACCRUAL2BALANCEUPLOAD", DEFAULT_WITH_XLSX_FILE_TYPES, "4", false);
		hideConversion = true;
	}
}
