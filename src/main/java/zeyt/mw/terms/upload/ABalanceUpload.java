/*
 * Accrual balance upload that only supplies fixed constructor arguments to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class ABalanceUpload extends Upload_Base{

    public ABalanceUpload(){
        super("Upload Accrual Balances", "ABALANCEUPLOAD", "ABALANCEUPLOAD", "ACCRUAL_BALANCES_UPLOAD_FILE", "0");
    }
    
    
    
   
}
