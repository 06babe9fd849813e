/*
 * Holds one raw reply from the reader and decodes it with a byte-driven state machine. The frame
 * is an optional 0xFF sync, the 0x0A start byte, the 0xFF address, a type byte, a one- or two-byte
 * length, exactly dataLen payload bytes, then a two-byte CRC with the low byte first. The CRC is
 * built from the address onward with RSIPunch.getCRC. rv drops from its starting error value 5 to
 * 0 only when both CRC bytes match, and isError reports this. Subclasses reuse the decoded state
 * through the copying constructor and read their fields from parse_data.
 */
package zeyt.mw.terms.rsi;

import zeyt.mw.MWUtils;

public class RSIResponse {
	
	/**
	 * Parser states, advanced one input byte at a time in parseData.
	 */
	protected static final int ST_SYNC1 = 1;
	protected static final int ST_SYNC2 = 2;
	protected static final int ST_ADDR = 3;
	protected static final int ST_TYPE = 4;
	protected static final int ST_LENL = 5;
	protected static final int ST_LENH = 6;
	protected static final int ST_DATA = 7;
	protected static final int ST_CRCL = 8;
	protected static final int ST_CRCH = 9;
	protected static final byte RSI_MIN_READER_ADDRESS    = 0x00;
	protected static final byte RSI_MAX_READER_ADDRESS    = (byte)0xFE;
	protected static final byte RSI_BROADCAST_ADDRESS     = (byte)0xAA;
	protected static final byte RSI_SYSTEM_HOST_ADDRESS   = (byte)0xFF;
	
	protected byte[] data;
	protected int dataLen;
	int state = ST_SYNC1;
	int sm_len_adjust = 0;
	int sm_length = 0;
	byte sm_msgtype = 0;
	int CRC = 0;
	int dataCount = 0;
	byte type = -1;
	int thru = 0;	
	/**
	 * Starts as an error code and becomes 0 only after a full frame with a matching CRC.
	 */
	int rv = 5;
	byte[] parse_data;
	
	/**
	 * Field-by-field copy used by typed subclasses; the data and parse_data arrays are shared, not
	 * cloned.
	 */
	public RSIResponse(RSIResponse resp) {
		this.data = resp.data;
		this.dataLen = resp.dataLen;
		this.state = resp.state;
		this.sm_len_adjust = resp.sm_len_adjust;
		this.sm_length = resp.sm_length;
		this.sm_msgtype = resp.sm_msgtype;
		this.CRC = resp.CRC;
		this.dataCount = resp.dataCount;
		this.type = resp.type;
		this.thru = resp.thru;
		this.rv = resp.rv;
		this.parse_data = resp.parse_data;
	}	
	
	public byte[] getParsedData() { return parse_data; }
    public byte[] getData() { return data; }
    /**
     * expectedDataLength fixes how many payload bytes parseData stores, whatever length the frame
     * itself reports.
     */
    public RSIResponse(byte[] res, int expectedDataLength) {
		data = res;
		dataLen = expectedDataLength;
	}
    
    public boolean isError() { return rv != 0; }

	public void parseData() throws Exception {
		// With no raw data or a zero expected length nothing is parsed, leaving parse_data null
		// and rv at its error value.
		if ((data == null) || (dataLen == 0))
			return;
			
		parse_data = new byte[dataLen];
		for (int i=0; i < data.length; i++) {
			byte c = data[i];
			switch (state) {
				case ST_SYNC1:
					CRC = 0;
					// A leading 0xFF waits for 0x0A, and a bare 0x0A goes straight to the address;
					// other bytes are skipped.
					if (c == (byte)0xFF) {
						state = ST_SYNC2;
					} else if (c == 0x0a) {
						state = ST_ADDR;
					}
					break;
				case ST_SYNC2:
					if (c != 0x0a) {
						sm_len_adjust++;
					} else {
						state = ST_ADDR;
					}
					break;
				case ST_ADDR:
					// Only the 0xFF address is accepted; it seeds the CRC and resets the payload
					// counter.
					if (c == (byte)0xFF) {
						CRC = RSIPunch.getCRC(c, 0);
						dataCount = 0;
						state = ST_TYPE;
					} else {
						state = ST_SYNC1; // error
					}
					break;
				case ST_TYPE:
					CRC = RSIPunch.getCRC(c, CRC);
					sm_msgtype = c;
					state = ST_LENL;
					break;
				case ST_LENL:
					CRC = RSIPunch.getCRC(c, CRC);
					sm_length = c;
					// A frame claiming more than dataLen bytes is dropped, and the search restarts
					// at the next byte.
					if (sm_length > this.dataLen) {
						state = ST_SYNC1;
						break;
					}
					// With the type's high bit set, the next byte is the high length byte and the
					// stored type has the bit cleared; 0x85 becomes type 5.
					if ((sm_msgtype & 0x80) > 0) { // extended length
						sm_msgtype &= 0x7f;
						state = ST_LENH;
						sm_len_adjust++;
					} else {
						state = ST_DATA;
					}
					type = sm_msgtype;
					break;
				case ST_LENH:
					CRC = RSIPunch.getCRC(c, CRC);
					sm_length |= (c << 8);
					if (sm_length > this.dataLen) {
						state = ST_SYNC1;
						break;
					}
					state = ST_DATA;
					break;
				case ST_DATA:
					// Once dataLen bytes are stored, the current byte is the CRC low byte rather
					// than payload, so control falls into ST_CRCL to test it without reading
					// another byte; with dataLen 3, the fourth byte after the length is compared.
					if (dataCount != this.dataLen) {
						CRC = RSIPunch.getCRC(c, CRC);
						parse_data[dataCount++] = c;
						break;
					}
					// THIS IS INTENTIONAL
					state = ST_CRCL;
				case ST_CRCL:
					if (((byte)(CRC)) == c) {
						state = ST_CRCH;
					} else {
						state = ST_SYNC1; // error
					}
					break;
				case ST_CRCH:
					thru = 1;
					// A match on both CRC bytes ends parsing at once with rv 0; any remaining
					// input is ignored.
					if (((byte)(CRC >> 8)) == c) {
						rv = 0;
						return;
					} else {
						rv = 5;
						state = ST_SYNC1; // error
					}
					break;
				default:
					break;
			}
			// Keeps sm_len_adjust at 2 or below by resetting it to 1.
			if (sm_len_adjust > 2) {
				sm_len_adjust=1;
			}
		}
	}
	
	/**
	 * -1 when there is no raw data or no type byte was reached, otherwise the frame's type with
	 * any extended-length bit removed.
	 */
	public int getType() {
		if (data == null) return -1;
		return type;
	}
	
    @Override
    public String toString() {
    	StringBuffer ret = new StringBuffer();
    	ret.append("RSIResponse: ");
    	ret.append(" Data: " + MWUtils.getHexString(data));
    	if (isError())
    		ret.append(" Error: " + rv + ", " + type);
    	return ret.toString();
    }	
}
