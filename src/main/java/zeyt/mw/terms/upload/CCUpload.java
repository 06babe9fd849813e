/*
 * Cost center upload that, for non-batch imports, turns an Excel file into a CSV before the base
 * class sends it. The returned map carries the possibly replaced file under "UploadFile" and the
 * file type under "FileType".
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zeyt.util.csv.ExcelToCSV;

public class CCUpload extends Upload_Base{

    public CCUpload(){
        super("Upload Cost Centers", "CCUpload", "CCPUPLOAD", "CC_UPLOAD_FILE", "CSV_CC");
    }
    
    @Override
    protected Map<String, Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport) throws IOException{
        Map <String, Object> result = new HashMap<>();
        boolean processCC = "Excel_CC".equals(fileType);
        boolean processCC2 = "Excel_CC2".equals(fileType);
        if (!isBatchImport){
            if (processCC){
                // The CSV is written beside the source file with ".csv" appended, so
                // "centers.xlsx" becomes "centers.xlsx.csv".
                File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
                ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
                // A zero-length CSV is treated as a failed conversion, so the Excel file and its
                // type are kept.
                if (uploadFileCSV.length() > 0){
                    uploadFile.delete();
                    uploadFile = uploadFileCSV;
                    fileType = "CSV_CC";
                }
            }else if (processCC2){
                File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
                ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
                if (uploadFileCSV.length() > 0){
                    uploadFile.delete();
                    uploadFile = uploadFileCSV;
                    fileType = "CSV_CC2";
                }
            }
        }
        result.put("FileType", fileType);
        result.put("UploadFile", uploadFile);
        return result;
    }

}
