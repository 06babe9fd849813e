/*
 * Keeps the local system clock close to a reference time. init starts a CheckThread that calls
 * checkTime at a configured interval, and sendMessage("SYNC") runs the same check on demand.
 * checkTime gets the reference time from an NTP server or from a web app page. It drops the result
 * if the fetch was slow, the drift is too large, the gap is too small or a date change is near.
 * Otherwise it starts a ProcessCmdThread that runs a shell command to set the time of day.
 * Settings are re-read through getDevInfo each time, so changes apply without a restart.
 */
package zeyt.mw.terms.funcs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;

public class LocalClockSynch implements MWDevice{

	protected MWDeviceInfo cached_devInfo;
	@Override
	public MWDeviceInfo getDevInfo(){
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo==null){
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected CheckThread checkThread = null;
	
	/**
	 * Starts the periodic check right away and always returns true.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
			cached_devInfo = _devInfo;
			hpMW = _hpMW;
			mwLog = _mwLog;
			mwPrefs = _mwPrefs;
			
			checkThread = new CheckThread();
			checkThread.start();

			return true;
	}
	

	/**
	 * Only "SYNC" triggers work; any other type is just logged. Failures in checkTime are logged,
	 * not thrown, and the result is always null.
	 */
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		
		log("Local Clock Synch Message: " + messageType);
		
		try{

			
			if ("SYNC".equals(messageType)){
				checkTime();
			}
			log("Local Clock Synch Message SENT: " +messageType);
			
		}catch(Exception e){
			error("Could not send message: " + messageType,e);
		}
	
		return objToRet;
	}
	
	Calendar parseAsDateTime(String s){
		
				
		return null;
	}
	/**
	 * Accepts only a trimmed string of decimal digits read as epoch milliseconds. A non-digit
	 * gives null. An empty or overlong string makes Long.parseLong throw NumberFormatException,
	 * which propagates to the caller.
	 */
	Calendar parseAsTimeStampMS(String s){
		s = s.trim();
		for (int i=0; i<s.length(); i++){
			char c = s.charAt(i);
			if (!Character.isDigit(c)){
				return null;
			}
		}
		
		long timeMS = Long.parseLong(s);
		Calendar localTime = new GregorianCalendar();
		// The window is one year either side of the local clock: 365*24*60*60 = 31,536,000 fits in
		// an int, and *1000L widens it to 31,536,000,000 ms.
		if (timeMS<(localTime.getTimeInMillis() - (365 * 24 * 60 * 60 * 1000L))){
			return null;
		}
		if (timeMS>(localTime.getTimeInMillis() + (365 * 24 * 60 * 60 * 1000L))){
			return null;
		}
		
		
		localTime.setTimeInMillis(timeMS);
		return localTime;
	}

	
	/**
	 * Queries the server named by LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP with a 5 s timeout. It returns
	 * null for a blank server, a missing offset or any Throwable, and the finally block closes the
	 * client.
	 */
	protected Calendar getNTP(MWDeviceInfo devInfo) throws Exception{
        String ntpServer = devInfo.getValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", "");
        if (MWUtils.isBlank(ntpServer)){
        	error("missing NTP server");
        	return null;
        }
        
        	NTPUDPClient ntpClient = null;
        	try{
        		
    		ntpClient = new NTPUDPClient();
    		try{
	    		ntpClient.setDefaultTimeout(5000);
			}catch(Exception e){
				e.printStackTrace();
				error("",e);
			}
    		
    		InetAddress address = InetAddress.getByName(ntpServer);
            TimeInfo ti = ntpClient.getTime(address);
            ti.computeDetails();
           	Long offset = ti.getOffset();
           	if (offset==null){
           		error("Failed to calculate offset:" + ntpServer+":"+ti.getMessage());
           		return null;
           	}
           	
           	debug(ntpServer+":"+ti.getMessage()+":"+offset);
           	
        	// Receive time plus the computed clock offset already allows for network delay, so
        	// checkTime adds no half-delay on this path.
        	long serverTimeMS = ti.getReturnTime() + offset;
           	
           	Calendar serverTime = new GregorianCalendar();
           	serverTime.setTimeInMillis(serverTimeMS);
           	
           	return serverTime;
            
			
        	}catch(Throwable e){
        		error(ntpServer,e);
        		return null;
        	}finally{
        		if (ntpClient!=null){
        			ntpClient.close();
        		}
        	}
        
	}

		
	/**
	 * Reads the whole body of the server's CurrentTime.jsp. A connect or read failure gives null,
	 * and the trailing newline added while reading is removed by the trim in the parser.
	 */
	protected Calendar getURL(MWDeviceInfo devInfo) throws Exception{
		
		String sUrl = hpMW.getWebAppsConnection().getServerURL() + "/ta/CurrentTime.jsp";
		
		URL url = new URL(sUrl);
		String sTime = null;
			
		try{
			URLConnection urlCon = url.openConnection();
			// A fetch over 10 s is rejected by checkTime anyway.
			urlCon.setConnectTimeout(10*1000);
			urlCon.setReadTimeout(10*1000);
			InputStream is = urlCon.getInputStream();
			
			sTime = readInputStream(is);
        	
		}catch(Exception e){
			error("time server error",e);
			return null;
		}
		
		Calendar serverTime = parseAsTimeStampMS(sTime); //first try time stamp format
		if (serverTime==null){
			serverTime = parseAsDateTime(sTime);
		}
		if (serverTime==null){
			error("invalid time:"+sTime);
			return null;
		}

		return serverTime;
		
	}
	
	protected void checkTime() throws Exception{
		MWDeviceInfo devInfo = getDevInfo();
		
		String type = devInfo.getValue("LOCAL_CLOCK_SYNCH_TYPE", "URL");
	
		// The elapsed time of the whole fetch is taken as the network delay.
		long startTimeMS = System.currentTimeMillis();
		
		boolean bAddNetworkDelay = false;
		Calendar serverTime = null;
		if ("NTP".equals(type)){
			serverTime = getNTP(devInfo);
		}else{
			serverTime = getURL(devInfo);
			bAddNetworkDelay = true;
		}
		if (serverTime==null){
			return;
		}
		long serverTimeMS = serverTime.getTimeInMillis();
		// Example: a fetch of 400 ms gives networkDelayMS 400, and on the URL path 200 ms is added
		// to the server time.
		long networkDelayMS = (System.currentTimeMillis()-startTimeMS);
		
		if (networkDelayMS>(10*1000)){//10 secs
			error(" long network delay (ms):"+networkDelayMS);
			return;
		}
		
		if (bAddNetworkDelay){
			serverTime.add(Calendar.MILLISECOND, (int)(networkDelayMS/2));
			serverTimeMS = serverTime.getTimeInMillis();
		}
		
		
		// The setting is in minutes, so the default 15 gives 900,000 ms. A value of 0 or less
		// turns the drift limit off.
		long maxDrift = devInfo.getValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", 15L) * (60 * 1000);
        	
		
		Calendar localTime = new GregorianCalendar();
		
		long localTimeMS = localTime.getTimeInMillis();
		
		if (maxDrift>0){
			if (Math.abs(serverTimeMS-localTimeMS)>maxDrift){
				error(" to much drift:"+(serverTimeMS-localTimeMS));
				return;
			}
		}
		// A gap no larger than the fetch time can't be told apart from measurement error, so
		// nothing is changed.
		if (Math.abs(serverTimeMS-localTimeMS)<=networkDelayMS){
			log(" less then network delay "+networkDelayMS);
			return;
		}
		if (Math.abs(serverTimeMS-localTimeMS)<(1000)){
			log(" less then 1 sec difference "+(serverTimeMS-localTimeMS));
			return;
		}
		
		// The command below sets only the time of day, so it runs only when both clocks show the
		// same day of month, the local hour isn't 0 and the server hour isn't 23. Example: local
		// 23:59:50 against server 00:00:10 has different days, so it is skipped.
		if (
				localTime.get(Calendar.DAY_OF_MONTH)==serverTime.get(Calendar.DAY_OF_MONTH)
				&&
				(
						localTime.get(Calendar.HOUR_OF_DAY)!=0
						&&
						localTime.get(Calendar.HOUR_OF_DAY)!=0
						
						&&
						
						serverTime.get(Calendar.HOUR_OF_DAY)!=23
						&&
						serverTime.get(Calendar.HOUR_OF_DAY)!=23
				)
		){
							
			// Stops a still-running earlier command so two time changes don't overlap.
			if ( (lastCmd!=null) && lastCmd.bRunning ){
				lastCmd.stopAll();
			}
			
			
			// Fields aren't zero-padded, for example 9:5:7.
			String sCmd_Time = "Cmd /c Time "+serverTime.get(Calendar.HOUR_OF_DAY)+":"+serverTime.get(Calendar.MINUTE)+":"+serverTime.get(Calendar.SECOND);
			
			
			ProcessCmdThread pcmd = new ProcessCmdThread(sCmd_Time);
			lastCmd = pcmd;
			pcmd.start();

			log("Correction:"+(serverTime.getTimeInMillis()-localTimeMS));
		
		}else{
			debug(" skip due to possible date change");
		}
		
	
	}
	

	
		
	
	/**
	 * Reads the interval once when it starts: LOCAL_CLOCK_SYNCH_CHECK_INTERVAL in minutes, default
	 * 5, gives 300,000 ms. A later change takes effect only in a new thread.
	 */
	protected class CheckThread extends Thread{
	
	
		private final Object SLEEP_LOCK = new Object();
		protected boolean bRunning = true;
		
		public void stopRunning(){
			bRunning = false;
		}
		
		public void run(){
			
			MWDeviceInfo devInfo = getDevInfo();
			
			long interval = (1 * devInfo.getValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", 5) * 60L * 1000L);
			
			// The loop ends when stopRunning clears the flag or the thread is interrupted. An
			// interrupt during sleep breaks out at once.
			while(bRunning && !isInterrupted()){
				
			
				try{
					checkTime();
					
				}catch(Exception e){
					error("",e);
				}finally{
					try{
				        synchronized (SLEEP_LOCK) {
				        	sleep(interval);	
						}
						
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	}
	
	public void debug(String msg){
		if (this.hpMW.isDebug()){
			log(msg);
		}
	}
	public void log(String msg){
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("LocalClockSynch-" +devInfo.getName(), msg);
	}

	public void error(String msg){
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("LocalClockSynch-" +devInfo.getName(), msg);
	}
	
	public void error(String msg, Throwable e){
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("LocalClockSynch-" +devInfo.getName(), msg, e);
	}
	
	public void error(String msg, Exception e){
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("LocalClockSynch-" +devInfo.getName(), msg, e);
	}

	/**
	 * Interrupting as well as clearing the flag wakes a thread that is sleeping through its
	 * interval.
	 */
	public void stopRunning() {
		if (checkThread!=null){
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}
	
	
	public static void main(String[] args) throws Exception{
		
	}
	
	ProcessCmdThread lastCmd;
	
	
	private String readInputStream(InputStream is) throws IOException{
		StringBuffer sb = new StringBuffer();
		readInputStream(sb,is);
		return sb.toString();
	}
	/**
	 * Appends each line followed by "\n" and closes the stream even if reading fails.
	 */
	void readInputStream(StringBuffer sb,InputStream is) throws IOException{
		Reader _reader = new InputStreamReader(is);;
		BufferedReader reader = new BufferedReader(_reader);
		String sLine = null;
		try{
			while ((sLine = reader.readLine())!=null){
				sb.append(sLine);
				sb.append("\n");
			}
		}finally{
			is.close();
		}
	}
	
	/**
	 * Runs one command, collects its stderr and then its stdout into result, and destroys the
	 * process afterwards. checkTime uses bRunning to decide whether to stop it.
	 */
	protected class ProcessCmdThread extends Thread{
		String sCmd; 
		Process process;
		Exception exc;
		StringBuffer result;
		ProcessCmdThread(String s){
			sCmd = s;
		}
		
		boolean bRunning = false;
		public void run(){
			bRunning = true;
			
			debug(" exec "+sCmd);
			
			try{
				
				result = new StringBuffer();
				
				process = Runtime.getRuntime().exec(sCmd);
				InputStream prErrIs = process.getErrorStream();
				InputStream prOutIs = process.getInputStream();
				
				// Each stream is read to its end before the next one is started.
				readInputStream(result, prErrIs);
				readInputStream(result, prOutIs);
				
			}catch(Exception e){
				exc = e;
				e.printStackTrace();
				error(" err "+sCmd+" "+ result.toString(),e);
			}finally{
				try{	
					process.destroy();
				}catch(Exception e){
						
				}
			}
			
			debug(" done "+sCmd+" "+result.toString());
			
			bRunning = false;
		}
		public void stopAll() {
			if (bRunning){
				bRunning = false;
				
				process.destroy();
					
			}
		
		}
	}

}
