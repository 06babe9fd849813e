/*
 * Employee tax settings upload, configured solely through the arguments it hands to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class EmpTaxSettingsUpload extends Upload_Base{

    public EmpTaxSettingsUpload(){
        super("Upload Employee Tax Settings", "EmpTaxSettingsUpload", "EMPLOYEE_TAX_SETTINGS_UPLOAD", "EMPLOYEE_TAX_SETTINGS_UPLOAD_FILE", "0");
    }
   
}
