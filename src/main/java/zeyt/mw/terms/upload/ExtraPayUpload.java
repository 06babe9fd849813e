package zeyt.mw.terms.upload;

import java.io.File;

import zeyt.mw.Message;

/**
 * Utility for Extra Pay Upload.
 */
public class ExtraPayUpload extends Upload_Base {

	/**
	 * Creates the Extra Pay Utility.
	 */
	public ExtraPayUpload() {
		super("Upload Extra Pay", "ExtraPayUpload", "EXTRA_PAY_UPLOAD", "EXTRA_PAY_UPLOAD_FILE", "0");
	}

	/**
	 * Ignores fileType and sets no ImportType, unlike EmployeePayrollDataUpload; only the name is
	 * passed on.
	 */
	protected void processMessage(Message m, String fileType, File uploadFile) {
		// Adds the filename to the message
		m.addValue("UploadFileName", uploadFile.getName());
	}
}
