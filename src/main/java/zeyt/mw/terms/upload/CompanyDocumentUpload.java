/*
 * Non-admin company document upload: it passes false for isAdmin, so each message includes the
 * company short name and upload password.
 */
package zeyt.mw.terms.upload;

public class CompanyDocumentUpload extends CompanyDocumentUpload_Base{

    public CompanyDocumentUpload(){
        super("Upload Company Document", "COMPANY_DOCUMENT_UPLOAD", "CompanyDocumentUpload", "CompanyDocumentUpload", "COMPANY_DOCUMENT_UPLOAD", false);
    }
    
    
   
}
