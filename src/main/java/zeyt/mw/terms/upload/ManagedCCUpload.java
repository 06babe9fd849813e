/*
 * Managed cost centers upload job configured entirely through Upload_Base constructor arguments,
 * with no overrides.
 */
package zeyt.mw.terms.upload;

public class ManagedCCUpload extends Upload_Base {
	
	public ManagedCCUpload() {
		super("Upload Managed Cost Centers", "ManagedCCUpload", "EMPLOYEE_MANAGED_COST_CENTERS_UPLOAD", "EMPLOYEE_MANAGED_COST_CENTERS_UPLOAD_FILE", "0");		
	}
	
}
