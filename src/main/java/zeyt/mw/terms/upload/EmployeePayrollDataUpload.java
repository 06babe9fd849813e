/*
 * Defines the employee payroll data upload on Upload_Base by passing its labels and setting keys
 * to the base constructor with "0" as the last argument, and overrides two methods. getFileType
 * may replace a spreadsheet with a converted CSV sibling before upload and returns the chosen file
 * and type in a map. processMessage adds the upload file name and, for type "4", an import type to
 * the outgoing message.
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zeyt.mw.Message;
import zeyt.util.csv.ExcelToCSV;

public class EmployeePayrollDataUpload extends Upload_Base {

	public EmployeePayrollDataUpload() {
		super("Upload Employee Payroll Data", "EmployeePayrollDataUpload", "EMPLOYEEPAYROLLDATAUPLOAD", "EMPLOYEE_PAYROLL_DATA_UPLOAD_FILE", "0");
	}

	protected Map<String,Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport) throws IOException {
		Map<String,Object> result = new HashMap<String,Object>();
		
		String uploadFileName = uploadFile.getName().toLowerCase();
    	// Matching is done on the lowercased name, so "Pay.XLS" qualifies, but ".xlsx" does not
    	// end with ".xls" and only converts through the forced path below; batch imports skip all
    	// conversion.
    	boolean process = (!"4".equals(fileType) && uploadFileName.endsWith(".xls"));

    	if (!isBatchImport) {
	        if (!process && checkSelectedFileTypeForFilesWithPossiblyInvalidExtension && ("1".equals(fileType) || "2".equals(fileType))) {
	        	// Force conversion of any non-CSV file
	        	process = (!uploadFileName.endsWith(".csv"));
	        }

    		if (process) {
    			File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
    			ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
    			// Only admit the converted file if there is some content
    			if (uploadFileCSV.length()>0) {
    				uploadFile.delete();
    				uploadFile = uploadFileCSV;
    				fileType = "0";
    			} else {
    				uploadFileCSV.delete();
    			}
    		} 
    		
    	} 

    	result.put("FileType", fileType);
    	result.put("UploadFile", uploadFile);
    	
    	return result;
	}

	protected void processMessage(Message m, String fileType, File uploadFile) {
		if ("4".equals(fileType)) {
			fileType = "1";
			m.addValue("ImportType", "Avaya");
		}
		m.addValue("UploadFileName", uploadFile.getName());
	}

}
