package zeyt.mw.terms.upload;

/**
 * Utility for Employee Schedule Setup.
 */
public class EmployeeScheduleUpload extends Upload_Base {

	/**
	 * Creates the Employee Schedule Setup.
	 */
	public EmployeeScheduleUpload() {
		// Shares the "EMPLOYEE_SCHEDULE_UPLOAD" key with EmployeeScheduleUploadAll; only the file
		// key differs.
		super("Upload Employee Schedules", "EmpSchUpload", "EMPLOYEE_SCHEDULE_UPLOAD", "EMPLOYEE_SCHEDULE_UPLOAD_FILE", "0");
	}

}
