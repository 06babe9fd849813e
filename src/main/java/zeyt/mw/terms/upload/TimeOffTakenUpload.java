/*
 * Time-off-taken upload job configured entirely by its Upload_Base constructor arguments.
 */
package zeyt.mw.terms.upload;

public class TimeOffTakenUpload extends Upload_Base {

	public TimeOffTakenUpload() {
		super("Upload Time Off Taken", "TimeOffTakenUpload", "TIMEOFFTAKENUPLOAD", "TIMEOFFTAKEN_UPLOAD_FILE", "0");
	}
}
