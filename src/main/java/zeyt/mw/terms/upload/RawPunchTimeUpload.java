/*
 * Raw punch time upload job that converts qualifying files to CSV with ExcelToCSV before sending.
 * getFileType returns the file and type in a map under "UploadFile" and "FileType". processMessage
 * adds a TeleNav import type for type "4".
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zeyt.mw.Message;
import zeyt.util.csv.ExcelToCSV;

public class RawPunchTimeUpload extends Upload_Base {

	public RawPunchTimeUpload() {
		super("Upload Punch", "RawPunchTimeUpload", "RAW_PUNCH_TIME_UPLOAD", "RAW_PUNCH_TIME_UPLOAD_FILE", "0");
	}

	@Override
	protected Map<String, Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport) throws IOException {
		
		final Map<String, Object> result = new HashMap<String, Object>();
		final String uploadFileName = uploadFile.getName().toLowerCase();

		// Type "4" never converts, and other types convert when the lowercased name ends with
		// .xls.
		boolean process = !"4".equals(fileType) && uploadFileName.endsWith(".xls");
		
		// Batch imports bypass conversion entirely, so the inputs are returned as given.
		if(!isBatchImport) {
			if(!process && checkSelectedFileTypeForFilesWithPossiblyInvalidExtension &&
					("1".equals(fileType) || "2".equals(fileType)) ) {
				
				// If the caller requests it, types "1" and "2" also convert unless the name ends
				// in .csv, so punches.dat of type "2" converts.
				process = !uploadFileName.endsWith(".csv");
			}
			
			if(process) {
				File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				// On success the source is deleted and the type becomes "0". An empty result is
				// deleted and the original file and type are kept.
				if(uploadFileCSV.length() > 0) {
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

	@Override
	protected void processMessage(final Message m, String fileType, final File uploadFile) {
		// Unlike the punch upload, this adds no UploadFileType value and skips the base
		// processMessage.
		if("4".equals(fileType)) {
			m.addValue("ImportType", "Punches_TeleNav");
		}
	}


}
