/*
 * Employee succession plans upload; it adds nothing but the fixed arguments passed to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class EmpSuccessionPlansUpload extends Upload_Base{

    public EmpSuccessionPlansUpload(){
        super("Upload Employee Succession Plans", "EmpSuccessionPlansUpload", "EMPLOYEE_SUCCESSION_PLANS_UPLOAD", "EMPLOYEE_SUCCESSION_PLANS_UPLOAD_FILE", "0");
    }

}
