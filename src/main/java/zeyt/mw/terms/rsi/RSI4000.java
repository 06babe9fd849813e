package zeyt.mw.terms.rsi;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * Reads and writes users through the extended user record commands. A write is skipped only when
 * every field that the account sets already matches the device.
 */
public class RSI4000 extends RSI
{
	/////////////////////////////////////////////////////////////
	//										                   //
	//				CONSTRUCTOR / INITIALIZATION         	   //
	//									                    	   //
	/////////////////////////////////////////////////////////////

	public RSI4000() {}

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

	/**
	 * Returns null when the device answers with anything other than an extended record. The record
	 * is passed to sendUserToServer before returning, even when it is null.
	 */
	public RSIUserRecord getUserRecord(String data)
			throws Exception
	{
		// resp is RSIResponseExtendedUserRecord

		RSIResponse hpRespUD = hp.rsiSendExtendedUserRecord(data);
		// RSIResponseExtendedUserRecord
		// RSIResponseError

		if (hpRespUD instanceof RSIResponseExtendedUserRecord) {
			RSIUserRecord ur = ((RSIResponseExtendedUserRecord) hpRespUD).getExtendedUserRecord();
			if (ur != null) {
				log(ur.toString());
			}
			sendUserToServer(ur);
			return ur;
		}

		return null;

	}


	/**
	 * The device name is "Last,First": a last name "L" and first name "F" give "L,F". If either
	 * part is blank, the name is empty.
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
		String idToUse = bUseBadgeInsteadOfEmployeeId ? a.getBadgeId() : a.getEmployeeId();

		// The marker templates are checked before doUpdateEmployee, so a removal or a wait for
		// re-enrollment returns true without any other update.
		if (a.getHandTemplate() != null &&
				Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000")) {
			log("Removing Emplyee From Device (000000000000000000) AccountId#" + a.getId() + ", Id=" + idToUse);
			removeEmployee(idToUse);
			return true;
		} else if (a.getHandTemplate() != null &&
				Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "111111111111111111")) {
			log("Template (111111111111111111) will not be used, waiting for device to re-enroll" +
					"AccountId#" + a.getId() + ", Id=" + idToUse);
			return true;
		}

		if (!doUpdateEmployee(a)) {
			return false;
		}

		byte[] handTemplate = a.getHandTemplateAsBytes();
		MWDeviceInfo devInfo = getDevInfo();
		boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);

		try {

			// Get authority level and reject threshold
			int iRSIAuthority = MWUtils.parseInt(a.getValue("RSIAuthority"), -1);
			int iRSIRejectTH = MWUtils.parseInt(a.getValue("RSIRejectTH"), -1);
			Integer schZoneId = getEmployeeSchedule(a);

			// Optimization
			// Skip the user if the record stored on the device matches exactly
			// (Authority, Reject Threshold, ID, Template, Time Zone and Name)

			// Get user record from hand punch
			RSIExtendedUserRecord ur = null;
			RSIResponse hpRespUD = hp.rsiSendExtendedUserRecord(idToUse);
			// With bForce the device is still read, but its answer is ignored, so ur stays null
			// and a fresh record is built.
			if (!bForce && !hpRespUD.isError()) {

				// Get the user record
				if (hpRespUD instanceof RSIResponseExtendedUserRecord) {

					ur = ((RSIResponseExtendedUserRecord)hpRespUD).getExtendedUserRecord();
					if (ur != null) {
						// Default is true
						boolean isSame = true;

						// Check Authority Stuff
						if (iRSIAuthority >= 0 && ur.getAuthorityLevel() != iRSIAuthority) {
							isSame = false;
						}

						// Check Reject Threshold
						if (iRSIRejectTH >= 0 && ur.getRejectThreshold() != iRSIRejectTH) {
							isSame = false;
						}

						// Check the id
						if (!MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse)) {
							isSame = false;
						}

						// Check the template
						if (!isEquals(handTemplate, ur.getTemplate())) {
							isSame = false;						
						}

						// Check the time zone
						if (ur.getTimeZone() != (bSchEnabled ? schZoneId : 0)) {
							isSame = false;
						}

						// Check the name
						if (!MWUtils.equals(getName(a), ur.getName())) {
							isSame = false;
						}

						// All checked fields match, so nothing is sent to the device.
						if (isSame) {
							debug("Previously Stored User Data");
							debug(ur.toString());
							return true;
						}
					}
				}

			}

			// Ease checks
			if (ur != null && MWUtils.isBlank(MWUtils.removePrecedingZeros(ur.getEmployeeId()))) {
				debug("User Does Not Exists: " + idToUse);
				ur = null;
			}

			// We need to update the record
			debug("Checking if update is required: " + idToUse + ", ");

			// Create a new user
			if (ur == null) {
				ur = new RSIExtendedUserRecord();
			}

			ur.setTemplate(handTemplate);
			ur.setEmployeeId(idToUse);

			if (iRSIAuthority >= 0) {
				ur.setAuthorityLevel(iRSIAuthority);
			}
			if (iRSIRejectTH >= 0) {
				ur.setRejectThreshold(iRSIRejectTH);
			}

			// Time zone
			if (bSchEnabled) {
				ur.setTimeZone(schZoneId);
			} else {
				ur.setTimeZone(0);
			}

			// Set Defaults
			if (ur.getAuthorityLevel() < 0) {
				ur.setAuthorityLevel(0);
			}
			if (ur.getRejectThreshold() < 0) {
				ur.setRejectThreshold(0);
			}
			if (ur.getTimeZone() < 0) {
				ur.setTimeZone(0);
			}

			ur.setName(getName(a));

			// Send the public data to the device
			RSIResponse hpResp = hp.rsiHereIsExtendedUserRecord(ur);

			if (hpResp.isError()) {
				error("Could not update user: " + idToUse + " (" + hpResp.toString() + ")");
				return false;
			}

			// Update time zones
			if (bSchEnabled && !scheduleTimeZones.isUpdated()) {
				hp.rsiHereAreTimeZones(scheduleTimeZones);
			}


			log("Updated Employee Template: " + idToUse);
			return true;

		} catch(Exception e) {
			error("Could not update user: "  + idToUse, e);
			return false;
		}

	}

}
