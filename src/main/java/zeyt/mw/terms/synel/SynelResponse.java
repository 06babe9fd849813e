package zeyt.mw.terms.synel;

import zeyt.mw.MWUtils;

/**
 * Parsed terminal reply. The first byte is ACK, NAK or a type letter, the second is the multidrop
 * id, and the last four are the CRC, with data in between. The CRC is stored as received.
 */
public class SynelResponse {
	/**
	 * A reply under 6 bytes or starting with NAK marks an error and leaves every other field at
	 * its default. An ACK sets isACK and leaves msgType as ' '.
	 */
	public SynelResponse(byte [] res){
		// CRC = last four bytes
		if(res == null || res.length<(4+1+1) ){
			bError = true;
			return;
		}
		
		if(res[0] == SynelPunch.NOT_ACK){
			bError = true;
			return;
		}
		else if(res[0] == SynelPunch.ACK)
			bIsACK = true;
		else
			msgType = (char)res[0];
		
		// Stored as the received character, such as '0', not as the number sent in the request.
		multidropId = (char)res[1];
		
		int crcStart = 2;
		// An 8-byte reply gives 2 data bytes from indexes 2-3. With exactly 6 bytes, data stays
		// null and hasData is false.
		int dataSize = res.length-4-1-1; // responseDataSize
		if(dataSize > 0){
			data = new byte[dataSize];
			for(; crcStart<dataSize+2; crcStart++)
				data[crcStart-2] = res[crcStart];
		}
		
		// extract CRC
		for(int i=0; i<4; i++)
			CRC += (char)res[crcStart++];
	}
	
	protected boolean bError = false;
	/** 
	 * 
	 * @return true if response is a NOT ACK or is too short
	 */
	public boolean isError(){
		return bError;
	}

	protected boolean bIsACK = false;
	/**
	 * 
	 * @return true if response starts with ACK
	 */
	public boolean isACK(){
		return bIsACK;
	}
	
	protected char msgType = ' ';
	protected byte [] data;
	/**
	 * 
	 * @return char indicating response message type
	 */
	public char getType(){
		return msgType;
	}
	
	public byte [] getData(){ return data; }
	public boolean hasData(){ return ((data!=null) && !bError); }
	
	protected char multidropId = '?';
	public char getMultidropId(){ return multidropId; }
	
	protected String CRC = "";
	public String getCRC(){ return CRC; }
	
	@Override
	public String toString(){
		String s = "IsACK="+bIsACK+", bError="+bError+", "+
		"msgType="+msgType+", "+
		"CRC="+CRC;
		
		if(data!=null) s+=", Data="+new String(data)+" "+MWUtils.getHexString(data);
		
		return s;
	}
}
