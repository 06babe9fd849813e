/*
 * CC list upload, defined only by its Upload_Base constructor arguments.
 */
package zeyt.mw.terms.upload;

public class CCListUpload extends Upload_Base{

    public CCListUpload(){
        super("Upload CCLists", "CCLISTUpload", "CCLISTUPLOAD", "CCLIST_UPLOAD_FILE", "0");
    }
    
}
