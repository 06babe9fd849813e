/*
 * Company information upload whose behaviour comes wholly from Upload_Base, given these fixed
 * arguments.
 */
package zeyt.mw.terms.upload;

public class CompanyInformationUpload extends Upload_Base{

    public CompanyInformationUpload(){
        super("Upload Company Information", "CompanyInformationUpload", "COMPANY_INFORMATION_UPLOAD", "COMPANY_INFORMATION_UPLOAD_FILE", "0");
    }
   
}
