/*
 * Employee deduction upload; all its behaviour is inherited from Upload_Base with these arguments.
 */
package zeyt.mw.terms.upload;

public class EmpDeductionUpload extends Upload_Base{

    public EmpDeductionUpload(){
        super("Upload Employee Deductions", "EmpDeductionUpload", "EMPLOYEE_DEDUCTION_UPLOAD", "EMPLOYEE_DEDUCTION_UPLOAD_FILE", "0");
    }
        
}
