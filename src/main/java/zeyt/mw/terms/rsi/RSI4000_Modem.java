/*
 * Keeps one employee's hand-template record on the terminal in step with the account.
 * updateEmployee reads the record the device holds for the chosen id, sends nothing when the id,
 * name and template already match, and otherwise sends a record rebuilt from the account. A fresh
 * record is built when forced or when the stored id or name differ. getName supplies the
 * "last,first" string used both for that comparison and for the record sent, so the two stay
 * consistent. getUserRecord reads one stored record and passes it to sendUserToServer.
 */
package zeyt.mw.terms.rsi;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class RSI4000_Modem extends RSI_Modem
{
	/////////////////////////////////////////////////////////////
	//										                   //
	//				CONSTRUCTOR / INITIALIZATION         	   //
	//									                    	   //
	/////////////////////////////////////////////////////////////

	public RSI4000_Modem() {}

	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
	{
		// Initialize the terminal
		if (!super.init(_devInfo, _hpMW, _mwLog, _mwPrefs)) {
			return false;
		}

		// All done
		return true;
	}

	@Override
	protected int getUserRecordSize() {
		return 154;
	}

	@Override
	public RSIUserRecord getUserRecord(String data)
			throws Exception
	{
		// resp is RSIResponseExtendedUserRecord

		RSIResponse hpRespUD = hp.rsiSendExtendedUserRecord(data);
		// RSIResponseExtendedUserRecord
		// RSIResponseError

		if (hpRespUD instanceof RSIResponseExtendedUserRecord) {
			// The record may be null even when the response type matches; sendUserToServer is
			// still called with it before it is returned.
			RSIExtendedUserRecord ur = ((RSIResponseExtendedUserRecord) hpRespUD).getExtendedUserRecord();
			if (ur != null) {
				log(ur.toString());
			}
			sendUserToServer(ur);
			return ur;
		}

		// Any other response type, such as an error response, gives null.
		return null;

	}


	/**
	 * Returns "last,first" only when both names are non-blank; if either is blank the result is
	 * empty, e.g. last "B", first "A" gives "B,A", while a blank first name gives "".
	 */
	public String getName(Account a)
	{
		String ln = a.getLastName();
		String fn = a.getFirstName();
		if (MWUtils.isBlank(fn) && MWUtils.isBlank(ln)) {
			return "";
		} else if (MWUtils.isBlank(fn)) {
			return "";
		} else if (MWUtils.isBlank(ln)) {
			return "";
		} else {
			return ln + "," + fn;
		}
	}

	/////////////////////////////////////////////////////////////
	//										                   //
	//						EMPLOYEE FUNCTIONS         	   	   //
	//									                    	   //
	/////////////////////////////////////////////////////////////

	/**
	 * Updates the employee's info on the device
	 * Use a.getEmployeeId() or a.getBadgeId() depending on whether we are using
	 * employee id or badge id
	 */
	@Override
	public boolean updateEmployee(Account a, boolean bForce)
	{
		String idToUse = a.getEmployeeId();
		if (bUseBadgeInsteadOfEmployeeId) {
			idToUse = a.getBadgeId();
		}
		
		// A blank id ends the update with failure before the device is contacted.
		if (MWUtils.isBlank(idToUse)) {
			return false;
		}
		
		// A template whose hex form equals this marker means the employee is removed from the
		// device instead of updated, and that counts as success.
		if (a.getHandTemplate() != null && 
			Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000")) {
			log("Removing Emplyee From Device (000000000000000000) AccountId#" + a.getId() + ", Id=" + idToUse);
			removeEmployee(idToUse);
			return true;
		}		

		try {

			byte[] handTemplate = a.getHandTemplateAsBytes();
			if(handTemplate == null || handTemplate.length == 0) {
				return false;
			}

			// A new user record
			RSIExtendedUserRecord ur = null;

			// Get user record from hand punch
			RSIResponse hpRespUD = hp.rsiSendExtendedUserRecord(idToUse);

			// When bForce is set, or the device answered with anything but an extended record, ur
			// stays null and a new record is built below.
			if (!bForce && hpRespUD instanceof RSIResponseExtendedUserRecord) {

				// Get the user record
				ur = ((RSIResponseExtendedUserRecord)hpRespUD).getExtendedUserRecord();

				// A fetched record with any negative authority, time zone or threshold is neither
				// compared nor reset, so it is kept and overwritten below.
				if (ur.getAuthorityLevel() >= 0 && ur.getTimeZone() >= 0 && ur.getRejectThreshold() >= 0) {

					// Check the pub data
					if (MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse) &&
						MWUtils.equals(ur.getName(), getName(a))) {
						debug("Previously Stored User Data");
						debug(ur.toString());
						
						// Check the template only
						if (isEquals(handTemplate, ur.getTemplate())) {
							// With the same id (device id stripped of leading zeros), the same
							// name and the same template, nothing is sent. With only the template
							// changed, the fetched record is kept, so its authority, threshold and
							// time zone carry over unless the account overrides them.
							return true;
						}
						
					} else {
						// Reset the record
						ur = null;
					}

				}

			}

			if (ur == null) {
				ur = new RSIExtendedUserRecord();
			}

			ur.setTemplate(handTemplate);
			ur.setEmployeeId(idToUse);

			// Check if there is an error
			// Or there is no template data
			if(handTemplate[8] == 0) {
				// A zero ninth byte in the account template ends the update as success without
				// sending anything.
				return true;
			}

			// Each account value is parsed with default -1 only to test whether it is present and
			// nonnegative, e.g. "5" sets 5; a missing or unparsable value leaves the field of the
			// fetched or new record as it was.
			if (MWUtils.parseInt(a.getValue("RSIAuthority"), -1) >= 0) {
				ur.setAuthorityLevel(MWUtils.parseInt(a.getValue("RSIAuthority"), 0));
			}

			if (MWUtils.parseInt(a.getValue("RSIRejectTH"), -1) >= 0) {
				ur.setRejectThreshold(MWUtils.parseInt(a.getValue("RSIRejectTH"), 0));
			}

			// The restriction time zone comes from the account's own "RSITimeZone" value, not from
			// a schedule.
			if (MWUtils.parseInt(a.getValue("RSITimeZone"), -1) >= 0) {
				ur.setTimeZone(MWUtils.parseInt(a.getValue("RSITimeZone"), 0));
			}

			ur.setName(getName(a));

			// Set Defaults
			if (ur.getAuthorityLevel() < 0) {
				// Any field still negative after the overrides is set to 0, so the record sent
				// never holds a negative value.
				ur.setAuthorityLevel(0);
			}
			if (ur.getRejectThreshold() < 0) {
				ur.setRejectThreshold(0);
			}
			if (ur.getTimeZone() < 0) {
				ur.setTimeZone(0);
			}

			// Check the template
			if (ur.getTemplate() == null) {
				debug("Invalid Template: " + ur.toString());
				// This check and the next both return true, so the caller sees success even though
				// nothing was sent.
				return true;
			}

			// Check the template
			if (ur.getTemplate()[8] == 0) {
				debug("Incomplete Template: " + ur.toString());
				return true;
			}

			// Send the public data to the device
			RSIResponse hpResp = hp.rsiHereIsExtendedUserRecord(ur);

			if (hpResp.isError()) {
				error("Could not update user: " + idToUse + " (" + hpResp.toString() + ")");
				// A device error response is logged with the response text and reported as
				// failure.
				return false;
			}

			log("Updated Employee Template: " + idToUse);
			return true;

		} catch(Exception e) {
			// Any exception while reading or sending the record is logged and reported as failure
			// rather than thrown.
			error("Could not update user: "  + idToUse, e);
			return false;
		}

	}

}
