/*
 * Base compensation history upload that adds nothing beyond the fixed arguments it passes to
 * Upload_Base.
 */
package zeyt.mw.terms.upload;

public class BaseCompHistoryUpload extends Upload_Base{

    public BaseCompHistoryUpload(){
        super("Upload Base Compensation History", "BaseCompHistoryUpload", "BASE_COMPENSATION_HISTORY_UPLOAD", "BASE_COMPENSATION_HISTORY_UPLOAD_FILE", "0");
    }
   
}
