package zeyt.mw.terms.synel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWUtils;

/**
 * Client for one terminal at ip:port, addressed by multidropId. Each exchange opens its own
 * connection, and the synchronized methods run one exchange at a time per instance.
 */
public class SynelPunch {
	protected String ip;
	protected int port;
	protected int multidropId = 0;
	protected long termId;
	protected HandPunchMW hpMW;
	
	public final static char SYNEL_CMD_SEND_DATA				= 'A'; // Sends oldest data record on system
	public final static char SYNEL_CMD_SEND_ALL					= 'B'; // Sends all data records in the order of oldest to latest
	public final static char SYNEL_CMD_CLEAR_BUFFER				= 'C'; // clears out system files. [Requires that systems date and time are set to well after any records that already exist, otherwise they won’t be deleted!]
	public final static char SYNEL_CMD_CLEAR_BY_DATE			= 'c'; // clears out system files prior to  DDMMYY
	public final static char SYNEL_CMD_GET_STATUS				= 'D'; // Get updates of flash memory status and current memory checksum
	public final static char SYNEL_CMD_SET_STATUS				= 'E'; // Sets the date & time of the terminal
	public final static char SYNEL_CMD_ACKNOWLEDGE_LAST_RECORD	= 'F'; // Used to erase the first data (employee punch) record on system. This command is only effective if working in flash mode
	public final static char SYNEL_CMD_RESET_BUFFER				= 'G'; // Switches to the flash buffer (re-sync buffers) This command is only effective if working in flash mode
	public final static char SYNEL_CMD_DISPLAY					= 'H'; // Display message on terminal. Up to 80 characters, displayed for 10 seconds. If system is idle, new message will over write welcoming message immediately
	public final static char SYNEL_CMD_TABLE_OPERATION			= 'I'; // Used to update the data in the terminal’s memory without resetting the file system. The RAM must be present. NOTE: THE SYSTEM MUST BE HALTED BEFORE SENDING THIS COMMAND.
	public final static char SYNEL_CMD_VERIFY_LAST_COMMAND		= 'J'; // Sent to force a response from terminal about the existing data. Used when the host believes the status is across (time out) or has a CRC error but it did not Return to “Listening” mode.
	public final static char SYNEL_CMD_HALT						= 'K'; // Stops the system from running
	public final static char SYNEL_CMD_RUN						= 'L'; // Restarts the system again
	public final static char SYNEL_CMD_SEND_ONLY_DATA			= 'M'; // Used for security purpose must be enabled by factory prior shipment
	public final static char SYNEL_CMD_SEND_ONLY_ALL_DATA		= 'N'; // Used for security purpose must be enabled by factory prior shipment
	public final static char SYNEL_CMD_SEND_ONLY_QUERY			= 'O'; // Used to enable the terminal to send online information about each punch as it happens. That information is stored in a temporary buffer. Only one query is allowed to exist at a time. No other punches are recorded while a query is being sent. If the system is in a flash buffer release mode, this command will disconnect the flash buffer and leave the system in RAM G buffer mode. Then, only one online query event can happen. After that the terminal will block all punches. This is used for getting designated information of single employee by using a query command.
	public final static char SYNEL_CMD_CLOSE_SESSION			= 'X'; // Used for security purpose must be enabled by factory prior shipment. It cancels the special session requested by 'W'.
	public final static char SYNEL_CMD_CLEAR_KEY				= 'Y'; // Used for security purpose must be enabled by factory prior shipment
	public final static char SYNEL_CMD_QUERY_REPLAY				= 'Q'; // Request the data of the users last query (this only works once)
	public final static char SYNEL_CMD_RESET_LINE				= 'R'; // This command is used when the host terminal wants to make sure the terminal is “listening” to the PC. For example, if the host crashed and restarted it may send the R command to insure that the communication line is clear.
	public final static char SYNEL_CMD_SEND_TEMP_DAT			= 'T'; // Sends  the oldest Temp Data record on system. Usage is same as 'A'
	public final static char SYNEL_CMD_SYSTEM_COMMANDS			= 'S'; // Used to crash the terminal
	public final static char SYNEL_CMD_SEND_COUNTERS			= 'P'; // Gets the number of stored Temp and Punch records
	public final static char SYNEL_CMD_SEND_ONLY_TEMP_DATA		= 'U'; // Used for security purpose must be enabled by factory prior shipment
	public final static char SYNEL_CMD_FINGERPRING_HOST			= 'V'; // Tells the terminal to enter into fingerprint mode (see Fingerprint section)
	public final static char SYNEL_CMD_FINGERPRING_TERMINAL		= 'v'; // Tells the terminal to comeout of fingerprint mode
	public final static char SYNEL_CMD_OPEN_SESSION				= 'W'; // Used for security purpose must be enabled by factory prior shipment.

	
	public final static char SYNEL_RES_BUSY						= 'b'; // Terminal is busy, no reply yet.
	public final static char SYNEL_RES_DATA_RECORD				= 'd'; // Contains one data record
	public final static char SYNEL_RES_NO_DATA					= 'n'; // No new records are present for transfer
	public final static char SYNEL_RES_QUERY_FOR_HOST			= 'q'; // Online query
	public final static char SYNEL_RES_TERMINAL_STATUS			= 's'; // Terminal status is reported
	public final static char SYNEL_RES_BLOCK_RECEIVED			= 't'; // Block received and tuned into sector pointed by the user sectors counter
	public final static char SYNEL_RES_LAST_CMD					= 'v'; // Sent in response to SEND ONLY QUERY Confirms that the command was received. This is used when the host believes the status is across (time out) or has a CRC error but it did not receive the “G” in time.
	

	public final static byte ACK								= 6;		
	public final static byte NOT_ACK							= 21;		
	public final static byte EOT								= 4;	
	
	public SynelPunch(HandPunchMW hp, long termId, String ip, int port, int multidropId){
		this.ip = ip;
		this.port = port;
		this.multidropId = multidropId;
		this.termId = termId;
		this.hpMW = hp;
	}

	
	/**
	 * Maps hex digits so that A-F become the six characters right after '9', while digits stay as
	 * they are. Since A-7 is ':' and F-7 is '?', "1A2F" becomes "1:2?". The input is upper-cased
	 * first, so lowercase hex gives the same result.
	 */
	public static String getASCIIFromCRC(String crc) {
		crc = crc.toUpperCase();
		StringBuffer sb = new StringBuffer(4);
		
		for(int i=0; i<crc.length(); i++) {
			char c = crc.charAt(i);
			
			if (c>='0' && c<='9') {
				sb.append(c); // as is
			} else {
				sb.append((char)(c-7)); // subtract 7
			} 
		}
		return sb.toString();
	}
	
	/**
	 * 16-bit checksum over every char of s, returned as four hex characters with the high byte
	 * first. Callers pass the result through getASCIIFromCRC before sending it.
	 */
	public static String getCRC(String s)
    {
		int ch = 0; 
		int hold = 0;
		int value = 0;
		int prev = 0;
		
        // receive every character one at a time
		// in string
		for (int i=0; i<s.length(); i++){
			// prev keeps the value from before this char; it is folded back in further down,
			// shifted left by 8.
			prev = value; 
			ch = s.charAt(i);
			
			value = value >> 8;
			value = value ^ ch;
			
			hold = value;
			value = value >> 4;
			value = value ^ hold;
			
			hold = value;
			// Each left shift is masked to 0xFFFF so the running value stays within 16 bits.
			value = value << 5;
			value = value & 0xFFFF;
			value = value ^ hold;

			prev = prev << 8;
			prev = prev & 0xFFFF;
			value = value ^ prev;
	
			hold = value;
			value = value << 12;
			value = value & 0xFFFF;
			value = value ^ hold;
		}
		
		byte[] bytes = new byte[2];
		bytes[0] = (byte)((value&0xFF00)>>8);
		bytes[1] = (byte)(value&0xFF); 
		
        return  MWUtils.getHexString(bytes);
	}
	
	/**
	 * Opens a new connection for this one command and returns the parsed reply. Exceptions from
	 * connect, write or read reach the caller.
	 */
	public synchronized SynelResponse sendMessage(char type, char [] data, int length) throws Exception {
		SynelResponse res = null;
		try{
			res = _sendMessage(type,data,length);
		}catch(Exception e){ throw e; }
		return res;
	}
	
	private synchronized SynelResponse _sendMessage(char type, char [] data, int length) throws Exception {
		
		Socket s = new Socket(ip, port);
		s.setKeepAlive(false);
		// A read that waits more than 3 seconds for a byte throws SocketTimeoutException.
		s.setSoTimeout(3*1000);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		
		SynelResponse synRes = null;
		try{
			synRes = _sendMessage(type,data,length,in,out);
		}catch(Exception e){
			try{ s.close(); }catch(Exception e2){}
			throw e;
		}
		
		try{ out.close(); }catch(Exception e){ throw e; }
		try{ in.close(); }catch(Exception e){ throw e; }
		try{ s.close(); }catch(Exception e){ throw e; }
		
		return synRes;
	}
	
	/**
	 * Sends one framed command on an open connection and reads the reply up to EOT. The frame is
	 * the type, multidropId in decimal, data[0..length), a 4-char CRC over all of that, then EOT.
	 * For example, 'A' to drop 0 with no data is "A0", its CRC, then byte 4. data may be null only
	 * when length is 0.
	 */
	private synchronized SynelResponse _sendMessage(char type, char [] data, int length, InputStream in, OutputStream out) throws Exception {
		try{
			// Every command waits 250 ms first, so n commands on one connection take at least n
			// quarter-seconds.
			Thread.sleep(250); 
		}catch(Exception e){throw e;}

		String msg = type + Integer.toString(this.multidropId);
		for(int i=0; i<length; i++) msg +=  data[i];
		
		String asciiCRC = SynelPunch.getASCIIFromCRC(SynelPunch.getCRC(msg));
		msg += asciiCRC;
		
		debug("sendMessage.Request", msg);

		// The bytes come from the platform default charset, so data must be single-byte characters
		// for the byte count to match msg.length().
		byte [] bb = new byte[msg.length()+1];
		System.arraycopy(msg.getBytes(), 0, bb, 0, msg.length());
		bb[bb.length-1] = SynelPunch.EOT;
		out.write(bb,0,bb.length);
		out.flush();
		
		// read response
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
		int resSize = 0;
		int MAX = 32768;
		
		int curByte = 0;
		// The EOT byte ends the reply and is not kept.
		while(  (curByte = in.read()) != SynelPunch.EOT ){
			// End of stream before EOT is only logged; whatever arrived is still parsed, and a
			// too-short reply becomes an error response.
			if(curByte==-1){ // no more data to read
				byte [] finalRes = baos.toByteArray();
				debug("sendMessage.Error(NODataFromDevice)", MWUtils.getHexString(finalRes));
				break;
			}
			
			baos.write((byte)curByte);
			// More than 32768 bytes without an EOT throws instead of buffering further.
			if(++resSize>MAX){
				byte [] finalRes = baos.toByteArray();
				debug("sendMessage.Error", MWUtils.getHexString(finalRes));
				throw new RuntimeException("Data size is larger than expected.");
			}
		}
		
		byte[] finalRes = baos.toByteArray();
		debug("sendMessage.Response", MWUtils.getHexString(finalRes));
		SynelResponse synRes = new SynelResponse(finalRes);
		
		return synRes;
	}
	
	
	/**
	 * Sets the terminal clock to the current time in timeZone, formatted YYMMDDHHmm#ss with two
	 * digits per field and the year counted from 2000. For example, 09:05:07 contributes
	 * "0905#07".
	 */
	public SynelResponse hereIsTime(String timeZone) throws Exception{
		Date curDate = new Date();
		log("hereIsTime:currentTimeMillis = "+System.currentTimeMillis());
		
		// This offset is for the JVM default zone, not for timeZone.
		log("hereIsTime:TimezoneOffset = "+curDate.getTimezoneOffset());
		// The fixed "EST" ID has no daylight saving, while the region ID follows US DST changes.
		if(timeZone.equals("EST"))
			timeZone = "America/New_York";
		log("hereIsTime:TZ = "+timeZone);
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));

		curDate.setTime(System.currentTimeMillis());
		c.setTime(curDate);
		
		String msg = "";
		int year = c.get(Calendar.YEAR)-2000;
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		int hr = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		
		msg += MWUtils.leftPad(Integer.toString(year), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(month), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(day), 2, '0');
		
		msg += MWUtils.leftPad(Integer.toString(hr), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(min), 2, '0');
		
		msg += "#";
		msg += MWUtils.leftPad(Integer.toString(sec), 2, '0');
		
		log("hereIsTime:MSG = "+msg);
		
		return sendMessage(SynelPunch.SYNEL_CMD_SET_STATUS, msg.toCharArray(), msg.length());
	}
	
	/**
	 * Fetches one record and acknowledges it, holding it in the preference "Synel.Data.<termId>"
	 * so a record taken off the terminal is not lost. Pass the value this method returned last
	 * time. If it matches the held record, that record counts as consumed and a new one is
	 * requested. Otherwise the held record is returned again without contacting the terminal.
	 * Returns "" when there is no record or the reply is an error.
	 */
	public String sendGetDataRecordWithACK(String lastReadData) throws Exception{
		
		String ret = hpMW.getPreferences().getPref("Synel.Data."+this.termId, "");
		if(MWUtils.equals(lastReadData, ret)){ // same as last time
			hpMW.getPreferences().setPref("Synel.Data."+this.termId, "");
			ret = "";
		}
		
		if(!MWUtils.isBlank(ret))
			return ret;
		
		// optimized for socket usage
		InputStream in = null;
		OutputStream out = null;
		Socket s = null;
		try{
			s = new Socket(ip, port);
			s.setKeepAlive(false);
			// Uses a 2-second read timeout, and both requests share this connection.
			s.setSoTimeout(2*1000);
			in = s.getInputStream();
			out = s.getOutputStream();
			
			SynelResponse synRes = _sendMessage(SynelPunch.SYNEL_CMD_SEND_ALL, null, 0, in, out);
			log(synRes.toString());
			
			if(!synRes.isError()){
				ret = "";
				
				if(synRes.getType() == SynelPunch.SYNEL_RES_DATA_RECORD) {
					ret = new String(synRes.getData());
					// save it for later return just in case we receive an error
					hpMW.getPreferences().setPref("Synel.Data."+this.termId, ret);
					
					// The record was stored before this acknowledge, so if the acknowledge fails
					// or the process stops here, the next call still returns the record.
					SynelResponse ackDataResp = _sendMessage(SynelPunch.SYNEL_CMD_ACKNOWLEDGE_LAST_RECORD, null, 0, in, out); 
					// A failed acknowledge is only logged; the record is still returned.
					if( ackDataResp.isError() ){
						log(ackDataResp.toString());
					}
				}
			}// end if not error
			
		}catch(Exception e){ 
			throw e;
		}finally{
			// Each close has its own catch, so a null stream left by a failed connect does not
			// skip the others, and the original exception still propagates.
			try{ out.close(); }catch(Exception e){}
			try{ in.close(); }catch(Exception e){}
			try{ s.close(); }catch(Exception e){}
		}
		return ret;
	}

	
	public SynelResponse sendGetDataRecord() throws Exception {
		SynelResponse res = null;
		res = sendMessage(SynelPunch.SYNEL_CMD_SEND_ALL, null, 0);
		return res;
	}
	
	public SynelResponse sendACKLastRecord() throws Exception {
		SynelResponse res = null;
		res = sendMessage(SynelPunch.SYNEL_CMD_ACKNOWLEDGE_LAST_RECORD, null, 0);
		return res;
	}
	
	public SynelResponse sendClearBuffer() throws Exception {
		SynelResponse res = null;
		res = sendMessage(SynelPunch.SYNEL_CMD_CLEAR_BUFFER, null, 0);
		return res;
	}
	
	protected SimpleDateFormat clearByDateFMT = new SimpleDateFormat("ddMMyy");
	
	/**
	 * Clears records dated before numDaysBack days ago, sent as DDMMYY in the JVM default zone. A
	 * value of 0 sends today.
	 */
	public SynelResponse sendClearBufferDate(int numDaysBack) throws Exception {
		SynelResponse res = null;
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.HOUR, -(numDaysBack*24));
		String date = this.clearByDateFMT.format(c.getTime()); 
		res = sendMessage(SynelPunch.SYNEL_CMD_CLEAR_BY_DATE, date.toCharArray(), date.length());
		return res;
	}
	
	public SynelResponse sendResetBuffer() throws Exception {
		SynelResponse res = null;
		res = sendMessage(SynelPunch.SYNEL_CMD_RESET_BUFFER , null, 0);
		return res;
	}
	
	public SynelResponse sendGetStatus() throws Exception {
		SynelResponse res = null;
		res = sendMessage(SynelPunch.SYNEL_CMD_GET_STATUS, null, 0);
		return res;
	}
	
	public void log(String msg){
		hpMW.getLog().log("SynelPunch", msg);
	}

	public void debug(String s, String msg){
		if(hpMW.isDebug()) log(s+":"+msg);
	}
	
	/** TABLE OPERATIONS **/
	public static int MAX_TABLE_BLOCK_SIZE = 119;
	
	public SynelResponse halt() throws Exception {
		return sendMessage(SynelPunch.SYNEL_CMD_HALT, null, 0);
	}
	
	/**
	 * Data is the table type, the id zero-padded to 3 digits, then 'D'. Type 'T' with id 5 gives
	 * "T005D".
	 */
	public SynelResponse deleteTable(char tblType, int tblId) throws Exception {
		String msg = tblType+MWUtils.leftPad(tblId+"", 3, '0')+'D';
		return sendMessage(SynelPunch.SYNEL_CMD_TABLE_OPERATION, msg.toCharArray(), msg.length());
	}
	
	private SynelResponse _deleteTable(char tblType, int tblId, InputStream in, OutputStream out) throws Exception {
		String msg = tblType+MWUtils.leftPad(tblId+"", 3, '0')+'D';
		return _sendMessage(SynelPunch.SYNEL_CMD_TABLE_OPERATION, msg.toCharArray(), msg.length(), in, out);
	}
	
	public SynelResponse deleteAllTables() throws Exception{
		String msg = "@@@D";
		return sendMessage(SynelPunch.SYNEL_CMD_TABLE_OPERATION, msg.toCharArray(), msg.length());
	}
	
	public SynelResponse sendTableFile(File f, char tblType, int tblId, boolean bRunOnOk) throws Exception {
		
		debug("Sending File", f.getName()+", "+(f.exists()?"1":"0"));
		if(!f.exists()) throw new Exception("Invalid File: "+f.getName());
		
		// read file
		FileReader fReader = new FileReader(f);
		
		boolean bReadingComment = false;
		
		int c = 0;
		StringBuffer sb = new StringBuffer();
		try{
		while( (c=fReader.read())!=-1){
				if(c==1){
					bReadingComment = true; // started new comment
					continue;
				}else if(c==0xd || c==0xa){
					bReadingComment = false; // ended comment
					continue; 
				}else if(bReadingComment) continue; // keep reading
			
				sb.append((char)c);
			}
		}finally{ fReader.close(); }
		
		
		return sendTableFile(sb.toString(), tblType, tblId, bRunOnOk);
	}
	
	// send table file or string
	public synchronized SynelResponse sendTableFile(String msg, char tblType, int tblId, boolean bRunOnOk) throws Exception {
		
		// Replaces one table: halts the terminal, deletes the table, then sends the text in
		// blocks. Returns the last reply, the error or unexpected reply that stopped the upload,
		// or null if one block stayed busy too long. RUN is sent whenever bRunOnOk is set, even
		// after a failed upload.
		Socket s = new Socket(ip, port);
		s.setSoTimeout(6*1000); // 6 sec
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		
		try{
			// The replies to HALT and to the delete are not checked.
			_sendMessage(SynelPunch.SYNEL_CMD_HALT, null, 0, in, out);
			_deleteTable(tblType, tblId, in, out);
		
			// divide msg into blocks of MAX block size
			int totalMsgSize = msg.length();
			// The block count is length/119 + 1. So 200 chars give blocks of 119 and 81, an exact
			// multiple such as 238 ends with an empty block, and an empty string sends one empty
			// block.
			int numBlocks = (totalMsgSize/MAX_TABLE_BLOCK_SIZE)+1;
			// Each block is the type, 3-digit id, 'R', the total block count, its own 1-based number
			// (both through getSN), then its slice of the text.
			String msgHeader = tblType+MWUtils.leftPad(Integer.toString(tblId), 3, '0')+'R' + getSN(numBlocks);
			ArrayList<String> allBlocksToSend = new ArrayList<String>();
			for(int i=0; i<numBlocks; i++){
				int blockSize = MAX_TABLE_BLOCK_SIZE;
			
				if( (i+1)==numBlocks ) // last block
					blockSize = totalMsgSize - (i*MAX_TABLE_BLOCK_SIZE);
			
				String curBlock = null;
				curBlock = msg.substring(i*MAX_TABLE_BLOCK_SIZE, (i*MAX_TABLE_BLOCK_SIZE)+blockSize);
			
				String blockMsg = msgHeader + getSN(i+1) + curBlock;
				allBlocksToSend.add(blockMsg);
			}
		
			// send all blocks in the queue
			SynelResponse synelResp = null;
			int numOneBlockTries = 0;
			// synelResp is null only before the first send, which lets the loop start.
			while( (synelResp==null || !synelResp.isError()) && allBlocksToSend.size()>0 ){
				String blockMsg = allBlocksToSend.get(0);
				synelResp = _sendMessage(SynelPunch.SYNEL_CMD_TABLE_OPERATION, blockMsg.toCharArray(), blockMsg.length(), in, out);
				if(synelResp.isError()) break;
				else if( synelResp.getType() == SynelPunch.SYNEL_RES_BLOCK_RECEIVED  ){
					// remove block and reset count
					allBlocksToSend.remove(0);
					numOneBlockTries = 0;
					try{ Thread.sleep(100); }catch(Exception e){}
					continue;
				}else if( synelResp.getType() == SynelPunch.SYNEL_RES_BUSY  ){
					// count block tries
					numOneBlockTries++;
					// A busy reply leaves the same block at the head of the queue, to be resent after
					// 2 seconds.
					try{ Thread.sleep(2*1000); }catch(Exception e){}
				}else{
					log("Incorrect response");
					break;
				}
				// The count resets on each accepted block, so the upload gives up after 11 busy
				// replies in a row for one block.
				if( numOneBlockTries > 10 ){
					log("Could not send block after 10 retries");
					synelResp = null;
					break;
				}
			}
		
			if(bRunOnOk) _sendMessage(SynelPunch.SYNEL_CMD_RUN, null, 0, in, out);
		
			try{ out.close(); }catch(Exception e){ throw e; }
			try{ in.close(); }catch(Exception e){ throw e; }
			try{ s.close(); }catch(Exception e){ throw e; }
			return synelResp;
		}catch(Exception e){
			try{ s.close(); }catch(Exception e2){}
			throw e;
		}
	} 
	
	/**
	 * Two-character sequence number. Up to 99 it is zero-padded decimal. Above that, the count of
	 * tens is written as one character from ':' upward, followed by the units digit: 100 is ":0"
	 * and 125 is "<5".
	 */
	public String getSN(int i){
		if(i<=99) return MWUtils.leftPad(String.valueOf(i), 2, '0');
		
		int hb = i/10;
		int ls = i%10;
		char c = (char) (58+(hb-10));
		
		return String.valueOf(c)+String.valueOf(ls);
	}
	
	/**
	 * Three-character form of the same scheme. Up to 999 it is zero-padded. Above that, the count
	 * of hundreds becomes a character from ':' upward, followed by the last two digits: 1000 is
	 * ":00" and 1234 is "<34".
	 */
	public String getSN2(int i){
		if(i<=999) return MWUtils.leftPad(String.valueOf(i), 3, '0');
		
		int hb = i/100;
		int ls = i%100;
		char c = (char) (58+(hb-10));
		
		return String.valueOf(c)+MWUtils.leftPad(String.valueOf(ls), 2, '0');
	}
	
	/**
	 * Decodes the three-character getSN2 form: ":00" gives 1000 and "123" gives 123. Any other
	 * length gives -1.
	 */
	public static int getSN(String s){
		if(s.length() == 3){
			char c1 = s.charAt(0);
			if(Character.isDigit(c1)) return MWUtils.parseInt(s,-1);
			// A non-numeric remainder counts as 0.
			int i = MWUtils.parseInt(s.substring(1), 0);
			i = (10+(c1-58))*100 + i;
			return i;
		}
		return -1;
	}
	
	
	/**
	 * Creates a table from fixed-size records without deleting the old one first. Any exception,
	 * including one from recordSize 0, is caught and returns null. Null is also returned when one
	 * block stays busy past the retry limit.
	 */
	public synchronized SynelResponse sendTable(char tblType, int tblId, int recordSize, int keyLen, int storageType, String data) throws Exception {

		SynelResponse synelResp = null;
		Socket s = null;
		try{
			// The header built below is exactly 23 characters (1+3+5+1+2+2+3+2+2+2), and the
			// 5-digit size includes it, so 40 data characters give "00063".
			int totalSize = 23 + data.length();
			// Integer division, so trailing characters short of a full record are sent but not
			// counted.
			int numRecods = data.length()/recordSize;
			
			StringBuffer sb = new StringBuffer();
			sb.append(tblType);
			sb.append(MWUtils.leftPad(Integer.toString(tblId), 3, '0'));
			sb.append(MWUtils.leftPad(Integer.toString(totalSize), 5, '0'));
			sb.append('A');
			sb.append("23");
			sb.append(MWUtils.leftPad(Integer.toString(recordSize), 2, '0'));
			sb.append(getSN2(numRecods));
			sb.append(MWUtils.leftPad(Integer.toString(keyLen), 2, '0'));
			sb.append("00");
			sb.append(MWUtils.leftPad(Integer.toString(storageType), 2, '0'));
			sb.append(data);
			
			String msg = sb.toString();// divide msg into blocks of MAX block size
			int totalMsgSize = msg.length();
			int numBlocks = (totalMsgSize/MAX_TABLE_BLOCK_SIZE)+1;
			String msgHeader = tblType+MWUtils.leftPad(Integer.toString(tblId), 3, '0')+'R' + getSN(numBlocks);
			ArrayList<String> allBlocksToSend = new ArrayList<String>();
			for(int i=0; i<numBlocks; i++){
				int blockSize = MAX_TABLE_BLOCK_SIZE;
				
				if( (i+1)==numBlocks ) // last block
					blockSize = totalMsgSize - (i*MAX_TABLE_BLOCK_SIZE);
				
				String curBlock = null;
				curBlock = msg.substring(i*MAX_TABLE_BLOCK_SIZE, (i*MAX_TABLE_BLOCK_SIZE)+blockSize);
				
				String blockMsg = msgHeader + getSN(i+1) + curBlock;
				allBlocksToSend.add(blockMsg);
			}
						
			// optimized for socket usage
			
			// send all blocks in the queue
			int numOneBlockTries = 0;
			s = new Socket(ip, port);
			s.setSoTimeout(6*1000); // 6 sec
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			
			// If HALT gets an error reply, no block is sent and that reply is returned.
			synelResp = _sendMessage(SynelPunch.SYNEL_CMD_HALT, null, 0, in, out);
			
			while( (!synelResp.isError()) && allBlocksToSend.size()>0 ){
				String blockMsg = allBlocksToSend.get(0);
				synelResp = _sendMessage(SynelPunch.SYNEL_CMD_TABLE_OPERATION, blockMsg.toCharArray(), blockMsg.length(), in, out);
				if(synelResp.isError()) break;
				else if( synelResp.getType() == SynelPunch.SYNEL_RES_BLOCK_RECEIVED  ){
					// remove block and reset count
					allBlocksToSend.remove(0);
					numOneBlockTries = 0;
					// Unlike sleep, wait releases this object's lock during the pause, so other
					// synchronized calls on this instance can run between blocks.
					try{ this.wait(500); }catch(Exception e){}

				}else if( synelResp.getType() == SynelPunch.SYNEL_RES_BUSY  ){
					// count block tries
					numOneBlockTries++;
					try{ this.wait(5*1000); }catch(Exception e){}
				}else{
					log("Incorrect response");
					break;
				}
				// Gives up after 4 busy replies in a row for one block.
				if( numOneBlockTries > 3 ){
					log("Could not send block after 3 retries");
					synelResp = null;
					break;
				}
			}
			
			// RUN is sent however the block loop ended.
			_sendMessage(SynelPunch.SYNEL_CMD_RUN, null, 0, in, out);
			
			try{ out.close(); }catch(Exception e){ throw e; }
			try{ in.close(); }catch(Exception e){ throw e; }
			try{ s.close(); }catch(Exception e){ throw e; }
		}catch(Exception e){
			try{ s.close(); }catch(Exception e2){}
			synelResp  = null;
		}	
		
		return synelResp;
	}
	
	public SynelResponse run() throws Exception {
		return sendMessage(SynelPunch.SYNEL_CMD_RUN, null, 0);	
	}
	
	public SynelResponse crashMemory() throws Exception {
		char [] data = new char[1];
		data[0] = 'x';
		return sendMessage(SynelPunch.SYNEL_CMD_SYSTEM_COMMANDS, data, data.length);
	}
	
	
}
