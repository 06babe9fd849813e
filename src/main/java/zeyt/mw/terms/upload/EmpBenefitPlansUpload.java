/*
 * Employee benefit plans upload, defined only by the arguments it gives Upload_Base.
 */
package zeyt.mw.terms.upload;

public class EmpBenefitPlansUpload extends Upload_Base{

    public EmpBenefitPlansUpload(){
        super("Upload Employee Benefit Plans", "EmpBenefitPlansUpload", "EMPLOYEE_BENEFIT_PLANS_UPLOAD", "EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILE", "0");
    }
}
