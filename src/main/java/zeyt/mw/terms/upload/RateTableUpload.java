package zeyt.mw.terms.upload;

public class RateTableUpload extends Upload_Base {
	
	public RateTableUpload() {
		// The second argument repeats the third string instead of the class name.
		super("Upload Rate Table", "RATETABLE", "RATETABLE", "RATETABLE_UPLOAD_FILE", "0");
	}
}
