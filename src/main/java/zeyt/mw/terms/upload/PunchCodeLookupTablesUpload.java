/*
 * Punch code lookup table upload job; Upload_Base receives the same string,
 * PUNCH_CODE_LOOKUP_TABLE, for both key arguments.
 */
package zeyt.mw.terms.upload;

public class PunchCodeLookupTablesUpload extends Upload_Base {

	public PunchCodeLookupTablesUpload() {
		super("Upload Punch Code Lookup Tables", "PUNCH_CODE_LOOKUP_TABLE", "PUNCH_CODE_LOOKUP_TABLE", "PUNCH_CODE_LOOKUP_TABLE_UPLOAD_FILE", "0");
	}	
}
