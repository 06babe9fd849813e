/*
 * On-the-fly schedule upload job configured wholly through Upload_Base constructor arguments, with
 * no overrides.
 */
package zeyt.mw.terms.upload;

public class OnTheFlyScheduleUpload extends Upload_Base {

	public OnTheFlyScheduleUpload() {
		super("Upload On The Fly Schedules", "OnTheFlySchUpload", "ON_THE_FLY_SCHEDULE_UPLOAD", "ON_THE_FLY_SCHEDULE_UPLOAD_FILE", "0");
	}	
}
