/*
 * Admin variant of the company document upload: it passes true for isAdmin, so its messages carry
 * name patterns instead of company credentials.
 */
package zeyt.mw.terms.upload;

public class AdminCompanyDocumentUpload extends CompanyDocumentUpload_Base{

    public AdminCompanyDocumentUpload(){
        super("Upload Admin Company Document", "ADMIN_COMPANY_DOCUMENT_UPLOAD", "AdminCompanyDocumentUpload", "AdminCompanyDocumentUpload", "ADMIN_COMPANY_DOCUMENT_UPLOAD", true);
    }
    
   
}
