/*
 * Settings panel for the cost center upload stored under prefix "CCPUPLOAD", offering its own list
 * of file layouts instead of a shared default list.
 */
package zeyt.mw.terms.upload;

public class GUI_CCUpload_Settings extends Upload_SettingsGuiScheduler_Base {
	private static final long serialVersionUID = 7676850127039781525L;
	
    /**
     * Each row pairs the key stored for a file type with its display label; "CSV_CC", CSV Standard
     * Layout, is the default passed to the base.
     */
    public static String[][] CCUPLOAD_FILE_TYPE = new String[][] {{"Excel_CC", "Excel Standard Layout"}, 
		                                                          {"Excel_CC2", "Excel Extended Layout"}, 
		                                                          {"CSV_CC", "CSV Standard Layout"}, 
		                                                          {"CSV_CC2", "CSV Extended Layout"}, 
		                                                          {"ExcelCSV_CC", "CSV(Excel) Standard Layout"},
		                                                          {"ExcelCSV_CC2", "CSV(Excel) Extended Layout"},
		                                                          {"XML_XmlCC", "XML"}  };
	
	
	public GUI_CCUpload_Settings() {
		super("CCPUPLOAD", CCUPLOAD_FILE_TYPE, "CSV_CC", false);
		
	}
}
