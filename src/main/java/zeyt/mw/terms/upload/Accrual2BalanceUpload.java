/*
 * Second accrual balance upload; it only passes fixed constructor arguments to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class Accrual2BalanceUpload extends Upload_Base{

    public Accrual2BalanceUpload(){
        super("Upload Accrual 2 Balances", "ACCRUAL2BALANCEUPLOAD", "ACCRUAL2BALANCEUPLOAD", "ACCRUAL2_BALANCES_UPLOAD_FILE", "4");
    }

}
