/*
 * Synel terminal variant that also uploads a bell schedule read from the device's SYNEL_BELLS
 * setting. uploadFTS builds one string: a fixed-length header of function-key flags, followed by
 * one record per bell per weekday, sorted. It then sends that string as a table. prevBells
 * remembers the last schedule that uploaded successfully, so _doExtraUpload only resends when the
 * setting has changed. reprogram and the UPLOAD_BELLS message also call uploadFTS.
 */
package zeyt.mw.terms.synel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zeyt.mw.BellInfo;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Synel760 extends Synel {
	
	@Override
	protected boolean isFunctionKeySep() {
		return true;
	}
	
	

	@Override
	protected boolean uploadFTS() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();
		String bellInfo = devInfo.getValue("SYNEL_BELLS", "");
		
		boolean bEnabledF1 = devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY", false);
		boolean bEnabledF2 = devInfo.getValue("SYNEL_F2_ENABLED", false);
		boolean bEnabledF3 = devInfo.getValue("SYNEL_F3_ENABLED", false);
		
		boolean bDisableInOutSwipe = getDevInfo().getValue("DISABLE_IN_OUT_SWIPE", false);
		
		
		List<String> l = new ArrayList<String>();
		String ftsInfo = "0000";
		
		// Each flag adds A when enabled and P when not; for example, if only F2 is enabled and
		// in/out swipe is allowed, the header begins "0000AAPAP".
		if (bDisableInOutSwipe) {
			ftsInfo += "PP";
		} else {
			ftsInfo += "AA";
		}
		
		
		if (bEnabledF1) {
			ftsInfo += "A";
		} else {
			ftsInfo += "P";
		}
		
		
		if (bEnabledF2) {
			ftsInfo += "A";
		} else {
			ftsInfo += "P";
		}
		
		if (bEnabledF3) {
			ftsInfo += "A";
		} else {
			ftsInfo += "P";
		}
		
		ftsInfo += "PPPDPPPPPP00K0";
		
		
		l.add(ftsInfo);
		// Sorting the parsed bells keeps their records in the same order as the source entries.
		List<BellInfo> bells = BellInfo.parseBellData(bellInfo);
		Collections.sort(bells);
		
		
		for (int i=0; i<bells.size(); i++) {
			
			BellInfo bell = bells.get(i);
        	
        	String hour = MWUtils.leftPad(bell.gethour()+"", 2, '0');
        	String min = MWUtils.leftPad(bell.getMinute()+"", 2, '0');
        	// Only the low seven bits are tested below, one per weekday.
        	byte dow = (byte) bell.getWeekDays();
        	
        	// Worked example: a 3 second bell gives 3000 / 200 = 15, padded to "015".
        	int dur = bell.getDuration() * 1000;
        	
        	// each part is ~200ms
        	dur = dur / 200;
        	
        	
        	// 24 hour time, relay settings, then the weekday (0 == every day)
        	String s = hour + min + "P01";
        	// The same padded count goes into two fields; a bell at 07:05 lasting 3 s gives
        	// "0705P01015000015" then "00000O".
        	s += MWUtils.leftPad(dur+"", 3, '0');
        	s += "000";
        	s += MWUtils.leftPad(dur+"", 3, '0');
        	s += "00000" + "o".toUpperCase();
        	
        	// When all seven weekday bits are set, a single record ending in "0" replaces seven
        	// separate records.
        	if ((dow&0x7F) == 0x7F) {
				
				l.add(s+"0");
				
			} else {
			
	        	for (int j=0; j<7; j++) {
					if (MWUtils.isBitSet(dow, j)) {				
						// one entry per weekday
						l.add(s+((char)('1'+j)) );
		        	}
	        	}
			}
			
        	// sort them again
        	Collections.sort(l.subList(1, l.size()));
		}
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<l.size();i++) {
			sb.append(l.get(i));
		}
		
		log("Uploading Bells: " + sb.toString());
		
		SynelResponse sr = synel.sendTable('e', 1, 23, 4, 2, sb.toString() );
		
		if (sr == null) {
			log("Could NOT Upload Bells: " + sb.toString() + " EMPTY");
			return false;
		}
		if (sr.isError()) {
			log("Could NOT Upload Bells: " + sr.toString());
			return false;
		}
		log("Bells Uploaded: " + sb.toString());
		
		// prevBells is updated only after a successful send, so a failed upload is retried the
		// next time hasNewBells is checked.
		prevBells = bellInfo;
		
		return true;
	}
	
	
	
	protected String prevBells = null;
	
	/**
	 * Returns true when no upload has succeeded yet, or when the stored bell setting differs from
	 * the last schedule that uploaded.
	 */
	protected boolean hasNewBells() {
		if (prevBells==null) {
			return true;
		}
		
		MWDeviceInfo devInfo = getDevInfo();
		String bellInfo = devInfo.getValue("SYNEL_BELLS", "");
		if (!MWUtils.equals(prevBells, bellInfo)) {
			return true;
		}
		return false;
	}


	@Override
	protected boolean _doExtraUpload() throws Exception {
		
		// The inherited result is kept, and a failed bell upload also forces it to true.
		boolean bSetDoUpdateTO = super._doExtraUpload();

		if (hasNewBells()) {
			if (!this.uploadFTS()) {
				
				bSetDoUpdateTO = true;
			}
		}

		return bSetDoUpdateTO;
	}
	
	
	
	@Override
	protected void reprogram() {
		
		super.reprogram();
		
		try {
			
			// The flag is set for the whole halt-and-upload sequence and is cleared in finally on
			// every exit path.
			bREPROGRAMMING = true;
			
			// give it a kick.
			synel.run();
			
			SynelResponse resp = synel.halt();
			if (resp.isError()) {
				// An early return here still runs the finally block, which restarts the terminal.
				return;
			}
			
			// The boolean result is ignored, so a failed bell upload does not stop reprogramming.
			uploadFTS();
			
			
		} catch (Exception e) {
			
			error("", e);
			return;
			 
			 
		} finally {
			
			try {
				// Always resumes the terminal, whether the upload succeeded, the halt failed or an
				// exception was thrown.
				synel.run();
			} catch (Exception ee) {
				error("", ee);
			}
			
			bREPROGRAMMING = false;
		}
	}
	
	
	@Override
	public Object sendMessage(String messageType, String data) {
		
		Object objToRet = null;
		
		log("Sending Synel Message: "+messageType);
		
		try {
			if ("UPLOAD_BELLS".equals(messageType)) {
				uploadFTS();
				
			} else {

				objToRet = super.sendMessage(messageType, data);
			}
			
			log("Synel Message SENT: "+messageType);
			
		} catch (Exception e) {
			error("Could not send message: "+messageType, e);
		}
		
		return objToRet;
	}
	
}
