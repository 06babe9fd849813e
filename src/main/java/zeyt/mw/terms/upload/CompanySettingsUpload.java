/*
 * Company settings upload; it only passes fixed constructor arguments to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class CompanySettingsUpload extends Upload_Base{

    public CompanySettingsUpload(){
        super("Upload Company Settings", "CompanySettingsUpload", "COMPANY_SETTINGS_UPLOAD", "COMPANY_SETTINGS_UPLOAD_FILE", "0");
    }

}
