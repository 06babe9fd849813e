/*
 * Planner shifts upload job that passes only its name and setting keys to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class PlannerShiftsUpload extends Upload_Base {

	public PlannerShiftsUpload() {
		super("Upload Planner Shifts", "PlannerShiftsUpload", "PLANNER_SHIFTS_UPLOAD", "PLANNER_SHIFTS_UPLOAD_FILE", "0");
	}	
}
