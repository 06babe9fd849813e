/*
 * Telephony phones upload job that, after base message processing, adds the stored force-update
 * flag as a SpecificImportParams "key=value&" pair.
 */
package zeyt.mw.terms.upload;

import java.io.File;

import zeyt.mw.Message;

public class TelephonyPhonesUpload extends Upload_Base {

	public TelephonyPhonesUpload() {
		super("Upload A-Telephony Phones", "TelephonyPhonesUpload", "TELEPHONY_PHONES_UPLOAD", "TELEPHONY_PHONES_UPLOAD_FILE", "0");
	}

	@Override
	protected void processMessage(Message m, String fileType, File uploadFile) {
		super.processMessage(m, fileType, uploadFile);
		
		// With no stored flag the value is "CanForceUpdate=&".
		m.addValue("SpecificImportParams", prepareMapParam("CanForceUpdate", devInfo.getValue(fieldName + "_FORCE_UPDATE", "")));
	}
	
	private String prepareMapParam(String key, String value) {
		return key + "=" + value + "&";
	}
}
