/*
 * Employee upload, defined only by its Upload_Base constructor arguments.
 */
package zeyt.mw.terms.upload;

public class EmpUpload extends Upload_Base{

    public EmpUpload(){
        super("Upload Employees", "EmpUpload", "EMPUPLOAD", "EMP_UPLOAD_FILE", "0");
    }
    
}
