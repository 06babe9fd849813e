package zeyt.mw.terms.upload;

/**
 * Utility for Employee Schedule Setup.
 */
public class EmployeeScheduleUploadAll extends Upload_Base {

	/**
	 * Creates the Employee Schedule Setup.
	 */
	public EmployeeScheduleUploadAll() {
		// Same third key as EmployeeScheduleUpload, but with its own file key.
		super("Upload Employee Schedules All", "EmpSchUploadAll", "EMPLOYEE_SCHEDULE_UPLOAD", "EMPLOYEE_SCHEDULE_ALL_UPLOAD_FILE", "0");
	}

}
