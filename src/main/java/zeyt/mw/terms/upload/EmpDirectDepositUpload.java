/*
 * Employee direct deposit upload, defined only by its fixed Upload_Base constructor arguments.
 */
package zeyt.mw.terms.upload;

public class EmpDirectDepositUpload extends Upload_Base{

    public EmpDirectDepositUpload(){
        super("Upload Employee Direct Deposit", "EmpDirectDepositUpload", "EMPLOYEE_DIRECT_DEPOSIT_UPLOAD", "EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_FILE", "0");
    }
}
